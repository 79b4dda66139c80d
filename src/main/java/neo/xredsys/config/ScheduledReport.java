/*
 * Writes the collected status report to the log at info level on each executor run, calling
 * getReport(true) so that each dump is taken with a reset. Status sources registered through
 * addStatusSource feed one StatusCollector, which the public getters also read, either without a
 * reset by default or as JSON.
 */
package neo.xredsys.config;

import com.drasatia.common.util.JSONMap;

import neo.util.StatusCollector;
import neo.util.StatusSource;
import neo.util.StatusSourceCollector;
import neo.xredsys.api.services.SingleThreadedExecutor;

/**
 * Simple service for doing scheduled log dumps of the collected status reports.
 *
 */
public class ScheduledReport extends SingleThreadedExecutor implements StatusSourceCollector {
    private StatusCollector collector;

    public ScheduledReport() {
        this.collector = new StatusCollector();
    }

    @Override
    protected void singleExecute() {
        if (mLogger.isInfoEnabled()) mLogger.info(this.collector.getReport(true));
    }

    public void addStatusSource(String pName, StatusSource pSource) {
        collector.addStatusSource(pName, pSource);
    }

    public String getReport(boolean pWithReset) {
        return collector.getReport(pWithReset);
    }

    public String getReport() {
        return getReport(false);
    }

    public JSONMap.JSONList getJSONReport() {
        return collector.getJSONReport();
    }

    /**
     * The start and stop hooks do nothing; all the work happens in singleExecute.
     */
    @Override
    protected void startExecutor() throws Exception {
    }

    @Override
    protected void stopExecutor() throws Exception {
    }
}
