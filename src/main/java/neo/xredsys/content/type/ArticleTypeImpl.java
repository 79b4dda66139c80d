/*
 * Builds an article content type from panels that are copied as they are added. It keeps three
 * views of their fields: a flat list, a map keyed by upper-cased name, and the set of field type
 * codes. addPanel and removePanel update all three together. It also stores icons (URL and bytes,
 * default and per language), categories, parameters, default properties, decorators, relation
 * types, visibility flags, and the publication id given at construction. Labels, descriptions and
 * the title come from the inherited module-aware lookups.
 */
package neo.xredsys.content.type;

import com.drasatia.module.Module;
import com.drasatia.module.ModuleUtil;

import gnu.trove.TIntHashSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.xredsys.api.ProtectionDomain;

import org.apache.log4j.Logger;

public class ArticleTypeImpl extends AbstractTypeComponent 
	implements ArticleType, Serializable {

  private static final Logger LOGGER = Logger.getLogger(ArticleTypeImpl.class);
  private List<Panel> mPanels=new ArrayList<Panel>();
  private List<Field> mFields=new ArrayList<Field>();
  private Map<String,Field> mFieldMap=new HashMap<String,Field>();
  /**
   * Type codes of the registered fields, read by hasField and rebuilt from scratch by removePanel.
   */
  private TIntHashSet mTypes=new TIntHashSet();
  private Map<String, String> defaultProps = new HashMap<String,String>();
  private List<Decorator> decorators = new ArrayList<Decorator>();
  private boolean createable = true;
  private boolean searchable = true;
  /**
   * Stays 0 until setVersion, which only code in this package can call.
   */
  private int mVersion=0;


  
  public ArticleTypeImpl(final int pPublicationId) {
    this("content-type",pPublicationId);
  }
  
  public ArticleTypeImpl(final String pName, final int pPublicationId){
    super(pName);
    mPublicationId = pPublicationId;
  }


  public String getTitle(){
    if(hasModules()){
      // The title comes only from a "title-field" UI module; without modules or without that
      // module, null is returned.
      Module module = getModule(ModuleUtil.UI_MODULE_NAMESPACE, "title-field", null, null);
      if(module != null){
        return module.getContent();
      }
    }
    return null;
  }

  public void addPanel(Panel tmp) {
    // The stored panel is whatever copy() returns, cast to PanelImpl, and its fields rather than
    // the argument's are the ones registered.
    PanelImpl pPanel=(PanelImpl)tmp.copy();
    mPanels.add(pPanel);
    Field[] fields=pPanel.getFields();
    for(Field field: fields){
      // Names are matched ignoring case and the first registration wins: if one panel already
      // added "Title", a later panel's "TITLE" stays in that panel but is not added to the list,
      // map or type set.
      if(getField(field.getName())==null){
        mTypes.add(field.getType().getType());
        mFields.add(field);
        mFieldMap.put(field.getName().toUpperCase(), field);
      }

    }



  }

  public Panel[] getPanels() {
    return mPanels.toArray(new PanelImpl[mPanels.size()]);
  }

  public Panel getPanel(final String pName) {
    for(Panel next: mPanels){
      // Matching ignores case and returns the first panel in the order they were added.
      if(next.getName().equalsIgnoreCase(pName)){
        return next;
      }
    }
    return null;
  }

  /**
   * Removes the panel, then drops each field it lists, where that field is the one stored, from the
   * list and the upper-cased name map. The type codes are rebuilt from the remaining fields.
   */
  public Panel removePanel(String pName){
    Panel remove = getPanel(pName);
    if(remove != null){
      mPanels.remove(remove);
      for(Field field: remove.getFields()){
        String key = field.getName().toUpperCase();
        if(mFieldMap.get(key) == field){
          mFieldMap.remove(key);
          mFields.remove(field);
        }
      }
      mTypes.clear();
      for(Field field: mFields){
        mTypes.add(field.getType().getType());
      }
    }
    return remove;
  }

  public Panel removePanel(final Panel pPanel){
    return removePanel(pPanel.getName());
  }

  public Field[] getFields() {
    return mFields.toArray(new Field[mFields.size()]);
  }
  
  public Field[] getFields(String pPanelName) {
    // Throws NullPointerException when no panel has that name.
    return getPanel(pPanelName).getFields();
  }
  
  public Field[] getFields(Panel pPanel) {
    return getFields(pPanel.getName());
  }

  public Field getField(final String name){
    // Upper-casing here matches the keys written by addPanel, so "title" and "TITLE" find the same
    // field.
    return mFieldMap.get(name.toUpperCase());
  }


  private List<String> categories=new ArrayList<String>();

  /** A list of categories that this article type should belong to.
   * Examples of categories might be "news", "media" etc.
   * Used to group arttyp's together - see ecl
   */

  public void addCategory(String cat){
    categories.add(cat);
  }
  
  public String[] getCategories(){
    String[] cats=new String[categories.size()];
    categories.toArray(cats);
    return cats;
  }


  private Map<String,String> smallIconMap = new HashMap<String,String>();
  private Map<String,String> bigIconMap = new HashMap<String,String>();
  private Map<String,byte[]> smallIconBytesMap = new HashMap<String,byte[]>();
  private Map<String,byte[]> bigIconBytesMap = new HashMap<String,byte[]>();
  private String defaultSmallIcon, defaultBigIcon;
  private String validatorClass;
  private String fieldErrorHandlerClass;
  private byte[] smallIcon,bigIcon;

  /** Sets the default small icon
   * @param small URL to the small icon
   */
  public void setSmallIcon(final String small) {
      defaultSmallIcon = small;
  }

  public void setSmallIcon(final byte[] small) {
      smallIcon = small;
  }

  public void setSmallIcon(final String icon, final String language) {
      smallIconMap.put(language, icon);
  }

  public void setSmallIcon(final byte[] icon, final String language) {
      smallIconBytesMap.put(language,icon);
  }

  public void setBigIcon(String small){
    defaultBigIcon=small;
  }

  public void setBigIcon(byte[] pbigIcon){
    this.bigIcon=pbigIcon;
  }

  /** Sets a bigger icon for a specific language
   * @param icon URL to the big icon
   * @param language ISO 639 language code
   */

  public void setBigIcon(final String icon, final String language) {
      bigIconMap.put(language,icon);
  }

  public void setBigIcon(final byte[] icon, final String language) {
      bigIconBytesMap.put(language, icon);
  }

  public void setValidatorClass(final String className) {
    validatorClass = className;
  }

  public void setFieldErrorHandlerClass(final String className) {
    fieldErrorHandlerClass = className;
  }



  /** Gets the default small icon.
   * @return URL to the small icon
   */

  public String getSmallIcon() {
      return defaultSmallIcon;
  }

  /** Gets the small icon for a specified language, or if
   * such an icon doesn't exist, the default icon
   * @param language ISO 639 language code
   * @return URL to the small icon
   */

  public String getSmallIcon(final String language) {
      String icon = smallIconMap.get(language);
      // A null or absent language entry falls back to the default URL, which may itself be null.
      if (icon == null) return getSmallIcon();
      else return icon;
  }

  public byte[] getSmallIconAsBytes() {
      return smallIcon;
  }

  public byte[] getSmallIconAsBytes(final String language) {
      byte[] icon = smallIconBytesMap.get(language);
      // The byte icons use their own maps, separate from the URL icons, with the same fallback to
      // the default.
      if (icon == null) icon = getSmallIconAsBytes();
      return icon;
  }

  /** Gets the default big icon.
   * @return URL to the big icon
   */

  public String getBigIcon() {
      return defaultBigIcon;
  }

  /** Gets the big icon for a specified language, or if
   * such an icon doesn't exist, the default icon
   * @param language ISO 639 language code
   * @return URL to the big icon
   */

  public String getBigIcon(final String language) {
      String icon = bigIconMap.get(language);
      if (icon == null) return getBigIcon();
      else return icon;
  }

  public byte[] getBigIconAsBytes() {
      return bigIcon;
  }

  public byte[] getBigIconAsBytes(final String language) {
      byte[] icon = bigIconBytesMap.get(language);
      if (icon == null) icon = getBigIconAsBytes();
      return icon;
  }

  /** 
   * @return Fully qualified classname for Validator implementation.
   */
  public String getValidatorClass() {
    return validatorClass;
  }
    
    /**
     *  @return Fully qualified classname for FieldErrorHandler implementation.
     */
  public String getFieldErrorHandlerClass(){
    return fieldErrorHandlerClass;
  }

  public FieldErrorHandler getFieldErrorHandler(){
    FieldErrorHandler handler=null;
    if(getFieldErrorHandlerClass() !=null){
      try{
        // A new handler is built on every call through its no-argument constructor. Any failure,
        // including a class that is not a FieldErrorHandler, is logged as a warning and yields
        // null, as does an unset class name.
        handler=(FieldErrorHandler)Class.forName(getFieldErrorHandlerClass()).newInstance();
      }catch(Exception ex){

        LOGGER.warn("Could not create class " + getFieldErrorHandlerClass() +": " + ex);
        if(LOGGER.isDebugEnabled()){
          LOGGER.debug("", ex);
        }
      }
    }
    return handler;
  }



  /**
   * Parameter storage and lookup are delegated to this holder, which is package-visible.
   */
  ParamHolder holder=new ParamHolder();

  public void addParam(String key, String value){
    holder.addParam(key, value);
  }
  
  public String[] getParameterNames(){
    return holder.getParameterNames();
  }
  
  public String[] getParameters(String parameterName){
    return holder.getParameters(parameterName);
  }
  
  public String getParameter(String parameterName){
    return holder.getParameter(parameterName);
  }

  public String toString(){
    StringBuffer buffer=new StringBuffer();
    buffer.append(getName());
    buffer.append(": [");

    for(Panel panel: mPanels){
      buffer.append(panel.toString());
      buffer.append(", ");
    }
    buffer.append("]");
    buffer.append(" Description:"+getDescription());
    buffer.append(" SmallIcon:"+getSmallIcon());
    buffer.append(" SmallIcon_desc: "+smallIconMap);
    buffer.append(" BigIcon:"+getBigIcon());
    buffer.append(" BigIcon_desc: "+bigIconMap);
    buffer.append(" Categories:" + categories);
    buffer.append(" Validator:" + getValidatorClass());
    buffer.append(" FieldErrorHandler:" + getFieldErrorHandlerClass());
    buffer.append(" Title:" + getTitle());
    buffer.append(" Id:" + getId());
    buffer.append(" Refersto:" + isReferredType());
    buffer.append(" Visibility: create=" + isCreateable() + " search:" + isSearchable());
    return buffer.toString();
  }


  private int dbId;

  public int getId(){
    return dbId;
  }

  public void setId(int dbId){
    this.dbId=dbId;
  }

  private boolean isReferredType=false;
  public boolean isReferredType(){
    return isReferredType;
  }

  public void setIsReferredType(boolean refers){
    isReferredType=refers;
  }
  
  private String descriptionURL;
  public void setDescriptionURL(String descriptionURL) {
    this.descriptionURL = descriptionURL;
  }
  
  public String getDescriptionURL() {
    return this.descriptionURL;
  }

  public String getDefaultProperty(String key) {
    return defaultProps.get(key);
  }

  public Map getDefaultProperties() {
    // Returns the live map, so a caller's changes alter this type's defaults.
    return defaultProps;
  }

  public void addDefaultProperty(String prop, String value) {
    defaultProps.put(prop, value);
  }

  public boolean hasField(Type t) {
    // Only the type code is compared: the result is true if any registered field's type reports
    // the same code.
    return mTypes.contains(t.getType());
  }


  public void addDecorator(Decorator decorator){
    decorators.add(decorator);
  }

  public List getDecorators(){
    return decorators;
  }

  public boolean hasDecorator(){
    // Uses the live decorator list, so decorators added later count at once.
    return getDecorators().size() > 0;
  }

  public boolean isCreateable(){
    return this.createable;
  }

  public void setCreateable(boolean createable){
    this.createable = createable;
  }


  public boolean isSearchable(){
    return this.searchable;
  }

  public void setSearchable(boolean searchable){
    this.searchable = searchable;
  }

  public void setName(String pName){
    // For a referred type, a rename is silently ignored. During the super constructor this flag is
    // still false, so the constructor's name is always validated and stored.
    if(isReferredType == false){
      super.setName(pName);
    }
  }
  
  
  // RELATION TYPE SUPPORT
  
  private List<RelationType> relationTypes = new ArrayList<RelationType>();
  
  void addRelationType(RelationType type) {
      // Appends without the name check that addRelationTypes performs.
      relationTypes.add(type);
  }
  
  void addRelationTypes(RelationType[] types) {
      // The check runs before anything is added, so a clash throws IllegalArgumentException and
      // leaves the list unchanged.
      validateUniqeness(types);      
      relationTypes.addAll(Arrays.asList(types));
  }
    
  private void validateUniqeness(RelationType[] types) {
      Set<String> relationTypeNames = new HashSet<String>();
      for (RelationType relationType : relationTypes) {
          // Names are compared exactly, with case, against the relations already held.
          relationTypeNames.add(relationType.getName());
      }
      for (RelationType type : types) {
        if (relationTypeNames.contains(type.getName())) {
            throw new IllegalArgumentException(
                String.format(" Cannot add relation %s, a relation with that name is already present in ContentType %s ", type.getName(), getName()));
        }
      }      
  }
  
  public RelationType[] getRelationTypes() {
      return relationTypes.toArray(new RelationType[relationTypes.size()]);
  }

  public RelationType getRelationType(String typeName) {
    RelationType[] types = getRelationTypes();
    for (int i = 0; i < types.length; i++) {
        // Lookup ignores case and returns the first match in the order added.
        if (types[i].getName().equalsIgnoreCase(typeName)) {
            return types[i];
        }
    }
    return null;
  }
  
  public int getVersion(){
    return this.mVersion;
  }
  
  void setVersion(int pVersion){
    this.mVersion = pVersion;
  }
 
  @Override
  public boolean isBinary() {
    // True when at least one field in the flat list is binary; panels whose fields were skipped as
    // duplicates add nothing here.
    return (getBinaryField() != null);
  }
  
  @Override
  public Field getBinaryField() {
    // Returns the first binary field in the order fields were registered.
    for (Field field : this.mFields) {
      if (field.isBinary()) return field;
    }
    return null;
  }
  
  public Summary getSummary() {
    return mSummary;
  }
  
  public void setSummary(Summary pSummary){
    this.mSummary = pSummary;
  }

  public URLPattern getURLPattern(){
    return this.mURLPattern;
  }
  public void setURLPattern(URLPattern pPattern){
    this.mURLPattern = pPattern;
  }


  private Summary mSummary;
  /**
   * Final and set only by the constructors; the one-argument constructor also uses the name
   * "content-type".
   */
  private final int mPublicationId;
  private URLPattern mURLPattern;

  @Override
  public int getPublicationId() {
    return this.mPublicationId;
  }

  @Override
  public ProtectionDomain getProtectionDomain() {
    // Resolved through the TypeManager singleton on every call rather than stored here.
    return TypeManager.getInstance().getProtectionDomainFor(this);
  }
  

  
}
