package neo.xredsys.api;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Collection;
import java.util.Set;

/**
 * A section whose pools, home articles, index pages, inboxes and lists come from another section
 * (the real section) named by its virtual source id.
 */
public class VirtualSectionImpl extends SectionImpl implements VirtualSection
{

    /**
     * Stays null after the no-arg constructor, or when the section itself can't be found;
     * accessors that test it then throw NoSuchObjectException.
     */
    private Section mRealSection = null;
    public VirtualSectionImpl(neo.xredsys.Section value)
    {
        super(value);

        // The real section is the one whose id is stored as this section's virtual source.
        loadRealSection(value.getVirtualSource());
    }

    public VirtualSectionImpl(Section section)
    {
        super(section);
        try
        {
            loadRealSection(getIOSection().getVirtualSource());
        }
        catch(NoSuchObjectException e)
        {
            //Dont load section attributes. This will happen if the section dont exist.
        }
    }
    public VirtualSectionImpl(int sectionId, int pRealId)
    {
        super(sectionId);
        loadRealSection(pRealId);
    }

    public VirtualSectionImpl()
    {
    }

    void loadRealSection(final int pRealId)
    {
        // Runs with this class's own privileges, so the load does not depend on what the caller's
        // access control context allows.
        mRealSection = AccessController.doPrivileged(new PrivilegedAction<Section>()
                {
                    public Section run()
                    {
                        return IOAPI.getAPI().getObjectLoader().getSection(pRealId);
                    }
                });
    }

    @Override
    public IOTransaction getTransactionObjectImpl()
    {
        // The transaction type adds setVirtualSource, so a virtual section is edited through it
        // rather than through a plain section transaction.
        return new VirtualSectionTransactionImpl(this);
    }

    public boolean isStillValid()
    {
        return true;
    }

    /**
     * @see neo.xredsys.api.Section#getActivePool()
     */
    public Pool getActivePool() throws neo.xredsys.api.PersistentStoreException,neo.xredsys.api.NoSuchObjectException
    {
        if (mRealSection == null)
        {
            throw new NoSuchObjectException("");
        }
        // The active pool is the real section's active index page.
        return getActiveIndexPage();
    }

    /**
     * @see neo.xredsys.api.Section#getPools()
     */
    public Pool[] getPools() throws neo.xredsys.api.PersistentStoreException,NoSuchObjectException
    {
        if (mRealSection == null)
        {
            throw new NoSuchObjectException("");
        }
        return mRealSection.getPools();
    }

    /**
     * @see neo.xredsys.api.Section#getHomeArticleIds()
     */
    public int[] getHomeArticleIds()
    {
        if (mRealSection == null)
        {
            throw new NoSuchObjectException("");
        }
        return mRealSection.getHomeArticleIds();
    }

    /**
     * @see neo.xredsys.api.Section#getVirtualSource()
     */
    public int getVirtualSource()
    {
        return getIOSection().getVirtualSource();
    }

    /**
     * @see neo.xredsys.api.Section#getVirtualSource()
     */
    public Section getVirtualAPISource()
    {
        return getVirtualAPISource(getVirtualSource());
    }


    /**
     * Returns the state of the real section, or this section's own state
     * when the real section is published.
     */
    public int getState()
        throws neo.xredsys.api.PersistentStoreException,
        neo.xredsys.api.NoSuchObjectException
    {
        if (mRealSection == null)
        {
            throw new NoSuchObjectException("");
        }

        int inheritState = mRealSection.getState();
        // Looked up on every call; a real section in published state defers to this section's own
        // state, any other real state wins.
        Type published =
            IOAPI.getAPI().getTypeManager().getType(Type.SectionStateType, "published");

        if (inheritState == published.getId())
        {
            // The real section is published. When this happens we should return
            // the virtual state.
            return super.getState();
        }

        return inheritState;
    }

    public String getVirtualParameter(String parameterName)
    {
        // Parameters are read from the source section by id, not from this section.
        return
            IOAPI.getAPI().
                getObjectLoader().
                    getSectionParameter(getVirtualSource(), parameterName);
    }

    public Set getVirtualParameterNameSet()
    {
        return
            IOAPI.getAPI().
                getObjectLoader().getSectionParameterNameSet(getVirtualSource());
    }

    /**
     * Shared with VirtualSectionTransactionImpl so both resolve the source section the same way,
     * with privileges.
     */
    static
    Section getVirtualAPISource(final int pVirtualSourceId)
    {
        return AccessController.doPrivileged(new PrivilegedAction<Section>()
                {
                    public Section run()
                    {
                        return IOAPI.getAPI().getObjectLoader().getSection(pVirtualSourceId);
                    }
                });
    }

    /**
     * Forwards the call to the real section.
     *
     * @return An IndexPage which is active.
     * @throws NoSuchObjectException If no IndexPage is ACTIVE.
     */
    public IndexPage getActiveIndexPage()
        throws neo.xredsys.api.PersistentStoreException,
        		neo.xredsys.api.NoSuchObjectException
    {
        if (mRealSection == null)
        {
            throw new NoSuchObjectException("");
        }
        return mRealSection.getActiveIndexPage();
    }

    /**
     * Forwards the call to the real section.
     *
     * @return The inboxes of the section.
     */
    public Collection<ListPool> getInboxes()
    {
        checkLoaded();
        if (mRealSection == null)
        {
            throw new NoSuchObjectException("");
        }

        return mRealSection.getInboxes();
    }

    /**
     * Forwards the call to the real section.
     *
     * @return The lists of the section.
     */
    public Collection<ListPool> getLists()
    {
        checkLoaded();
        if (mRealSection == null)
        {
            throw new NoSuchObjectException("");
        }

        return mRealSection.getLists();
    }

    /**
     * Forwards the call to the real section.
     *
     * @return The index pages of the section.
     */
    public Collection<IndexPage> getIndexPages()
    {
        checkLoaded();
        if (mRealSection == null)
        {
            throw new NoSuchObjectException("");
        }

        return mRealSection.getIndexPages();
    }

}
