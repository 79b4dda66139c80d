/*
 * Turns an Integer article ID back into an article through an object loader.
 */
package neo.xredsys.content.article;

import neo.xredsys.api.ObjectLoader;

import org.apache.commons.collections.Transformer;

public class ArticleOutTransformer implements Transformer {

	public ArticleOutTransformer() {
	}

	public ArticleOutTransformer(final ObjectLoader pLoader) {
		mLoader = pLoader;
	}

	private ObjectLoader mLoader = null;

	public void setObjectLoader(final ObjectLoader pLoader) {
		mLoader = pLoader;
	}

	public ObjectLoader getObjectLoader() {
		return mLoader;
	}

	/**
	 * A loader must be set, by constructor or setter, before this is called; non-Integer input
	 * fails the cast.
	 */
	public Object transform(Object pId) {
		return mLoader.getArticle(((Integer) pId).intValue());
	}
}
