/*
 * Maps each article to its ID; non-Article input fails the cast.
 */
package neo.xredsys.content.article;

import neo.xredsys.api.Article;

import org.apache.commons.collections.Transformer;

public class ArticleInTransformer implements Transformer {
	public Object transform(Object article) {
		return ((Article) article).getId();
	}
}
