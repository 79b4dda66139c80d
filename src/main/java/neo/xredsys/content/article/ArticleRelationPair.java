/*
 * Wraps an article relation together with a mirrored relation that copies its type and swaps its
 * source and target IDs. A flag decides whether callers get the mirror or null.
 */
package neo.xredsys.content.article;

import neo.xredsys.ArticleRelation;
import neo.xredsys.persistent.PersistentFactory;

public class ArticleRelationPair {

	private ArticleRelation relation;
	private ArticleRelation reverse;
	private boolean hasReverse = false;

	public ArticleRelationPair(ArticleRelation ar) {
		this.relation = ar;
		// The mirror is built at once, so toString can print it even while the flag is off.
		reverse = PersistentFactory.createArticleRelation();
		reverse.setRelationType(relation.getRelationType());
		reverse.setTargetID(relation.getSourceID());
		reverse.setSourceID(relation.getTargetID());
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("ArticleRelationPair: Source=");
		sb.append(relation.getSource());
		sb.append(" Target: ");
		sb.append(relation.getTarget());
		sb.append(" SourceID=");
		sb.append(relation.getSourceID());
		sb.append(" TargetID: ");
		sb.append(relation.getTargetID());
		sb.append("\n");
		sb.append("           Reverse : Source=");
		sb.append(reverse.getSource());
		sb.append(" Target: ");
		sb.append(reverse.getTarget());
		sb.append(" SourceID=");
		sb.append(reverse.getSourceID());
		sb.append(" TargetID: ");
		sb.append(reverse.getTargetID());
		return sb.toString();
	}

	public ArticleRelationPair(ArticleRelation ar, boolean hasReverse) {
		this(ar);
		this.hasReverse = hasReverse;
	}

	/**
	 * The copy shares the wrapped relation object but builds its own mirror.
	 */
	public ArticleRelationPair(ArticleRelationPair ap) {
		this(ap.getArticleRelation(), ap.hasReverse());
	}

	public ArticleRelation getArticleRelation() {
		return relation;
	}

	public ArticleRelation getReverseArticleRelation() {
		// Make sure we use the right parameters for the reverse also
		reverse.setRelationType(relation.getRelationType());
		// Type and IDs are copied again on each call, so later changes to the wrapped relation
		// reach the mirror. For example, source 5 and target 9 give a mirror with source 9 and
		// target 5.
		reverse.setTargetID(relation.getSourceID());
		reverse.setSourceID(relation.getTargetID());
		if (hasReverse)
			return reverse;
		else
			return null;
	}

	public boolean hasReverse() {
		return hasReverse;
	}

	public void setReverse(boolean rev) {
		hasReverse = rev;
	}

}
