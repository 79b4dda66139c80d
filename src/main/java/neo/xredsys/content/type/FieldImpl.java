package neo.xredsys.content.type;

import com.drasatia.domain.collection.CollectionValue;
import com.drasatia.domain.schedule.Schedule;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang.builder.EqualsBuilder;

/**
 * A field in a field group, part of a ContentType.
 */
public class FieldImpl extends AbstractTypeComponent implements Field, Serializable {
  
  private final static String DEFAULT_MIME_TYPE = "text/plain";
  
  private Field mInherits;
  /**
   * Holds -1 until setMaxSize is called.
   */
  private int mMaxSize = -1;
  private PluginEditor mPluginEditor = null;
  private String validatorClass;
  private Type type;
  private boolean readOnly = false;
  /**
   * Holds -1 until setMaxChar is called.
   */
  private long maxChar = -1;
  private int cols;
  private int rows;
  private boolean wrapLines = true;
  private String index = null;
  /**
   * The bounds start at the full long range, so on a new field either setter passes its check.
   */
  private long maxValue = Long.MAX_VALUE;
  private long minValue = Long.MIN_VALUE;
  private String mMimetype = null;
  private boolean allowEmpty = true;
  private boolean wellFormed = true;
  private String format;
  private int maxOccurence = 1;
  private int defaultOccurence = 1;
  private String defaultValue;
  private List<Field> children;
  private boolean mOptional = true;
  private boolean mArray = false;
  /**
   * addFieldOption refuses null entries.
   */
  private List<Field> mFieldOptions = new ArrayList<Field>();

  public FieldImpl() {
    super("field");
  }

  public FieldImpl(String pName) {
    super(pName);
  }

  /**
   * Constructs a field with the specified name and type.
   */
  public FieldImpl(String pName, Type pType) {
    super(pName);
    setType(pType);
  }
  
	/**
  	* Set the plugin editor.
  	*
  	* @param editor the plugin editor.
  	*/
  public void setPluginEditor(PluginEditor editor) {
    mPluginEditor = editor;
  }
  
	/**
  	* Set the inherit field value.
  	*/
  public void setInherits(Field pInherits) {
    mInherits = pInherits;
    // Only a FieldImpl parent learns about this field. Setting the same parent twice adds this
    // field to its children twice.
    if (pInherits instanceof FieldImpl) {
    	((FieldImpl)pInherits).addChild(this);
    }
  }

  /**
   * The maximum field size (chars or bytes, depending on the
   * type of field).
   */
  public void setMaxSize(int pSize) {
    mMaxSize = pSize;
  }

  /**
   * Sets the validator class for this field.
   */
  public void setValidatorClass(String className) {
    validatorClass = className;
  }

  /**
   * Sets the type of this field.
   */
  public void setType(Type type) {
    this.type = type;
  }

  /**
   * Sets whether or not this field can be changed.
   */
  public void setReadOnly(boolean read) {
    readOnly = read;
  }

  /**
   * Sets the max number of chars for string fields.
   */
  public void setMaxChar(long max) {
    maxChar = max;
  }

  /**
   * Sets how many columns to use when editing this field.
   */
  public void setCols(int cols) {
    this.cols = cols;
  }

  /**
   * Sets how many rows to use when editing this field.
   */
  public void setRows(int rows) {
    this.rows = rows;
  }

  /**
   * Sets whether the client should wrap lines (add soft carriage returns
   * to the text) or not. This only applies to string fields.
   */
  public void setWrapLines(boolean wrap) {
    wrapLines = wrap;
  }

  /**
   * Sets how the field should be indexed in the search engine.
   */
  public void setIndex(String index) {
    this.index = index;
  }

  public void setAllowEmpty(boolean b) {
    allowEmpty = b;
  }
  /**
   * Sets the largest value this field may take.
   * @throws java.lang.RuntimeException If the deisred value is less than the MinValue.
   */
  public void setMaxValue(long max) {
    // Checked against the current minimum, so the order of calls matters. To move [0,10] to
    // [20,30], call setMaxValue(30) first, because setMinValue(20) while max is 10 throws.
    if (max < getMinValue()) {
      throw new RuntimeException("Trying to set maxValue to a value less than minValue: " + max + " < " + getMinValue());
    } else {
      maxValue = max;
    }
  }

  /**
   * Sets the smallest value this field may take.
   * @throws java.lang.RuntimeException If the desired value is great than the MaxValue.
   */
  public void setMinValue(long min) {
    // Mirror of setMaxValue: checked against the current maximum.
    if (min > getMaxValue()) {
      throw new RuntimeException("Trying to set minValue to a value greater than maxValue: " + min + " < " + getMaxValue());
    } else {
      minValue = min;
    }
  }

  /**
   * Sets whether the field should contain well formed XML or not.
   */
  public void setWellFormed(boolean b) {
    wellFormed = b;
  }

  /**
   * Sets the format of a date field.
   */
  public void setFormat(String s) {
    // Leading and trailing blanks are removed; null stays null.
    format = s != null ? s.trim() : s;
  }

  /**
   * Sets the max number of instances of this field if this is not an array field.
   */
  public void setMaxOccurence(int newMaxOccurence) {
    maxOccurence = newMaxOccurence;
  }

  /**
   * Sets the number of instances of this field to use by default if this is not an array field.
   */
  public void setDefaultOccurence(int newDefaultOccurence) {
    defaultOccurence = newDefaultOccurence;
  }

  /**
   * Return the plugin editor.
   *
   * @return the plugin editor.
   */
  public PluginEditor getPluginEditor() {
    return mPluginEditor;
  }

  /**
   * Returns the validator class for this field.
   */
  public String getValidatorClass() {
    return validatorClass;
  }

  /**
   * Returns the type of this fields.
   */
  public Type getType() {
    if (type == null) {
      // Defaults to type code 1 on first read, so getType never returns null. getMimetype and
      // isTypeAllowed depend on that.
      type = new TypeImpl(Type.BASIC);
    }
    return type;
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public long getMaxChar() {
    return maxChar;
  }

  public int getCols() {
    return cols;
  }

  public int getRows() {
    return rows;
  }

  public String getIndex() {
    return index;
  }

  public long getMaxValue() {
    return maxValue;
  }

  public long getMinValue() {
    return minValue;
  }

  public boolean isWellFormed() {
    return wellFormed;
  }

  /**
   * Returns the format of this field (only available for Date fields)
   */
  public String getFormat() {
    return format;
  }

  /**
   * Returns the max number of instances of this field if this is not an array field.
   */
  public int getMaxOccurence() {
    return maxOccurence;
  }

  /**
   * Returns the default number of instances if this is not an array field.
   */
  public int getDefaultOccurence() {
    return defaultOccurence;
  }


  public Field inherits() {
    return mInherits;
  }

  public boolean wrapLines() {
    return wrapLines;
  }

  public boolean allowEmpty() {
    return allowEmpty;
  }

  /**
   * String representation of this field and its settings.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer(100);
    buffer.append(getName() + "Label:" + getLabel());
    buffer.append(" Description:" + getDescription());
    if (mPluginEditor != null ) {
      buffer.append(" plugin:" + mPluginEditor);
    }
    if (mInherits != null ) {
      buffer.append(" ->:" + mInherits.toString());
    }
    buffer.append(" Cols:" + getCols());
    buffer.append(" Rows:" + getRows());
    buffer.append(" DefaultOccurence:" + getDefaultOccurence());
    buffer.append(" MaxOccurence:" + getMaxOccurence());
    buffer.append(" MaxChar:" + getMaxChar());
    buffer.append(" MaxValue:" + getMaxValue());
    buffer.append(" MinValue:" + getMinValue());
    
    buffer.append(" Type:" + getType());
    buffer.append("Mime-type:");
    buffer.append(getMimetype());
    buffer.append(" Validator:" + getValidatorClass());
    buffer.append(" Readonly:" + isReadOnly());
    buffer.append(" Wellformed:" + isWellFormed());
    return  buffer.toString();
  }

  public boolean equals(Object pOther) {
    if ( pOther== null )
      return false;
    if ( pOther == this )
      return true;
    if ( pOther.getClass() != getClass() )
      return false;
    FieldImpl other = (FieldImpl)pOther;
    // Names are compared without regard to case and must not be null on either side. The fields
    // are read directly, so an unset type is not defaulted here.
    EqualsBuilder builder = new EqualsBuilder()
      .append(mName.toUpperCase(), other.mName.toUpperCase())
      .append(type, other.type)
      .append(allowEmpty, other.allowEmpty)
      .append(defaultValue, other.defaultValue)
      .append(isArray(), other.isArray())
      .append(getDefaultOccurence(), other.getDefaultOccurence())
      .append(getMaxOccurence(), other.getMaxOccurence());

    // Type-specific settings are compared only when both fields have a type set.
    if(type != null && other.type != null){
        int typeType = type.getType();
        // Code 1 compares the raw mime type and maxChar, code 2 the value bounds, and code 5
        // defers to the enumeration's equals.
        if (typeType == Type.BASIC){
        	builder.append(mMimetype, other.mMimetype);
        	builder.append(maxChar, other.maxChar);
        } else if (typeType == Type.NUMBER){
        	builder.append(minValue, other.minValue);
        	builder.append(maxValue, other.maxValue);
        } else if (typeType == Type.ENUMERATION){
	        Enumeration en = (Enumeration) type;
	        Enumeration otherEnum = (Enumeration) other.type;
	        builder.append(en, otherEnum);
        }
    }
    return builder.isEquals();

  }

  public int hashCode() {
      // The name is upper-cased to match the case-insensitive name comparison in equals.
      int result = (mName != null ? mName.toUpperCase().hashCode() : 0);
      result = 31 * result + (type != null ? type.hashCode() : 0);
      result = 31 * result + (type != null && type.getType() == Type.BASIC && mMimetype != null ? mMimetype.hashCode() : 0);
      return result;
  }

  /**
   * Sets the default value of this field.
   * When the field is used in contexts where there's no actual value, such as
   * when displaying empty fields, this value is used. If no default value is
   * defined, then some standard value, depending on the field type, is used (for
   * instance, the empty string for an EDS String field).
   *
   * @param newDefaultValue the value to use as default.
   */
  public void setDefaultValue(String newDefaultValue) {
    defaultValue = newDefaultValue;
  }


  /**
   * Returns the default value of this field.
   *
   * @return the default value of this field, or <code>null</code>.
   */
  public String getDefaultValue() {
    return defaultValue;
  }

  /**
   * Parameters may hold several values per key.
   */
  ParamHolder holder=new ParamHolder();
  private String descriptionURL;

public void addParam(String key, String value) {
    holder.addParam(key, value);
}

public String[] getParameterNames() {
  return holder.getParameterNames();
}

public String[] getParameters(String key) {
  return holder.getParameters(key);
}
public String getParameter(String key) {
  return holder.getParameter(key);
}

public void setDescriptionURL(String descriptionURL) {
	this.descriptionURL=descriptionURL;
}

public String getDescriptionURL() {
	return descriptionURL;
}

public Collection<Field> getChildFields() {
	if (children == null) {
		children = new ArrayList<Field>();
	}
	// Returns a new list each time, so changing it does not change the field; use addChild
	// instead.
	return new ArrayList<Field>(children);
}

public void addChild(Field f) {
	if (children == null) {
		children = new ArrayList<Field>();
	}
	children.add(f);
}

private void removeChildInstance(Field f) {
	if (children == null) {
		return;
	}
	for (int i = children.size() - 1; i >= 0; i--) {
		if (children.get(i) == f) {
			children.remove(i);
			return;
		}
	}
}

@Override
public boolean isOptional() {
    // setAllowEmpty(false) makes the field non-optional whatever setOptional was given.
    return allowEmpty() && mOptional;
}

@Override
public boolean isArray() {
    return mArray;   
}


public void setArray(boolean pArray) {
    mArray = pArray;
}

public void setOptional(boolean pOptional) {
    mOptional = pOptional;
}

public List<Field> getOptionFields() {
    // Read-only view; add entries through addFieldOption.
    return Collections.unmodifiableList(mFieldOptions);
}

public Field getOptionField(String pName){
    for (Field fieldOption : mFieldOptions) {
		// Exact, case-sensitive match; the first match wins. pName must not be null.
		if (pName.equals(fieldOption.getName())){
		    return fieldOption;
		}
	}
    return null;
}

@Override
public String getMimetype() {
    int type = getType().getType();

    // Only types 1 and 12 carry a mime type.
    if (type != Type.BASIC && type != Type.COLLECTION) {
        // Types other than 1 and 12 report no mime type, even when one was set.
        return null;
    }
    // fields with no mime type default to "text/plain"
    if (StringUtils.isEmpty(mMimetype)) {
        return DEFAULT_MIME_TYPE;
    }
    return mMimetype;
}

public void setMimetype(String pMimetype) {
    // ";" (semicolon) denotes content type parameters, which are
    // not accepted here
    String mimeTypeValidationRegExp = "[^;]+";
    // The whole value must be free of semicolons. For example, "text/html" is accepted, while
    // "text/html; charset=UTF-8", null and "" throw.
    if (!StringUtils.isEmpty(pMimetype)
            && pMimetype.matches(mimeTypeValidationRegExp)) {
        mMimetype = pMimetype;
    } else {
        throw new RuntimeException("Invalid mime type for field.");
    }
}

public void addFieldOption(Field pField) {
    Validate.notNull(pField, "You may not add a null field option");
    mFieldOptions.add(pField);
}

/**
 * Checks whether values of the supplied class may be set on this field,
 * depending on the field's type and whether it is an array field.
 * Enumerations accept a String when single-choice and a List when multiple.
 * 
 * @param pType the type of instance we want to set. 
 * @return <code>true</code> if the type is ok. Otherwise
 *         <code>false</code>.
 */
public boolean isTypeAllowed(Class pType) {
    // A null class is never allowed.
    if (pType!=null) {
       // Any array field accepts a List whatever its type code; this check runs first.
       if (List.class.isAssignableFrom(pType) && isArray()) {
           return true;
       } else if (String.class.isAssignableFrom(pType) && getType().getType() == Type.BASIC) {
           return true;
       } else if (Boolean.class.isAssignableFrom(pType) && getType().getType() == Type.BOOLEAN) {
           return true;
       } else  if (Number.class.isAssignableFrom(pType) && getType().getType() == Type.NUMBER) {
           return true;
       } else  if (Map.class.isAssignableFrom(pType) && getType().getType() == Type.COMPLEX) {
           return true;
       } else  if (com.drasatia.domain.Link.class.isAssignableFrom(pType) && getType().getType() == Type.LINK) {
           return true;
       } else  if (URI.class.isAssignableFrom(pType) && getType().getType() == Type.URI) {
           return true;
       }	else  if (Schedule.class.isAssignableFrom(pType) && getType().getType() == Type.SCHEDULE) {
           return true;
       } else  if (Date.class.isAssignableFrom(pType) && getType().getType() == Type.DATE) {
           return true;
       } else if(CollectionValue.class.isAssignableFrom(pType) && getType().getType() == Type.COLLECTION){
       	return true;
       }		        
       else if (getType().getType() == Type.ENUMERATION) {
	        // single-choice enumerations take a String, multiple ones a List
	        if(!((Enumeration)getType()).isMultiple() && String.class.isAssignableFrom(pType)) {	        	
	            return true;
	        } else if(((Enumeration)getType()).isMultiple() && List.class.isAssignableFrom(pType)) {
	            return true;
	        }
	    } 
	}
	return false;
}

    /**
     * Returns a copy of this field. Child and option fields that are
     * FieldImpl instances are copied as well.
     * 
     * @return a copy.
     */
    public FieldImpl copy() {
        // The copy shares this field's Type instance. Calling getType here also stores the default
        // type on this field if none was set.
        final FieldImpl copy = new FieldImpl(getName(), getType());
        copy.setAllowEmpty(this.allowEmpty());
        copy.setArray(this.isArray());
        copy.setCols(this.getCols());
        copy.setDefaultOccurence(this.getDefaultOccurence());
        copy.setDefaultValue(this.getDefaultValue());
        copy.setDescription(this.getDescription());
        copy.setDescriptionURL(this.getDescriptionURL());
        copy.setFormat(this.getFormat());
        copy.setIndex(this.getIndex());
        // setInherits also registers the copy as a child of the inherited field.
        copy.setInherits(this.inherits());
        copy.setLabel(this.getLabel());
        copy.setMaxChar(this.getMaxChar());
        copy.setMaxOccurence(this.getMaxOccurence());
        // Set before setMinValue: the copy still has the full range, so this check always passes,
        // and the minimum is then checked against the copied maximum.
        copy.setMaxValue(this.getMaxValue());
        // The stored mime type is copied as is, so an unset one stays unset on the copy. An unset
        // mime type is skipped, since setMimetype throws on null.
        if (!StringUtils.isEmpty(this.mMimetype)) {
            copy.setMimetype(this.mMimetype);
        }
        copy.setMinValue(this.getMinValue());
        // allowEmpty is copied as well, so the copy's isOptional gives the same result as the
        // original's.
        copy.setOptional(this.isOptional());
        copy.setPluginEditor(this.getPluginEditor());
        copy.setReadOnly(this.isReadOnly());
        copy.setRows(this.getRows());
        copy.setValidatorClass(this.getValidatorClass());
        copy.setWellFormed(this.isWellFormed());
        copy.setWrapLines(this.wrapLines());
        // The module list is copied into a new list before being handed over.
        copy.getModulesSupport().addModules(
                new ArrayList<>(this.getModules()));

        // getChildFields returns a snapshot, so children added while copying do not disturb this
        // loop.
        for (final Field child : this.getChildFields()) {
            if (child instanceof FieldImpl) {
                final FieldImpl childCopy = ((FieldImpl) child).copy();
                if (childCopy.inherits() == this) {
                    removeChildInstance(childCopy);
                    childCopy.mInherits = copy;
                }
                copy.addChild(childCopy);
            } else {
                copy.addChild(child);
            }
        }
        for (final Field fieldOption : this.getOptionFields()) {
            if (fieldOption instanceof FieldImpl) {
                copy.addFieldOption(((FieldImpl) fieldOption).copy());
            } else {
                copy.addFieldOption(fieldOption);
            }
        }

        for (final String paramName : this.getParameterNames()) {
            for (final String paramValue : this.getParameters(paramName)) {
                copy.addParam(paramName, paramValue);
            }
        }

        // Per-language labels are copied after the default label.
        for (final String lang : this.getLabelKeys()) {
            copy.setLabel(this.getLabel(lang), lang);
        }

        for (final String lang : this.getDescriptionKeys()) {
            copy.setDescription(this.getDescription(lang), lang);
        }
        return copy;
    }




    /**
     * Resolves if the field is a link field with the edit-media relation.
     * Note. isBinary does not indicate that the field holds binary data. Only that
     * it holds information about such data.
     * 
     * @return <code>true</code> if it is binary. Otherwise <code>false</code>.
     */
    public boolean isBinary() {
    	if (getType().getType() == Type.LINK) {
    		// Code 11 is cast to Link to read its relation.
    		Link link = (Link) getType();
    		if ("com.drasatia.edit-media".equals(link.getRelation())) {
    			return true;
    		}
    	}
    	return false;
    }
}
