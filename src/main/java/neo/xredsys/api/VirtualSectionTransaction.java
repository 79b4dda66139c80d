/*
 * Declares a virtual section transaction that can also change its virtual source id.
 */
package neo.xredsys.api;

public interface VirtualSectionTransaction extends SectionTransaction, VirtualSection
{
    public void setVirtualSource(int pVirtual);
}
