package com.drasatia.domain.index;

import com.drasatia.domain.PropertyDescriptor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * A group placed on an index page, or the whole page when its descriptor is a root group: one
 * area for each area of the descriptor, in the descriptor's order, and the group's options, which
 * start with the defaults the descriptor gives.
 */
public class Group implements Element {

    private final GroupDescriptor mDescriptor;
    private final List<Area> mAreas;
    private final Map<String, Object> mOptions = new LinkedHashMap<String, Object>();
    private String mLabel;

    public Group(GroupDescriptor pDescriptor) {
        Validate.notNull(pDescriptor, "Group descriptor may not be null");
        mDescriptor = pDescriptor;
        final List<Area> areas = new ArrayList<Area>();
        for (AreaDescriptor areaDescriptor : pDescriptor.getAreaDescriptors()) {
            areas.add(new Area(areaDescriptor, this));
        }
        mAreas = Collections.unmodifiableList(areas);
        for (PropertyDescriptor option : pDescriptor.getOptionsDescriptor()) {
            if (option.getDefaultValue() != null) {
                mOptions.put(option.getName(), option.getDefaultValue());
            }
        }
    }

    public GroupDescriptor getDescriptor() {
        return mDescriptor;
    }

    public List<Area> getAreas() {
        return mAreas;
    }

    /**
     * @return the options by name; changes to the map change the group's options
     */
    public Map<String, Object> getOptions() {
        return mOptions;
    }

    /**
     * @return the label given to this group on its page, or null
     */
    public String getLabel() {
        return mLabel;
    }

    public void setLabel(String pLabel) {
        mLabel = pLabel;
    }

    public String toString() {
        return "Group[" + mDescriptor.getName() + ", " + mAreas + "]";
    }
}
