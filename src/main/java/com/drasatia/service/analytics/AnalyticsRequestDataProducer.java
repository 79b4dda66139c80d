package com.drasatia.service.analytics;

import com.dmurph.tracking.AnalyticsRequestData;

import java.util.List;

/**
 * Interface used to generate your own reports for reporting them to the
 * Google Analytics endpoints.
 *
 */
public interface AnalyticsRequestDataProducer {

    /**
     * Produces the actual list of {@link AnalyticsRequestData} instances that
     * are needed for actually reporting the request data to the Google
     * Analytics endpoint.
     *
     * @return the list of created {@link AnalyticsRequestData} instances
     */
    List<AnalyticsRequestData> produce();
}
