/*
 * Holds a process-wide run count and notifies the registered listener after each change so it can
 * refresh.
 */
package app.quotes;

import listeners.UpdateListener;

public final class RunCounter {
    public static UpdateListener listener;
    public static Integer count = 0;


    public static synchronized void incrementCount() {
        count = count + 1;
        // Reads the listener into a local once so the null check and the call use the same
        // reference.
        UpdateListener updateListener = listener;
        if (updateListener != null) {
            updateListener.refresh();
        }
    }


    public static void setCount(Integer newValue) {
        count = newValue;
        UpdateListener updateListener = listener;
        if (updateListener != null) {
            updateListener.refresh();
        }
    }

}
