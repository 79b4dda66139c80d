package neo.xredsys.content;

import gnu.trove.TIntObjectHashMap;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import neo.util.StringUtil;

/**
 * CharacterConversionManager is responsible for converting ASCII HTML character entities to UNICODE string
 */
public class CharacterConversionManager {
    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static CharacterConversionManager mInstance = new CharacterConversionManager();
    // synchronize on mConvertCharsLock whenever updating character
    // conversion properties
    private final Object mConvertCharsLock = new Object();
    /**
     * Keys are characters and values their numeric sort positions, ordered here by the character
     * string.
     */
    private Map charMap = new TreeMap();
    
    // reversed pairs separated by commas, e.g. [name=&#43;,other=&#2314;]
    private String reversed;
    // string of character pairs separated by commas e.g. [37=&#43;\,8594=&#2314;]
    private String mCharacters = null;
    /**
     * A default configuration lets the getters work before setCharacterConversionConfiguration is
     * called.
     */
    private CharacterConversionConfiguration mConfig = new CharacterConversionConfiguration();

    private CharacterConversionManager() {
    }

    /**
     * Gets the CharacterConversionManager instance
     *
     * @return CharacterConversionManager instance
     */
    public static CharacterConversionManager getInstance() {
        return mInstance;
    }

    /**
     * Populate the internal string map from the CharacterConversionConfiguration's internal map of hashes
     */
    private void convertToString() {
        StringBuffer temp = new StringBuffer(1024);
        int[] keys = getCharacterConversionConfiguration().getCharacterMap().keys();
        for (int i = 0; i < keys.length; ++i) {
            String s = (String) getCharacterConversionConfiguration().getCharacterMap().get(keys[i]);
            // Codes with an empty replacement are left out of the string.
            if (!StringUtil.isEmpty(s)) {
                temp.append(keys[i]);
                temp.append('=');
                temp.append(s);
                temp.append(',');
            }
        }
        if (temp.length() > 0) {
            // Drops the trailing comma, only when something was appended.
            temp.setLength(temp.length() - 1);
        }
        mCharacters = temp.toString();

        // Reuses the buffer for the reversed string.
        temp.setLength(0);
        // Convert reversed Map.
        Iterator i = getCharacterConversionConfiguration().getReversedCharacterMap().keySet().iterator();
        while (i.hasNext()) {
            String s = (String) i.next();
            if (getCharacterConversionConfiguration().getReversedCharacterMap().get(s) != null) {
                temp.append(s);
                temp.append("=&#");
                temp.append(getCharacterConversionConfiguration().getReversedCharacterMap().get(s));
                temp.append(';');
                temp.append(',');
            }
        }
        if (temp.length() > 0) {
            temp.setLength(temp.length() - 1);
        }
        reversed = temp.toString();
    }

    /**
     * Start the CharacterConversionManager service
     */
    public void doStartService() {
        convertToString();
    }

    /**
     * Set the character conversion configuration
     *
     * @param pConfig the character conversion configuration
     */
    public void setCharacterConversionConfiguration(CharacterConversionConfiguration pConfig) {
        // The configuration must not be null, because convertToString reads its maps straight
        // away.
        mConfig = pConfig;
        convertToString();
    }

    /**
     * Get the character conversion configuration
     *
     * @return the character conversion configuration
     */
    public CharacterConversionConfiguration getCharacterConversionConfiguration() {
        return mConfig;
    }

    /**
     * Retrieve string of comma-separated character pairs
     *
     * @return String with comma-separated character pairs
     */
    public String getConvertChararcters() {
        return mCharacters;
    }

    /**
     * Sets the characters pairs that are converted. The string has format: [a]=&#[n];[b]=&#[n];[c]=&#[n] .... [n]
     * is the ASCII code for the character.
     *
     * @param pChars is a string of comma separated characters to be converted (e.g.
     * &#[n];,&#[n];,&#[n];,&#[n];)
     */
    public void setConvertChararcters(String pChars) {
        // A null or empty string changes nothing: the old string and map entries stay.
        if (pChars == null || pChars.length() == 0) {
            // Should signal the configuration manager that an error has
            // occurred.
            return;
        }

        // The string is kept exactly as given, but the pairs below are only added to the map.
        // Pairs missing from the new string remain in it.
        mCharacters = pChars;

        // Commas and spaces both separate tokens, so "37=&#43;, 8594=&#2314;" gives "37=&#43;" and
        // "8594=&#2314;".
        StringTokenizer st = new StringTokenizer(pChars, ", ");

        synchronized (mConvertCharsLock) {
            while (st.hasMoreTokens()) {
                String element = st.nextToken();
                // Every token must contain '='. Without one, substring(0, -1) throws, and that
                // exception is not caught.
                int pos = element.indexOf("=");
                String key = element.substring(0, pos);
                // Everything after the first '=' is the replacement, so "37=&#43;" gives key "37"
                // and value "&#43;".
                String value = element.substring(pos + 1);

                try {
                    // A NumberFormatException skips only this pair. Pairs added before it stay.
                    getCharacterConversionConfiguration().addToHtml(key, value);
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
    }

    /**
     * Get the mapping of character codes to their replacement strings, if a configuration is set
     *
     * @return the mapping
     */
    public TIntObjectHashMap getCharacterMap() {
        if (getCharacterConversionConfiguration() != null)
            return getCharacterConversionConfiguration().getCharacterMap();
        return null;
    }

    /**
     * Convert general UNICODE symbols to conventional HTML-escaped characters, converting characters that might not
     * be present in the given character encoding.
     *
     * @param pContent the content to convert
     * @return the content where UNICODE symbols are converted to HTML-escaped characters
     */
    public String convertCharacters(String pContent) {
        // Null and empty input are returned unchanged.
        if (StringUtil.isEmpty(pContent))
            return pContent;
        // With no mappings, the original string is returned without copying.
        if (getCharacterConversionConfiguration() != null && getCharacterConversionConfiguration().getCharacterMap() != null
                && getCharacterConversionConfiguration().getCharacterMap().size() != 0) {
            int length = pContent.length();
            char[] content = new char[length];
            pContent.getChars(0, length, content, 0);

            return convertCharacters(content, 0, length);
        }
        return pContent;
    }

    /**
     * See also convertCharacters(String).
     */
    public String convertCharacters(char[] pContent) {
        return convertCharacters(pContent, 0, pContent.length);
    }

    /**
     * See also convertCharacters(String). Converts only the given range of the array.
     */
    public String convertCharacters(char[] pContent, int pStart, int pLength) {
        // Each char is looked up on its own, so a code point above 0xFFFF, stored as two chars, is
        // never matched as one key.
        if (getCharacterConversionConfiguration() != null && getCharacterConversionConfiguration().getCharacterMap() != null
                && getCharacterConversionConfiguration().getCharacterMap().size() != 0) {
            StringBuffer buffer = null; // this is just to initiliaze the buffer
            // last is the start of the input not yet copied to the buffer.
            int last = pStart;
            buffer = new StringBuffer(pLength); // guess the size
            // Scans the range from pStart up to, but not including, pStart + pLength.
            for (int i = pStart; i < pLength + pStart; ++i) {
                int key = pContent[i];
                if (getCharacterConversionConfiguration().getCharacterMap().containsKey(key)) {
                    buffer.append(pContent, last, i - last);
                    buffer.append(getCharacterConversionConfiguration().getCharacterMap().get(key));
                    last = i + 1;
                }
            }

            // Copies the tail after the last replaced char, that is pStart + pLength - last chars.
            buffer.append(pContent, last, pLength - last + pStart);
            return buffer.toString();
        }
        // With no mappings, the range is returned as a new string, unchanged.
        return new String(pContent, pStart, pLength);
    }

    /**
     * Sets the characters that are reverse converted. The string has format: [a]=&#[n];[b]=&#[n];[c]=&#[n]....[n]
     * is the ASCII code for the character. A null or empty string is ignored.
     *
     * @param reversed the reverse characters, only replace string if the string is not null or empty.
     */
    public void setReversedConvertCharacters(String reversed) {
        // A null or empty string changes nothing.
        if (reversed == null || reversed.length() == 0)
            return;

        // The parameter shadows the field, hence this.reversed.
        this.reversed = reversed;

        // Each token must hold '=' and a ';' after '#'. "name=&#43;" stores name mapped to 43. A
        // token without ';' throws an exception that is not caught.
        StringTokenizer st = new StringTokenizer(reversed, ", ");

        synchronized (mConvertCharsLock) {
            while (st.hasMoreTokens()) {
                String element = st.nextToken();
                int pos = element.indexOf("=");
                String key = element.substring(0, pos);
                String value = element.substring(pos + 1);
                int posx1 = value.indexOf("#");
                int posx2 = value.indexOf(";");
                value = value.substring(posx1 + 1, posx2);
                try {
                    // Names already in the map get the new code.
                    getCharacterConversionConfiguration().getReversedCharacterMap().put(key, new Integer(value));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
    }

    /**
     * Get the mapping of escape names to character codes, if a configuration is set
     *
     * @return the mapping
     */
    public Map getReversedCharacterMap() {
        if (getCharacterConversionConfiguration() != null)
            return getCharacterConversionConfiguration().getReversedCharacterMap();
        return null;
    }

    /**
     * Returns the string of reversed characters, which converts HTML-escaped UNICODE entities to 8 bit characters.
     *
     * @return the string of comma-separated mappings from HTML escaped characters to 8-bit characters
     */
    public String getReversedConvertCharacters() {
        // Never returns null: "" when nothing has been set or built.
        if (reversed == null) {
            reversed = "";
        }
        return reversed;
    }

    /**
     * Reverse convert characters. Replaces numeric HTML entities and entities named in the reverse table by the
     * characters they stand for; entities that cannot be resolved are left as they are.
     *
     * @param source the HTML-escaped content
     * @return the content where the resolvable escaped entities are replaced by their characters
     */
    public String reverseConvertCharacters(String source) {
    	// source must not be null.
    	StringBuffer target = new StringBuffer(source.length());
    	int ampInd = source.indexOf("&");
    	int lastSemi = 0;
    	while (ampInd >= 0) {
			// An entity counts only if a ';' comes before the next '&'. So in "&&#66;" the first
			// '&' is copied as text, giving "&B".
			int nextAmp = source.indexOf("&", ampInd + 1);
			int nextSemi = source.indexOf(";", ampInd + 1);
			if (nextSemi != -1 && (nextAmp == -1 || nextSemi < nextAmp)) {
				int value = -1;
				String escape = source.substring(ampInd + 1, nextSemi);
				try {
					// Only decimal "&#65;" is parsed. "&#x41;" fails parsing and stays as text.
					if (escape.startsWith("#"))
						value = Integer.parseInt(escape.substring(1), 10);
					else if (getCharacterConversionConfiguration().getReversedCharacterMap().containsKey(escape))
		    			value = (Integer) getCharacterConversionConfiguration().getReversedCharacterMap().get(escape);
				} catch (NumberFormatException e) { }
				
				// Copies the text between the previous entity and this '&'. Skipped '&'s are
				// included in it.
				target.append(source.substring(lastSemi, ampInd));
				lastSemi = nextSemi + 1;
				// Negative codes and codes above 0xFFFF don't fit in a char, so their entity is
				// written back unchanged, as are unknown names. "x&#65;&foo;y" becomes "xA&foo;y"
				// when "foo" is not in the map.
				if (value >= 0 && value <= 0xFFFF)
	    			target.append((char) value);
				else
					target.append("&").append(escape).append(";");
			}
			ampInd = nextAmp;
    	}
    	// Copies whatever follows the last entity, or the whole source if there was none.
    	target.append(source.substring(lastSemi));
    	return target.toString();
    }

    /**
     * Adds a character together with its sort position
     * 
     * @param order the sort position of the character, as a number
     * @param unicodeChar the character
     */
    public void addCharacterMap(String order, String unicodeChar) {
		// order must parse as an int or a NumberFormatException is thrown. Adding a character
		// again replaces its position.
		charMap.put(unicodeChar, Integer.valueOf(order));
	}

	/**
     * Lists the added characters, ordered by their sort position
	 * @return list of the characters, each followed by a comma
	 */
    public String getUnicodeCharacters() {
        final StringBuffer characters = new StringBuffer();
		// Entries are compared by position alone, so characters sharing a position count as equal.
		// Only the first added, the smallest key, is listed.
		Set set = new TreeSet (new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				Map.Entry e1 = (Map.Entry) o1;
				Map.Entry e2 = (Map.Entry) o2;
				Integer d1 = (Integer) e1.getValue();
				Integer d2 = (Integer) e2.getValue();
				return d1.compareTo(d2);
			}
		});
		set.addAll(charMap.entrySet());
		for (Iterator iter = set.iterator() ; iter.hasNext(); ) {
			Map.Entry entry = (Map.Entry) iter.next();
			// The trailing comma is kept. An empty map gives "".
			characters.append(entry.getKey()).append(",");
		}
        
        return characters.toString();
    }

}
