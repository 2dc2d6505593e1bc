/*
 * Runs at every launch: builds the quote database helper, hooks this screen to RunCounter so the
 * count view redraws, and keeps a launch count in the "prompt" preferences that opens a two-button
 * dialog once it reaches the threshold.
 */
package app.quotes;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import listeners.UpdateListener;

/**
 * The start. Each launch opens the quote database of the device language, counts the launch and,
 * once enough launches have passed, asks the prompt until the user declines it for good.
 */
public final class MainActivity extends Activity implements UpdateListener {
    public static final long PROMPT_LAUNCH_THRESHOLD = 3L;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Copies the database from assets, or migrates an older one.
        new QuoteDatabaseHelper(this);

        // Registered before incrementing, so the change incrementCount makes can reach refresh and
        // the view.
        RunCounter.listener = this;
        RunCounter.incrementCount();

        SharedPreferences preferences = getSharedPreferences("prompt", MODE_PRIVATE);
        if (!preferences.getBoolean("dont_show_again", false)) {
            // A missing key reads as 0, so the first launch stores 1 and, with a threshold of 3,
            // the third launch opens the prompt.
            long launchCount = preferences.getLong("launch_count", 0L) + 1;
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("launch_count", launchCount);
            editor.apply();
            if (launchCount >= PROMPT_LAUNCH_THRESHOLD) {
                showPrompt(editor);
            }
        }
    }

    private void showPrompt(SharedPreferences.Editor editor) {
        Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_prompt);
        // Mode 0 resets launch_count to 0 and mode 1 sets dont_show_again, as the tests check;
        // both close the dialog.
        dialog.findViewById(R.id.later).setOnClickListener(new PromptButtonListener(editor, dialog, 0));
        dialog.findViewById(R.id.dont_show_again).setOnClickListener(new PromptButtonListener(editor, dialog, 1));
        dialog.show();
    }

    @Override
    public void refresh() {
        TextView countView = findViewById(R.id.count);
        countView.setText(String.valueOf(RunCounter.count));
    }
}
