package com.drasatia.domain.index;

import com.drasatia.domain.Property;
import com.drasatia.domain.PropertyDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.Validate;

/**
 * An area of a group on an index page: the elements placed in it, in order, each with its
 * per-item options, and the options of the area itself, which start with the defaults of the
 * descriptor's "current" options. Iterating goes over a copy of the elements, so elements may be
 * removed while iterating.
 */
public class Area implements Iterable<Property<Element>> {

    private final AreaDescriptor mDescriptor;
    private final Group mParent;
    private final List<Property<Element>> mElements = new ArrayList<Property<Element>>();
    private final Map<String, Object> mOptions = new LinkedHashMap<String, Object>();

    public Area(AreaDescriptor pDescriptor, Group pParent) {
        Validate.notNull(pDescriptor, "Area descriptor may not be null");
        mDescriptor = pDescriptor;
        mParent = pParent;
        for (PropertyDescriptor option : pDescriptor.getOptionPropertyDescriptor("current")) {
            if (option.getDefaultValue() != null) {
                mOptions.put(option.getName(), option.getDefaultValue());
            }
        }
    }

    public AreaDescriptor getDescriptor() {
        return mDescriptor;
    }

    /**
     * @return the group this area belongs to
     */
    public Group getParent() {
        return mParent;
    }

    /**
     * @return the options by name; changes to the map change the area's options
     */
    public Map<String, Object> getOptions() {
        return mOptions;
    }

    /**
     * @return the elements in order; a read-only view
     */
    public List<Property<Element>> getElements() {
        return Collections.unmodifiableList(mElements);
    }

    /**
     * Replaces the elements with those of pElements, in its order.
     */
    public void setElements(List<Property<Element>> pElements) {
        final List<Property<Element>> elements = pElements == null
                ? Collections.<Property<Element>>emptyList() : new ArrayList<Property<Element>>(pElements);
        mElements.clear();
        mElements.addAll(elements);
    }

    /**
     * @return whether the element was in the area
     */
    public boolean remove(Property<Element> pElement) {
        return mElements.remove(pElement);
    }

    /**
     * @return whether any of the elements was in the area
     */
    public boolean removeAll(Collection<Property<Element>> pElements) {
        return mElements.removeAll(pElements);
    }

    public Iterator<Property<Element>> iterator() {
        return Collections.unmodifiableList(new ArrayList<Property<Element>>(mElements)).iterator();
    }

    public String toString() {
        return "Area[" + mDescriptor.getName() + ", " + mElements + "]";
    }
}
