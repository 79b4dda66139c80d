/*
 * Keeps modules in one list in the order they were added, and answers every lookup by scanning
 * that list with the shared matches test. The list-returning lookups collect all hits, and
 * getModule stops at the first. The narrower overloads pass null for the filters they lack, and
 * the matches test treats a null filter as matching anything. Adding is the only way the list
 * changes, and null modules are refused, so the scans never meet a null entry.
 */
package com.drasatia.module;

import java.io.Serializable;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.Validate;

/**
 * A list of modules with the lookups of {@link CanContainModules}. Classes that carry modules hold
 * one of these and hand their lookups to it.
 */
public class CanContainModulesSupport implements CanContainModules, Serializable {

    private final List<Module> mModules = new ArrayList<Module>();

    public void addModule(Module pModule) {
        // Validate.notNull throws IllegalArgumentException here, which keeps null entries out of
        // the list that matches reads.
        Validate.notNull(pModule, "You may not add a null module");
        mModules.add(pModule);
    }

    public void addModules(Collection<? extends Module> pModules) {
        // A null collection adds nothing, but a null element inside it still fails in addModule
        // after the earlier elements have already been added.
        if (pModules != null) {
            for (Module module : pModules) {
                addModule(module);
            }
        }
    }

    public boolean hasModules() {
        return !mModules.isEmpty();
    }

    public List<Module> getModules() {
        // This is a read-only view rather than a copy, so modules added later show through it.
        return Collections.unmodifiableList(mModules);
    }

    public List<Module> getModules(URI pURI) {
        return getModules(pURI, null, null, null);
    }

    public List<Module> getModules(URI pURI, String pElementName) {
        return getModules(pURI, pElementName, null, null);
    }

    public List<Module> getModules(URI pURI, String pElementName, String pAttributeName, String pValue) {
        // Each call builds a new list, so a caller may change it freely; it is empty, never null,
        // when nothing matches.
        List<Module> modules = new ArrayList<Module>();
        for (Module module : mModules) {
            if (matches(module, pURI, pElementName, pAttributeName, pValue)) {
                modules.add(module);
            }
        }
        return modules;
    }

    public Module getModule(URI pURI, String pElementName) {
        return getModule(pURI, pElementName, null, null);
    }

    public Module getModule(URI pURI, String pElementName, String pAttributeName, String pValue) {
        // Insertion order decides which module wins when several match.
        for (Module module : mModules) {
            if (matches(module, pURI, pElementName, pAttributeName, pValue)) {
                return module;
            }
        }
        return null;
    }

    /**
     * A null URI or element name matches any; a null attribute name leaves attributes out of the
     * match.
     */
    private static boolean matches(Module pModule, URI pURI, String pElementName, String pAttributeName,
            String pValue) {
        // Filters are tested URI first, then element name, then attribute, and the first one that
        // fails rejects the module.
        if (pURI != null && !pURI.equals(pModule.getURI())) {
            return false;
        }
        if (pElementName != null && !pElementName.equals(pModule.getElementName())) {
            return false;
        }
        // For example, the filter ("lang", "en") matches a module with attributes {lang=en}, but
        // not one with {lang=de}.
        return pAttributeName == null || ObjectUtils.equals(pValue, pModule.getAttributes().get(pAttributeName));
    }
}
