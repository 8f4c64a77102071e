/**
 * A pausable millisecond clock. The root clock (no parent) counts real time while it runs; a child
 * counts the ticks its parent gained while both ran, so game time stops with the UI clock and on
 * its own pause. ticks is brought up to date by flush.
 */
public final class ActionFlags {
    /**
     * Only differences of now() are used, so the int cast of the millisecond time may wrap: n -
     * last still gives the right count in int arithmetic.
     */
    private final ActionFlags parent;
    private boolean running;
    private int last;
    public int ticks;

    public ActionFlags(ActionFlags parent) {
        this.parent = parent;
    }

    private int now() {
        return parent == null ? (int) System.currentTimeMillis() : parent.ticks;
    }

    public void flush() {
        if (running) {
            int n = now();
            ticks += n - last;
            last = n;
        }
    }

    public void start() {
        if (!running) {
            running = true;
            last = now();
        }
    }

    public void stop() {
        // Brings ticks up to date first, so the time run before the stop is kept.
        flush();
        running = false;
    }

    // Back to zero and stopped, as the game timer's reset expects (resetGameTimer clears gameClockRunning beside it).
    public void reset() {
        ticks = 0;
        running = false;
    }
}
