package com.drasatia.domain.index;

import com.drasatia.domain.PropertyGroup;

/**
 * A teaser type: the name a teaser is known by and the properties it shows.
 */
public class TeaserDescriptor extends ElementDescriptor {

    private final PropertyGroup mPropertyGroup;

    public TeaserDescriptor(String pName, String pLabel, String pDescription, PropertyGroup pPropertyGroup) {
        super(pName, pLabel, pDescription);
        mPropertyGroup = pPropertyGroup;
    }

    public PropertyGroup getPropertyGroup() {
        return mPropertyGroup;
    }
}
