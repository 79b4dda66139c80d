package neo.util.xml;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import neo.util.StringUtil;

public class EntityConverter {

	/**
	 * The start tag doubles as a placeholder prefix. Each block's content is swapped for its
	 * index, e.g. "<preform>0", and put back after conversion.
	 */
	private static String PREFORM_START = "<preform>";
	private static String PREFORM_END = "</preform>";
	/**
	 * Replace entities that match the given entity/value map.
	 * Entities not in the map are kept intact.
	 */
	public static String convertEntities(String text, Map conversionMap) 
	{
		// Phase one pulls out preform contents so entities inside them are never converted.
		ArrayList preformList = new ArrayList();
		int startIndex = 0;
		int endIndex = 0;
		int preformIndex = 0;
		StringBuffer newText = new StringBuffer();
		int count = 0;
		while (true) {
			preformIndex = text.indexOf(PREFORM_START, startIndex);
			if (preformIndex < 0) {
				newText.append(text.substring(endIndex,text.length()));
				break;
			} else {
				endIndex = text.indexOf(PREFORM_END, preformIndex);
				if (endIndex > 0) {
					String pre = text.substring(preformIndex + PREFORM_START.length(),endIndex);
					newText.append(text.substring(startIndex,preformIndex) + PREFORM_START + count);
					preformList.add(pre);
					// Pointing at the closing tag makes the next copy, or the final tail, include
					// "</preform>" and the text after it.
					startIndex = endIndex;
					count++;
				} else {
					newText.append(text.substring(startIndex,text.length()));
					break;
				}
			}		
		}
		text = newText.toString();
		
		StringBuffer finalString = new StringBuffer();
		
		int index = 0;
		int i = 0;
		
		String key = null, value = null;
		
		while ( (index = text.indexOf("&",i)) > -1)
		{
			// Searching from index+2 means the key always has at least one character. "&;x;"
			// yields the key ";x".
			int semi = text.indexOf(";", index+2);
			if (semi < 0) {
				// no terminating ';', keep the rest as it is
				break;
			}
			key = text.substring(index+1, semi);
			if (key.indexOf('&') > -1) {
				// a bare '&' before another '&', keep it and go on from the next one
				finalString.append(text.substring(i, index+1));
				i = index+1;
				continue;
			}
			// Map values must be character codes, decimal or 'x'-prefixed hexadecimal: "38" turns "&amp;" into '&'. A
			// non-numeric value throws NumberFormatException. The cast keeps only the low 16 bits.
			value = (String) conversionMap.get(key);
			
			finalString.append(text.substring(i, index));
			
			if(value != null) {
				char c = (value.startsWith("x") || value.startsWith("X"))
						? (char) Integer.parseInt(value.substring(1), 16)
						: (char) new Integer(value).intValue();
				finalString.append(c);
			} else {
				finalString.append("&" + key + ";");
			}
			
			// skip past '&', the key and ';'
			i = index+2+key.length();
		}
		

		finalString.append(text.substring(i));
		value = finalString.toString();
		newText = new StringBuffer();
		// Restores each block by its index, in the order they were removed.
		if (preformList.size() > 0) {
			count = 0;
			startIndex = 0;
			
			Iterator it = preformList.iterator();
			while (it.hasNext()) {
				String preform = (String)it.next();
				value =  StringUtil.replaceString(value, PREFORM_START + count + PREFORM_END, PREFORM_START + preform + PREFORM_END);
				count++;
			}
		}
		
		return value;
	}
	

	/**
	 * Create Map with entity ref as key and the character entity value as value.
	 */
	public static Map createCharacterMap(String rawDtd) {
		// Each value loses its first two characters and everything from its last ';', so "&#233;"
		// maps the key to "233". A value without ';' throws, and that entry is printed and
		// skipped. Errors never propagate. The map built so far is returned.
		Map map, retMap;

		retMap = new HashMap();

		try {

			map = StringUtil.parseStringMap(rawDtd, ",", "=", true, false);

			Iterator it = map.keySet().iterator();

			String key, value;
			while (it.hasNext()) {
				try {

					Object keyObj = it.next();
					if (!(keyObj instanceof String)) {
					}

					value = (String)map.get(keyObj);
					retMap.put(keyObj, value.substring(2, value.lastIndexOf(';')));

					// The reference itself is also keyed, so convertEntities converts numeric
					// references like "&#233;" too.
					if (value.startsWith("&")) {
						// Also map the numeric reference itself, e.g. "#233" -> "233"
						key = value.replace(';', ' ');
						key = key.replace('&', ' ').trim();

						value = key.replace('#', ' ').trim();

						retMap.put(key, value);
					}

				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
								

		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		return retMap;
	}
}
