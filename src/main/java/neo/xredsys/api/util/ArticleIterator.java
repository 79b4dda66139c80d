package neo.xredsys.api.util;

import java.util.Iterator;

import neo.xredsys.api.Article;

/**
 * Iterator over articles that returns them typed via {@link #nextArticle()}.
 *
 * @see neo.xredsys.api.Article
 */
public interface ArticleIterator extends Iterator {
    /**
     * Returns the next element in the iteration. Calling this method repeatedly
     * until the hasNext() method returns false will return each element in the
     * underlying collection exactly once. This method hides the fact that this
     * class implements {@link Iterator},  so no casting is necessary.
     *
     * @return next Element
     * @exception NoSuchElementException there are no more elements
     */
    public Article nextArticle();

    /**
     * @see java.util.Iterator#next()
     */
    public Object next();
}
