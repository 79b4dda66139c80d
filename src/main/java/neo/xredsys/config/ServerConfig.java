package neo.xredsys.config;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.Properties;

import neo.dbaccess.DatabaseSchema;

/**
 * Class for storing information about the server configuration
 *
*/
public class ServerConfig {
    /**
     * Most setters below copy their value into a system property. Properties and
     * System.setProperty reject null values, so those setters must not be given null.
     */
    private String trustedIP;
    private String filePublicationRoot;
    private String webPublicationRoot;
    private String templateRoot;
    private String databaseProductName;
    private String encoding;

    private String mArticlePagePrefix;
    private String mArticlePageSuffix;
    /**
     * Defaults to the JVM temp directory; setTempDir replaces it and tries to create the
     * directory.
     */
    private String mTempDir = System.getProperty("java.io.tmpdir");
    private String mStudioExtensionRoot;
    
    /** For customer ID functionality */
    private String mCustomerId;
    /** If running in article staging or not, default is TRUE */
    private boolean mArticleStaging = true;
    private DatabaseSchema mDatabaseSchema;
    private boolean mReadOnly = false;
    private String mApplicationBusConfigurationRoot;

    /**
     * Side effect: sets the drasatia.server system property when it is not already present.
     */
    public ServerConfig() {
        // make sure the host name is fetcher at this point so it can be used
        // system wide
        getServer();
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
        Properties props = System.getProperties();
        props.put("encoding", encoding);
    }

    public String getEncoding() {
        return this.encoding;
    }

    public void setTrustedIP(String trustedIP) {
        this.trustedIP = trustedIP;
        Properties props = System.getProperties();
        props.put("trustedIP", trustedIP);
    }

    public String getTrustedIP() {
        return this.trustedIP;
    }

    public void setStudioExtensionRoot(String pStudioExtensionRoot) {
        mStudioExtensionRoot = pStudioExtensionRoot;
    }

    public String getStudioExtensionRoot() {
        return mStudioExtensionRoot;
    }

    public void setFilePublicationRoot(String filePublicationRoot) {
        this.filePublicationRoot = filePublicationRoot;
        Properties props = System.getProperties();

        props.put("filePublicationRoot", filePublicationRoot);

        // Must come after the field assignment, because the URI form is derived from the field.
        props.put("filePublicationRootAsURI", getFilePublicationRootAsURI());
    }

    public String getFilePublicationRoot() {
        return this.filePublicationRoot;
    }

    /**
     * For example "/var/pub" is encoded to "%2Fvar%2Fpub", getPath decodes it back to "/var/pub",
     * and the result is "file:/var/pub", with a trailing slash when the directory exists.
     */
    public String getFilePublicationRootAsURI() {
        try {
            // first encode it - in case of multiple slashes it isn't treated
            // as
            // a path but opaque
            URI uri = URI.create(URLEncoder.encode(filePublicationRoot, "UTF-8").replace("+", "%20"));

            // URLEncoder also encodes ':', so the encoded string never carries a scheme and this
            // branch is always taken.
            if (!uri.isAbsolute()) {
                // if it is a 'relative' uri, we need it as an absolute file
                // uri
                uri = makeAbsolute(uri);
            }

            if (uri != null) return new File(uri).toURI().toString();

        } catch (UnsupportedEncodingException e) {
            // UTF-8 is what we need
            throw new java.lang.Error("UTF-8 not supported. Content Engine "
                            + "cannot function.");
        }

        // we have no other choice than to return the filePublicationRoot just
        // as it was set... and yes, most probably this won't work
        return filePublicationRoot;
    }

    private URI makeAbsolute(URI pUri) {
        try {
            // This URI constructor rejects a path that does not start with "/", such as "pub" or
            // "C:\pub". Null is returned then, and the caller falls back to the raw root.
            return new URI("file", null, pUri.getPath(), null);
        } catch (URISyntaxException e) {
            // not good
            return null;
        }
    }

    public void setWebPublicationRoot(String webPublicationRoot) {
        this.webPublicationRoot = webPublicationRoot;
        Properties props = System.getProperties();
        props.put("webPublicationRoot", webPublicationRoot);
    }

    public String getWebPublicationRoot() {
        return this.webPublicationRoot;
    }

    public void setTemplateRoot(String templateRoot) {
        this.templateRoot = templateRoot;
        Properties props = System.getProperties();
        props.put("templateRoot", templateRoot);
    }

    public String getTemplateRoot() {
        return this.templateRoot;
    }

    public void setDatabaseProductName(String databaseProductName) {
        // Trimmed before it is stored and before it is copied into the system property.
        if (databaseProductName != null) databaseProductName = databaseProductName.trim();
        this.databaseProductName = databaseProductName;
        Properties props = System.getProperties();
        props.put("databaseProductName", databaseProductName);
    }

    public String getDatabaseProductName() {
        return this.databaseProductName;
    }

    public void setTempDir(String pTempDir) {
        mTempDir = pTempDir;
        Properties props = System.getProperties();
        props.put("tempDir", mTempDir);

        // prepare that the temp dir exists
        try {
            File file = new File(mTempDir);
            // A failure to create the directory is ignored, so callers of getTempDir cannot assume
            // it exists.
            if (!file.exists()) file.mkdirs();
        } catch (Exception e) {
            // ignore, could not create temp dir. IO might bark at this at
            // later point
        }
    }

    public String getTempDir() {
        return mTempDir;
    }

    public String getArticlePagePrefix() {
        return mArticlePagePrefix;
    }

    public String getArticlePageSuffix() {
        return mArticlePageSuffix;
    }

    public void setArticlePagePrefix(String pArticlePagePrefix) {
        mArticlePagePrefix = pArticlePagePrefix;
        System.setProperty("articlePagePrefix", mArticlePagePrefix);
    }

    public void setArticlePageSuffix(String pArticlePageSuffix) {
        mArticlePageSuffix = pArticlePageSuffix;
        System.setProperty("articlePageSuffix", mArticlePageSuffix);
    }

    /** @return the host server name that this machine is known as */
    public String getServer() {
        // An explicit drasatia.server property wins over the local host name.
        String server = System.getProperty("drasatia.server");
        if (server == null) {
            try {
                // do not use the name as specified in IO data, that is not
                // reliable
                // stand alone ECE solution and/or configuration might not have
                // IO
                // data anyway
                InetAddress localHost = InetAddress.getLocalHost();
                server = localHost.getHostName();
            } catch (UnknownHostException ue) {
                // give up
                server = "localhost";
            }
            // Stores the resolved name, so later calls skip the host lookup.
            setServer(server);
        }
        return server;
    }

    public void setServer(String pServer) {
        System.setProperty("drasatia.server", pServer);
    }

    /** @return the customer id, if any */
    public String getCustomerId() {
        return mCustomerId;
    }

    public void setCustomerId(String pCustomerId) {
        mCustomerId = pCustomerId;
    }

    /** @return whether we're running in Article Staging mode. */
    public boolean isArticleStaging() {
        return mArticleStaging;
    }

    public void setArticleStaging(boolean pArticleStaging) {
        // The matching system property is set to "true" or "false".
        mArticleStaging = pArticleStaging;

        // Set a system property, to allow scripts to lookup the article staging
        // model
        System.setProperty("com.drasatia.article.staging", String.valueOf(pArticleStaging));
    }

    public DatabaseSchema getDatabaseSchema() {
        return this.mDatabaseSchema;
    }

    public void setDatabaseSchema(DatabaseSchema pDatabaseSchema) {
        this.mDatabaseSchema = pDatabaseSchema;
    }

    public boolean isReadOnly() {
        return mReadOnly;
    }

    public void setReadOnly(boolean pReadOnly) {
        this.mReadOnly = pReadOnly;
    }
    
    public String getApplicationBusConfigurationRoot() {
        return this.mApplicationBusConfigurationRoot;
    }

    public void setApplicationBusConfigurationRoot(String pApplicationBusConfigurationRoot) {
        mApplicationBusConfigurationRoot = pApplicationBusConfigurationRoot;
    }
}
