package neo.util.collection;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;

/**
 * Transforms the stored text of a number field to a number and back, with the field's format: a
 * {@link DecimalFormat} pattern such as "0.00" or "#,##0". The text uses '.' for decimals and ','
 * for grouping whatever the locale, so that stored values read the same everywhere. Numbers are
 * read as {@link BigDecimal}.
 */
public class StringNumberTransformer extends TwoWayTransformer<String, Number>
{
    private final String mFormat;

    /**
     * @param pFormat the pattern of the stored text
     * @throws IllegalArgumentException if the pattern is not a valid number pattern
     */
    /**
     * A transformer of numbers written plainly, with up to ten decimals.
     */
    public StringNumberTransformer()
    {
        this("0.##########");
    }

    public StringNumberTransformer(String pFormat)
    {
        super(String.class, Number.class);
        createFormat(pFormat);
        mFormat = pFormat;
    }

    /**
     * @return the number, or null for null or blank text
     * @throws IllegalArgumentException if the text is not a number in the format
     */
    @Override
    protected Number fromAtoB(String pText)
    {
        if (pText == null || pText.trim().length() == 0)
        {
            return null;
        }
        String text = pText.trim();
        ParsePosition position = new ParsePosition(0);
        Number number = createFormat(mFormat).parse(text, position);
        if (number == null || position.getIndex() != text.length())
        {
            throw new IllegalArgumentException("'" + pText + "' is not a number in the format '" + mFormat + "'");
        }
        return number;
    }

    /**
     * @return the number written in the format
     */
    @Override
    protected String fromBtoA(Number pNumber)
    {
        return createFormat(mFormat).format(pNumber);
    }

    /** A format is made for each use, since DecimalFormat is not safe for threads. */
    private static DecimalFormat createFormat(String pFormat)
    {
        DecimalFormat format = new DecimalFormat(pFormat, DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setParseBigDecimal(true);
        return format;
    }
}
