/*
 * Groups the child fields of one complex field under names looked up without regard to case,
 * refusing nested complex fields and repeated names. Fields come in one at a time, as a
 * collection, or from a field group, and all of these paths go through addField.
 */
package neo.xredsys.content.type;

import com.drasatia.common.util.CaseInsensitiveMapWrapper;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * Default implementation of Complex.
 * 
 *
 */
public class ComplexImpl extends AbstractTypeComponent implements Complex {
  
  private Map<String, Field> mFields = new CaseInsensitiveMapWrapper(new LinkedHashMap());
  
  public ComplexImpl() {
    super("complex");
  }

  public Field getField(final String pName) {
    // Upper-casing matches the keys that addField stores, so "Body" and "BODY" find the same
    // child.
    return mFields.get(pName.toUpperCase());
  }

  public Field[] getFields() {
    return mFields.values().toArray(new Field[0]);
  }
  
  public void addFieldGroup(final FieldGroup pFieldGroup) {
    Validate.notNull(pFieldGroup, "You may not add null field group.");
    addFields(Arrays.asList(pFieldGroup.getFields()));
  }
  
  public void addField(final Field pField) {
    Validate.notNull(pField, "You may not add a null field");
    // 9 is the complex type
    if (pField.getType().getType() == Type.COMPLEX) {
      throw new IllegalArgumentException("You may not add a complex field as a child of a complex field.");
    }
    // A repeated name throws IllegalArgumentException and the field added first stays.
    if (!this.mFields.containsKey(pField.getName())) {
      this.mFields.put(pField.getName().toUpperCase(), pField);
    } else {
      throw new IllegalArgumentException(
          String.format("A field with the same name is already added to this complex type. Field name: %s",
              pField.getName()));
    }
  }
  
  public void addFields(final Collection<Field> pFields) {
    Validate.notNull(pFields, "You may not add null field collection.");
    Validate.notEmpty(pFields, "You may not add an empty collection.");
    // Fields are added in order and a failure stops the loop, so the fields before the failing one
    // remain added.
    for (final Field field : pFields) {
      addField(field);
    }
  }

  public int getType() {
    return Type.COMPLEX;
  }
}
