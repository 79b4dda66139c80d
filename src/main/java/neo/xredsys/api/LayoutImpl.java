/*
 * Wraps a neo.xredsys.Layout record and copies its type, file name, name and symbol into fields
 * whenever a record is attached through setIOLayout. Getters load lazily: while loaded is false
 * they call refresh, which fetches the record by id through IOUtil when the id is valid. The
 * protected setters change only these cached fields, and getTransactionObjectImpl passes this
 * object to LayoutTransactionImpl.
 */
package neo.xredsys.api;

public class LayoutImpl
    extends IOObjectImpl implements Layout
{
    neo.xredsys.Layout ioLayout;

    Type type;
    String fileName;
    String name;
    String symbol;
    boolean loaded = false;
    public LayoutImpl(neo.xredsys.Layout l)
    {
        // A null layout gives the invalid id, and setIOLayout(null) then clears every field and
        // leaves loaded false.
        this( l == null ? IOAtom.ID_INVALID : l.getLayoutID() );
        setIOLayout( l );
    }

    public LayoutImpl(Layout l)
    {
        // Only a LayoutImpl source passes on its wrapped record. For any other Layout the record
        // stays null, so the first getter calls refresh.
        super( l );
        if ( l instanceof LayoutImpl )
        {
            setIOLayout( ( (LayoutImpl) l ).getIOLayout ());
        }
    }

    public LayoutImpl(int id)
    {
        super( id );
    }

    public LayoutImpl()
    {
    }

    public neo.xredsys.Layout getIOLayout()
    {
        return ioLayout;
    }

    public void setIOLayout(neo.xredsys.Layout l)
    {
        ioLayout = l;
        if ( ioLayout != null )
        {
            try
            {
                type = IOAPI.getAPI().getTypeManager ().getType(
                    Type.LayoutType, ioLayout.getLayoutType() );
            }
            catch ( PersistentStoreException e )
            {
                // A failed type lookup leaves type null, but the other fields are still copied and
                // loaded becomes true, so later getters do not retry the lookup.
                e.printStackTrace();
                type = null;
            }
            fileName = ioLayout.getFileName();
            name = ioLayout.getName();
            symbol = ioLayout.getSymbol();
            loaded = true;
        }
        else
        {
            type = null;
            fileName = null;
            name = null;
            symbol = null;
            loaded = false;
        }
    }

    public IOTransaction getTransactionObjectImpl()
    {
        return new LayoutTransactionImpl( this );
    }

    public boolean isStillValid()
    {
        return true;
    }

    public void refresh()
        throws PersistentStoreException, NoSuchObjectException
    {
        // With an invalid id nothing changes, so getters keep returning the current fields and
        // loaded stays as it was.
        if ( isValid() )
        {
            setIOLayout( IOUtil.getIOLayout( getId() ) );
        }
    }

    public void checkLoaded()
        throws PersistentStoreException, NoSuchObjectException
    {
        if ( getIOLayout() == null )
        {
            refresh();
        }
        // Checked again after refresh, because refresh leaves the record null for an invalid id or
        // when the lookup finds nothing.
        if ( getIOLayout() == null )
        {
            throw new NoSuchObjectException( "The layout does not exist." );
        }
    }

    public Type getType()
        throws PersistentStoreException, NoSuchObjectException
    {
        if ( ! loaded ) refresh();
        return type;
    }

    protected void setType(Type type)
    {
        this.type = type;
    }

    public String getFileName()
        throws PersistentStoreException, NoSuchObjectException
    {
        if ( ! loaded ) refresh();
        return fileName;
    }

    protected void setFileName(String fileName)
    {
        this.fileName = fileName;
    }

    public String getName()
        throws PersistentStoreException, NoSuchObjectException
    {
        if ( ! loaded ) refresh();
        return name;
    }

    protected void setName(String name)
    {
        this.name = name;
    }

    public String getSymbol()
        throws PersistentStoreException, NoSuchObjectException
    {
        if ( ! loaded ) refresh();
        return symbol;
    }

    protected void setSymbol(String symbol)
    {
        this.symbol = symbol;
    }
}
