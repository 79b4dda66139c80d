/*
 * Derives the template, meta and media directories from the root directory and the media URL from
 * the site URL, leaving root and URL to subclasses.
 */
package neo.xredsys.config;

import java.io.File;

/**
 * Implements the standard directory and URL layout parts of the PublicationSupport.
 */
public abstract class AbstractPublicationSupport implements PublicationSupport {
    
    // template
    public String getTemplateDirectory() {
        // No separator is inserted here, so the root must end with one: root /web/ gives
        // /web/template/ on Unix.
        return getRootDirectory() + "template" + File.separator;
    }
    
    public String getMetaDirectory() {
        return getRootDirectory() + "WEB-INF" + File.separator;
    }
    
    public String getMediaDirectory() {
        return getRootDirectory() + "multimedia" + File.separator;
    }
    
    public String getMediaUrl() {
        return getUrl() + "multimedia/";
    }

}
