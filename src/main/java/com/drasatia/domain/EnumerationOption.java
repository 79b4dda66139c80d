package com.drasatia.domain;

import com.drasatia.module.CanContainModulesSupport;
import com.drasatia.module.Module;

import java.net.URI;
import java.util.List;

/**
 * One option of a selection property: the value it stands for, with a label, a description and
 * modules to present it by.
 */
public class EnumerationOption {

    private final Object mValue;
    private final String mLabel;
    private final String mDescription;
    private final CanContainModulesSupport mModules = new CanContainModulesSupport();

    /**
     * @param pModules may be null for none
     */
    public EnumerationOption(Object pValue, String pLabel, String pDescription, List<Module> pModules) {
        mValue = pValue;
        mLabel = pLabel;
        mDescription = pDescription;
        mModules.addModules(pModules);
    }

    public Object getValue() {
        return mValue;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getDescription() {
        return mDescription;
    }

    /**
     * @return the modules, never null
     */
    public List<Module> getModules() {
        return mModules.getModules();
    }

    public List<Module> getModules(URI pURI, String pElementName) {
        return mModules.getModules(pURI, pElementName);
    }

    public String toString() {
        return "EnumerationOption[" + mValue + ", " + mLabel + "]";
    }
}
