package neo.xredsys.config;

import java.util.Map;

/**
 * Directory, URL and template settings for one publication. Instances are fetched per publication
 * name through Publications.getSupportFor, which creates a SimplePublicationSupport when none is
 * registered in the global bus.
 */
public interface PublicationSupport {

    /**
     * Returns the root of the publication, including the locale directory.
     */
    String getRootDirectory();

    /**
     * Returns the directory where ECE will look for templates.
     */
    String getTemplateDirectory();

    /**
     * Returns the directory for IO Meta, mainly section meta data for navigation.
     */
    String getMetaDirectory();

    /**
     * Returns the root of the media directory, which will be accessed directly from a web server.
     */
    String getMediaDirectory();

    /**
     * Returns the extension added to all ECE template files.
     * 
     * @return the extension, which may be an empty string
     */
    String getExtension();

    /**
     * Returns the web url to the publication. This is the url which ECE is available from, i.e.
     * http://example.com
     */
    String getUrl();

    /**
     * Returns the media url for the publication. This is the url which the media directory files
     * are available from, i.e. https://secure.example.com/media. ECE will guess one from the
     * publicaiton data and the media directory value. The url does not contain the application
     * context.
     */
    String getMediaUrl();

    /**
     * Look-up and return an URI resource relative to the publication root.
     * 
     * @param resource the name of the resource that should be included in the returned link
     * @param requestParameters the keys will be set into the query part of the returned link.
     * @return an absolute link, relative to the webserver root, to a publication resource.
     */
    String resolveUri(String resource, Map requestParameters);

}
