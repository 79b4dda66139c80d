package com.drasatia.service.analytics;

import com.dmurph.tracking.AnalyticsRequestData;
import com.drasatia.service.user.Session;
import com.drasatia.service.user.SessionManager;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * {@link AnalyticsRequestDataProducer} that produces a data report on the
 * total amount of active users.
 *
 */
public class ActiveUserRequestDataProducer
    implements AnalyticsRequestDataProducer {

    /**
     * These defaults are sent unchanged unless the setters are called.
     */
    private String mEventAction = "eventAction";
    private String mEventCategory = "eventCategory";
    private String mCustomerId;

    private String mHostName;
    /**
     * The interval defaults to 0 minutes, which puts the cutoff at the current instant, so
     * practically no session counts until it is set.
     */
    private int mReportingInterval;

    public String getEventAction() {
        return mEventAction;
    }

    /**
     * Set custom event action - default event action is "eventAction".
     *
     * @param pEventAction String event action reported with the request
     */
    public void setEventAction(String pEventAction) {
        mEventAction = pEventAction;
    }

    public String getEventCategory() {
        return mEventCategory;
    }

    /**
     * Set custom event category - default event category is "eventCategory".
     *
     * @param pEventCategory String event category reported with the request
     */
    public void setEventCategory(String pEventCategory) {
        mEventCategory = pEventCategory;
    }

    public String getCustomerId() {
        return mCustomerId;
    }

    public void setCustomerId(String pCustomerId) {
        this.mCustomerId = pCustomerId;
    }

    public String getHostName() {
        return mHostName;
    }

    public void setHostName(String pHostName) {
        this.mHostName = pHostName;
    }

    public int getReportingInterval() {
        return mReportingInterval;
    }

    /**
     * Sets the approximate amount of minutes in the past you want to base the
     * report on.
     *
     * @param reportingInterval value of the reporting interval in minutes.
     */
    public void setReportingInterval(int reportingInterval) {
        mReportingInterval = reportingInterval;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AnalyticsRequestData> produce() {
        // The result always holds exactly one element and is fixed-size.
        return Arrays.asList(createRequestData());
    }

    /**
     * Creates the actual {@link AnalyticsRequestData}.
     *
     * @return the created {@link AnalyticsRequestData} instance
     */
    private AnalyticsRequestData createRequestData() {
        AnalyticsRequestData requestData = new AnalyticsRequestData();
        // String concatenation turns an unset customer id into "/activeUser/null".
        requestData.setPageURL("/activeUser/" + getCustomerId());
        requestData.setReferrer(getCustomerId(), "/" + getHostName());
        requestData.setEventCategory(getEventCategory());
        requestData.setEventAction(getEventAction());
        // This is the number of distinct usernames, not the number of sessions.
        int totalActiveUser = getTotalActiveUser();
        requestData.setEventValue(totalActiveUser);

        return requestData;
    }

    /**
     * Gets the total amount of active users by iterating over the
     * {@link SessionManager} instance, retrieving all sessions updated
     * within the reporting interval and accumulate them based on their
     * username. If we had more then one session with the same username,
     * this will only be counted as one.
     *
     * @return total number of active users.
     */
    private int getTotalActiveUser() {
        Set<String> uniqueUsers = new HashSet<>();

        // With an interval of 15 at 12:00:00 the cutoff is 11:45:00, and only sessions updated
        // strictly after it count.
        Date usageInterval = new Date(
            System.currentTimeMillis() - TimeUnit.MINUTES
                .toMillis(mReportingInterval));
        for (Session session : SessionManager.getInstance().getSessions()) {
            if (session.getLastUpdated().after(usageInterval)) {
                // The set collapses several sessions of one user into one entry. A null username
                // also counts once, since HashSet accepts null.
                uniqueUsers.add(session.getUsername());
            }
        }

        return uniqueUsers.size();
    }
}
