/*
 * Immutable field set that checks its arguments once and holds a fixed copy of its fields.
 */
package neo.xredsys.content.type;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.Validate;

class FieldSetImpl extends AbstractTypeComponent implements FieldSet {

    private final Style mStyle;

    private final List<Field> mFields;

    public FieldSetImpl(Style pStyle, List<Field> pFields) {
        // Each instance is given a random UUID string for its AbstractTypeComponent name.
        super(UUID.randomUUID().toString());

        Validate.notNull(pStyle, "Style may not be null");
        Validate.notEmpty(pFields, "Fields may not be null or empty");
        Validate.noNullElements(pFields, "Fields may not contain null elements");

        mStyle = pStyle;
        // Copied and then wrapped as unmodifiable, so later changes to the caller's list don't
        // reach this set and getFields can't be used to change it.
        mFields = Collections.unmodifiableList(new ArrayList<Field>(pFields));
    }

    @Override
    public Style getStyle() {
        return mStyle;
    }

    @Override
    public List<Field> getFields() {
        return mFields;
    }
}
