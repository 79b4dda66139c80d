package neo.xredsys.content.type;

import java.util.Arrays;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An enumeration field value. Contains a list of Options and a flag indicating whether 
 * they may all be selected.
 */
public class EnumerationImpl extends TypeImpl implements Enumeration {

  private Option[] options;
  private boolean multiple;
  
  public EnumerationImpl() {
    // Type code 5 marks enumerations. FieldImpl casts types carrying this code to Enumeration.
    super(Type.ENUMERATION);
  }

  /**
   * Returns the option array, suitable for displaying.
   */
  public Option[] getOptions() {
    // Replaces an unset array with an empty one so callers never receive null.
    if (options == null) {
      options = new Option[0];
    }
    return options;
  }

  /**
   * Sets the option array. NB the array will be used directly
   * and should not be modified after being set.
   */
  public void setOptions(Option[] pOptions) {
    options = pOptions;
  }

  /**
   * String form.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("Enumeration with " + getOptions().length + " elements.");
    Option[] tmp = getOptions();
    for(int i=0; i<tmp.length; i++) {
      buffer.append("\n   " + tmp[i]);
    }
    buffer.append("\n");
    return buffer.toString();
  }

  /**
   * Sets whether the enumeration allows multiple selection.
   */
  public void setMultiple(boolean newMultiple) {
    multiple = newMultiple;
  }

  /**
   * Returns whether the enumeration allows multiple selection.
   */
  public boolean isMultiple() {
    return multiple;
  }

  /**
   * Determines whether this type is of the same kind and has the same values as another type.
   * TODO: what about order of options?
   */
  public boolean equals(Object pOther) {
    if(!super.equals(pOther)) {
      return false;
    }
    // This cast is only reached when super.equals accepted pOther, so that check must turn away
    // anything that is not an EnumerationImpl.
    EnumerationImpl other = (EnumerationImpl) pOther;
    // Options are compared position by position, so the same options in a different order are
    // unequal.
    if(isMultiple() == other.isMultiple() && 
       Arrays.asList(getOptions()).equals(Arrays.asList(other.getOptions()))) {
      return true;
    }
    return false;
  }
  
  /**
   * Code with odd prime numbers; 2 and 3 excluded.
   */
  public int hashCode() {
    // Uses the same parts as equals. append on an array hashes its elements in order, matching the
    // ordered comparison.
    return new HashCodeBuilder(5, 37).appendSuper(super.hashCode()).append(multiple).append(getOptions()).toHashCode();
  }
}
