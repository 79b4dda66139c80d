/*
 * Orders articles by date for a latest-articles query, which decides both the date used and the
 * direction. Equality and hashing are delegated to the query, so two comparators built on equal
 * queries count as equal.
 */
package neo.xredsys.content.article;

import java.util.Comparator;
import java.util.Date;

import neo.xredsys.api.Article;
import neo.xredsys.api.LatestArticlesQuery;

class ArticleByDateComparator implements Comparator<Article> {

	public ArticleByDateComparator(final LatestArticlesQuery pQuery) {
		if (pQuery == null) throw new IllegalArgumentException("latestArticlesQuery == null");
		mQuery = pQuery;
	}

	final LatestArticlesQuery mQuery;

	/**
	 * @see java.util.Comparator#compare(Object, Object)
	 */
	public int compare(Article pLeft, Article pRight) {
		Article leftArticle = pLeft;
		Article rightArticle = pRight;

		Date leftDate;
		Date rightDate;
		// The order-by value is matched ignoring case, and any other value, null included, falls
		// back to the publish date.
		if ("lastChangedDate".equalsIgnoreCase(mQuery.getOrderBy())) {
			leftDate = leftArticle.getLastModified();
			rightDate = rightArticle.getLastModified();
		} else {
			leftDate = leftArticle.getPublishDate();
			rightDate = rightArticle.getPublishDate();
		}

		// A missing date is treated as the epoch, so in ascending order an undated article comes
		// before every article dated after the epoch.
		if (leftDate == null) leftDate = new Date(0L);
		if (rightDate == null) rightDate = new Date(0L);

		// Descending order swaps the operands rather than negating the result.
		return mQuery.getDescending() ? rightDate.compareTo(leftDate) : leftDate.compareTo(rightDate);
	}

	/**
	 * @see java.lang.Object#equals(Object)
	 */
	public boolean equals(Object pOther) {
		return pOther == this || (pOther instanceof ArticleByDateComparator && mQuery.equals(((ArticleByDateComparator) pOther).mQuery));
	}

	/**
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		return mQuery.hashCode();
	}
}
