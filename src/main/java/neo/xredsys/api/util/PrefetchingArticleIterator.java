package neo.xredsys.api.util;

import java.util.NoSuchElementException;

import neo.xredsys.api.Article;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ObjectLoader;

/**
 * This class is an ArticleIterator that implements article prefetching. This
 * way, the class will pre-fetch articles using the objectLoader, to reduce
 * the roundtrip to the database to a minimum.
 */
public class PrefetchingArticleIterator implements ArticleIterator {
    /**
     * mNext holds the article to return next. mCache is the current batch, and mCacheIdx is the
     * next unread slot in it, or -1 before the first batch.
     */
    private int[]   mArticleIds = null;
    private int     mCurrentIdx = 0;
    private Article mNext = null;

    private int       mCacheSize  = 0;
    private Article[] mCache      = null;
    private int       mCacheIdx   = -1;

    private ObjectLoader mLoader = null;

    /**
     * Creates a simple ArticleIterator that will iterate over all the article
     * ids in the supplied array.
     *
     * @param pLoader The object loader that this iterator should use to load
     *                the articles with. This is usually supplied by calling
     *                session.getObjectLoader().
     * @param pArticleIds The articles that this iterator should iterate over.
     */
    public PrefetchingArticleIterator(
            ObjectLoader pLoader,
            int[] pArticleIds) {
        this(pLoader, pArticleIds, 10);
    }

    /**
     * Creates a simple ArticleIterator that will iterate over all the article
     * ids in the supplied array.
     *
     * @param pLoader The object loader that this iterator should use to load
     *                the articles with. This is usually supplied by calling
     *                session.getObjectLoader().
     * @param pArticleIds The articles that this iterator should iterate over.
     * @param pPrefetchSize The number of articles that should be pre-fetched.
     */
    public PrefetchingArticleIterator(
            ObjectLoader pLoader,
            int[] pArticleIds,
            int pPrefetchSize) {
        if (pLoader == null) {
            throw new IllegalArgumentException("objectLoader == null");
        }
        if (pArticleIds == null) {
            throw new IllegalArgumentException("articleIds == null");
        }

        if (pPrefetchSize <= 0) {
            throw new IllegalArgumentException(
                    "prefetchSize must be positive.");
        }

        mLoader = pLoader;
        // The array is kept, not copied, so changes the caller makes later are seen by the
        // iterator.
        mArticleIds = pArticleIds;
        mCacheSize = pPrefetchSize;
    }

    /**
     * @see java.util.Iterator#remove()
     */
    public void remove() {
        throw new UnsupportedOperationException("Remove not implemented.");
    }

    /**
     * Returns the next Article.
     *
     * @see java.util.Iterator#next()
     */
    public Object next() {
        return nextArticle();
    }

    /**
     * Returns the next Article.
     *
     * @see ArticleIterator#nextArticle()
     */
    public Article nextArticle() {
        if (hasNext() == false) {
            throw new NoSuchElementException();
        } else {
            Article result = mNext;

            // simple as this, hasNext either zeros out next, or ensures
            // that next points to the next article in the cache.
            if (mCacheIdx < mCache.length) {
                mNext = mCache[mCacheIdx++];
            } else {
                mNext = null;
            }

            return result;
        }
    }

    /**
     * @see ArticleIterator#hasNext()
     */
    public boolean hasNext() {
        // hasNext can call the loader. Once mNext is set, repeated calls return without loading.
        return mNext != null || fetch();
    }

    /**
     * Prefetches a set of articles into the cache.
     *
     * @return true, if new articles have been loaded into the cache
     */
    private boolean fetch() {
        if (mCurrentIdx >= mArticleIds.length) {
            return false;
        }

        // Is the cache empty, or has the cache index run past its end?
        if (mCacheIdx < 0 || mCacheIdx >= mCache.length) {
            // Batches are capped at mCacheSize; for example, 25 ids with size 10 are queried as
            // 10, 10 and 5.
            int rest = mArticleIds.length - mCurrentIdx;
            int[] query =
                new int[rest > mCacheSize ? mCacheSize : rest];

            System.arraycopy(mArticleIds, mCurrentIdx, query, 0, query.length);

            // fetch the next series of articles and place them in the cache
            try {
                mCache = mLoader.getArticles(query);
                mCurrentIdx += query.length;
            } catch (NoSuchObjectException nso) {
                // If the batch fails, ids are tried one at a time, skipping missing ones, until
                // one loads; the loop may run beyond the batch. For example, if ids at 0 to 9 fail
                // as a batch, 0 is missing and 1 loads, the batch is just that article and the
                // next query starts at index 2.
                mCache = null;
                while (mCache == null && mCurrentIdx < mArticleIds.length) {
                    try {
                        mCache = new Article[]{
                                mLoader.getArticle(mArticleIds[mCurrentIdx])};
                    } catch (NoSuchObjectException e) {
                        // ignore
                    }
                    mCurrentIdx++;
                }
            }
            mCacheIdx = 0;
        }

        if (mCache == null || mCache.length == 0) {
            // we've been unable to find any next article... at all...
            return false;
        }

        mNext = mCache[mCacheIdx]; // get first article from the cache
        mCacheIdx++; // increase pointer

        return true;
    }
}
