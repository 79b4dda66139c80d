package neo.util.collection;

import org.apache.commons.collections.Transformer;

/**
 * A transformer between two types that works both ways: an A becomes a B and a B becomes an A.
 * {@link #transform(Object)} picks the way by the type of its input; null is taken as an A.
 *
 * @param <A> one type, such as the stored form of a value
 * @param <B> the other type
 */
public abstract class TwoWayTransformer<A, B> implements Transformer
{
    private final Class<A> mAClass;
    private final Class<B> mBClass;

    /**
     * @param pAClass the class of A
     * @param pBClass the class of B
     */
    protected TwoWayTransformer(Class<A> pAClass, Class<B> pBClass)
    {
        mAClass = pAClass;
        mBClass = pBClass;
    }

    /**
     * Turns an A, or null, into a B, and a B into an A.
     *
     * @param pInput an A or a B
     * @return the input in the other type
     * @throws IllegalArgumentException if the input is neither an A nor a B
     */
    @SuppressWarnings("unchecked")
    public Object transform(Object pInput)
    {
        if (pInput == null || mAClass.isInstance(pInput))
        {
            return fromAtoB((A) pInput);
        }
        if (mBClass.isInstance(pInput))
        {
            return fromBtoA((B) pInput);
        }
        throw new IllegalArgumentException(getClass().getName() + " transforms " + mAClass.getName() + " and "
            + mBClass.getName() + ", not " + pInput.getClass().getName());
    }

    /**
     * @param pA the value to transform, may be null
     * @return the value as a B
     */
    protected abstract B fromAtoB(A pA);

    /**
     * @param pB the value to transform
     * @return the value as an A
     */
    protected abstract A fromBtoA(B pB);
}
