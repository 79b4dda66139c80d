package neo.xredsys.content.type;

/**
 * Handles an error for the given field.
 */
public interface FieldErrorHandler {
  /**
   * Receives the name of the field in error.
   */
  String handleFieldError(String pField);
}
