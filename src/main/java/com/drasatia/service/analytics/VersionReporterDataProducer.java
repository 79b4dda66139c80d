package com.drasatia.service.analytics;

import com.dmurph.tracking.AnalyticsRequestData;

import java.util.ArrayList;
import java.util.List;

import neo.xredsys.config.VersionManager;

/**
 * Implementation for tracking the different versions of products used within
 * Drasatia.
 *
 */
public class VersionReporterDataProducer
    implements AnalyticsRequestDataProducer {

    private String mCustomerId;
    private String mHostname;
    private VersionManager mVersionManager;

    public String getCustomerId() {
        return mCustomerId;
    }

    public void setCustomerId(String pCustomerId) {
        this.mCustomerId = pCustomerId;
    }

    public String getHostname() {
        return mHostname;
    }

    /**
     * Set Hostname
     *
     * @param pHostname String hostname reported with each request
     */
    public void setHostname(String pHostname) {
        this.mHostname = pHostname;
    }

    public VersionManager getVersionManager() {
        return mVersionManager;
    }

    /**
     * Set Version Manager
     *
     * @param versionManager Drasatia VersionManager used to get the products
     *                       versions
     */
    public void setVersionManager(VersionManager versionManager) {
        mVersionManager = versionManager;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<AnalyticsRequestData> produce() {
        List<AnalyticsRequestData> analyticsDatas = new ArrayList<>();
        // Every component is reported twice, first under "versions" and then under the customer
        // prefix. For example, 3 components yield 6 entries.
        analyticsDatas.addAll(trackVersions("versions"));
        // An unset customer id yields the prefix "customers/null".
        analyticsDatas.addAll(trackVersions("customers/" + getCustomerId()));
        return analyticsDatas;
    }

    /**
     * tracks all the components versions
     *
     * @param pPrefix page URL prefix
     * @return the list of AnalyticsRequestData for each products versions
     */
    private List<AnalyticsRequestData> trackVersions(String pPrefix) {
        List<AnalyticsRequestData> datas = new ArrayList<>();
        // Component names come back as plain objects and are looked up by their toString value.
        for (Object name : getVersionManager().getComponentNames()) {
            VersionManager.Component component = getVersionManager()
                .getComponent(name.toString());

            // For component "foo" at version "1.2", page is "/foo/1.2", giving "versions/foo/1.2"
            // and "customers/42/foo/1.2" for customer id 42.
            String page = "/" + component.getName() + "/" + component
                .getVersion();

            AnalyticsRequestData data = new AnalyticsRequestData();
            data.setPageURL(pPrefix + page);
            // the out-come of the URI would look like this:
            // customers/<id>/<component>/<version> as well as
            // versions/<component>/<version>
            data.setPageTitle(null);
            data.setHostName(getHostname());
            // The referrer path is always "/" here, while the hostname is sent separately with
            // setHostName.
            data.setReferrer(getCustomerId(), "/");

            datas.add(data);
        }

        return datas;
    }
}
