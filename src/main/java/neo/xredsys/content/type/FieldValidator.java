/*
 * Checks one string value and may throw any exception.
 */
package neo.xredsys.content.type;

public interface FieldValidator {
    void validate(final String pValue) throws Exception;
}
