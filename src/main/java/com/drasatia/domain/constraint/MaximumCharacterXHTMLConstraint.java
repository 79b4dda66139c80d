package com.drasatia.domain.constraint;

import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * XHTML may hold at most a given number of text characters: markup does not count and an entity
 * counts as the one character it stands for, so "&lt;p&gt;a &amp;amp; b&lt;/p&gt;" counts 5.
 */
public class MaximumCharacterXHTMLConstraint extends MaximumCharacterConstraint {

    private static final Pattern MARKUP = Pattern.compile("<!--.*?-->|<!\\[CDATA\\[|\\]\\]>|<[^>]*>", Pattern.DOTALL);

    public MaximumCharacterXHTMLConstraint(String pMessage, long pMaximum) {
        super(pMessage, pMaximum);
    }

    protected long countCharacters(String pValue) {
        return super.countCharacters(StringEscapeUtils.unescapeXml(MARKUP.matcher(pValue).replaceAll("")));
    }
}
