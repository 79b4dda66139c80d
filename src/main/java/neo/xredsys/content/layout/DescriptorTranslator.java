/*
 * Builds localized copies of parsed layout groups, their areas, option descriptors and allowed
 * elements for a given locale list. Labels and descriptions come from "ui" modules looked up in
 * the publication's module map. When none is found, they fall back to the descriptor's own text or
 * to the capitalized name. translate walks the unlocalized groups in order and collects the
 * results in an insertion-ordered map. A group that an area refers to but that is not localized
 * yet is represented by a placeholder. The placeholder translates it when it is first created.
 */
package neo.xredsys.content.layout;

import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.index.AreaDescriptor;
import com.drasatia.domain.index.ElementDescriptor;
import com.drasatia.domain.index.GroupCreator;
import com.drasatia.domain.index.GroupDescriptor;
import com.drasatia.domain.index.TeaserDescriptor;
import com.drasatia.module.CanContainModules;
import com.drasatia.module.Module;
import com.drasatia.module.ModuleUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import neo.xredsys.content.type.PropertyDescriptorLocalizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.Validate;

class DescriptorTranslator {

    /**
     * Source groups in their parsed order; translate keeps this order in the result.
     */
    private final Map<String, GroupDescriptor> mUnlocalizedGroups;
    private final List<Locale> mLocales;
    /**
     * Result map shared with the placeholders, which may add entries after translate has returned.
     */
    private final Map<String, GroupDescriptor> mLocalizedGroups;
    /**
     * Maps each parsed descriptor object, whether group or area, to the modules holding its labels
     * and descriptions.
     */
    private final Map<Object, CanContainModules> mPublicationModules;
    private final PropertyDescriptorLocalizer mPropertyDescriptorLocalizer;

    public DescriptorTranslator(Map<Object, CanContainModules> pPublicationModules,
            Map<String, GroupDescriptor> pLayoutGroups,
            List<Locale> pLocales) {
        Validate.notNull(pLayoutGroups, "You may not localize null layout groups.");
        mUnlocalizedGroups = pLayoutGroups;
        mLocales = pLocales;
        mLocalizedGroups = new LinkedHashMap<String, GroupDescriptor>();
        mPublicationModules = pPublicationModules;

        // Fallback order for property labels and descriptions: the localized module value, then
        // the descriptor's own text, then its capitalized name, for example "size" becomes "Size".
        mPropertyDescriptorLocalizer = new PropertyDescriptorLocalizer() {

            @Override
            protected String getPropertyDescriptorLabel(PropertyDescriptor pPropertyDescriptor,
                    List<Locale> pLocales,
                    boolean pNullAllowed) {
                List<Module> modules = pPropertyDescriptor.getModules(ModuleUtil.UI_MODULE_NAMESPACE, "label");
                String label = ModuleUtil.getLocalizedValue(pLocales, modules);
                label = StringUtils.isEmpty(label) ? pPropertyDescriptor.getLabel() : label;
                return StringUtils.isEmpty(label) ? StringUtils.capitalize(pPropertyDescriptor.getName()) : label;
            }

            @Override
            protected String getPropertyDescriptorDescription(PropertyDescriptor pPropertyDescriptor,
                    List<Locale> pLocales,
                    boolean pNullAllowed) {
                List<Module> modules = pPropertyDescriptor.getModules(ModuleUtil.UI_MODULE_NAMESPACE, "description");
                String description = ModuleUtil.getLocalizedValue(pLocales, modules);
                description = StringUtils.isEmpty(description) ? pPropertyDescriptor.getDescription() : description;
                return StringUtils.isEmpty(description) ? StringUtils.capitalize(pPropertyDescriptor.getName()) : description;
            }

            @Override
            protected String getEnumerationOptionLabel(PropertyDescriptor pPropertyDescriptor,
                    EnumerationOption pEnumerationOption,
                    List<Locale> pLocales,
                    boolean pNullAllowed) {
                // For enumeration options a blank module value is ignored; when null is allowed,
                // the option's own label is returned even if null, otherwise a null label becomes
                // the capitalized option value.
                String label = pEnumerationOption.getLabel();
                List<Module> modules = pEnumerationOption.getModules(ModuleUtil.UI_MODULE_NAMESPACE, "label");
                String labelFromModule = ModuleUtil.getLocalizedValue(pLocales, modules);
                label = StringUtils.isBlank(labelFromModule) ? label : labelFromModule;
                return pNullAllowed ? label : label == null ? StringUtils.capitalize(pEnumerationOption.getValue().toString()) : label;
            }

            @Override
            protected String getEnumerationOptionDescription(PropertyDescriptor pPropertyDescriptor,
                    EnumerationOption pEnumerationOption,
                    List<Locale> pLocales,
                    boolean pNullAllowed) {
                // Same fallback as for labels: the module value wins only when it is not blank,
                // and a null result is replaced by the capitalized option value unless null is
                // allowed.
                String description = pEnumerationOption.getDescription();
                List<Module> modules = pEnumerationOption.getModules(ModuleUtil.UI_MODULE_NAMESPACE, "description");
                String descriptionFromModule = ModuleUtil.getLocalizedValue(pLocales, modules);
                description = StringUtils.isBlank(descriptionFromModule) ? description : descriptionFromModule;
                return pNullAllowed ? description : description == null ? StringUtils.capitalize(pEnumerationOption.getValue().toString()) : description;
            }
        };

    }

    public Map<String, GroupDescriptor> translate() {
        // A group may already be in the result because a placeholder created it, in which case it
        // is not translated again.
        for (GroupDescriptor descriptor : mUnlocalizedGroups.values()) {
            if (!mLocalizedGroups.containsKey(descriptor.getName())) {
                translateGroup(descriptor);
            }
            // Move the group to the end of the map
            moveToEnd(descriptor.getName(), null);
        }
        return mLocalizedGroups;
    }

    /**
     * When a descriptor is given, its name is used and it replaces the stored entry; with null
     * only the existing entry is moved.
     */
    private void moveToEnd(String pName, GroupDescriptor pDescriptor) {

        if (pDescriptor != null) {
            pName = pDescriptor.getName();
        }

        GroupDescriptor descriptor = mLocalizedGroups.remove(pName);
        mLocalizedGroups.put(pName, pDescriptor == null ? descriptor : pDescriptor);
    }

    @SuppressWarnings("unchecked")
    private GroupDescriptor translateGroup(GroupDescriptor descriptor) {
        // Modules are looked up by the descriptor object itself, so it must be the same descriptor
        // that was parsed.
        CanContainModules module = mPublicationModules.get(descriptor);
        // A missing label becomes the capitalized group name, while a missing description stays
        // null.
        String label = ModuleUtil.getLocalizedValue(mLocales, module.getModules(ModuleUtil.UI_MODULE_NAMESPACE, "label"));
        if (label == null) {
            label = StringUtils.capitalize(descriptor.getName());
        }
        String description = ModuleUtil.getLocalizedValue(mLocales, module.getModules(ModuleUtil.UI_MODULE_NAMESPACE, "description"));
        MapPropertyDescriptor optionsDescriptor = translateOptionsDescriptor(descriptor.getOptionsDescriptor());
        GroupDescriptor localizedGroup = new GroupDescriptor(
            descriptor.getName(),
            label,
            description,
            descriptor.isRoot(),
            optionsDescriptor.getChildPropertyDescriptors(),
            translateAreas(descriptor.getAreaDescriptors()),
            descriptor.getModules());
        // Registering the group under its name lets later lookups in translateAllowedElements
        // reuse it instead of adding placeholders.
        mLocalizedGroups.put(descriptor.getName(), localizedGroup);
        return localizedGroup;

    }

    /**
     * Areas keep their order, but their option descriptors are copied into a HashMap, so the order
     * of options by key is not kept.
     */
    private List<AreaDescriptor> translateAreas(List<AreaDescriptor> pAreas) {

        List<AreaDescriptor> localizedAreas = new ArrayList<AreaDescriptor>(pAreas.size());
        for (AreaDescriptor area : pAreas) {
            CanContainModules module = mPublicationModules.get(area);
            String label = ModuleUtil.getLocalizedValue(mLocales, module.getModules(ModuleUtil.UI_MODULE_NAMESPACE, "label"));
            if (label == null) {
                label = StringUtils.capitalize(area.getName());
            }
            String description = ModuleUtil.getLocalizedValue(mLocales, module.getModules(ModuleUtil.UI_MODULE_NAMESPACE, "description"));

            Map<String, MapPropertyDescriptor> optionsDescriptors = area.getOptionPropertyDescriptors();
            Map<String, MapPropertyDescriptor> localizedOptionsDescriptors = new HashMap<String, MapPropertyDescriptor>(optionsDescriptors.size());

            for (Map.Entry<String, MapPropertyDescriptor> entry : optionsDescriptors.entrySet()) {
                localizedOptionsDescriptors.put(entry.getKey(), translateOptionsDescriptor(entry.getValue()));
            }

            localizedAreas.add(new AreaDescriptor(
                area.getName(),
                label,
                description,
                localizedOptionsDescriptors,
                translateAllowedElements(area.getAllowedElements()),
                area.getAllowedContentTypes()));
        }
        return localizedAreas;
    }

    @SuppressWarnings("unchecked")
    private MapPropertyDescriptor translateOptionsDescriptor(MapPropertyDescriptor pOptionPropertyDescriptors) {
        // A missing options descriptor stays missing rather than failing.
        if (pOptionPropertyDescriptors == null) {
            return null;
        }
        return (MapPropertyDescriptor) mPropertyDescriptorLocalizer.getLocalizedPropertyDescriptor(mLocales, pOptionPropertyDescriptors);
    }

    private List<ElementDescriptor> translateAllowedElements(List<ElementDescriptor> pAllowedElements) {
        List<ElementDescriptor> localizedElements = new ArrayList<ElementDescriptor>(pAllowedElements.size());
        for (ElementDescriptor element : pAllowedElements) {
            // Teasers carry no localized text here and are passed through unchanged.
            if (element instanceof TeaserDescriptor) {
                localizedElements.add(element);
                continue;
            }

            // Groups already localized are reused; otherwise the element is treated as a
            // GroupDescriptor when the placeholder is built.
            GroupDescriptor localizedGroup = mLocalizedGroups.get(element.getName());
            if (localizedGroup == null) {
                // Placeholder that translates the group lazily when it is first created
                localizedGroup = new GroupCreatorImpl(
                    element.getName(),
                    ((GroupDescriptor) element).getAreaDescriptors()) {

                    // Registers the created group under its own name and rejects a different
                    // object under a name already in use. It then returns the localized group for
                    // the element's name. When the created group has that name, it is the created
                    // group itself; otherwise the element is translated now.
                    public GroupDescriptor createGroup(GroupDescriptor pOrigin) {
                        GroupDescriptor old = mLocalizedGroups.put(pOrigin.getName(), pOrigin);
                        if (old != null && pOrigin != old) {
                            throw new IllegalStateException("cannot create two different groups with the same name");
                        }

                        GroupDescriptor localizedGroup = mLocalizedGroups.get(element.getName());
                        if (localizedGroup != null) {
                            return localizedGroup;
                        }

                        return translateGroup((GroupDescriptor) element);
                    }
                };
            }
            localizedElements.add(localizedGroup);
        }
        return localizedElements;
    }

    /**
     * Placeholder group that is root, has no label or description, and keeps the source element's
     * areas.
     */
    private abstract class GroupCreatorImpl extends GroupDescriptor implements GroupCreator {
        public GroupCreatorImpl(String pName, List<AreaDescriptor> pAreaDescriptors) {
            super(pName, null, null, true, pAreaDescriptors);
        }
    }

}
