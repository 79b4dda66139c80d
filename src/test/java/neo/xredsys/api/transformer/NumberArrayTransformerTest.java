package neo.xredsys.api.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;

import neo.util.collection.StringNumberTransformer;

import org.junit.Test;

/**
 * A number array field with a format, as the transformer factory builds it: the stored text is
 * read into numbers with the field's format and written back in it.
 */
public class NumberArrayTransformerTest {

    final StringEceArrayTransformer mTransformer = new StringEceArrayTransformer(new StringNumberTransformer("#,##0.00"));

    @Test
    public void storedTextBecomesNumbersAndNumbersBecomeStoredText() {
        List<?> numbers = (List<?>) mTransformer.transform(
                "<ecearrayelement>1,234.5</ecearrayelement><ecearrayelement>2</ecearrayelement>");
        assertEquals(2, numbers.size());
        assertEquals(0, new BigDecimal("1234.5").compareTo((BigDecimal) numbers.get(0)));
        assertEquals(0, new BigDecimal("2").compareTo((BigDecimal) numbers.get(1)));

        assertEquals("<ecearrayelement>1,234.50</ecearrayelement><ecearrayelement>0.25</ecearrayelement>",
                mTransformer.transform(Arrays.asList(new BigDecimal("1234.5"), Double.valueOf(0.25))));
        assertTrue("no stored value, no numbers", ((List<?>) mTransformer.transform(null)).isEmpty());
    }

    @Test
    public void textThatIsNoNumberInTheFormatIsRefused() {
        try {
            mTransformer.transform("<ecearrayelement>12 apples</ecearrayelement>");
            fail();
        } catch (IllegalArgumentException e) {
            assertTrue(String.valueOf(e.getCause()), e.getCause().getMessage().contains("'12 apples' is not a number"));
        }
    }
}
