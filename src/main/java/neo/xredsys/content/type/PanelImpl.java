/*
 * Mutable panel that keeps its fields twice: a HashMap from name for lookup and an ArrayList in
 * insertion order for getFields, with addField and removeField keeping the two in step. Icons have
 * a default and per-language overrides that fall back to the default. Parameters go through a
 * ParamHolder, and field sets and meta fields are kept in plain lists. copy builds a new panel
 * with its own maps and lists but the same Field, FieldSet, MetaField, module and editor objects.
 */
package neo.xredsys.content.type;

import com.drasatia.module.Module;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.Validate;
import org.apache.log4j.Category;

public class PanelImpl extends AbstractTypeComponent implements Panel, Serializable {

    /**
     * Used only to log field names that addField ignores as duplicates.
     */
    private static Category LOGGER = Category.getInstance(PanelImpl.class);

    /**
     * Name to Field; holds the same fields as mFieldList, one per name.
     */
    private HashMap mFields = new HashMap();
    /**
     * Insertion order of the fields, which getFields and copy rely on.
     */
    private ArrayList mFieldList = new ArrayList();
    /**
     * Language code to small icon, consulted before defaultSmallIcon.
     */
    private HashMap smallIconMap = new HashMap();
    private HashMap bigIconMap= new HashMap();
    private boolean onTop = false;
    private String defaultSmallIcon;
    private String defaultBigIcon;
    private PluginEditor plugin;
    private String validatorClass;
    private ArrayList metaFields = new ArrayList();
    
    /**
     * Field sets in the order added; addFieldSet refuses null.
     */
    private final List<FieldSet> mFieldSets = new ArrayList<FieldSet>();

    ////////////////////////////////////////////////////////////////////////////
    //
    // CTROR
    //
    ////////////////////////////////////////////////////////////////////////////
    public PanelImpl() {
        // Passes "panel" where the other constructor passes the given name; copy uses that other
        // constructor to keep the source's name.
        super("panel");
    }
    public PanelImpl(String pName) {
        super(pName);
    }


    ////////////////////////////////////////////////////////////////////////////
    //
    // SETTERS
    //
    ////////////////////////////////////////////////////////////////////////////
    public void setOnTop(boolean top) {
            onTop = top;
    }

    public void setSmallIcon(String small) {
            defaultSmallIcon = small;
    }

    /**
     * Note the argument order: icon first, then language code, the reverse of the map's key and
     * value order.
     */
    public void setSmallIcon(String icon, String language) {
            smallIconMap.put(language, icon);
    }

    public void setBigIcon(String small) {
            defaultBigIcon = small;
    }

    public void setBigIcon(String icon, String language) {
            bigIconMap.put(language, icon);
    }

    public void setCustomEditor(PluginEditor plugin) {
            this.plugin = plugin;
    }

    public void setValidatorClass(String className) {
            validatorClass = className;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // INTERFACE FUNCTIONS
    //
    ////////////////////////////////////////////////////////////////////////////
    public Field[] getFields() {
            // Builds a new array on each call, in insertion order, so changing it doesn't change
            // the panel.
            return (Field[]) mFieldList.toArray(new FieldImpl[mFieldList.size()]);
    }

    public Field getField(String pName) {
            return (Field) mFields.get(pName);
    }

    public boolean isOnTop() {
            return onTop;
    }

    public String getSmallIcon() {
            return defaultSmallIcon;
    }

    public String getSmallIcon(String language) {
            // Falls back to the default: with only "en" set, asking for "fr" returns
            // defaultSmallIcon, which may itself be null.
            String icon = (String) smallIconMap.get(language);

            if (icon == null)
                    return getSmallIcon();

            return icon;
    }

    public String getBigIcon() {
            return defaultBigIcon;
    }

    public String getBigIcon(String language) {
            // Same fallback rule as getSmallIcon(String).
            String icon = (String) bigIconMap.get(language);
            if (icon == null)
                    return getBigIcon();
            return icon;
    }
    public PluginEditor getCustomEditor() {
            return plugin;
    }
    public String getValidatorClass() {
            return validatorClass;
    }

    public MetaField[] getMeta() {
            // A fresh array on each call.
            MetaField[] meta = new MetaField[metaFields.size()];
            metaFields.toArray(meta);
            return meta;
    }

    ////////////////////////////////////////////////////////////////////////////
    //
    // NON IF FUNCTIONS
    //
    ////////////////////////////////////////////////////////////////////////////
    public void addField(Field pField) {
            // The first field with a given name wins; a later one with the same name is logged at
            // info level and dropped, not swapped in.
            if (mFields.get(pField.getName()) != null) {
                    LOGGER.info("Field with name " +pField.getName() +" already exists in panel with name " + getName() +". Ignores");
            } else {
                    mFields.put(pField.getName(), pField);
                    mFieldList.add(pField);
            }
    }
    public void addFields(List<Field> pFields) {
        // A null list is a no-op; each field goes through addField, so duplicates are dropped the
        // same way.
        if (pFields == null) {
            return;
        }
         
        for (Field field : pFields) {
            addField(field);
        }
    }
    public void addFieldGroup(FieldGroup pFieldGroup) {
            if (pFieldGroup == null)
                    return;
            // A null group is ignored; fields are added by index from 0, so group order becomes
            // panel order.
            for (int i=0; i < pFieldGroup.size(); i++) {
                    addField(pFieldGroup.getField(i));
            }
    }
    /**
     * Remove based on the field's name. Returns the removed Field if there was one (should only be one)
     * Returns null if no Field was removed (did not exist)
     * @param f
     */
    public Field removeField(Field f) {
            return removeField(f.getName());
    }
    /**
     * Remove based on key. Returns the removed Field if there was one (should only be one)
     * Returns null if no Field was removed (did not exist)
     * @param pName
     */
    public Field removeField(String pName) {
            // Removes from the map first and uses the result for the list; an unknown name gives
            // null, and removing null from the list changes nothing.
            Field remove = (Field) mFields.remove(pName);
            mFieldList.remove(remove);
            return remove;
    }

    @Override
    public FieldSet[] getFieldSets() {
        // A copy of the list as an array.
        return mFieldSets.toArray(new FieldSet[mFieldSets.size()]);
    }

    public void addFieldSet(final FieldSet pFieldSet) {
        Validate.notNull(pFieldSet, "FieldSet may not be null");

        mFieldSets.add(pFieldSet);
    }
    public String toString() {
            StringBuffer buffer = new StringBuffer();
            buffer.append(getName());
            buffer.append(": [");
            // Walks the map, so fields appear in HashMap order, not insertion order.
            Iterator i = mFields.values().iterator();
            while (i.hasNext()) {
                    buffer.append(((Field)i.next()).toString());
                    buffer.append(", ");
            }
            buffer.append("]");
            buffer.append(" Description:" +getDescription());
            buffer.append(" Panel-label: " +getLabel());
            buffer.append(" SmallIcon:" +getSmallIcon());
            buffer.append(" SmallIcon_desc: " +smallIconMap);
            buffer.append(" BigIcon:" +getBigIcon());
            buffer.append(" BigIcon_desc: " +bigIconMap);
            buffer.append(" Validator:" + getValidatorClass());
            buffer.append(" Editor:" + getCustomEditor());
            buffer.append(" OnTop:" + isOnTop());
            buffer.append(" Meta:" +metaFields);
            return buffer.toString();
    }
    public void addMeta(MetaField field) {
            metaFields.add(field);
    }


    public Panel copy() {
            // The copy is built with the same name, and modules are added to it one by one as the
            // same Module objects.
            PanelImpl panel = new PanelImpl(getName());
            List<Module> modules = getModules();
            for (Module module : modules) {
                panel.getModulesSupport().addModule(module);
            }
            // copy labels / desc
            panel.setLabel(getLabel());
            panel.setDescription(getDescription());

            // Fields are re-added in list order through addField, so the copy's map and list agree
            // and order is kept; the Field objects are shared.
            for (Iterator i = mFieldList.iterator(); i.hasNext(); ) {
                    Field field = (Field) i.next();
                    panel.addField(field);
            }

            for (Iterator i = getLabelKeys().iterator(); i.hasNext(); ) {
                    String lang = i.next().toString();
                    panel.setLabel(getLabel(lang), lang);
            }
            for (Iterator i = getDescriptionKeys().iterator(); i.hasNext(); ) {
                    String lang = i.next().toString();
                    panel.setDescription(getDescription(lang), lang);
            }

            // HashMap.clone is shallow: the copy gets its own maps holding the same icon strings,
            // so later setSmallIcon or setBigIcon calls on either panel don't affect the other.
            panel.smallIconMap = (HashMap) smallIconMap.clone();
            panel.bigIconMap = (HashMap) bigIconMap.clone();
            panel.onTop = onTop;
            panel.setSmallIcon(getSmallIcon());
            panel.setBigIcon(getBigIcon());
            // The editor object is shared, not duplicated.
            panel.plugin = plugin;
            panel.setValidatorClass(getValidatorClass());
            // Shallow clone: a separate list holding the same MetaField objects.
            panel.metaFields = (ArrayList) metaFields.clone();
            panel.setDescriptionURL(getDescriptionURL());
            
            // Field sets are the same objects, held in the copy's fresh list.
            for (FieldSet fieldSet : mFieldSets) {
                panel.addFieldSet(fieldSet);
            }

            // Parameters are copied value by value into the copy's own ParamHolder, keeping every
            // value of a multi-valued name.
            String[] paramNames = getParameterNames();
            if (paramNames != null) {
                for (String paramName : paramNames) {
                    String[] values = getParameters(paramName);
                    if (values != null) {
                        for (String value : values) {
                            panel.addParam(paramName, value);
                        }
                    }
                }
            }

            return panel;
    }

    // param holder
        ParamHolder holder = new ParamHolder();
        /**
         * Parameters are delegated to holder, which keeps several values per name in the order
         * added.
         */
        public void addParam(String key, String value) {
            holder.addParam(key, value);
        }
        public String[] getParameterNames() {
                return holder.getParameterNames();
        }
        public String[] getParameters(String parameterName) {
                return holder.getParameters(parameterName);
        }
        public String getParameter(String parameterName) {
                return holder.getParameter(parameterName);
        }

        private String descriptionURL;

        public void setDescriptionURL(String descriptionURL) {
                this.descriptionURL = descriptionURL;
        }

        public String getDescriptionURL() {
                return descriptionURL;
        }

}
