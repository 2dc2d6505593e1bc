/*
 * Handles a click on a prompt dialog button. Choice 0 resets the stored launch count to zero, and
 * any other choice stores the flag that hides the prompt; both then dismiss the dialog.
 */
package app.quotes;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

public final class PromptButtonListener implements View.OnClickListener {
    public final int choice;
    public final SharedPreferences.Editor editor;
    public final Dialog dialog;

    public PromptButtonListener(SharedPreferences.Editor editor, Dialog dialog, int choice) {
        this.choice = choice;
        this.editor = editor;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // Writes are skipped when no editor was supplied, but the dialog is dismissed either way.
        // apply() commits asynchronously, so the dismissal does not wait for the write.
        switch (choice) {
            case 0:
                if (editor != null) {
                    editor.putLong("launch_count", 0L);
                    editor.apply();
                }
                dialog.dismiss();
                break;
            default:
                if (editor != null) {
                    editor.putBoolean("dont_show_again", true);
                    editor.apply();
                }
                dialog.dismiss();
        }
    }
}
