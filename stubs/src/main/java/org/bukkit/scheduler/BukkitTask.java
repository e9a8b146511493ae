// Stand-in for Bukkit's BukkitTask: a task that the server runs on its ticks until it is cancelled.
package org.bukkit.scheduler;

/**
 * Bukkit's BukkitTask is an interface; this stub is a class.
 */
public class BukkitTask {

    private final Runnable runnable;
    private final long period;
    private long next;
    private boolean cancelled;

    public BukkitTask(Runnable runnable, long next, long period) {
        this.runnable = runnable;
        this.next = next;
        this.period = period;
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Runs the task when its tick has come; false once it is cancelled
     */
    public boolean tick(long now) {
        if (!cancelled && now >= next) {
            runnable.run();
            next = now + period;
        }
        return !cancelled;
    }
}
