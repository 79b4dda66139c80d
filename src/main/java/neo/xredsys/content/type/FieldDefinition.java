package neo.xredsys.content.type;

/**
 * This is used by the TypeBuilder which is basically responsible for building XObjectTypes. An
 * implementation of this interface is required so the Builder knows how to extract a field for a given type 
 * as specified in the aType attribute of the fields in a content-type.
 */
public interface FieldDefinition {
  /**
   * Returns a named field definition.
   */
  Field getField(String pName);
}
