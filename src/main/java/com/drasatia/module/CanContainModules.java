package com.drasatia.module;

import java.net.URI;
import java.util.List;

/**
 * Something that carries modules. The lookups filter by namespace, element name and attribute; a
 * null attribute name means any attribute, and a null attribute value matches a module that lacks
 * the attribute.
 */
public interface CanContainModules {

    boolean hasModules();

    /**
     * @return all modules in the order they were added, never null
     */
    List<Module> getModules();

    List<Module> getModules(URI pURI);

    List<Module> getModules(URI pURI, String pElementName);

    List<Module> getModules(URI pURI, String pElementName, String pAttributeName, String pValue);

    /**
     * @return the first matching module, or null
     */
    Module getModule(URI pURI, String pElementName);

    /**
     * @return the first matching module, or null
     */
    Module getModule(URI pURI, String pElementName, String pAttributeName, String pValue);
}
