package neo.util.collection;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.Transformer;

/**
 * A list that stores its elements in another form: an element is turned by the in transformer
 * when it is put in the list, and the stored form by the out transformer when it is read. A list
 * of articles may so hold only their ids and load each article when it is read.
 */
public class TransformingList extends AbstractList
{
    private final List mStored;
    private final Transformer mIn;
    private final Transformer mOut;

    /**
     * Makes an empty list.
     *
     * @param pIn turns an element into its stored form
     * @param pOut turns a stored form back into the element
     */
    public TransformingList(Transformer pIn, Transformer pOut)
    {
        this(new ArrayList(), pIn, pOut);
    }

    /**
     * Makes a list over values that are already in the stored form. The list works on them
     * directly, so changes to the list change pStored.
     *
     * @param pStored the stored forms
     * @param pIn turns an element into its stored form
     * @param pOut turns a stored form back into the element
     */
    public TransformingList(List pStored, Transformer pIn, Transformer pOut)
    {
        mStored = pStored;
        mIn = pIn;
        mOut = pOut;
    }

    @Override
    public Object get(int pIndex)
    {
        return mOut.transform(mStored.get(pIndex));
    }

    @Override
    public int size()
    {
        return mStored.size();
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object set(int pIndex, Object pElement)
    {
        return mOut.transform(mStored.set(pIndex, mIn.transform(pElement)));
    }

    @Override
    @SuppressWarnings("unchecked")
    public void add(int pIndex, Object pElement)
    {
        mStored.add(pIndex, mIn.transform(pElement));
        modCount++;
    }

    @Override
    public Object remove(int pIndex)
    {
        Object removed = mStored.remove(pIndex);
        modCount++;
        return mOut.transform(removed);
    }
}
