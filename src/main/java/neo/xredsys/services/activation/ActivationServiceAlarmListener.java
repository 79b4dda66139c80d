/*
 * Acts as a single-threaded executor that, on each run, asks the configured activation service to
 * rebuild its activation table from five seconds in the past. Startup fails if no service has been
 * set.
 */
package neo.xredsys.services.activation;

import java.sql.Timestamp;

import neo.xredsys.api.services.SingleThreadedExecutor;

import org.apache.commons.lang.Validate;

/**
 * ActivationServiceAlarmListener is used to rebuild the activation table of
 * the ActivationService when executed.
 */
public class ActivationServiceAlarmListener extends SingleThreadedExecutor
{	
	private ActivationService activationService;
	
	
	public ActivationServiceAlarmListener()
	{
	}
	
	protected void startExecutor() throws Exception
	{
		validate(getActivationService());
	}
	
	private void validate( final ActivationService pService )
	{
		// Throws IllegalArgumentException naming this class when the service is missing, so the
		// executor does not start.
		Validate.notNull( pService,
      "Activation Service can not be null '"
      + getClass().getName() + "' not started" );
	}

	/**
	 * Stops the ActivationServiceAlarmListener.
	 *
	 * @exception java.lang.Exception 
	 */
	protected void stopExecutor() throws Exception
	{
	}


	protected void singleExecute()
	{
		 // The rebuild is only submitted to the service's own executor, so this returns before the
		 // table is rebuilt.
		 getActivationService().rebuildActivationTable(new Timestamp(System.currentTimeMillis() - 5000L));
	}
	public void setActivationService(ActivationService pActivationService)
	{
		activationService = pActivationService;
	}
	public ActivationService getActivationService()
	{
		return activationService;
	}
}
