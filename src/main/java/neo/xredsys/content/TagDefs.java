package neo.xredsys.content;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Returns a <code>Hashtable</code> with maps containing for keys the html tags,
 * and for values the corresponding norwegian tags and/or english tags. 
 */
public class TagDefs implements TagConstants {

	static TagMap tags;
	static Hashtable inputTags;
	static Hashtable outputTags;
	
	/**
	 * keyMap maps both language names back to the internal constant. LINK has the same name in
	 * both, so it holds a single entry.
	 */
	class TagMap
	{
		Hashtable englishTags = new Hashtable();
		Hashtable norwegianTags = new Hashtable();
		Hashtable keyMap = new Hashtable();
		
		public void put(String key, String en, String no)
		{
			englishTags.put(key, en);
			norwegianTags.put(key,no);
			keyMap.put(en, key);
			keyMap.put(no, key);
		}
	}
	
	/**
	 * Created at class load to fill the static tables. TagMap is an inner class, so it needs this
	 * enclosing instance.
	 */
	static TagDefs tagDefs = new TagDefs();
	
	private TagDefs(){
	        
		/* tags defined in the xredsys, with a english and a norwegian name. */
		tags = new TagMap();
		inputTags = new Hashtable();
		outputTags = new Hashtable();
		tags.put(STRONG, 	"STRONG", 	"UTHEV");
		tags.put(EM, 		"EM", 		"KURSIV");
		tags.put(IMAGE, 	"IMAGE", 	"BILDE");
		tags.put(P, 		"P", 		"AVSNITT");
		tags.put(NEWLINE, 	"NEWLINE", 	"NYLINJE");
		tags.put(TABLE, 	"TABLE", 	"TABELL");
		tags.put(TR, 		"TR", 		"RAD");
		tags.put(TD, 		"TD", 		"CELLE");
		tags.put(H2, 		"H2", 		"MELLOMTITTEL");
		tags.put(LINK, 	    "LINK", 	    "LINK");

		/* input tags. Both B and STRONG, I/EM go to
		 * a common tag in the map. All headings map to H2.
		 */
		inputTags.put("B", STRONG);
		inputTags.put("STRONG", STRONG);
		inputTags.put("I", EM);
		inputTags.put("EM", EM);
		inputTags.put("IMG", IMAGE);
		inputTags.put("P", P);
		inputTags.put("BR", NEWLINE);
		inputTags.put("TR", TR);
		inputTags.put("TD", TD);
		inputTags.put("H1", H2);
		inputTags.put("H2", H2);
		inputTags.put("H3", H2);
		inputTags.put("H4", H2);
		inputTags.put("H5", H2);
		inputTags.put("H6", H2);
		inputTags.put("A", LINK);
		
		inputTags.put("MT",H2);
		
		// Output names are single: B and STRONG both come in and go out as B, and H1 to H6 go out
		// as H2. TABLE is output only, so it is absent from both language maps.
		outputTags.put(STRONG,"B");
		outputTags.put(EM,"I");
		outputTags.put(IMAGE,"IMG");
		outputTags.put(P,"P");
		outputTags.put(NEWLINE,"BR");
		outputTags.put(TABLE,"TABLE");
		outputTags.put(TR,"TR");
		outputTags.put(TD,"TD");
		outputTags.put(H2,"H2");
		outputTags.put(LINK,"A");
		
	}
	static Hashtable noMap = null;
	static Hashtable enMap = null;
	
	public static synchronized Hashtable getNorwegianMap()
	{
		// Built once, lazily, under the class lock. Input HTML tag maps to the Norwegian name, e.g.
		// "B" gives "UTHEV" and "H4" gives "MELLOMTITTEL".
		if(noMap == null)
		{
			noMap = new Hashtable();
			Enumeration e = inputTags.keys();
        	while ( e.hasMoreElements() ) 
        	{
            	String key = (String) e.nextElement();
                String value 	 = (String)inputTags.get(key);
                noMap.put(key, tags.norwegianTags.get(value));
        	}
		}
		return noMap;
	}
	
	public static synchronized Hashtable getEnglishMap()
	{
		if(enMap == null)
		{
			enMap = new Hashtable();
			Enumeration e = inputTags.keys();
        	while ( e.hasMoreElements() ) 
        	{
            	String key = (String) e.nextElement();
                String value 	 = (String)inputTags.get(key);
                enMap.put(key, tags.englishTags.get(value));
        	}
		}
		return enMap;
	}
	
	/**
	 * Returns true if the tag equals the english or norwegian name that
	 * corresponds to internal. internal must be from TagConstants class
	 * @param internal
	 * @param tag
	 * @return
	 */
	public static boolean matchInternalTag(String internal, String tag)
	{
		String eng = (String)tags.englishTags.get(internal);
		String no = (String)tags.norwegianTags.get(internal);
		// An unknown internal name gives false. A null tag throws.
		return tag.equals(eng) || tag.equals(no);
	}
	
	/**
	 * Returns a corresponding html tag for xmlTag.
	 * @param xmlTag
	 * @return
	 */
	public static String getHTML(String xmlTag)
	{
		// Accepts either language, so "KURSIV" and "EM" both give "I". Unknown names come back
		// unchanged.
		String key = (String)tags.keyMap.get(xmlTag);
		if(key == null)
			return xmlTag;
		return (String)outputTags.get(key);
	}
}
