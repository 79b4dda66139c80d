package com.drasatia.domain.index;

import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A layout group of index pages: the areas it is made of and the options a group of its kind
 * takes. A root group may be the whole of an index page; other groups are placed inside areas.
 */
public class GroupDescriptor extends ElementDescriptor {

    private static final String OPTIONS = "options";

    private final boolean mRoot;
    private final MapPropertyDescriptor mOptionsDescriptor;
    private final List<AreaDescriptor> mAreaDescriptors;
    private final List<Module> mModules;

    /**
     * A group without options or modules.
     */
    public GroupDescriptor(String pName, String pLabel, String pDescription, boolean pRoot,
            List<AreaDescriptor> pAreaDescriptors) {
        this(pName, pLabel, pDescription, pRoot, null, pAreaDescriptors, null);
    }

    /**
     * @param pOptionDescriptors the options of the group; may be null for none
     * @param pModules may be null for none
     */
    public GroupDescriptor(String pName, String pLabel, String pDescription, boolean pRoot,
            List<PropertyDescriptor> pOptionDescriptors, List<AreaDescriptor> pAreaDescriptors, List<Module> pModules) {
        super(pName, pLabel, pDescription);
        mRoot = pRoot;
        mOptionsDescriptor = new MapPropertyDescriptor(OPTIONS, null, pOptionDescriptors, false);
        mAreaDescriptors = pAreaDescriptors == null ? Collections.<AreaDescriptor>emptyList()
                : Collections.unmodifiableList(new ArrayList<AreaDescriptor>(pAreaDescriptors));
        mModules = pModules == null ? Collections.<Module>emptyList()
                : Collections.unmodifiableList(new ArrayList<Module>(pModules));
    }

    public boolean isRoot() {
        return mRoot;
    }

    /**
     * @return the options of the group as one map descriptor, never null
     */
    public MapPropertyDescriptor getOptionsDescriptor() {
        return mOptionsDescriptor;
    }

    /**
     * @return the areas in order, never null
     */
    public List<AreaDescriptor> getAreaDescriptors() {
        return mAreaDescriptors;
    }

    /**
     * @return the modules, never null
     */
    public List<Module> getModules() {
        return mModules;
    }
}
