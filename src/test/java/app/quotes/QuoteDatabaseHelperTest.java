/*
 * Checks QuoteDatabaseHelper against real SQLite files under Robolectric: which locale picks which
 * asset, what happens to an existing file at an older or the current version, and how opening
 * handles a missing asset, a foreign write lock, a damaged file or a close during setup.
 */
package app.quotes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import assetdb.DatabaseException;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuoteDatabaseHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Captured per test instance, so restoreLocale undoes any Locale.setDefault a test makes.
     */
    private final Locale defaultLocale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(defaultLocale);
    }

    private File databaseFile() {
        // Resolved from the current default locale, so it must be called after a test sets its
        // locale.
        return context.getDatabasePath(QuoteDatabaseHelper.localizedDatabaseName());
    }

    private SQLiteDatabase openFile() {
        return SQLiteDatabase.openDatabase(databaseFile().getPath(), null, SQLiteDatabase.OPEN_READWRITE);
    }

    private static String firstQuote(SQLiteDatabase db) {
        // Quote of the lowest Id; stringForQuery reads the first row's first column.
        return DatabaseUtils.stringForQuery(db, "SELECT Quote FROM quotes ORDER BY Id", null);
    }

    /** Writes a file of its own under the database name, stamped with the given version. */
    private SQLiteDatabase createOldFile(int version) {
        databaseFile().getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(databaseFile(), null);
        db.execSQL("CREATE TABLE quotes(Id INTEGER PRIMARY KEY, Quote TEXT, favorite INTEGER DEFAULT 0)");
        // Ids 2 and 5 are the favorites a migration should collect; every row's text is 'old' so a
        // kept file can be told from a copied one.
        db.execSQL("INSERT INTO quotes(Id, Quote, favorite) VALUES (1, 'old', 0), (2, 'old', 1), (5, 'old', 1)");
        db.setVersion(version);
        return db;
    }

    @Test
    public void freshStartCopiesTheDatabaseOfTheDeviceLanguageAtVersion37() {
        // pl has its own asset, so the name ends in _pl and the first quote is Polish.
        Locale.setDefault(new Locale("pl"));
        new QuoteDatabaseHelper(context);

        assertEquals("buddhaquotes_qm_v1_pl.db", databaseFile().getName());
        SQLiteDatabase db = openFile();
        assertEquals(37, db.getVersion());
        assertEquals("Spokojny umysł widzi jasno.", firstQuote(db));
        db.close();
    }

    @Test
    public void languageWithoutItsOwnFileGetsTheEnglishOne() {
        Locale.setDefault(Locale.GERMAN);
        new QuoteDatabaseHelper(context);

        // German has no file of its own, so the name falls back to _en.
        assertEquals("buddhaquotes_qm_v1_en.db", databaseFile().getName());
        SQLiteDatabase db = openFile();
        assertEquals("A calm mind sees clearly.", firstQuote(db));
        db.close();
    }

    @Test
    public void nameWithNoAssetGivesDatabaseException() throws Exception {
        // The name-taking constructor is not public, so reflection opens it; a failure then
        // arrives wrapped in InvocationTargetException.
        Constructor<QuoteDatabaseHelper> constructor = QuoteDatabaseHelper.class.getDeclaredConstructor(Context.class, String.class);
        constructor.setAccessible(true);

        InvocationTargetException thrown = assertThrows(InvocationTargetException.class, () -> constructor.newInstance(context, "missing.db"));
        assertTrue(thrown.getCause() instanceof DatabaseException);
        assertTrue(thrown.getCause().getMessage().startsWith("Missing databases/missing.db file"));
    }

    @Test
    public void olderFileIsReplacedAndItsFavoritesKept() {
        // Version 36 is below 37, so the helper gathers the favorite ids and replaces the file
        // from assets.
        createOldFile(36).close();

        new QuoteDatabaseHelper(context);

        assertArrayEquals(new Integer[] {2, 5}, Favorites.favoriteIds.toArray());
        SQLiteDatabase db = openFile();
        assertEquals(37, db.getVersion());
        assertEquals("A calm mind sees clearly.", firstQuote(db));
        // Migration also writes FIRST_RUN = 1 into the settings table of the new file.
        assertEquals("1", DatabaseUtils.stringForQuery(db, "SELECT value FROM settings WHERE key = 'FIRST_RUN'", null));
        db.close();
    }

    @Test
    public void fileAtVersion37IsKept() {
        // At the current version the file is left as it is, so its 'old' text survives.
        createOldFile(37).close();

        new QuoteDatabaseHelper(context);

        SQLiteDatabase db = openFile();
        assertEquals("old", firstQuote(db));
        db.close();
    }

    @Test
    public void writableOpenFailureFallsBackToReadOnly() {
        QuoteDatabaseHelper helper = new QuoteDatabaseHelper(context);
        SQLiteDatabase other = openFile();
        // Lowering the stamp to 36 forces the helper's next open to attempt an upgrade.
        other.setVersion(36);
        // A write lock held elsewhere makes stamping the version fail with SQLiteException.
        other.beginTransactionNonExclusive();
        try {
            SQLiteException thrown = assertThrows(SQLiteException.class, helper::openReadOnly);
            assertTrue(thrown.getMessage().startsWith("Can't upgrade read-only database from version 36 to 37"));
        } finally {
            other.endTransaction();
            other.close();
        }
    }

    @Test
    public void closeDuringInitializationThrows() {
        QuoteDatabaseHelper helper = new QuoteDatabaseHelper(context);
        // Set by hand to stand for setup still in progress, during which close refuses to run.
        helper.initializing = true;

        assertThrows(IllegalStateException.class, helper::close);
    }

    @Test
    public void forcedPrepareReplacesTheFileFromAssets() {
        QuoteDatabaseHelper helper = new QuoteDatabaseHelper(context);
        SQLiteDatabase changed = openFile();
        changed.execSQL("DELETE FROM quotes");
        changed.close();

        // true replaces the file even though its version is current, bringing back the deleted
        // rows.
        SQLiteDatabase db = helper.prepareDatabase(true);
        assertEquals("A calm mind sees clearly.", firstQuote(db));
        db.close();
    }

    @Test
    public void fileSqliteCannotOpenIsCopiedAgain() throws Exception {
        QuoteDatabaseHelper helper = new QuoteDatabaseHelper(context);
        try (FileOutputStream out = new FileOutputStream(databaseFile())) {
            out.write("not a database".getBytes());
        }

        // Bytes that are not SQLite make tryOpenDatabase return null rather than throw, and
        // prepareDatabase(false) then copies the asset again.
        assertNull(helper.tryOpenDatabase());
        SQLiteDatabase db = helper.prepareDatabase(false);
        assertEquals("A calm mind sees clearly.", firstQuote(db));
        db.close();
    }
}
