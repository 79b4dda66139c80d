/*
 * Section that also reports a virtual source, both as an int and as a Section.
 */
package neo.xredsys.api;

public interface VirtualSection extends Section {
    int getVirtualSource();
    Section getVirtualAPISource();
}
