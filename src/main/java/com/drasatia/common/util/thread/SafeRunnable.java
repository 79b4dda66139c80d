package com.drasatia.common.util.thread;

import org.apache.log4j.Logger;

/**
 * A task that keeps its executor going: whatever {@link #safeRun()} throws is logged instead of
 * ending the worker thread or cancelling a repeated schedule. Only a {@link StopException} is
 * thrown on, so that a task scheduled at a fixed rate or delay stops repeating.
 */
public abstract class SafeRunnable implements Runnable {

    /**
     * Private, so that a service's inner task classes that extend this one still log with the
     * service's own mLogger.
     */
    private static final Logger LOGGER = Logger.getLogger(SafeRunnable.class);

    /**
     * Does the work of the task.
     *
     * @throws StopException if the task is not to run again
     */
    protected abstract void safeRun() throws StopException;

    public final void run() {
        try {
            safeRun();
        } catch (StopException e) {
            LOGGER.info("The task '" + this + "' stops: " + e.getMessage(), e);
            throw e;
        } catch (Throwable e) {
            LOGGER.error("The task '" + this + "' failed", e);
        }
    }
}
