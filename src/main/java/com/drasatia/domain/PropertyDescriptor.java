package com.drasatia.domain;

import com.drasatia.module.CanContainModulesSupport;
import com.drasatia.module.Module;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.Validate;

/**
 * Describes one property of a content item: its name and value type, how to present it (label,
 * description, MIME type of text values, modules), its default value and the constraints its
 * value must follow. Descriptors are immutable; the kinds of properties with more to describe
 * (lists, maps, selections, ...) are subclasses.
 */
public class PropertyDescriptor {

    private final String mName;
    private final Class<?> mType;
    private final String mLabel;
    private final String mDescription;
    private final String mMimetype;
    private final Object mDefaultValue;
    private final List<Constraint> mConstraints;
    private final CanContainModulesSupport mModules = new CanContainModulesSupport();
    private final boolean mReadOnly;

    /**
     * A descriptor with no label, default, constraints or modules.
     */
    public PropertyDescriptor(String pName, Class<?> pType) {
        this(pName, pType, null, null, null, null, null, null, false);
    }

    /**
     * @param pConstraints may be null for none
     * @param pModules may be null for none
     */
    public PropertyDescriptor(String pName, Class<?> pType, String pLabel, String pDescription, String pMimetype,
            Object pDefaultValue, List<Constraint> pConstraints, List<Module> pModules, boolean pReadOnly) {
        Validate.notEmpty(pName, "Property name may not be empty");
        Validate.notNull(pType, "Property type may not be null");
        mName = pName;
        mType = pType;
        mLabel = pLabel;
        mDescription = pDescription;
        mMimetype = pMimetype;
        mDefaultValue = pDefaultValue;
        mConstraints = pConstraints == null ? Collections.<Constraint>emptyList()
                : Collections.unmodifiableList(new ArrayList<Constraint>(pConstraints));
        mModules.addModules(pModules);
        mReadOnly = pReadOnly;
    }

    /**
     * A copy of pPropertyDescriptor with another label and description.
     */
    public PropertyDescriptor(PropertyDescriptor pPropertyDescriptor, String pLabel, String pDescription) {
        this(pPropertyDescriptor.getName(), pPropertyDescriptor.getType(), pLabel, pDescription,
                pPropertyDescriptor.getMimetype(), pPropertyDescriptor.getDefaultValue(),
                pPropertyDescriptor.getConstraints(), pPropertyDescriptor.getModules(), pPropertyDescriptor.isReadOnly());
    }

    public String getName() {
        return mName;
    }

    public Class<?> getType() {
        return mType;
    }

    public String getLabel() {
        return mLabel;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getMimetype() {
        return mMimetype;
    }

    public Object getDefaultValue() {
        return mDefaultValue;
    }

    /**
     * @return the constraints, never null
     */
    public List<Constraint> getConstraints() {
        return mConstraints;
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

    public boolean isReadOnly() {
        return mReadOnly;
    }

    /**
     * @return whether the property may be left without a value, that is whether every constraint
     *         accepts null
     */
    public boolean isNullable() {
        for (Constraint constraint : mConstraints) {
            if (!constraint.isValid(null)) {
                return false;
            }
        }
        return true;
    }

    public String toString() {
        return getClass().getSimpleName() + "[" + mName + ", " + mType.getName() + "]";
    }
}
