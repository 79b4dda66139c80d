/*
 * Orders article types by their label in the language given at construction, ignoring case.
 */
package neo.xredsys.content.type;

import java.util.Comparator;

public class ArticleTypeComparator implements Comparator {

	private String language;
	
	public ArticleTypeComparator(String language) {
		this.language = language;
	}
	
	/* (non-Javadoc)
	 * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
	 */
	public int compare(Object o1, Object o2) {

		String firstLabel = ((ArticleType) o1).getLabel(this.language);
		String secondLabel = ((ArticleType) o2).getLabel(this.language);
		
		// Both arguments must be ArticleType instances with non-null labels, otherwise a cast or
		// null-pointer exception is thrown.
		return firstLabel.compareToIgnoreCase(secondLabel);
	}

}
