package neo.util.stream;

import java.io.InputStream;

import neo.nursery.AbstractNurseryService;

/**
 * Base of the stream validators. A subclass implements {@link #doValidate(String, InputStream)};
 * {@link #validate(String, InputStream)} hands the stream to it.
 * <p>
 * A resource manager has one validator for all the resources of its namespace. So that each
 * resource is checked by the validator that knows its format, a validator may be given the
 * name of the one resource it checks (property <code>resourceName</code>; other resources pass
 * it unchanged) and the validator that gets the stream after it (property
 * <code>nextValidator</code>). Without a resource name the validator checks every resource.
 */
public abstract class AbstractStreamValidator
    extends AbstractNurseryService
    implements StreamValidator
{
    private String mResourceName;
    private StreamValidator mNextValidator;

    /**
     * Runs doValidate when the resource is the one this validator checks, then hands the result
     * to the next validator, if there is one.
     */
    public InputStream validate(String pResourceName,
                                InputStream pInputStream)
        throws ValidationException
    {
        InputStream result = pInputStream;
        if (mResourceName == null || mResourceName.equals(pResourceName)) {
            result = doValidate(pResourceName, pInputStream);
        }
        if (mNextValidator != null) {
            result = mNextValidator.validate(pResourceName, result);
        }
        return result;
    }

    /**
     * Validates the stream of the resource.
     *
     * @return the stream to store, holding the whole content
     * @throws ValidationException naming the fault, if the content is not valid
     */
    protected abstract InputStream doValidate(String pResourceName,
                                              InputStream pInputStream)
        throws ValidationException;

    /**
     * @param pResourceName the resource this validator checks, e.g. "/drasatia/content-type";
     *        null checks every resource
     */
    public void setResourceName(String pResourceName)
    {
        mResourceName = pResourceName;
    }

    /**
     * @param pNextValidator the validator that gets every stream after this one, or null
     */
    public void setNextValidator(StreamValidator pNextValidator)
    {
        mNextValidator = pNextValidator;
    }

    protected void startService()
        throws Exception
    {
    }

    protected void stopService()
        throws Exception
    {
    }
}
