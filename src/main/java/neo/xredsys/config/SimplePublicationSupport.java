package neo.xredsys.config;

import java.io.File;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import neo.util.StringUtil;

import org.apache.log4j.Category;

/**
 * Base class for implementations of the <code>PublicationSupport</code> interface and extends 
 * the functionality of the DefaultPublicationSupport implementation.
 * 
 * <br><br><div id="note"><span>Note:</span>
 * Not all properties are checked to be valid.</div>
 */
public class SimplePublicationSupport extends DefaultPublicationSupport {

    /** Identifies this class with the Logging kit. */
    public static final Category LOGGER = 
            Category .getInstance(SimplePublicationSupport.class);

    /** The root directory. */
    public String rootDirectory;
    
    /** The template directory. */
    public String templateDirectory;
    
    /** The meta directory. */
    public String metaDirectory;
    
    /** The media directory. */
    public String mediaDirectory;

    /** The URL to the root of the published content. */
    public String url;

    /** The URL to the root of the published media. */
    public String mediaUrl;
    
    /** The extension to append to the generated files. */
    public String extension;
    
    /** Holds the list of resolver URIs. */
    private Map resolveMap = new HashMap();

    /**
     * No-arg constructor.
     */
    public SimplePublicationSupport()
    {
        super();
    }

    /**
     * Constructor specifying the default publication name.  An instance created by
     * this constructor will use the values specified for the default publication as 
     * its OWN default values.
     * 
     * @param pPublicationName The publication name to use as the default publication.
     */
    public SimplePublicationSupport(String pPublicationName)
    {
        super(pPublicationName);
    }

    /** {@inheritDoc} */
    public String getRootDirectory() {
	// With no local value set, the parent's value is normalised on every call and not cached. An
	// invalid directory is logged again each time and still gets a trailing separator.
	if (rootDirectory == null) {
	    return checkLocalDirectory(super.getRootDirectory());
        }
	return this.rootDirectory;
    }
    
    /**
     * Sets the local directory for this publication. The string passed
     * is checked to be a valid file system file. If the string passed
     * is not valid, it will still be set.
     * 
     * @param dir
     *            the local directory for this publication.
     */
    public void setRootDirectory(String dir) {
	// The value is stored even when the directory is missing or not a directory; the check only
	// logs. A null argument fails with a NullPointerException at the trailing-separator step.
	rootDirectory = checkLocalDirectory(dir);
    }
    
    /** {@inheritDoc} */
    public String getMetaDirectory() {
	// Same fallback rule as getRootDirectory: the parent's value is normalised on each call.
	if (metaDirectory == null) {
	    return checkLocalDirectory(super.getMetaDirectory());
        }
	return this.metaDirectory;
    }
    
    /**
     * Sets the meta directory for this publication. The string passed
     * is checked to be a valid file system file. If the string passed
     * is not valid, it will still be set.
     * 
     * @param dir
     *            the meta directory for this publication.
     */
    public void setMetaDirectory(String dir) {
	metaDirectory = checkLocalDirectory(dir);
    }

    /** {@inheritDoc} */
    public String getMediaDirectory() {
	// Same fallback rule as getRootDirectory: the parent's value is normalised on each call.
	if (mediaDirectory == null) {
	    return checkLocalDirectory(super.getMediaDirectory());
        }
	return this.mediaDirectory;
    }
    
    /**
     * Sets the media directory for this publication. The string passed
     * is checked to be a valid file system file. If the string passed
     * is not valid, it will still be set.
     * 
     * @param dir
     *            the media directory for this publication.
     */
    public void setMediaDirectory(String dir) {
	mediaDirectory = checkLocalDirectory(dir);
    }
    
    /** {@inheritDoc} */
    public String getTemplateDirectory() {
	// Same fallback rule as getRootDirectory: the parent's value is normalised on each call.
	if (templateDirectory == null) {
	    return checkLocalDirectory(super.getTemplateDirectory());
        }
	return this.templateDirectory;
    }
    
    /**
     * Sets the template directory for this publication. The string passed
     * is checked to be a valid file system file. If the string passed
     * is not valid, it will still be set.
     * 
     * @param dir
     *            the template directory for this publication.
     */
    public void setTemplateDirectory(String dir) {
	templateDirectory = checkLocalDirectory(dir);
    }

    /** {@inheritDoc} */
    public String getUrl() {
	// The parent's URL is normalised on every call, so it always ends in "/" even when malformed.
	if (url == null) {
	    return checkUrl(super.getUrl());
	}
	return this.url;
    }

    /**
     * Sets the URL of this publication. The string passed is checked to be
     * a valid URL. If the string passed is not valid, it will still be set.
     * 
     * @param url
     *            the URL as a string.
     */
    public void setUrl(String url) {
	this.url = checkUrl(url);
    }

    /** {@inheritDoc} */
    public String getMediaUrl() {
	if (mediaUrl == null) {
	    return checkUrl(super.getMediaUrl());
	}
	return this.mediaUrl;
    }

    /**
     * Sets the media URL of this publication. The string passed is checked to be
     * a valid URL. If the string passed is not valid, it will still be set.
     * 
     * @param url
     *            the URL as a string.
     */
    public void setMediaUrl(String url) {
	this.mediaUrl = checkUrl(url);
    }

    /**
     * Adds an URL to the resolver list.
     * 
     * @param pType    The type of content being resolved.
     * @param pUri    The resolver in the form of a URI.
     */
    public void addUriResolver(String pType, String pUri) {
        // A later call with the same type replaces the earlier template.
        resolveMap.put(pType, pUri);
    }

    /** {@inheritDoc} */
    public String resolveUri(String pType, Map pParameters)
    {
        // A registered template takes precedence over the parent's resolution for that type.
        if (resolveMap.get(pType) == null) {
            return super.resolveUri(pType, pParameters);
        }
        String unresolvedUri = (String) resolveMap.get(pType);
        // {url} and {publicationName} are substituted before the parameters. A parameter keyed
        // "url" therefore finds nothing left to replace. Text inserted here that looks like
        // "{key}" can still be replaced by a matching parameter.
        unresolvedUri = 
                StringUtil.replaceString(
                        unresolvedUri, "{url}", getUrl());
        unresolvedUri = 
                StringUtil.replaceString(
                        unresolvedUri, "{publicationName}", getPublicationName());
        // pParameters must be non-null here, and its keys and values must be Strings. Placeholders
        // with no matching key stay in the result literally.
        Iterator i = pParameters.keySet().iterator();
        while (i.hasNext()) {
            String key = (String) i.next();
            unresolvedUri = StringUtil.replaceString(
                    unresolvedUri, "{" + key + "}", (String) pParameters.get(key));
        }
        return unresolvedUri;
    }

    /**
     * Private method for validating an URL.
     * 
     * @param url the URL to validate.
     * @return The URL as a string.
     */
    private String checkUrl(String url){
	try {
	    // The URL object is built only to validate the string and is then discarded. A malformed
	    // URL is logged and returned anyway.
	    new URL(url);
	} catch (Exception e) {
	    LOGGER.info("URL for publication " + this.getPublicationName() + " was not set correctly: " + e);
	    LOGGER.info(url);
	    LOGGER.debug(e);
	}
	if (url.endsWith("/")) {
	    return url;
	} else {
	    return url + "/";
	}
    }

    /**
     * Private method for validating a local directory name.
     * 
     * @param directory the file system directory to validate
     * @return The local file system name.
     */
    private String checkLocalDirectory(String directory){
	try {
	    // Existence and type checks only produce log messages; they never reject the value.
	    File file = new File(directory);
	    if (!file.exists()) {
		LOGGER.info("Directory for publication " + this.getPublicationName() + " did not exist: " + directory);
	    } else if (! file.isDirectory()) {
		LOGGER.info("Directory for publication " + this.getPublicationName() + " was not a directory: " + directory);
	    }
	} catch (Exception e) {
	    LOGGER.info("Directory for publication " + this.getPublicationName() + " was not set correctly: '" + directory + "' " + e);
	    LOGGER.debug("Exception details:", e);
	}
	
	// For example, "/var/pub" becomes "/var/pub" plus File.separator. A path already ending in "/"
	// is left alone, so on Windows "C:/pub/" does not become "C:/pub/\".
	if (directory.endsWith(File.separator)) {
	    return directory;
	} else if (directory.endsWith("/")) {
	    // Need to do this in case File.seperator == \
	    return directory;
	} else {
	    return directory + File.separator;
	}
    }
}
