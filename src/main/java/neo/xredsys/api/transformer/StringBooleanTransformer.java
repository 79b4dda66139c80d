package neo.xredsys.api.transformer;

import neo.util.collection.TwoWayTransformer;

import org.apache.commons.lang.StringUtils;

/**
 * A transformer which transforms from/to the text of a boolean field to a Boolean:
 * "true" (in any case) is true, other text false, and empty text no value.
 */
public class StringBooleanTransformer extends TwoWayTransformer<String, Boolean> {

    public StringBooleanTransformer() {
        super(String.class, Boolean.class);
    }

    @Override
    protected Boolean fromAtoB(String pText) {
        return StringUtils.isBlank(pText) ? null : Boolean.valueOf(pText.trim());
    }

    @Override
    protected String fromBtoA(Boolean pValue) {
        return pValue.toString();
    }
}
