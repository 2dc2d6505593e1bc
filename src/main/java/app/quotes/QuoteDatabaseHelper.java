/*
 * Supplies the app's quote database, a prebuilt SQLite file chosen by device language and copied
 * from assets (plain, zip or gz) into the app's databases folder. The constructor checks the
 * version stored in any existing file. An older file is migrated: its favorite ids are saved into
 * Favorites.favoriteIds, the file is deleted, and a fresh asset copy is opened with a FIRST_RUN
 * settings row added. Opening goes through openWritable, which prepares the file and stamps
 * version 37; openReadOnly falls back to a read-only handle. The cached handle in database and the
 * initializing flag are shared by the synchronized open and close methods.
 */
package app.quotes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import assetdb.DatabaseException;
import assetdb.DbLogTags;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class QuoteDatabaseHelper extends SQLiteOpenHelper {
    public final String assetPath;
    public final Context context;
    public SQLiteDatabase database = null;
    public final String databaseDir;
    public final String databaseName;
    /**
     * Set while an open is in progress. closeDatabase and any nested open throw while it is true.
     */
    public boolean initializing = false;
    public final int version;
    public final Context appContext;

    /**
     * The file name comes from the default locale at construction time, which fixes which asset
     * this instance uses.
     */
    public QuoteDatabaseHelper(Context context) {
        this(context, localizedDatabaseName());
    }

    private QuoteDatabaseHelper(Context context, String name) {
        // The version is passed to the superclass, but its open logic is bypassed because
        // getReadableDatabase and getWritableDatabase are overridden below.
        super(context, name, null, 37);

        if (name == null) {
            throw new IllegalArgumentException("Database name cannot be null");
        }

        this.context = context;
        this.databaseName = name;
        this.version = 37;
        // Asset lookup tries this path first, then the same path with .zip and then .gz appended.
        this.assetPath = "databases/" + this.databaseName;  // Assets are in "databases/" directory
        this.databaseDir = context.getApplicationInfo().dataDir + "/databases";  // Store in app's private database directory
        this.appContext = context;

        try {
            // Reads the stored user_version of an existing file through a separate read-only
            // handle, which is closed before any migration opens the same file.
            if (context.getDatabasePath(localizedDatabaseName()).exists()) {
                SQLiteDatabase db = null;
                int oldVersion;
                try {
                    db = SQLiteDatabase.openDatabase(context.getDatabasePath(localizedDatabaseName()).getPath(), null, SQLiteDatabase.OPEN_READONLY);
                    oldVersion = db.getVersion();
                } finally {
                    if (db != null) {
                        db.close();
                    }
                }

                // A file stamped 36 is migrated, one stamped 37 is left as is, and a higher one is
                // only logged.
                if (oldVersion < version) {
                    migrateOldDatabase();
                } else if (oldVersion == version) {
                    Log.d("DatabaseOpenHelper", "Database is already up to date. Version: 37");
                } else {
                    Log.w("DatabaseOpenHelper", "Old database version (" + oldVersion + ") is newer than the current version (37). This should not happen.");
                }
            } else {
                // With no file yet, opening forces the asset copy and version stamp. The handle is
                // closed at once because only the file is needed.
                getReadableDatabase().close();

            }
        } catch (IOException e) {
            // Migration I/O failures are logged and not rethrown, so construction still completes.
            Log.e("DatabaseOpenHelper", "Error during database check and update", e);
        }
    }

    /**
     * Any language outside the five listed falls back to English. For example, "pl" gives
     * buddhaquotes_qm_v1_pl.db, while "de" gives buddhaquotes_qm_v1_en.db.
     */
    public static String localizedDatabaseName() {
        String suffix;
        Locale defaultLocale = Locale.getDefault();
        String currentLanguage = defaultLocale.getLanguage();

        String[] supportedLanguages = { "en", "es", "pl", "hu", "pt"};
        if (Arrays.asList(supportedLanguages).contains(currentLanguage)) {
            suffix = currentLanguage;
        } else {
            suffix = "en";
        }
        Log.d("DatabaseOpenHelper", "DB_HELPER_LOCALE: " + suffix);
        return "buddhaquotes_qm_v1_" + suffix + ".db";
    }


    /**
     * Refuses to close during an open so that open keeps its handle. Otherwise it closes and drops
     * the cached handle, and does nothing when none is open.
     */
    public final synchronized void closeDatabase() {
        if (initializing){
            throw new IllegalStateException("Closed during initialization");
        }

        if (database != null && database.isOpen()){
            database.close();
            database = null;
        }
    }


    /**
     * Writes the asset over databaseDir/databaseName, replacing any existing file. Every failure
     * surfaces as a DatabaseException rather than an IOException.
     */
    public final void copyDatabaseFromAssets() {
        Log.w("b", "copying database from assets...");

        String path = assetPath;
        String fullPath = databaseDir + "/" + databaseName;

        boolean zip;
        InputStream src;
        // try to read the database file from the assets folder
        try {
            src = context.getAssets().open(path);
            zip = false;
        } catch (IOException e) {
            // try to read a zip version of the database file
            try {
                src = context.getAssets().open(path + ".zip");
                zip = true;
            } catch (IOException e1) {
                // a .gz archive is copied as it is
                try {
                    // A .gz asset is written to disk still compressed, since zip stays false for
                    // it.
                    src = context.getAssets().open(path + ".gz");
                } catch (IOException e2) {
                    DatabaseException missing = new DatabaseException("Missing " + path + " file (or .zip, .gz archive) in assets, or target folder not writable");
                    missing.setStackTrace(e2.getStackTrace());
                    throw missing;
                }
                zip = false;
            }
        }

        try (InputStream source = src) {
            File dir = new File(databaseDir + "/");
            if (!dir.exists()) {
                // mkdir creates only the last directory level, so the app data directory itself
                // must already exist.
                dir.mkdir();
            }

            // extract the zip file
            if (zip) {
                // Only the first entry is extracted. ZipInputStream reads stop at the end of the
                // current entry, so later entries are ignored.
                ZipInputStream zis = new ZipInputStream(src);

                // get only the first entry of the zip file
                ZipEntry ze = zis.getNextEntry();

                // if the zip file contains at least one entry
                if (ze != null) {
                    Log.w(DbLogTags.TAG, "extracting file: '" + ze.getName() + "'...");
                } else {
                    // forget it!
                    zis = null;
                }

                // we cannot use an archive without an entry as database archive
                if (zis != null) {
                    try (OutputStream dst = new FileOutputStream(fullPath)) {
                        int size;
                        byte[] buffer = new byte[1024];

                        // Copies in 1 KB chunks until read returns no more bytes.
                        while ((size = zis.read(buffer)) > 0) {
                            dst.write(buffer, 0, size);
                        }

                        dst.flush();
                    }
                    zis.close();
                } else {
                    // A zip with no entries cannot hold the database, so it is rejected.
                    throw new DatabaseException("Archive is missing a SQLite database file");
                }
            }
            // just copy the database from the source stream
            else {
                try (OutputStream dst = new FileOutputStream(fullPath)) {
                    int size;
                    byte[] buffer = new byte[1024];

                    while ((size = src.read(buffer)) > 0) {
                        dst.write(buffer, 0, size);
                    }

                    dst.flush();
                }
            }
        } catch (IOException e) {
            // Keeps the I/O exception's stack trace on the wrapper so the failing location still
            // shows in logs.
            DatabaseException writeFailed = new DatabaseException("Unable to write " + fullPath + " to data directory");
            writeFailed.setStackTrace(e.getStackTrace());
            throw writeFailed;
        }
        Log.w("b", "database copy complete");
    }

    @Override

    public final void close() {
        closeDatabase();
    }

    /**
     * The lifecycle callbacks stay empty because the schema and rows come from the asset file.
     * openWritable sets the version directly instead of going through onCreate or onUpgrade.
     */
    @Override
    public final void onConfigure(SQLiteDatabase db) {

    }

    @Override
    public final void onCreate(SQLiteDatabase db) {

    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Opens the existing file read-write if possible. When upgrade is true, or the file is absent
     * or cannot be opened, it copies the asset over the file and opens again, returning null if
     * that open also fails.
     */
    public final SQLiteDatabase prepareDatabase(boolean upgrade) {
        SQLiteDatabase db = null;

        String fullPath = databaseDir + "/" + databaseName;
        // Check we have a database file in place
        File file = new File(fullPath);

        // Attempt to open the database
        if (file.exists())
            db = tryOpenDatabase();

        // Return the existing database unless an upgrade is forced
        if (db != null) {
            if (!upgrade)
                return db;
            Log.w("b", "forcing database upgrade!");
        }

        copyDatabaseFromAssets();

        // Copied, so return it
        db = tryOpenDatabase();

        // Return whatever we have...
        return db;
    }

    /**
     * Returns the cached handle whenever one is open, even a writable one. Otherwise it prefers a
     * writable open and opens the file read-only only after a SQLiteException.
     */
    public final synchronized SQLiteDatabase openReadOnly() {
        if (database != null && database.isOpen())
            return database;

        if (initializing){
            throw new IllegalStateException("getReadableDatabase called recursively");
        }

        try {
            return getWritableDatabase();
        } catch (SQLiteException e) {
            if (databaseName == null) {
                throw e;
            } else {
                Log.e("b", "Couldn't open " + databaseName + " for writing (will try read-only):", e);
            }
        }

        boolean success = false;
        SQLiteDatabase database = null;
        try {
            initializing = true;
            String path = context.getDatabasePath(databaseName).getPath();
            database = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
            // A read-only handle cannot be restamped, so the file must already carry version 37.
            if (database.getVersion() != version) {
                throw new SQLiteException("Can't upgrade read-only database from version " + database.getVersion() + " to " + version + ": " + path);
            }

            onOpen(database);
            Log.w("b", "Opened " + databaseName + " in read-only mode");
            this.database = database;
            success = true;
            return database;
        } finally {
            initializing = false;
            // On failure only the local handle is closed; the cached one is kept.
            if (!success) {
                if (database != null && database != this.database)
                    database.close();
            }
        }
    }

    /**
     * Reuses the cached handle only when it is open and writable. Otherwise it prepares the file,
     * stamps version 37 and makes the new handle the cached one.
     */
    public final synchronized SQLiteDatabase openWritable() {
        if (database != null && database.isOpen() && !database.isReadOnly())
            return database;

        if (initializing)
            throw new IllegalStateException("getWritableDatabase called recursively");

        boolean success = false;
        SQLiteDatabase database = null;
        try {
            initializing = true;
            database = prepareDatabase(false);

            int version = database.getVersion();
            if (version != 0 && version < 0) {
                database = prepareDatabase(true);
                database.setVersion(this.version);
                version = database.getVersion();
            }

            // A file whose version differs from 37, such as 36 or 40, is restamped to 37 inside a
            // transaction. A higher version is only logged, and its contents are kept.
            if (version != this.version) {
                database.beginTransaction();
                try {
                    if (version != 0 && version > this.version) {
                        Log.w("b", "Can't downgrade read-only database from version " + version + " to " + this.version + ": " + database.getPath());
                    }

                    database.setVersion(this.version);
                    database.setTransactionSuccessful();
                } finally {
                    database.endTransaction();
                }
            }

            onOpen(database);
            success = true;
            return database;
        } finally {
            initializing = false;
            if (success) {
                // The previous cached handle, possibly a read-only one, is closed before being
                // replaced so it is not left open.
                if (this.database != null) {
                    try {
                        this.database.close();
                    } catch (Exception e) {
                        // ignored, the previous database is replaced anyway
                    }
                }
                this.database = database;
            } else {
                // A half-opened handle is closed so a failed open leaves nothing open.
                if (database != null)
                    database.close();
            }
        }

    }

    /**
     * Both overrides route the framework's open calls to this class's own open logic.
     */
    @Override
    public final SQLiteDatabase getReadableDatabase() {
        return openReadOnly();
    }

    @Override
    public final SQLiteDatabase getWritableDatabase() {
        return openWritable();
    }

    /**
     * The old file is copied aside first because opening it through openWritable restamps its
     * version to 37. The favorites are then read from that untouched copy.
     */
    public final void migrateOldDatabase() throws IOException {

        String localizedDatabaseName = localizedDatabaseName();
        File source = appContext.getDatabasePath(localizedDatabaseName);
        // Use a temporary file to copy the old database
        File tempDbFile = new File(appContext.getCacheDir(), "temp_old_db");
        // Copy the old database to the temporary location
        try (FileInputStream fis = new FileInputStream(source);
             FileOutputStream fos = new FileOutputStream(tempDbFile)) {
            byte[] buffer = new byte[1024];
            int length;
            while ((length = fis.read(buffer)) > 0) {
                fos.write(buffer, 0, length);
            }
        }
        // Opens the live file through the normal path, which restamps it, then closes the cached
        // handle so nothing stays open on the file.
        getReadableDatabase().close();

        // Open the old database
        String oldDatabasePath = tempDbFile.getAbsolutePath();

        SQLiteDatabase oldDb = null;
        SQLiteDatabase newDb = null;

        // Collect favorite quote ids
        ArrayList<Integer> favoriteQuoteIds = Favorites.favoriteIds;
        // The shared favorites list is cleared first so it holds only ids from this migration. It
        // is filled in place, not replaced.
        favoriteQuoteIds.clear();
        boolean foundFavorites = false;
        try {
            // Open the old database for reading
            oldDb = SQLiteDatabase.openDatabase(oldDatabasePath, null, SQLiteDatabase.OPEN_READONLY);

            // Open the new database in write mode

            newDb = openWritable();

            // Read favorite quote IDs from the old database
            Cursor cursor = oldDb.rawQuery("SELECT Id, Quote FROM quotes WHERE favorite = 1", null);
            // Each row with favorite = 1 adds its Id, and duplicates are kept as read.
            while (cursor.moveToNext()) {
                int quoteId = cursor.getInt(cursor.getColumnIndex("Id"));
                favoriteQuoteIds.add(quoteId);
                foundFavorites = true;
            }
            cursor.close();
        } finally {
            // Both handles are closed even if the query fails. The exception then propagates and
            // the cleanup below is skipped.
            if (oldDb != null) {
                oldDb.close();
            }
            if (newDb != null) {
                newDb.close();
            }
        }


        // Log what we found
        if (foundFavorites) {
            Log.d("DatabaseOpenHelper", "Found " + favoriteQuoteIds.size() + " favorites from the old database");
        } else
            Log.d("DatabaseOpenHelper", "No favorites found in the old database");

        // Cleanup - delete the old database file and temp file
        tempDbFile.delete();
        // Deleting the live file makes the next openWritable copy a fresh asset instead of
        // reopening the old data.
        if (source.exists()){
            if (source.delete()) {
                Log.d("DatabaseOpenHelper", "Old database file deleted successfully");
            } else {
                // Handle the case where the file couldn't be deleted
                Log.w("DatabaseOpenHelper", "Failed to delete old database file");
            }
        }

        // Opens the freshly copied database and records a FIRST_RUN row in its settings table.
        newDb = openWritable();
        try {
            ContentValues settingsValues = new ContentValues();
            settingsValues.put("key", "FIRST_RUN");
            settingsValues.put("value", "1");
            newDb.insert("settings", null, settingsValues);
        } finally {
            newDb.close();
        }
    }

    /**
     * Opens databaseDir/databaseName read-write and returns null instead of throwing when SQLite
     * cannot open it, so callers must check for null.
     */
    public final SQLiteDatabase tryOpenDatabase() {
        SQLiteDatabase db = null;
        String path = databaseDir + "/" + databaseName;
        try {
            db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
            Log.i("b", "successfully opened database " + databaseName);
        } catch (SQLiteException e) {
            Log.w("b", "could not open database " + databaseName + " - " + e.getMessage());
        }

        return db;
    }
}
