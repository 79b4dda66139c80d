package neo.xredsys.content.type;

import neo.xredsys.api.Article;

/**
 * The <code>TypeValidator</code> interface defines additional
 * content type specific rules beyond those named in the content type.
 * This includes validation of rules which in the content type
 * cannot be expressed. E.g. Comedy (genre)
 * must have a field of type publishers if both are
 * defined as fields.
 *
 */
public interface TypeValidator {
	/**
	 * validates the fields of the article. If validation fails
	 * the exception should be thrown.
	 * @param pArticle to validate
	 * @throws Exception If validation fails.
	 */
	void validate(Article pArticle) throws Exception;
}
