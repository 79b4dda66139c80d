package neo.xredsys.content.type;

import com.drasatia.module.CanContainModules;

import java.util.List;
import java.util.Map;

import neo.xredsys.api.ProtectionDomain;

/** This is the interface for article types.
 */

public interface ArticleType extends CanContainModules, FieldDefinition {

  /** The name of this article type.
   * @return The name
   */

  public String getName();
  
  /** Returns the title of this type.
   * @return The title of this type of null if title field not defined
   */

  public String getTitle();

  /**
   * Returns the default property value, or null if not such exists.
   */
  public String getDefaultProperty(String key);

  /**
   * ArticleTypeImpl returns its live map of String keys to String values.
   */
  public Map getDefaultProperties();


  /** The description of this type.
   */

  public String getDescription();
  
  /** 
   * @return The description of this type for the provided language
   * (language is the ISO 639 code).
   */
  public String getDescription(String language);

  /** A user-friendly label of this type.
   */

  public String getLabel();
  
  /** 
   * @return User-friendly label of this type for the provided language
   * (language is the ISO 639 code).
   */

  public String getLabel(String language);

  
  /** An icon which can be used to visualize this type.
   */

  public String getSmallIcon();
  
  /**
   * Icon data as raw bytes. In ArticleTypeImpl this is stored apart from the String icon, and it
   * is null until set.
   */
  public byte[] getSmallIconAsBytes();
  
  /** A bigger icon which can be used when not used in listing.
   */

  public String getBigIcon();
  
  public byte[] getBigIconAsBytes();
 
   /**
    * In ArticleTypeImpl, the language variants fall back to the default icon when the language has
    * no entry.
    */
   public String getSmallIcon(String language);
  
  public byte[] getSmallIconAsBytes(String language);
  
  /** A bigger icon which can be used when not used in listing.
   */
  public String getBigIcon(String language);
  
  public byte[] getBigIconAsBytes(String language);
  /** Which panels are defined in this type.
   * @return All panels in this type.
   */

  public Panel[] getPanels();
  
  /** A panel for this type which matches panelName.
   * @param panelName What panel to look of.
   * @return The first panel that matches panelName.
   */

  public Panel getPanel(String panelName);

  /** Which fields are defined in this type.
   * @return All fields in this type.
   */

  public Field[] getFields();

  /** Which fields are defined in this panel.
   * @param panelName What panel to get fields from.
   * @return All fields in the panel.
   */

  public Field[] getFields(String panelName);

  /** Which fields are defined in this panel.
   * @param panel What panel to get fields from.
   * @return All fields in the panel.
   */

  public Field[] getFields(Panel panel);
  
  /** A list of categories that this article type should belong to.
   * Examples of categories might be "news", "media" etc.
   * Used to group arttyp's together - see ecl
   * @return all categories
   */

  public String[] getCategories();
  
  /**
   *  @return Fully qualified classname for Validator implementation.
   */
  
  public String getValidatorClass();
  
  /**
   *  @return Fully qualified classname for FieldErrorHandler implementation.
   */

  public String getFieldErrorHandlerClass();
  
  /**
   * ArticleTypeImpl builds a new instance from getFieldErrorHandlerClass() on every call. It
   * returns null when the class is unset or cannot be instantiated.
   */
  public FieldErrorHandler getFieldErrorHandler();
  
  public String toString();
  /** @return all parameter names for this type
      Note, the param names are not case sensitive so all of
      the below values are equivalent:
      <ul>
      <li> param-foo
      <li> param-foo
      <li> PARAM-FOO
      <li> param-fOO
      </ul>
*/

  public String[] getParameterNames();
  /** @return all parameters for give name
   */

  public String[] getParameters(String parameterName);
  /** @return a parameter if it exists; otherwise null
   */

  public String getParameter(String parameterName);

/**
 * In ArticleTypeImpl this is the value given to setId, and 0 until then.
 */
public int getId();
/**
 * In ArticleTypeImpl, once this is true, setName is ignored.
 */
public boolean  isReferredType();
public String getDescriptionURL();

/**
 * Compares only the numeric getType() codes of the fields already added.
 */
public boolean hasField(Type t);


/**
 * @return a Collection of Decorators asociated with this type
 */

public List getDecorators();

/**
 * @return true if this type has decorators
 */

public boolean hasDecorator();

/** Returns true if the type is creatable for the current user.
 * @return True if type is creatable for the current user; otherwise false.
 */

public boolean isCreateable();

/** Returns true if the type is searchable for the current user.
 * @return True if type is searchable for the current user; otherwise false.
 */
public boolean isSearchable();

/**
 * ArticleTypeImpl returns a new array and matches names ignoring case, or returns null when there
 * is no match.
 */
public RelationType[]  getRelationTypes();
public RelationType getRelationType(String name);

/**
 * In ArticleTypeImpl this is 0 until setVersion is called.
 */
public int
  getVersion();

/**
 * @return The internal ID which can identify this publication in the data source 
 */
public int getPublicationId();

/**
 * ArticleTypeImpl looks this up through TypeManager on every call rather than storing it.
 */
public ProtectionDomain getProtectionDomain();

/** Determines if this content type is used to store a binary resource. 
 * A binary resource is a resource which is streamed to disk or 
 * database and referred by another field. Example of a binary resource 
 * is a image.
 * @return true if this type is used to store a binary resource.
 * 
 */
public boolean isBinary();

/** Get the field that contains the binary data. 
 * This method is only valid of {@link #isBinary()} returns true.
 */
public Field getBinaryField();

/**
 * Get the summary
 * 
 * @return The summary of this type if defined, or null if not. 
 */
public Summary getSummary();

/**
 * Get the URL pattern
 * 
 * @return The URL pattern if defined, or null if not.
 */
public URLPattern getURLPattern();
}
