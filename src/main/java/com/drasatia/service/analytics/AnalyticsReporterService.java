/*
 * Sends usage reports to Google Analytics on each run of a single-threaded executor.
 * startMutexExecutor checks that a tracking code and a producer are set, then builds the tracker;
 * singleExecute asks the producer for request data and sends each item through that tracker;
 * stopMutexExecutor drops the tracker. The tracker is shared state between these calls, so start
 * must run before any execution.
 */
package com.drasatia.service.analytics;

import com.dmurph.tracking.AnalyticsConfigData;
import com.dmurph.tracking.AnalyticsRequestData;
import com.dmurph.tracking.JGoogleAnalyticsTracker;

import java.util.List;

import neo.xredsys.api.services.SingleThreadedMutexExecutor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A service to hook into the Nursery and start reporting usage to Google
 * Analytics.
 *
 */
public class AnalyticsReporterService
    extends SingleThreadedMutexExecutor {

    private String mTrackingCode;
    private AnalyticsRequestDataProducer mAnalyticsRequestDataProducer;
    private String mProxy;

    private JGoogleAnalyticsTracker mTracker;

    public AnalyticsRequestDataProducer getAnalyticsRequestDataProducer() {
        return mAnalyticsRequestDataProducer;
    }

    public void setAnalyticsRequestDataProducer(AnalyticsRequestDataProducer pAnalyticsRequestDataProducer) {
        this.mAnalyticsRequestDataProducer = pAnalyticsRequestDataProducer;
    }

    public String getTrackingCode() {
        return mTrackingCode;
    }

    public void setTrackingCode(String pTrackingCode) {
        this.mTrackingCode = pTrackingCode;
    }

    /**
     * Set the HTTP proxy, as host:port, that the tracker sends its requests
     * through. Without one they go straight to the analytics server.
     *
     * @param pProxy the proxy
     */
    public void setProxy(String pProxy) {
        this.mProxy = pProxy;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void startMutexExecutor() throws Exception {
        validateNotNull(mTrackingCode, "trackingCode");
        validateNotNull(
            mAnalyticsRequestDataProducer,
            "analyticsRequestDataProducer");

        // Building the tracker only after validation means it never holds a null tracking code.
        mTracker = createTracker();
    }

    private JGoogleAnalyticsTracker createTracker() {
        if (StringUtils.isNotBlank(mProxy)) {
            // The proxy is set through a static call, so it must happen before the tracker is
            // constructed to apply to it.
            JGoogleAnalyticsTracker.setProxy(mProxy);
        }
        // Synchronous dispatch means each request in singleExecute is sent on the executor's own
        // thread before the next one starts.
        return new JGoogleAnalyticsTracker(
            new AnalyticsConfigData(mTrackingCode),
            JGoogleAnalyticsTracker.GoogleAnalyticsVersion.V_4_7_2,
            JGoogleAnalyticsTracker.DispatchMode.SYNCHRONOUS);
    }

    @Override
    protected void stopMutexExecutor() throws Exception {
        // Clearing the tracker requires another start before the next execution.
        mTracker = null;
    }

    @Override
    protected void singleExecute() {
        List<AnalyticsRequestData> analyticsDatas = getAnalyticsRequestDataProducer()
            .produce();
        // A null or empty list from the producer ends the run without sending anything.
        if (CollectionUtils.isEmpty(analyticsDatas)) {
            return;
        }

        for (AnalyticsRequestData requestData : analyticsDatas) {
            mTracker.makeCustomRequest(requestData);
        }
    }
}
