/*
 * Holds two conversion tables: code point to replacement entity, filled by addToHtml, and entity
 * back to code point, filled by addToUnicode. The getters return the live maps, so callers share
 * them.
 */
package neo.xredsys.content;

import gnu.trove.TIntObjectHashMap;

import java.util.HashMap;
import java.util.Map;

/**
* A data holder used to store which characters to convert and how.
*/
public class CharacterConversionConfiguration {
   private TIntObjectHashMap mConvertChars = new TIntObjectHashMap();
   private Map reversedConvertChars = new HashMap();
   
   public CharacterConversionConfiguration() {
       
   }
   
   public TIntObjectHashMap getCharacterMap() {
      return mConvertChars;
   }
   
   public void addToHtml(String unicode, String replacementEntity) {
       // The code point is parsed as decimal, so "233" maps code point 233. Non-numeric text
       // throws NumberFormatException.
       mConvertChars.put(Integer.parseInt(unicode), replacementEntity);
   }
   
   public Map getReversedCharacterMap() {
       return reversedConvertChars;
   }
   
   public void addToUnicode(String entity, String unicode) {
       reversedConvertChars.put(entity, new Integer(unicode));
   }
}
