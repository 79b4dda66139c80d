package com.drasatia.common.util;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Helpers for executor services.
 */
public final class ExecutorUtil {

    private ExecutorUtil() {
    }

    /**
     * Shuts <code>pService</code> down: no new tasks are accepted, and the tasks already queued
     * get up to <code>pTimeoutSeconds</code> seconds to finish. Whatever still runs after that is
     * interrupted and the tasks still waiting are dropped. A timeout of 0 interrupts at once. A
     * <code>null</code> service is ignored.
     *
     * @param pService the executor to shut down
     * @param pTimeoutSeconds seconds to wait for the queued tasks
     * @param pLogger the logger of the owner
     * @param pOwner the class owning the executor, named in the log
     */
    public static void shutdown(final ExecutorService pService, final int pTimeoutSeconds, final Logger pLogger,
                                final Class<?> pOwner) {
        if (pService == null) {
            return;
        }
        String owner = pOwner != null ? pOwner.getName() : "unknown";
        pService.shutdown();
        try {
            if (!pService.awaitTermination(Math.max(pTimeoutSeconds, 0), TimeUnit.SECONDS)) {
                List<Runnable> dropped = pService.shutdownNow();
                if (pTimeoutSeconds > 0 || !dropped.isEmpty()) {
                    pLogger.warn("The executor of '" + owner + "' did not finish within " + pTimeoutSeconds
                                 + " seconds; interrupted it and dropped " + dropped.size() + " waiting tasks");
                }
                // Give the interrupted tasks the same time again to end.
                if (!pService.awaitTermination(Math.max(pTimeoutSeconds, 1), TimeUnit.SECONDS)) {
                    pLogger.error("The executor of '" + owner + "' did not terminate");
                }
            } else if (pLogger.isDebugEnabled()) {
                pLogger.debug("The executor of '" + owner + "' is shut down");
            }
        } catch (InterruptedException e) {
            pLogger.warn("Interrupted while shutting down the executor of '" + owner + "'", e);
            pService.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }
}
