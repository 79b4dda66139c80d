/*
 * Creates a publication whose content-type resource defines a note type with a field of each kind
 * (plain text, text array, link, date, boolean, number, URI and formatted number array) and a
 * relation group. It then writes two notes and reads them back. create sets every field on an
 * ArticleTransaction, creates and releases it, and reloads the article by id, so the checked
 * values come from storage rather than from the transaction. The second note relates to the first,
 * so the first must be created before it. runAs returns both notes, the related one first.
 */
package neo.xredsys.api.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;

import java.math.BigDecimal;
import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import neo.nursery.TestEngine;
import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTestSupport;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Publication;

import org.junit.Test;

/**
 * Field values and related content of an article, written and read through the configured field
 * transformers and the relation converter.
 */
public class FieldTransformersTest {

    /**
     * The type definition stored as the publication's "/drasatia/content-type" resource. Its field
     * names and the relation type "hcrel" must match those used in create and in the assertions.
     * The format on PRICES decides the stored text of those numbers.
     */
    private static final String CONTENT_TYPES = "<types xmlns='http://xmlns.drasatia.com/2008/content-type'"
            + " xmlns:ui='http://xmlns.drasatia.com/2008/ui'>"
            + "<relation-type-group name='notes'><relation-type name='hcrel'/></relation-type-group>"
            + "<content-type name='note'><ui:title-field>TITLE</ui:title-field><panel name='main'>"
            + "<field name='TITLE' type='basic' mime-type='text/plain'/>"
            + "<field name='TAGS' type='basic' mime-type='text/plain'><array/></field>"
            + "<field name='IMAGE' type='link'><relation>com.drasatia.edit-media</relation></field>"
            + "<field name='DAY' type='date'/><field name='FEATURED' type='boolean'/>"
            + "<field name='RATING' type='number'/><field name='SOURCE' type='uri'/>"
            + "<field name='PRICES' type='number'><format>#,##0.00</format><array/></field>"
            + "</panel><ref-relation-type-group name='notes'/></content-type></types>";

    /**
     * A fixed instant in milliseconds, so the DAY field can be compared exactly after the reload.
     */
    private static final Date DAY = new Date(1300000000000L);

    @Test
    public void fieldValuesAndRelatedContentAreStoredAndReadBack() throws Exception {
        final Publication publication = TestEngine.createPublication("hctransformers", "secret",
                Collections.<String, Object>singletonMap("/drasatia/content-type", CONTENT_TYPES.getBytes("UTF-8")));
        final Link image = new Link(URI.create("http://hc.example/a.png"), "com.drasatia.edit-media", "image/png", "A");
        Article[] articles = TestEngine.runAs(TestEngine.login("hctransformers_admin", "secret"),
                new PrivilegedExceptionAction<Article[]>() {
                    public Article[] run() throws Exception {
                        Article other = create(publication, "Other", image, null);
                        // The first note is created without a relation, and its summary becomes
                        // the relation of the second.
                        return new Article[] {other, create(publication, "Main", image, other.toContentSummary())};
                    }
                });

        Article main = articles[1];
        assertEquals("Main", main.getFieldValue("TITLE"));
        assertEquals(Arrays.asList("a", "b"), main.getFieldValue("TAGS"));
        Link stored = (Link) main.getFieldValue("IMAGE");
        assertEquals(image.getHref(), stored.getHref());
        assertEquals("image/png", stored.getMimeType());
        assertEquals(DAY, main.getFieldValue("DAY"));
        assertEquals(Boolean.TRUE, main.getFieldValue("FEATURED"));
        // BigDecimal is compared with compareTo because equals also compares scale: 4.5 and 4.50
        // are unequal under equals.
        assertEquals(0, new BigDecimal("4.5").compareTo((BigDecimal) main.getFieldValue("RATING")));
        assertEquals(URI.create("http://hc.example/source"), main.getFieldValue("SOURCE"));
        List<?> prices = (List<?>) main.getFieldValue("PRICES");
        // The second price was written as the Double 0.25 and is expected back as a BigDecimal, so
        // the number field converts the value's type.
        assertEquals(0, new BigDecimal("1234.5").compareTo((BigDecimal) prices.get(0)));
        assertEquals(0, new BigDecimal("0.25").compareTo((BigDecimal) prices.get(1)));
        // the numbers are stored in the field's format
        assertTrue(ArticleTestSupport.query("SELECT content FROM Content WHERE articleID = ?", main.getId()).get(0)
                .contains("1,234.50"));
        // Related content is read by the relation type named in CONTENT_TYPES.
        List<ContentSummary> related = main.getContentSummaries("hcrel");
        assertEquals(1, related.size());
        // The related summary is expected to link to the first note's hash key URI.
        assertEquals(articles[0].getHashKey().toURI(), related.get(0).getContentLink().getHref());
        assertEquals("note", related.get(0).getDescriptor().getContentType());
    }

    private static Article create(Publication pPublication, String pTitle, Link pImage, ContentSummary pRelated)
            throws Exception {
        // Creates a note in the given publication and returns it as reloaded from storage. A null
        // pRelated leaves the relation unset.
        ArticleTransaction transaction = ArticleTestSupport.newArticle(pPublication, "note", pTitle);
        transaction.setFieldValue("TAGS", Arrays.asList("a", "b"));
        transaction.setFieldValue("IMAGE", pImage);
        transaction.setFieldValue("DAY", DAY);
        transaction.setFieldValue("FEATURED", Boolean.TRUE);
        transaction.setFieldValue("RATING", new BigDecimal("4.5"));
        transaction.setFieldValue("SOURCE", URI.create("http://hc.example/source"));
        // The list mixes a BigDecimal and a Double, to show that both number types are accepted in
        // the array field.
        transaction.setFieldValue("PRICES", Arrays.asList(new BigDecimal("1234.5"), Double.valueOf(0.25)));
        if (pRelated != null) {
            transaction.setContentSummaries("hcrel", Collections.singletonList(pRelated));
        }
        // create stores the article, and release ends the transaction's lock. The id is still read
        // from the transaction afterwards.
        transaction.create();
        transaction.release();
        // Loads the article afresh, so the caller's assertions see the stored values.
        return IOAPI.getAPI().getObjectLoader().getArticle(transaction.getId());
    }
}
