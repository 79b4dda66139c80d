/*
 * Holds one image version definition and computes the size an image of a given original size would
 * get under it. The manager fills it through the setters while parsing the XML definitions, and
 * readers use the getters, getImageSize and getLabel. The generic parameters decide one case of
 * getImageSize: when absoluteSize is true, the scaling rules are bypassed. Labels are kept per
 * upper-cased language, with a null key for the global label.
 */
package neo.xredsys.content.multimedia;

import java.awt.Dimension;
import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import neo.util.StringUtil;

public class ImageVersionDefImpl implements ImageVersionDef, Serializable {

	/**
	 * -1 means no maximum is set. getImageSize treats any value of 0 or less as undefined.
	 */
	private int maxWidth = -1;
	private int maxHeight = -1;
	private String fallbackOperation;
	private String mQuality;
	private String id;
	private String format;
	private boolean original = false;
	private String sharpening;
	/**
	 * Free-form name/value pairs from parameter elements. Only absoluteSize is read here.
	 */
	private Properties params;
	private Plugin plugin;
	protected static final String PARAM_ABSOLUTE_SIZE = "absoluteSize";
	/**
	 * Maps an upper-cased language, or null for the global label, to the label text.
	 */
	private Map mLabels = new HashMap (4);

	public ImageVersionDefImpl() {
		params = new Properties();
	}
	
	public int getMaxHeight() {
		return this.maxHeight;
	}
	
	public int getMaxWidth() {
		return this.maxWidth;
	}
	
	public String getQuality() {
	    return mQuality;
	}

	/**
	 * @deprecated
	 */
	public String getCompression() {
		return mQuality;
	}
	
	public String getFallbackOperation() {
		return this.fallbackOperation;
	}
	
	public String getFormat() {
		return this.format;
	}
	
	public String getId() {
		return this.id;
	}
	
	public boolean isOriginal() {
		return original;
	}
	
	public void setQuality(String pQuality) {
	    mQuality = pQuality;
	}

	/**
	 * @deprecated
	 */
	public void setCompression(String pCompression) {
		mQuality = pCompression;
	}
	
	public void setFallbackOperation(String newFallbackOperation) {
		this.fallbackOperation = newFallbackOperation;
	}
	
	public void setFormat(String newFormat) {
		this.format = newFormat;
	}
	
	public void setId(String newId) {
		this.id = newId;
	}
	
	public void setMaxHeight(int newMaxHeight) {
		this.maxHeight = newMaxHeight;
	}
	
	public void setMaxWidth(int newMaxWidth) {
		this.maxWidth = newMaxWidth;
	}
	
	public void setOriginal(boolean pOriginal) {
		this.original=pOriginal;
	}

	public String toString() {
		StringBuffer tmp = new StringBuffer();
		tmp.append("ImageVersionDef:");
		tmp.append(" Id:").append(getId());
		tmp.append(" Original:").append(isOriginal());
		tmp.append(" Format:").append(getFormat());
		tmp.append(" Height:").append(getMaxHeight());
		tmp.append(" Width:").append(getMaxWidth());
		tmp.append(" Fallback:").append(getFallbackOperation());
		tmp.append(" Quality:").append(getQuality());
		tmp.append(" Sharpening:").append(getSharpening());
		tmp.append(" Plugin:").append(getPlugin());
		return tmp.toString();
	}

	public void setSharpening(String newSharpening) {
		this.sharpening = newSharpening;
	}

	public String getSharpening() {
		return this.sharpening;
	}

	public boolean isValid()
	{
		// The manager presets the format to jpeg, so in practice a parsed definition fails here
		// only when its id is missing or empty.
		return !StringUtil.isEmpty(getFormat()) && !StringUtil.isEmpty(getId());
	}

	public Plugin getPlugin() {
		return this.plugin;
	}

	public void setPlugin(Plugin p) {
		this.plugin = p;
	}

	public Dimension getImageSize(Dimension orgImageSize) {
		String absoluteSize = params.getProperty(PARAM_ABSOLUTE_SIZE);
		// The maxima are returned unchanged, including -1 when one of them is not set.
		if ("TRUE".equalsIgnoreCase(absoluteSize)) {
			return new Dimension(getMaxWidth(), getMaxHeight());
		}
		
		boolean maxWidthDefined = getMaxWidth() > 0;
		boolean maxHeightDefined = getMaxHeight() > 0;
		
		// Both dimensions must be strictly smaller. With a maximum left at -1 this never holds for
		// non-negative sizes, so copy and skip only apply when both maxima are set. Any other
		// fallback value, such as resize, falls through to scaling.
		if (orgImageSize.height < getMaxHeight() 
				&& orgImageSize.width < getMaxWidth()) { 
			if (getFallbackOperation().equals(ImageVersionDef.FALLBACK_COPY)) {
				return new Dimension(orgImageSize);
			} else if (getFallbackOperation()
							.equals(ImageVersionDef.FALLBACK_SKIP)) {
				return null;
			}
		}

		Dimension newDim;
		if (maxWidthDefined && !maxHeightDefined) {
			newDim = findImageSizeWhenWidthIsDefined(orgImageSize);
		} else if (!maxWidthDefined
						&& maxHeightDefined) {
			newDim = findImageSizeWhenHeightIsDefined(orgImageSize);
		} else if (maxWidthDefined
						&& maxHeightDefined) {
			newDim = findImageSizeWhenHeightAndWidhtIsDefined(orgImageSize);		
		} else {	
			// With no maximum at all, the original size is kept.
			newDim = new Dimension(orgImageSize.width, orgImageSize.height);
		}
		return newDim;
	}

	private Dimension findImageSizeWhenHeightAndWidhtIsDefined(
			Dimension orgImageSize) {
		double widthScale = getMaxWidth()
				/ (double) orgImageSize.width;
		double heightScale = getMaxHeight()
				/ (double) orgImageSize.height;
		// The smaller factor wins, so both limits hold and the aspect ratio is kept. For max
		// 200x100 and an original of 400x100, the factors are 0.5 and 1.0, so scale is 0.5 and the
		// result is 200x50.
		double scale = widthScale > heightScale ? heightScale : widthScale;
		int maxWidth = (int) (orgImageSize.width * scale);
		int maxHeight = (int) (orgImageSize.height * scale);
		return new Dimension(maxWidth, maxHeight);
	}

	private Dimension findImageSizeWhenWidthIsDefined(Dimension orgImageSize) {
		int maxWidth = getMaxWidth();
		// The width becomes exactly the maximum, even when that enlarges the image. For max width
		// 200, an original of 400x300 gives a factor of 2.0 and 200x150, while 100x50 gives 0.5
		// and 200x100.
		double scaleFactor = orgImageSize.width
				/ (double) maxWidth;
		int maxHeight = (int) (orgImageSize.getHeight() / scaleFactor);
		return new Dimension(maxWidth, maxHeight);
	}

	private Dimension findImageSizeWhenHeightIsDefined(Dimension orgImageSize) {
		int maxHeight = getMaxHeight();
		// Mirrors the width-only case: the height becomes the maximum and the width is scaled by
		// the same factor, truncated to an int.
		double scaleFactor = orgImageSize.height
				/ (double) maxHeight;
		int maxWidth = (int) (orgImageSize.getWidth() / scaleFactor);		
		return new Dimension(maxWidth, maxHeight);
	}

	public void setParameter(String pKey, String pValue) {
		params.setProperty(pKey, pValue);
	}

    public void setLabel(String pLang, String pLabel) {
        // For example, setLabel("en", "Thumb") stores "Thumb" under "EN". Because no global label
        // exists yet, it is also stored under null. A later global label overwrites that null
        // entry.
        mLabels.put(normalize(pLang), pLabel);
        if (pLang != null && !mLabels.containsKey(null))
            mLabels.put(null, pLabel);
    }
    
    public String getLabel(String pLang) {
        // The lookup tries the normalized language first, then the global label when a language
        // was given, and finally the id.
        String label = (String) mLabels.get(normalize(pLang));
        if (label == null & pLang != null)
            label = (String) mLabels.get(null);
        return label != null ? label : getId();
    }
    
    public Map getLabels() {
        return Collections.unmodifiableMap(mLabels);
    }

	private static String normalize(String pString) {
		// Null and empty strings both map to the null key, and other values are upper-cased, so
		// language lookups ignore case.
		return StringUtil.isEmpty(pString) 
			? null
			: pString.toUpperCase();
	}
}
