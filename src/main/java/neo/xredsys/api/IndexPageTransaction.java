package neo.xredsys.api;

import com.drasatia.domain.index.Group;

/**
 * An editable index page that can replace its whole element group.
 */
public interface IndexPageTransaction extends PoolTransaction, IndexPage
{
    /**
     * Sets the elements of the page.
     * @param pElements The elements of the page.
     */
    public void setElements(Group pElements);
}
