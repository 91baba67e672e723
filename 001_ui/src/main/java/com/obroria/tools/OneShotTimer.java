package com.obroria.tools;

/** Runs a task once, a fixed delay after the latest enqueue().
 * The waiting thread is not a daemon, so a pending task still runs before the program exits. */
public class OneShotTimer {
private final int delay;
private final Runnable task;
private Thread waiter = null;
private long dueTime;

private OneShotTimer(int millis, Runnable r) { delay = millis; task = r; }

public static OneShotTimer create(int millis, Runnable r) { return new OneShotTimer(millis, r); }

/** (Re)starts the delay; the task runs once when it has passed. */
public synchronized void enqueue() {
    dueTime = System.currentTimeMillis() + delay;
    if (waiter != null) return;
    waiter = new Thread(this::waitAndRun, "OneShotTimer");
    waiter.start();
    }

/** Runs a pending task at once; does nothing when none is pending. */
public void flush() {
    synchronized (this) {
        if (waiter == null) return;
        waiter = null;
        notifyAll();
        }
    task.run();
    }

private void waitAndRun() {
    synchronized (this) {
        try {
            for (long left = delay; waiter == Thread.currentThread() && left > 0; left = dueTime - System.currentTimeMillis())
                wait(left);
            }
        catch (InterruptedException ex) { }
        if (waiter != Thread.currentThread()) return;  // flushed meanwhile
        waiter = null;
        }
    task.run();
    }
}
