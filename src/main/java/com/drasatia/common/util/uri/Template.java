package com.drasatia.common.util.uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.drasatia.common.util.URIUtil;

/**
 * A URI template: text with variables written as <code>{name}</code>, for example
 * <code>"news/{yyyy/MM/dd}/{id}.html"</code>. Values are put per variable and the template is
 * expanded into URI text, each value URI-encoded as path text ({@link URIUtil#encode(String)}),
 * while the text around the variables is taken as it is. A name is any text between braces that
 * holds no brace; a brace that opens no such variable is plain text.
 */
public class Template {

    /**
     * What {@link Template#expand(Unset)} does with a variable that has no value.
     */
    public enum Unset {
        /** The variable gives nothing: "a/{x}/b" expands to "a//b". */
        EMPTY,
        /** The variable stays as it was written: "a/{x}/b" expands to "a/{x}/b". */
        IGNORE
    }

    private final String mTemplate;

    /**
     * The template in parts: the even indexes hold text, the odd ones variable names.
     */
    private final List<String> mParts = new ArrayList<String>();

    private final List<String> mVariables = new ArrayList<String>();

    private final Map<String, Object> mValues = new HashMap<String, Object>();

    /**
     * @param pTemplate the template text
     */
    public Template(final String pTemplate) {
        if (pTemplate == null) {
            throw new IllegalArgumentException("The template may not be null");
        }
        mTemplate = pTemplate;
        StringBuilder text = new StringBuilder();
        int index = 0;
        while (index < pTemplate.length()) {
            int open = pTemplate.indexOf('{', index);
            int close = open < 0 ? -1 : pTemplate.indexOf('}', open + 1);
            int nextOpen = open < 0 ? -1 : pTemplate.indexOf('{', open + 1);
            if (open < 0 || close < 0) {
                text.append(pTemplate.substring(index));
                break;
            }
            if (nextOpen >= 0 && nextOpen < close) {
                // "{a{b}": the first brace is text, the variable starts at the second.
                text.append(pTemplate, index, nextOpen);
                index = nextOpen;
                continue;
            }
            text.append(pTemplate, index, open);
            String name = pTemplate.substring(open + 1, close);
            mParts.add(text.toString());
            mParts.add(name);
            text.setLength(0);
            if (!mVariables.contains(name)) {
                mVariables.add(name);
            }
            index = close + 1;
        }
        mParts.add(text.toString());
    }

    /**
     * @return the names of the variables, each once, in the order they first appear
     */
    public List<String> getVariables() {
        return Collections.unmodifiableList(mVariables);
    }

    /**
     * @param pName a variable name, without braces
     * @return whether the template has the variable
     */
    public boolean containsVariable(final String pName) {
        return mVariables.contains(pName);
    }

    /**
     * Sets the value of a variable, replacing any earlier one. A <code>null</code> value unsets it.
     *
     * @param pName the variable name, without braces
     * @param pValue the value; its string form is used
     */
    public void putValue(final String pName, final Object pValue) {
        if (pValue == null) {
            mValues.remove(pName);
        } else {
            mValues.put(pName, pValue);
        }
    }

    /**
     * @param pUnset what to do with variables that have no value
     * @return the URI text with the values in place of the variables
     */
    public String expand(final Unset pUnset) {
        StringBuilder result = new StringBuilder(mTemplate.length() + 16);
        for (int i = 0; i < mParts.size(); i++) {
            String part = mParts.get(i);
            if (i % 2 == 0) {
                result.append(part);
            } else {
                Object value = mValues.get(part);
                if (value != null) {
                    result.append(URIUtil.encode(value.toString()));
                } else if (pUnset == Unset.IGNORE) {
                    result.append('{').append(part).append('}');
                }
            }
        }
        return result.toString();
    }

    @Override
    public String toString() {
        return mTemplate;
    }
}
