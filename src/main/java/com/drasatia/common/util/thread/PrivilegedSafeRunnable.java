package com.drasatia.common.util.thread;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * A {@link SafeRunnable} whose work runs privileged: with the permissions of its own code, not
 * those of the thread that happens to run it or of the caller that handed it on.
 */
public abstract class PrivilegedSafeRunnable extends SafeRunnable {

    /**
     * Does the work of the task, privileged.
     *
     * @throws StopException if the task is not to run again
     */
    protected abstract void runPrivileged() throws StopException;

    @Override
    protected final void safeRun() throws StopException {
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
            public Void run() {
                runPrivileged();
                return null;
            }
        });
    }
}
