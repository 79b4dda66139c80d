package com.drasatia.module;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * A piece of extra information attached to a part of a definition: one element of a foreign
 * namespace (most often the UI namespace) with its text, its attributes and the modules made from
 * its own child elements. A UI label in a content-type definition, for example, is the module
 * {UI_MODULE_NAMESPACE, "label", "News", {lang=en}}.
 */
public interface Module {

    /**
     * The namespace of the modules that describe how a definition is presented to its users:
     * labels, descriptions, icons, editors and the like.
     */
    URI UI_MODULE_NAMESPACE = URI.create("http://xmlns.drasatia.com/2008/ui");

    URI getURI();

    String getElementName();

    /**
     * @return the text of the module, never null
     */
    String getContent();

    /**
     * @return the attributes of the module by name, never null
     */
    Map<String, String> getAttributes();

    /**
     * @return the child modules in document order, never null
     */
    List<Module> getModules();
}
