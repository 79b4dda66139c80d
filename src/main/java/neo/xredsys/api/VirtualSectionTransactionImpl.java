/*
 * Holds the transaction side of a virtual section. It reads and writes the virtual source id on
 * the IO section and resolves that id to a Section through VirtualSectionImpl's static privileged
 * lookup.
 */
package neo.xredsys.api;

public class VirtualSectionTransactionImpl extends SectionTransactionImpl implements VirtualSectionTransaction
{
    /**
     * VirtualSectionImpl.getTransactionObjectImpl creates this with itself as the section.
     */
    VirtualSectionTransactionImpl(Section section)
    {
        super(section);
    }

    public void setVirtualSource(int pVirtual)
    {
        getIOSection().setVirtualSource(pVirtual);
    }
    public int getVirtualSource()
    {
        return getIOSection().getVirtualSource();
    }

    /**
     * @see neo.xredsys.api.Section#getVirtualSource()
     */
    public Section getVirtualAPISource()
    {
        // Looks up the id stored on the IO section at call time, so it reflects the last
        // setVirtualSource call.
        return VirtualSectionImpl.getVirtualAPISource(getVirtualSource());
    }


}
