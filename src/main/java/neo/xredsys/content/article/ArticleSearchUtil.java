package neo.xredsys.content.article;

public class ArticleSearchUtil {
	
	/**
	 * Preprocessing for 'match'
	 * @param match the query
	 * @return String the query after processing
	 */
	protected static String preProcessMatch(String match) {		
		// collapses multiple whitespaces into one
		match = match.replaceAll("\\s{2,}", " ");		
		// removes whitespace between +,- and character, ex: + ord -> +ord
		match = match.replaceAll("\\+\\s+", "+");				
		// Only whitespace after a sign is removed, e.g. "a - b" becomes "a -b".
		match = match.replaceAll("\\-\\s+", "-");		
		// remove all line-breaks
		match = match.replace("\n", " ");
		
		// Collapsing runs first, so only single newlines reach the last replace. Null input
		// throws.
		return match;
	}
}
