/*
 * Holds a validated name plus default and per-language labels and descriptions for a part of a
 * content type, and reads them back with module content taking precedence. When any modules are
 * attached to the one shared modules support object, the getters look for UI-namespace modules
 * named "label" or "description", matched on a "lang" attribute for the language variants. When no
 * modules are attached, they use the defaults and maps filled by the setters. Every module lookup
 * method simply delegates to that support object.
 */
package neo.xredsys.content.type;

import com.drasatia.module.CanContainModulesSupport;
import com.drasatia.module.Module;
import com.drasatia.module.ModuleUtil;

import java.io.Serializable;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

public abstract class AbstractTypeComponent implements Serializable {

    private static final String EMPTY = "";
    /**
     * The whole name must match, so whitespace anywhere fails: "news item" is rejected while
     * "news-item" passes.
     */
    private static final Pattern NAME_PATTERN = Pattern.compile("[^\\s]+");

    private String defaultDescription = EMPTY;
    private String defaultLabel = EMPTY;
    private Map<String, String> labelMap = new HashMap<String, String>();
    private Map<String, String> descriptionMap = new HashMap<String, String>();
    protected String mName = null;
    private CanContainModulesSupport mCanContainModulesSupport = new CanContainModulesSupport();

    public AbstractTypeComponent(String pName) {
        super();
        // setName may be overridden by a subclass, and this call runs before that subclass's field
        // initializers.
        setName(pName);
    }

    public void setDescription(final String description) {
        defaultDescription = description;
    }

    public void setDescription(final String description, String language) {
        descriptionMap.put(language, description);
    }

    public void setLabel(final String label) {
        defaultLabel = label;
    }

    public void setLabel(final String label, String language) {
        labelMap.put(language, label);
    }

    public String getDescription() {
        if (hasModules()) {
            Module module = getModule(ModuleUtil.UI_MODULE_NAMESPACE, "description", null, null);
            if (module != null) {
                return module.getContent();
            }
        }
        // Also reached when modules exist but none is a "description" module; the default is then
        // returned even if empty.
        return defaultDescription;
    }

    public String getDescription(final String language) {
        String desc = defaultDescription;
        if (hasModules()) {
            // With modules, a missing language module falls back to the default description, not
            // to descriptionMap.
            Module module = getModule(ModuleUtil.UI_MODULE_NAMESPACE, "description", "lang", language);
            if (module != null) {
                desc = module.getContent();
            }
        } else {
            desc = descriptionMap.get(language);
            // A null or empty map entry, such as for a language never set, falls back to the
            // default description.
            if (StringUtils.isEmpty(desc)) {
                desc = defaultDescription;
            }
        }
        return desc;
    }

    public String getLabel() {
        if (hasModules()) {
            Module module = getModule(ModuleUtil.UI_MODULE_NAMESPACE, "label", null, null);
            if (module != null) {
                return module.getContent();
            }
        } else {
            // Only without modules is a blank default replaced by the name lower-cased and then
            // capitalized, so "ARTICLE" gives "Article". With modules but no "label" module,
            // defaultLabel is returned as is, even if blank.
            if (StringUtils.isBlank(defaultLabel)) {
                return StringUtils.capitalize(getName().toLowerCase());
            }
        }
        return defaultLabel;
    }

    public String getLabel(final String language) {
        // The language-free label is computed first and is kept only when modules exist but none
        // matches the language.
        String label = getLabel();
        if (hasModules()) {
            Module module = getModule(ModuleUtil.UI_MODULE_NAMESPACE, "label", "lang", language);
            if (module != null) {
                label = module.getContent();
            }
        } else {
            label = labelMap.get(language);
            // A missing or empty entry falls back to getLabel(), which may derive the label from
            // the name.
            if (StringUtils.isEmpty(label)) {
                label = getLabel();
            }
        }
        return label;
    }

    public String getName() {
        return mName;
    }

    public void setName(final String pName) {
        // Null and empty names fail here with IllegalArgumentException, before the pattern is
        // tried.
        Validate.notEmpty(pName, "name of "+getClass()+" is empty");
        Validate.isTrue(NAME_PATTERN.matcher(pName).matches(), "name of "+getClass()+" have whitespace characters: ", pName);
        mName = pName;
    }

    // -- Package access -- //

    Set<String> getLabelKeys() {
        // Returns the map's live key view, so later setLabel calls show up in it.
        return labelMap.keySet();
    }

    Set<String> getDescriptionKeys() {
        return descriptionMap.keySet();
    }

    public CanContainModulesSupport getModulesSupport() {
        return mCanContainModulesSupport;
    }

    public boolean hasModules() {
        return mCanContainModulesSupport.hasModules();
    }

    public List<Module> getModules() {
        return mCanContainModulesSupport.getModules();
    }

    public Module getModule(URI pURI, String pElementName) {
        return mCanContainModulesSupport.getModule(pURI, pElementName);
    }

    public Module getModule(URI pURI, String pElementName, String pAttributeName, String pValue) {
        return mCanContainModulesSupport.getModule(pURI, pElementName, pAttributeName, pValue);
    }

    public List<Module> getModules(URI pURI) {
        return mCanContainModulesSupport.getModules(pURI);
    }

    public List<Module> getModules(URI pURI, String pElementName) {
        return mCanContainModulesSupport.getModules(pURI, pElementName);
    }

    public List<Module> getModules(URI pURI, String pElementName, String pAttributeName, String pValue) {
        return mCanContainModulesSupport.getModules(pURI, pElementName, pAttributeName, pValue);
    }
}
