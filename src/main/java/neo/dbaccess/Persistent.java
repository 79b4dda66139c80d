package neo.dbaccess;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Base class for persistence classes.
 */
 
public abstract class Persistent
{	  
	/**
	* Standard instance of category-based logger for this class.
	*/
	protected final Category LOGGER= Category.getInstance(getClass());

	/**
	 * Both loggers are keyed by the runtime subclass, because getClass runs on the actual
	 * instance.
	 */
	protected final Logger	mLogger= Logger.getLogger(getClass());
	
	/**
	 * The current transaction for this instance
	 */
	protected Transaction trans;
	
	/**
	 * Make this instances use the provided transaction.
	 * 	  
     * @param trans the instance Transaction.
     */      
	public void setTransaction(Transaction trans)
	{
		// Only stored here; this class neither opens nor ends the transaction.
		this.trans= trans;
	}
	
	/** 
	 * Return the Transaction currently associated with this
	 * instance
	 * @return the current Transaction.
	 */
	public Transaction getTransaction()
	{
		return trans;
	}   
}
