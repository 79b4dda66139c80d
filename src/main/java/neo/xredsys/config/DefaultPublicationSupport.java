/*
 * Answers directory and URL questions for one named publication by passing the name to the shared
 * GenericPublication, which fills it into its configured templates. The name must be set, through
 * the constructor or setPublicationName, before any getter is used. The meta, template and media
 * directories and the media URL fall back to the inherited layout when no template is configured.
 * Root directory, extension and URL have no fallback and may be null.
 */
package neo.xredsys.config;

import java.util.Map;

import org.apache.log4j.Category;

/**
 * Default implementation of PublicationSupport, delegating to GenericPublication
 */
public class DefaultPublicationSupport extends AbstractPublicationSupport {

    static final Category LOGGER = Category.getInstance(DefaultPublicationSupport.class);
    
    //    Instance Fields//
    
    /**
     * The publication we are delegating to.
     */
    private String publicationName;
    
    public DefaultPublicationSupport() {
    }
    
    public DefaultPublicationSupport(String name) {
        this.publicationName = name;
    }
    
    //    Bean Methods//
    
    public String getPublicationName() {
        return this.publicationName;
    }
    
    public void setPublicationName(String name) {
        if (this.publicationName != null) {
            // Renaming an instance that already has a name is allowed but logged.
            LOGGER.info("PublicationSupport instance for " + this.publicationName + " receiving new name " + name);
        }
        this.publicationName = name;
    }
    
    //    Methods//
    
    public String getRootDirectory() {
        checkConfig();
        return GenericPublication.getInstance().getRootDirectory(getPublicationName());
    }
    
    public String getMetaDirectory() {
        checkConfig();
        String result = GenericPublication.getInstance().getMetaDirectory(getPublicationName());
        if (result == null) {
            // The inherited layout builds on getRootDirectory, which is overridden here, so the
            // fallback still starts from the publication's configured root.
            result = super.getMetaDirectory();
        }
        return result;
    }
    
    public String getTemplateDirectory() {
        checkConfig();
        String result = GenericPublication.getInstance().getTemplateDirectory(getPublicationName());
        if (result == null) {
            result = super.getTemplateDirectory();
        }
        return result;
    }
    
    public String getMediaDirectory() {
        checkConfig();
        String result =  GenericPublication.getInstance().getMediaDirectory(getPublicationName());
        if (result == null) {
            result = super.getMediaDirectory();
        }
        return result;
    }
    
    public String getExtension() {
        checkConfig();
        return GenericPublication.getInstance().getExtension(getPublicationName());
    }
    
    public String getUrl() {
        checkConfig();
        return GenericPublication.getInstance().getUrl(getPublicationName());
    }
    
    public String getMediaUrl() {
        checkConfig();
        String result = GenericPublication.getInstance().getMediaUrl(getPublicationName());
        if (result == null) {
            result = super.getMediaUrl();
        }
        return result;
    }
    
    private void checkConfig() {
        if (this.publicationName == null) {
            // Thrown by every getter that resolves a path or URL while no name is set.
            throw new RuntimeException("A DefaultPublicationSupport instance was not configured before it was used");
        }
    }
    
    /**
     * Resolves a URI to the project.
     */
    public String resolveUri(String type, Map parameters) {
        // With URL U, homeSectionPath news/ and articleId 7, an article gives U +
        // news/article7.ece. A missing parameter is appended as the text null, and a null type
        // throws NullPointerException.
        if (type.equals("article") || type.equals("article.preview")) {
            return this.getUrl() + parameters.get("homeSectionPath") + "article" + parameters.get("articleId") + ".ece";
        } else if (type.equals("section")) {
            return this.getUrl() + parameters.get("sectionPath");
        } else if (type.equals("section.preview")) {
            return this.getUrl() + parameters.get("sectionPath") + "?poolId=" + parameters.get("poolId");
        } else {
            // Any type other than these four is rejected.
            throw new IllegalArgumentException("Unable to resolve uri's of type '" + type + "', parameters: " + parameters);
        }
    }
}
