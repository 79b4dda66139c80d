package neo.xredsys.content.type;

/**
 * Enumerations keep an array of all possible values for an option. Enumerations
 * may be multiple in which case any combination (or none) of their options may
 * be selected.
 */
public interface Enumeration extends Type {
  /**
   * Never null in EnumerationImpl; may be empty.
   */
  Option[] getOptions();
  /**
   * When true, FieldImpl accepts a List as the value; when false, it accepts a String.
   */
  boolean isMultiple();
}
