package neo.xredsys.config;

import neo.util.StringUtil;

import org.apache.log4j.Category;

/**
 * Class representing a generic publication.
 * Implemented as a singleton.
 * All the getters in this class return the generic string. These values can only be
 * changed calling the setters.
 * In addition, there are getters that return a specific setting for a given publication.
 * The string returned by the getters for a specific publication are those returned by the
 * base getters, but they are first passed through a variable replacer that replaces
 * text of the form {variableName} with the respective variable value.
 */
public class GenericPublication {

    public static final Category LOGGER = Category.getInstance(GenericPublication.class);
    
    /**
     * Shared instance, created lazily by getInstance. Access is not synchronized.
     */
    static GenericPublication instance;

    private String rootDirectory;
    private String templateDirectory;
    private String metaDirectory;
    private String mediaDirectory;
    private String extension;
    private String url;
    private String mediaUrl;
    
    public static GenericPublication getInstance() {
        if (instance == null) {
            instance = new GenericPublication();
        }
        return instance;
    }
    
    public GenericPublication() {
        // Each new instance replaces the shared one, so getInstance returns the most recently
        // constructed object.
        instance = this;
    }

    public void doStartService() {
        LOGGER.info("Started service");
    }
    
    public String toString() {
        return "[GenericPublication: " + rootDirectory + "; " + templateDirectory + "; " +
                metaDirectory + "; " + mediaDirectory + "; " + extension + "; " + url + "; " + mediaUrl + "]";
    }

    public String getRootDirectory() {
        return this.rootDirectory;
    }
    
    public void setRootDirectory(String value) {
        this.rootDirectory = value;
    }
    
    public String getTemplateDirectory() {
        return this.templateDirectory;
    }
    
    public void setTemplateDirectory(String value) {
        this.templateDirectory = value;
    }
    
    public String getMetaDirectory() {
        return this.metaDirectory;
    }
    
    public void setMetaDirectory(String value) {
        this.metaDirectory = value;
    }
    
    public String getMediaDirectory() {
        return this.mediaDirectory;
    }
    
    public void setMediaDirectory(String value) {
        this.mediaDirectory = value;
    }
    
    public String getExtension() {
        return this.extension;
    }
    
    public void setExtension(String value) {
        this.extension = value;
    }
    
    public String getUrl() {
        return this.url;
    }
    
    public void setUrl(String value) {
        this.url = value;
    }
    
    public String getMediaUrl() {
        return this.mediaUrl;
    }
    
    public void setMediaUrl(String value) {
        this.mediaUrl = value;
    }

    /**
     * The publication-specific getters apply replaceVars to the generic value. A null generic
     * value stays null.
     */
    public String getRootDirectory(String publicationName) {
        return replaceVars(getRootDirectory(), publicationName);
    }
    
    public String getTemplateDirectory(String publicationName) {
        return replaceVars(getTemplateDirectory(), publicationName);
    }
    
    public String getMetaDirectory(String publicationName) {
        return replaceVars(getMetaDirectory(), publicationName);
    }
    
    public String getMediaDirectory(String publicationName) {
        return replaceVars(getMediaDirectory(), publicationName);
    }
    
    public String getExtension(String publicationName) {
        return replaceVars(getExtension(), publicationName);
    }
    
    public String getUrl(String publicationName) {
        return replaceVars(getUrl(), publicationName);
    }
    
    public String getMediaUrl(String publicationName) {
        return replaceVars(getMediaUrl(), publicationName); 
    }
    
    /**
     * Null source gives null, and a source without "{" is returned unchanged. Otherwise
     * "{publicationName}" is replaced by the name. For example, "/data/{publicationName}/" with
     * "sports" gives "/data/sports/".
     */
    String replaceVars(String source, String publicationName) {
        LOGGER.debug("replacing {publicationName} in " + source + " with " + publicationName + ".");
        if (source == null) {
            return null;
        }
        if (source.indexOf("{") == -1) {
            return source;
        }
        return StringUtil.replaceString(source, "{publicationName}", publicationName);
    }
    
}
