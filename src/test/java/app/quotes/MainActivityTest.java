/*
 * Drives MainActivity through full Robolectric launches to check the count shown on screen, the
 * database left at startup, and how the prompt appears, is postponed and is silenced.
 */
package app.quotes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity launch() {
        // setup drives create, start and resume, so each call runs onCreate's counting and prompt
        // logic.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String shownCount(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.count)).getText().toString();
    }

    @Test
    public void startShowsTheCountAndOpensTheDatabase() {
        MainActivity activity = launch();

        // Compared with the static count, not a fixed number, since its starting value is not set
        // here.
        assertEquals(String.valueOf(RunCounter.count), shownCount(activity));
        File file = activity.getDatabasePath(QuoteDatabaseHelper.localizedDatabaseName());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(37, db.getVersion());
        db.close();
    }

    @Test
    public void counterShowsEachLaunchAndEachSetCount() {
        RunCounter.setCount(0);
        launch();
        MainActivity activity = launch();
        // Starting from 0, two launches give 2 on the newest activity, which is now the registered
        // listener.
        assertEquals("2", shownCount(activity));

        RunCounter.setCount(7);
        // setCount alone redraws the view, so RunCounter calls the listener on this change too.
        assertEquals("7", shownCount(activity));
    }

    @Test
    public void promptShowsAtTheThresholdUntilDeclinedForGood() {
        for (long launch = 1; launch < MainActivity.PROMPT_LAUNCH_THRESHOLD; launch++) {
            launch();
        }
        // With a threshold of 3, launches 1 and 2 only store the count.
        assertNull(ShadowDialog.getLatestDialog());

        MainActivity activity = launch();
        SharedPreferences preferences = activity.getSharedPreferences("prompt", 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.later).performClick();
        // Later resets the stored count to 0, so three more launches are needed before the next
        // prompt.
        assertEquals(0L, preferences.getLong("launch_count", -1L));
        assertFalse(dialog.isShowing());

        for (long launch = 1; launch <= MainActivity.PROMPT_LAUNCH_THRESHOLD; launch++) {
            launch();
        }
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.dont_show_again).performClick();
        assertTrue(preferences.getBoolean("dont_show_again", false));
        assertFalse(dialog.isShowing());

        for (long launch = 1; launch <= MainActivity.PROMPT_LAUNCH_THRESHOLD; launch++) {
            launch();
        }
        // After don't-show-again no further dialog appears: only the prompts at launch 3 and
        // launch 6 were ever shown.
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }
}
