/*
 * Warms up publications that carry the bootstrapOnStartup feature by issuing HTTP GETs against
 * their section pages and a few article pages per section. doStartService starts daemon
 * WorkerThreads. Each worker registers itself, gathers the flagged publications, and waits up to
 * secondsToWait or until allowIncomingRequests wakes it. It then claims publications one at a time
 * through hasBeenBootstrapped, so no two workers request the same publication. The feature value
 * picks which sections to visit, and per-publication time and failure limits can cut the walk
 * short. When the last worker deregisters, or forceBootstrap is called, setBootstrapped flips the
 * shared volatile flag once and runs postBootstrap; workers check that flag between sections and
 * between publications.
 */
package neo.xredsys.config;

import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import neo.services.schedule.AlarmManager;
import neo.util.GetUrl;
import neo.util.StringUtil;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.IORelation;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Section;
import neo.xredsys.api.util.SectionTree;

import org.apache.log4j.Category;

/**
 * Service that bootstraps the publications which have the feature
 * "bootstrapOnStartup" set, by requesting their section and article pages.
 *
 */
public class InitialBootstrapper {
    /** Logger */
    public static final Category LOGGER = Category.getInstance(InitialBootstrapper.class);

    // config stuff
    private int mSecondsToWait = 60;
    /**
     * Upper bound in seconds on the walk of one publication; it is checked before each section, so
     * a request already in progress can run past it.
     */
    private int mTimeoutSeconds = 30;
    /**
     * Section tree depth walked when the feature value is "true".
     */
    private int mDepth = 2;
    private int mThreadCount = 2;
    private int mFinishedThreads; // number of threads completed
    private int mArticlesToRetrieve = 1;
    private int mArticlesToAttempt = 5;
    /**
     * A publication's walk stops once more than this many section-page requests have failed.
     */
    private int mFailureThreshold = 5;

    // private stuff
    private volatile boolean mBootstrapped;
    private volatile boolean mThreadNotified; // Whether we have woken the waiting
    // threads, only allow them to be notified once
    private final List mThreads = new ArrayList();
    /**
     * Publications already claimed by a worker; doStartService replaces it with an empty set, and
     * it is null until the first call.
     */
    private Set mBootstrappedPublications;
    /**
     * Name of the query parameter appended as "=true" to every requested URL.
     */
    private String mToken = "neo.xredsys.config.InitialBootstrapper";
    private ServerConfig mConfig;

    /**
     * Resets both flags and the claim set, then starts getThreadCount() daemon workers; with the
     * default of 2 they are named "ECE InitialBootstrapper-1" and "ECE InitialBootstrapper-2".
     */
    public void doStartService() {
        // Workers add themselves when run starts and leave in finally, so a new start is refused
        // while any earlier worker is still registered.
        if (this.mThreads.size() > 0) throw new IllegalStateException(
                        "Background threads are already running!");

        this.mThreadNotified = false;
        this.mBootstrapped = false;
        this.mBootstrappedPublications = new HashSet();
        for (int i = 0; i < getThreadCount(); i++) {
            Thread thread = new WorkerThread();
            thread.setName("ECE InitialBootstrapper-" + (i + 1));
            // Daemon threads do not keep the JVM alive if it shuts down in the middle of a
            // bootstrap.
            thread.setDaemon(true);
            thread.start();
        }

        if (LOGGER.isDebugEnabled()) LOGGER.debug("Initialized bootstrapper threads");
    }

    public ServerConfig getConfig() {
        return mConfig;
    }

    public void setConfig(ServerConfig pConfig) {
        mConfig = pConfig;
    }

    /**
     * Interruption ends a worker either in its initial wait or when an HTTP call reports it as
     * InterruptedIOException; both paths return, and the worker's finally block still deregisters
     * it. The loop runs over a copy, so deregistration during the loop cannot disturb it.
     */
    public void doStopService() {
        for (java.util.Iterator i = threadIterator(); i.hasNext();) {
            Thread thread = (Thread) i.next();
            thread.interrupt();
        }
    }

    /** @param pSeconds seconds to wait before starting */
    public void setSecondsToWait(int pSeconds) {
        mSecondsToWait = pSeconds;
    }

    public int getSecondsToWait() {
        return this.mSecondsToWait;
    }

    /** @param pSeconds maximum number of seconds to spend on a publication */
    public void setTimeoutSeconds(int pSeconds) {
        mTimeoutSeconds = pSeconds;
    }

    public int getTimeoutSeconds() {
        return this.mTimeoutSeconds;
    }

    public void setThreadCount(int pThreadCount) {
        mThreadCount = pThreadCount;
    }

    public int getThreadCount() {
        return this.mThreadCount;
    }

    public void setArticlesToRetrieve(int pArticlesToRetrieve) {
        mArticlesToRetrieve = pArticlesToRetrieve;
    }

    public int getArticlesToRetrieve() {
        return this.mArticlesToRetrieve;
    }

    public void setArticlesToAttempt(int pArticlesToAttempt) {
        mArticlesToAttempt = pArticlesToAttempt;
    }

    public int getArticlesToAttempt() {
        return this.mArticlesToAttempt;
    }

    public void setDepth(int pDepth) {
        mDepth = pDepth;
    }

    public int getDepth() {
        return mDepth;
    }

    public void setFailureThreshold(int pThreshold) {
        mFailureThreshold = pThreshold;
    }

    public int getFailureThreshold() {
        return mFailureThreshold;
    }

    public String getToken() {
        return mToken;
    }

    /**
     * Atomic test-and-claim: the first caller for a publication gets false and owns it, and every
     * later caller gets true and skips it.
     */
    public synchronized boolean hasBeenBootstrapped(Publication p) {
        if (mBootstrappedPublications.contains(p)) return true;

        mBootstrappedPublications.add(p);

        return false;
    }

    /**
     * String form of the claimed set; before the first doStartService the field is null and this
     * yields "null".
     */
    public String getBootstrappedPublications() {
        return mBootstrappedPublications + "";
    }

    public class WorkerThread extends Thread {
        public WorkerThread() {}

        /**
         * Registration comes first so that the finally block's workFinished has a matching entry,
         * even when the worker returns early.
         */
        public void run() {
            workStarted(this);
            try {
                // create a list of the publications with that feature
                Publication[] publicationList = IOAPI.getAPI().getObjectLoader().getPublications();
                // Each worker builds its own set; duplicates in the returned array collapse, and
                // any publication whose feature is empty is left out.
                Set publications = new HashSet();
                for (int i = 0; i < publicationList.length; i++) {
                    if (StringUtil.isEmpty(publicationList[i].getFeature("bootstrapOnStartup")))
                        continue;

                    publications.add(publicationList[i]);
                }

                // Returning here still goes through finally, so with no flagged publications the
                // last worker to exit marks the bootstrap done and postBootstrap runs.
                if (publications.size() == 0) {
                    LOGGER.info("No publications exist in the system, aborting "
                                    + "bootstrapper...");
                    return;
                }
                LOGGER.info("Bootstrapping publications: " + publications);

                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Sleeping for " + mSecondsToWait + " seconds");

                // The wait uses the worker's own monitor, which is the one allowIncomingRequests
                // locks before calling notifyAll. The flag check skips the wait when that
                // notification has already happened, and both a timeout and a notify lead on to
                // the bootstrap.
                synchronized (this) {
                    try {
                        // mSecondsToWait is in seconds, so 60 becomes a 60000 ms wait; a value of
                        // 0 makes Object.wait block until notified.
                        if (!mThreadNotified) this.wait(mSecondsToWait * 1000);
                    } catch (InterruptedException e) {
                        if (LOGGER.isDebugEnabled())
                            LOGGER.debug("Sleep interrupted, aborting bootstrap service");
                        return;
                    }
                }

                if (LOGGER.isDebugEnabled()) LOGGER.info("Starting to bootstrap all publications "
                                + "with feature 'bootstrapOnStartup' set.");

                // for each publication, create an enumeration of either
                // sections or articles
                for (Iterator j = publications.iterator(); j.hasNext() && !isBootstrapped();) {
                    // The loop condition also stops claiming further publications once
                    // bootstrapping has been forced or has completed.
                    Publication publication = (Publication) j.next();

                    // see if the publication has been bootstrapped already
                    if (InitialBootstrapper.this.hasBeenBootstrapped(publication)) continue;

                    // get the section tree, need to recurse
                    SectionTree tree = new SectionTree(publication);

                    // This is the same feature value that qualified the publication above, so it
                    // is non-empty here.
                    String bootstrapFeature = publication.getFeature("bootstrapOnStartup");

                    Iterator o = null;
                    // These are per-publication copies, so the "ece_all" override below does not
                    // change the shared settings used for other publications.
                    int depth = mDepth;
                    int failureThreshold = mFailureThreshold;
                    int timeoutSeconds = mTimeoutSeconds;

                    // "ece_all" walks the whole section tree and raises both limits to 9999, so
                    // the walk in practice runs to the end.
                    if ("ece_all".equals(bootstrapFeature)) {
                        o = tree.getRecursiveView().walker();
                        // oki, just precompile it no matter what, overiddng the
                        // process of any bootstrapping/timeout thresholds
                        failureThreshold = 9999;
                        timeoutSeconds = 9999;

                    } else if ("true".equals(bootstrapFeature)) {
                        // "true" walks the tree down to the configured depth, which is 2 by
                        // default.
                        o = tree.getRecursiveView(depth).walker();
                    } else {
                        try {
                            // then maybe it's an integer
                            depth = Integer.parseInt(bootstrapFeature);
                            // A plain number such as "3" becomes the walk depth; anything that
                            // does not parse falls through with o still null.
                            o = tree.getRecursiveView(depth).walker();
                        } catch (NumberFormatException e) {
                            // no, this is not a number
                        }
                    }

                    // if we're still here, it's a comma-seperated list
                    if (o == null) {
                        // The value is read as a comma list of section ids or unique names. For
                        // example, with "12, sport", "12" loads section 12 by id, while "sport"
                        // fails to parse and is looked up as a unique name within this
                        // publication. Entries that match nothing are logged and skipped.
                        String[] sections = StringUtil.split(",", bootstrapFeature);
                        List sectionList = new ArrayList();

                        for (int i = 0; i < sections.length; i++) {
                            // Trimming lets entries be written with spaces after the commas.
                            sections[i] = sections[i].trim();
                            try {
                                // 1st grab the section ID - if it contains
                                // string, we'll get NumberFormatException
                                // 2nd use that ID to load the section
                                sectionList.add(IOAPI.getAPI().getObjectLoader()
                                                .getSection(Integer.parseInt(sections[i])));
                            } catch (NoSuchObjectException e) {
                                LOGGER.warn("Could not find section " + "with Id '" + sections[i]
                                                + "'. Cannot bootstrap it.");
                            } catch (NumberFormatException e) {
                                // not a id, let's try to see if it's an
                                // uniquename
                                try {
                                    sectionList.add(IOAPI.getAPI().getObjectLoader()
                                                    .getSectionByUniqueName(publication.getId(),
                                                                    sections[i]));
                                } catch (NoSuchObjectException e1) {
                                    LOGGER.warn("Could not find section "
                                                    + "with uniquename '" + sections[i]
                                                    + "'. Cannot bootstrap it.");
                                }

                            }
                        }

                        // only replace the iterator if we have something to
                        // iterate over
                        if (sectionList.size() > 0) o = sectionList.iterator();
                    }

                    // Reached when the value was not a known keyword or number and no listed
                    // section could be loaded.
                    if (o == null) {
                        // oki, so now we are probably in a spot where
                        // it's not Int/boolean/comma-separated
                        LOGGER.error("Could not bootstrap publication: did not "
                                        + "understand feature '" + bootstrapFeature + "'.");
                        continue;
                    }

                    if (LOGGER.isInfoEnabled())
                        LOGGER.info("Bootstrapping " + publication.getName() + "...");

                    // Counts only failed section-page requests; failed article requests are logged
                    // but not counted.
                    int failureCount = 0;

                    // make sure that we're spending no more than
                    // timeoutSeconds seconds at bootstrapping.
                    long startTime = System.currentTimeMillis();

                    // if local.url is set, the URL is built from it and the
                    // section's relative path, otherwise the section URL is
                    // used
                    String publicationUrl = publication.getFeature("local.url");

                    // Get a URL referencing the section and then append
                    // the token, followed by a few article pages of the
                    // section
                    while (o.hasNext()) {
                        // Three guards run before each section, in this order: a forced or
                        // finished bootstrap, the time limit, then the failure limit.
                        long elapsedMilliseconds = System.currentTimeMillis() - startTime;
                        if (isBootstrapped()) {
                            LOGGER.info("Aborting bootstrap.  Elapsed time: (in seconds) "
                                            + (elapsedMilliseconds / 1000));
                            break;
                        }

                        // timeoutSeconds is in seconds; with the default 30, the walk stops at the
                        // first section reached after 30000 ms have elapsed.
                        if (elapsedMilliseconds > (timeoutSeconds * 1000)) {
                            LOGGER.error("Could not complete bootstrap of publication "
                                            + publication.getName() + ", as it has taken "
                                            + (elapsedMilliseconds / 1000) + " seconds "
                                            + "(the threshold is " + timeoutSeconds + ").");
                            break;
                        }

                        // The test is strictly greater than, so with the default threshold of 5
                        // the sixth failure stops the walk before the next section.
                        if (failureCount > failureThreshold) {
                            LOGGER.error("Could not complete bootstrap of publication "
                                            + publication.getName() + ", as " + failureCount
                                            + " warnings were encountered.");
                            break;
                        }

                        // The cast assumes that every iterator built above yields Section objects.
                        Section section = (Section) o.next();

                        String sectionUrl;

                        String baseUrl;
                        // Without local.url the section's own URL is the base; otherwise the base
                        // is local.url plus the section's relative path with its first element
                        // removed.
                        if (publicationUrl == null) {
                            baseUrl = section.getUrl();
                        } else {
                            String relativePath = section.getRelativePath();
                            // normalize the separators, drop the first path
                            // element and add a slash at the end
                            relativePath = StringUtil.replaceString(relativePath, "\\", "/");
                            relativePath = StringUtil.replaceString(relativePath, "//", "/");
                            String subPath = "";
                            // Worked example: the relative path pub\news\sport becomes
                            // pub/news/sport and the sub-path news/sport, so with local.url value
                            // L the base is L + "news/sport/". A path with no separator gives an
                            // empty sub-path, so the base is local.url followed by "/".
                            if (relativePath.indexOf("/") != -1)
                                subPath = relativePath.substring(relativePath.indexOf("/") + 1);
                            baseUrl = publicationUrl + subPath + "/";
                        }

                        // With the default token, a base "B/" gives
                        // "B/?neo.xredsys.config.InitialBootstrapper=true".
                        sectionUrl = baseUrl + "?" + mToken + "=true";

                        if (LOGGER.isDebugEnabled()) LOGGER.debug("Bootstrapping "
                                        + section.getName() + " using '" + sectionUrl + "'...");

                        String user, password;
                        // Credentials are passed only when both the htaccess.user and
                        // htaccess.password features are set; the same test is repeated for each
                        // article request.
                        try {
                            // see if htaccess is set, in which case we're
                            // authenticating
                            if ((user = publication.getFeature("htaccess.user")) != null
                                            && (password = publication.getFeature("htaccess.password")) != null)
                                GetUrl.getUrl(sectionUrl, user, password);
                            else
                            // simple url then
                            GetUrl.getUrl(sectionUrl);
                        } catch (InterruptedIOException e) {
                            // An interruption from doStopService ends the whole worker and leaves
                            // any remaining publications unvisited; finally still deregisters it.
                            if (LOGGER.isInfoEnabled())
                                LOGGER.info("HTTP call interrupted, aborting bootstrap");
                            return;
                        } catch (Exception e) {
                            // Any other failure is counted and logged, and the article requests
                            // below still run for this section.
                            failureCount++;
                            LOGGER.warn("Bootstrapping publication " + publication.getName()
                                            + "'s section '" + section.getName() + "' using "
                                            + sectionUrl + ": " + e);
                            LOGGER.debug("Stack trace: ", e);
                        }

                        // need to GET each article #mArticlesToRetrieve of
                        // articles
                        try {
                            // Both counters are kept per section.
                            int successCount = 0;
                            int attemptCount = 0;
                            // Articles come from the section's active pool; the article step is
                            // skipped when the list is null or empty.
                            IORelation[] articles = section.getActivePool().getArticles(true);
                            if (articles != null && articles.length > 0) {
                                // Articles are tried in array order until enough succeed, the
                                // attempt limit is passed, or the array runs out; a failed article
                                // request only logs and moves on.
                                for (int i = 0; i < articles.length
                                                && attemptCount <= getArticlesToAttempt(); i++) {
                                    attemptCount++;

                                    try {
                                        // Worked example: with base "B/", prefix "article", id 42
                                        // and suffix ".ece", the request goes to
                                        // "B/article42.ece?" followed by the token parameter. The
                                        // id is that of the relation's left object, and prefix and
                                        // suffix come from the ServerConfig supplied through
                                        // setConfig.
                                        String articleUrl = baseUrl
                                                        + getConfig().getArticlePagePrefix()
                                                        + articles[i].getLeft().getObjectId()
                                                        + getConfig().getArticlePageSuffix()
                                                        + "?" + mToken + "=true";
                                        if (LOGGER.isDebugEnabled())
                                            LOGGER.debug("Bootstrapping " + section.getName()
                                                            + " using '" + articleUrl + "'...");

                                        if ((user = publication.getFeature("htaccess.user")) != null
                                                        && (password = publication.getFeature("htaccess.password")) != null)
                                            GetUrl.getUrl(articleUrl, user, password);
                                        else
                                        // simple url then
                                        GetUrl.getUrl(articleUrl);

                                        successCount++;

                                        // Reached only after a successful request; the loop
                                        // condition limits failed attempts. With the defaults
                                        // (retrieve 1, attempt 5) the first success stops it.
                                        if (successCount >= getArticlesToRetrieve()
                                                        || attemptCount > getArticlesToAttempt()) break;
                                    } catch (InterruptedIOException e) {
                                        if (LOGGER.isInfoEnabled())
                                            LOGGER.info("HTTP call interrupted, aborting "
                                                            + "bootstrap");
                                        return;
                                    } catch (Exception e) {
                                        LOGGER.warn("Bootstrapping publication "
                                                        + publication.getName() + "'s section '"
                                                        + section.getName() + "' using "
                                                        + sectionUrl + ": " + e);
                                        LOGGER.debug("Stack Trace: ", e);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Catches failures while fetching the article list, so a problem in
                            // one section does not stop the walk over the rest.
                            LOGGER.info("Unable to bootstrap articles in section "
                                            + section.getName() + " (" + section + ")");
                        }
                    }
                }
            } catch (Exception e) {
                // An unexpected error ends only this worker; publications it had already claimed
                // stay claimed and are skipped by the other workers.
                if (LOGGER.isInfoEnabled()) LOGGER.info(
                                "Exception occured when bootstrapping publications: " + e);
                if (LOGGER.isDebugEnabled()) LOGGER.debug("Stack trace: ", e);
            } finally {
                if (LOGGER.isDebugEnabled()) LOGGER.debug("Worker thread finished");
                // Deregistration always runs, and when it empties the list the bootstrap is marked
                // done.
                InitialBootstrapper.this.workFinished(this);
            }
        }
    }

    public void forceBootstrap() {
        // Marks the bootstrap done without waiting for the workers; they see the flag at their
        // next section or publication check, and postBootstrap runs now if it has not run yet.
        setBootstrapped(true);
    }

    public boolean isBootstrapped() {
        return this.mBootstrapped;
    }

    public synchronized void setBootstrapped(boolean pBootstrapped) {
        // Only the first false-to-true transition logs and runs postBootstrap, so forceBootstrap
        // followed by the last worker finishing runs it once. postBootstrap runs while this lock
        // is held, before the flag is written.
        if (pBootstrapped && !mBootstrapped) {
            if (LOGGER.isInfoEnabled()) LOGGER.info("Finished bootstrapping publications");
            postBootstrap();
        }
        // Passing false resets the flag without running anything, which lets a later true run
        // postBootstrap again.
        mBootstrapped = pBootstrapped;
    }

    /**
     * Method is called when the bootstrapping work is finished. Here one can
     * decide what to do further. This default implementation activates the
     * alarm manager.
     */
    public void postBootstrap() {
        // Overridable hook; this version switches the global alarm manager on.
        AlarmManager.getAlarmManager().setActive(true);
    }

    public boolean isThreadRunning() {
        // Unsynchronized size read that reports whether any worker is currently registered.
        return mThreads.size() > 0;
    }

    synchronized void workStarted(WorkerThread pThread) {
        mThreads.add(pThread);
    }

    synchronized void workFinished(WorkerThread pThread) {
        mThreads.remove(pThread);
        // The last worker out completes the bootstrap; this method and setBootstrapped share this
        // object's lock.
        if (mThreads.size() == 0) setBootstrapped(true);
    }

    public void allowIncomingRequests() {
        // Once the bootstrap is done, there is no waiting worker left to wake.
        if (isBootstrapped()) return;

        // The flag is set before notifying, so a worker that has not yet reached its wait sees it
        // and skips waiting; workers are notified at most once per doStartService.
        if (!mThreadNotified) {
            mThreadNotified = true;
            // wake the threads waiting to start bootstrapping
            for (java.util.Iterator i = threadIterator(); i.hasNext();) {
                Thread thread = (Thread) i.next();
                // notifyAll requires holding the monitor of the object the worker waits on, which
                // is the worker thread itself.
                synchronized (thread) {

                    thread.notifyAll();
                }

            }

        }

    }

    private synchronized Iterator threadIterator() {
        // A copy taken under the lock lets callers iterate while workers add or remove themselves.
        return ((List) ((ArrayList) mThreads).clone()).iterator();
    }

}
