package neo.xredsys.content.article.uri;

import static org.junit.Assert.assertEquals;

import java.net.URI;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import neo.xredsys.content.article.Article;
import neo.xredsys.content.article.ArticleManager;

import org.junit.Before;
import org.junit.Test;

/**
 * An article's URL is built from its type's pattern by the date, id and counter resolvers, in the
 * order ArticleManager's parser runs them. The two database reads, the URLs other articles own
 * and the URLs stored for this article, answer from the test's sets.
 */
public class ContentURITemplateParserTest {

    private final Set<String> mTakenURLs = new HashSet<String>();

    private ContentURITemplateParser mParser;

    @Before
    public void startParser() throws Exception {
        DefaultDateFragmentResolver date = new DefaultDateFragmentResolver();
        date.setSupportedDateFormats(new HashSet<String>(Arrays.asList("yyyy/MM/dd", "yyyy")));
        date.doStartService();
        IdFragmentResolver id = new IdFragmentResolver();
        id.doStartService();
        CounterFragmentResolver counter = new CounterFragmentResolver();
        counter.setArticleManager(new ArticleManager() {
            @Override
            public List<Integer> getArticleIdByUrl(final String pUrl) {
                return mTakenURLs.contains(pUrl) ? Collections.singletonList(1) : Collections.<Integer>emptyList();
            }
        });
        counter.doStartService();
        mParser = new ContentURITemplateParser();
        mParser.setFragmentResolvers(Arrays.<ContentURIFragmentResolver>asList(date, id, counter));
        mParser.doStartService();
    }

    private static Article article(final int pId, final URI... pStoredURIs) {
        Article article = new Article() {
            @Override
            public Set<URI> getRelativeURIs() {
                return new HashSet<URI>(Arrays.asList(pStoredURIs));
            }
        };
        article.setArticleID(pId);
        article.setPublishDate(Timestamp.valueOf("2011-03-09 10:15:00"));
        return article;
    }

    @Test
    public void urlFromDateAndIdGetsACounterWhenTaken() {
        String pattern = "news/{yyyy/MM/dd}/{id}.html";
        assertEquals(URI.create("news/2011/03/09/4711.html"), mParser.parse(article(4711), pattern, Locale.ENGLISH));

        mTakenURLs.add("news/2011/03/09/4711.html");
        mTakenURLs.add("news/2011/03/09/4711.html1");
        assertEquals(URI.create("news/2011/03/09/4711.html2"), mParser.parse(article(4711), pattern, Locale.ENGLISH));
    }

    @Test
    public void articleKeepsTheCounterOfItsOwnURL() {
        mTakenURLs.add("art/2011/4711-");
        Article article = article(4711, URI.create("art/2011/4711-5"));
        assertEquals(URI.create("art/2011/4711-5"), mParser.parse(article, "art/{yyyy}/{id}-{counter}", Locale.ENGLISH));
    }
}
