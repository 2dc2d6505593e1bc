/*
 * Declares a single callback, which MainActivity implements to redraw the run count.
 */
package listeners;

/**
 * Told when a value it shows has changed, so it can show the new one.
 */
public interface UpdateListener {
    void refresh();
}
