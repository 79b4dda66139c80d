package neo.xredsys.content.multimedia;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.Map;

/**
 * A version definition defines how to scale an image. It defines maximum height
 * and maximum width and how images that are smaller than the maximum values
 * are handled: either the original image is copied, or nothing is done (skip).
 * Doing nothing means that an image with this definition will not be generated
 * at all.
 * <p>
 * It also defines the quality and the format of the image.
 */
public interface ImageVersionDef extends Serializable {
    /**
     * Values compared against getFallbackOperation(). ImageVersionDefImpl.getImageSize acts only
     * on COPY and SKIP; any other value, RESIZE included, goes on to scaling.
     */
    String FALLBACK_COPY = "copy";
    String FALLBACK_SKIP = "skip";
    String FALLBACK_RESIZE = "resize";

    /**
     * Bound in pixels; a value of zero or less counts as undefined in ImageVersionDefImpl.
     */
    public int getMaxHeight();
    
    public int getMaxWidth();
    
    /**
     * @return The quality indicator
     */
    public String getQuality();
    
    /** 
     * @return the quality, same as {@link #getQuality()}
     * @deprecated please use {@link #getQuality()}
     */
    public String getCompression();
    
    /**
     * Fallback operation, e.g. FALLBACK_COPY, FALLBACK_SKIP or FALLBACK_RESIZE.
     */
    public String getFallbackOperation();
    
    /**
     * Image format, e.g. jpeg.
     */
    public String getFormat();
    
    /**
     * Drasatia definition id.
     */
    public String getId();
    
    /**
     * Sharpening factor.
     */
    public String getSharpening();
    
    /**
     * @return True if both id and format is set.
     */
    public boolean isValid();

    /**
     * True for the definition of the original image. The manager keeps one such definition per
     * publication and leaves it out of version lists unless asked.
     */
    public boolean isOriginal();
    
    public Plugin getPlugin();
    
    /**
     * This method can be used to see what image size 
     * a version of a image will get. This method do not 
     * generate or check if it exists the image. This method do not
     * verify that it will actually be generated.
     *  
     * @param orgImageSize The original image size.
     * @return the size of the version, or null if the version is skipped
     */
    public Dimension getImageSize(Dimension orgImageSize);

    /**
     * Returns the version specific label (or title). In the case no label is 
     * defined, the id is returned.
     * <P>
     * @param language if null only the global (language independent) label is looked up, if not 
     *	the language specific label, if found, or else the global label. 
     */
    public String getLabel(String language);
    
    /**
     * return an unmodifiable map of defined labels
     */
    public Map getLabels();
}
