package com.drasatia.domain.index;

/**
 * A stand-in for a group descriptor that is only known by name where an area allows it, and is
 * made when first needed.
 */
public interface GroupCreator {

    /**
     * @param pOrigin the group descriptor whose area allows the group
     * @return the descriptor of the group this stand-in names
     */
    GroupDescriptor createGroup(GroupDescriptor pOrigin);
}
