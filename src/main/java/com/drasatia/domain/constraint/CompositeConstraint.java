package com.drasatia.domain.constraint;

import com.drasatia.domain.Constraint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * A value must follow every one of several constraints; the composite's own message is the one to
 * show. The factory methods make the "required" rules of the different kinds of fields.
 */
public class CompositeConstraint extends AbstractConstraint {

    private static final Pattern MARKUP = Pattern.compile("<!--.*?-->|<[^>]*>", Pattern.DOTALL);

    private final List<Constraint> mConstraints;

    public CompositeConstraint(String pMessage, Constraint... pConstraints) {
        super(pMessage);
        mConstraints = Collections.unmodifiableList(new ArrayList<Constraint>(Arrays.asList(pConstraints)));
    }

    /**
     * A list must be set and hold at least one element.
     */
    public static CompositeConstraint createRequiredConstraintForList(String pMessage) {
        return new CompositeConstraint(pMessage, new NotNullConstraint(pMessage),
                new ElementCountConstraint(pMessage, Integer.valueOf(1), null));
    }

    /**
     * Text must be set and hold more than white space.
     */
    public static CompositeConstraint createRequiredConstraintForText(String pMessage) {
        return new CompositeConstraint(pMessage, new NotNullConstraint(pMessage), new AbstractConstraint(pMessage) {
            public boolean isValid(Object pValue) {
                return pValue == null || StringUtils.isNotBlank(pValue.toString());
            }
        });
    }

    /**
     * XHTML must be set and its text, without the markup, hold more than white space.
     */
    public static CompositeConstraint createRequiredConstraintForXhtml(String pMessage) {
        return new CompositeConstraint(pMessage, new NotNullConstraint(pMessage), new AbstractConstraint(pMessage) {
            public boolean isValid(Object pValue) {
                return pValue == null || StringUtils.isNotBlank(
                        StringEscapeUtils.unescapeHtml(MARKUP.matcher(pValue.toString()).replaceAll(""))
                                .replace('\u00A0', ' '));
            }
        });
    }

    public boolean isValid(Object pValue) {
        for (Constraint constraint : mConstraints) {
            if (!constraint.isValid(pValue)) {
                return false;
            }
        }
        return true;
    }
}
