package com.drasatia.module;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import nu.xom.Attribute;
import nu.xom.Element;
import nu.xom.Elements;

import org.apache.commons.lang.StringUtils;

/**
 * Reads modules from XML definitions and picks localized module values.
 */
public final class ModuleUtil {

    /**
     * The same URI as {@link Module#UI_MODULE_NAMESPACE}.
     */
    public static final URI UI_MODULE_NAMESPACE = Module.UI_MODULE_NAMESPACE;

    private static final String LANG_ATTRIBUTE = "lang";

    private ModuleUtil() {
    }

    /**
     * Adds a module for each child element of pElement that is not part of the definition itself.
     * Children in one of pStructureNamespaces are the definition (fields, panels, areas) and are
     * skipped, with one exception: a text-only element of the UI namespace (a label, a description)
     * is always a module. A ui:field-set can so pass both the UI and the content-type namespace,
     * keeping its fields and nested field sets out while its own labels come through. Each module
     * takes the child's namespace, local name, text and attributes (by local name, so xml:lang
     * gives "lang"), and has a child module for each element below it.
     *
     * @param pModules the support to add the modules to
     * @param pElement the element whose children are read
     * @param pStructureNamespaces namespace URIs of the definition's own elements
     */
    public static void addModules(CanContainModulesSupport pModules, Element pElement, String... pStructureNamespaces) {
        final List<String> structureNamespaces = Arrays.asList(pStructureNamespaces);
        final Elements children = pElement.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            final Element child = children.get(i);
            final String namespace = child.getNamespaceURI();
            final boolean uiText = UI_MODULE_NAMESPACE.toString().equals(namespace)
                    && child.getChildElements().size() == 0;
            if (uiText || !structureNamespaces.contains(namespace)) {
                pModules.addModule(createModule(child));
            }
        }
    }

    private static Module createModule(Element pElement) {
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        for (int i = 0; i < pElement.getAttributeCount(); i++) {
            final Attribute attribute = pElement.getAttribute(i);
            attributes.put(attribute.getLocalName(), attribute.getValue());
        }
        final List<Module> modules = new ArrayList<Module>();
        final Elements children = pElement.getChildElements();
        for (int i = 0; i < children.size(); i++) {
            modules.add(createModule(children.get(i)));
        }
        return new ModuleImpl(URI.create(pElement.getNamespaceURI()), pElement.getLocalName(), pElement.getValue(),
                attributes, modules);
    }

    /**
     * Picks the content of the module that best fits the locales, tried in order: for each
     * locale, a module whose lang attribute is that locale ("en_US" and "en-US" are the same), then
     * one of the same language; after all locales, a module without a lang attribute.
     *
     * @param pLocales the wanted locales, most wanted first; may be null
     * @param pModules the candidates, for example all UI label modules of a field; may be null
     * @return the content of the chosen module, or null when none fits
     */
    public static String getLocalizedValue(List<Locale> pLocales, List<Module> pModules) {
        if (pModules == null || pModules.isEmpty()) {
            return null;
        }
        if (pLocales != null) {
            for (Locale locale : pLocales) {
                if (locale == null) {
                    continue;
                }
                Module languageMatch = null;
                for (Module module : pModules) {
                    final String lang = normalize(module.getAttributes().get(LANG_ATTRIBUTE));
                    if (lang == null) {
                        continue;
                    }
                    if (lang.equals(normalize(locale.toString()))) {
                        return module.getContent();
                    }
                    if (languageMatch == null
                            && StringUtils.substringBefore(lang, "_").equals(locale.getLanguage().toLowerCase())) {
                        languageMatch = module;
                    }
                }
                if (languageMatch != null) {
                    return languageMatch.getContent();
                }
            }
        }
        for (Module module : pModules) {
            if (StringUtils.isBlank(module.getAttributes().get(LANG_ATTRIBUTE))) {
                return module.getContent();
            }
        }
        return null;
    }

    private static String normalize(String pLanguageTag) {
        return StringUtils.isBlank(pLanguageTag) ? null : pLanguageTag.trim().replace('-', '_').toLowerCase();
    }
}
