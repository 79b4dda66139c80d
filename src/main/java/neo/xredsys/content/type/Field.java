package neo.xredsys.content.type;

import com.drasatia.module.CanContainModules;

import java.util.Collection;
import java.util.List;

/**
 * Definition of one field in a content type; it can also hold modules.
 */
public interface Field extends CanContainModules {

	/**
	 * Return the String key of the field.
	 * 
	 * @return the String key of the field.
	 */
	String getName();

	/**
	 * Return the label of the field.
	 * 
	 * @return the label of the field.
	 */
	String getLabel();

	/**
	 * Return the default value of the field, as a string.
	 * Not every type can be represented like this
	 * (for instance a ImageRef).
	 *
	 * @return the default value.
	 */
	String getDefaultValue();

	/**
	 * Return the label of the field.
	 * 
	 * @return the label of the field.
	 */
	String getLabel(String pLang);

	/**
	 * Return the type of the field.
	 * 
	 * @return the type of the field.
	 */
	Type getType();

	/**
	 * Return the parent Field if this Field inherits
	 * from another. Can return null.
	 */
	Field inherits();

	/**
	 * Return if the field is read only.
	 * 
	 * @return if the field is read only.
	 */
	boolean isReadOnly();

	/**
	 * Return the description of the field.
	 * 
	 * @return the description of the field.
	 */
	String getDescription();
	/**
	 * Return the description of the field.
	 * 
	 * @return the description of the field.
	 */
	String getDescription(String pLang);

	/**
	 * Return the class of the validator which should validate this field, if any.
	 * 
	 * @return the validator class, or null.
	 */
	String getValidatorClass();

	/**
	 * Return the PluginEditor of the field.
	 * 
	 * @return the PluginEditor of the field.
	 *         Can be null.
	 */
	PluginEditor getPluginEditor();

	/**
	 * Return the max char for a string field.
	 * 
	 * @return the max char for a string field.
	 */
	long getMaxChar();

	/**
	 * Returns how many columns to use when editing this field.
	 */
	int getCols();

	/**
	 * Returns how many rows to use when editing this field.
	 */
	int getRows();

	/**
	 * Returns whether the client should wrap lines (add soft carriage
	 * returns to the text) or not. This only applies to string fields.
	 */
	boolean wrapLines();

	/**
	 * Return a string representation of this object.
	 */
	String toString();

	/**
	 * Returns a comma-delimited string describing how the field should be indexed.
	 */
	String getIndex();

	/**
	 * Returns whether this field is allowed to contain no data,
	 * i.e. is mandatory or not.
	 */
	boolean allowEmpty();

	/**
	 * Returns the format of this field (only available for Date fields)
	 *
	 */
	String getFormat();
	
	/**
	 * Returns the default number of instances if this is not an array field.
	 */
	int getDefaultOccurence();

	/**
	 * Returns the max number of instances if this is not an array field.
	 */
	int getMaxOccurence();

    /**
     * Returns whether this field is optional
     */
    boolean isOptional();

    /**
     * Returns whether this field is an array
     */
     boolean isArray();

    /**
     * Mime-type of this particular field type. Should only be filled
     * for text fields.
     */
    String getMimetype();
    
    /**
     * A name can carry several values: getParameters returns all of them, getParameter returns a
     * single one.
     */
    String[] getParameterNames();
    String[] getParameters(String key);
    String getParameter(String key);
    
    /**
     * Returns a URL to an field description resource.
     */
    String getDescriptionURL();
    
    /**
     * Bounds for numeric fields. FieldImpl starts them at the full long range and refuses a max
     * below the min.
     */
    long getMaxValue();
    long getMinValue();
    
    /**
     * Whether the value has to be well formed XML.
     */
    boolean isWellFormed();
    
    /**
     * Fields that registered this one as the field they inherit from.
     */
    Collection<Field> getChildFields();
    /**
     * Option fields in the order they were added.
     */
    List<Field> getOptionFields();
    
    /**
     * Get the field option.
     *
     * @param pName the name of the option
     * @return the option field, or null if the option doesn't exist.
     */
    Field getOptionField(String pName);
    
    /**
     * Check if the type of data is allowed for this field.
     * This will always allow <code>String</code> for text fields.
     *
     * @param pType the type of instance we want to set.
     * @return <code>true</code> if the type is ok. Otherwise
     * <code>false</code>.
     */
    boolean isTypeAllowed(Class pType);
    
    /**
     * True for an edit-media link field. It describes binary data rather than holding it.
     */
    public boolean isBinary();
}
