package neo.xredsys.api.services;

import neo.nursery.AbstractNurseryService;
import neo.services.schedule.AlarmEntry;
import neo.services.schedule.AlarmListener;

/**
 * A service to be hung up on <tt>Schedule</tt> to perform a predefined set of tasks. Both the service it self
 * and the specification of the tasks are up to the implementing class.
 */
public abstract class Executor extends AbstractNurseryService implements AlarmListener
{
    public final static String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: sai $";

    /**
     * The alarm entry is ignored; both overloads lead to the same check.
     */
    public final void handleAlarm(final AlarmEntry pEntry)
    {
    	handleAlarm();
    }

    public final void handleAlarm()
    {
		// Alarms that arrive while the service is stopped are dropped and only logged at info
		// level.
		if (this.isServiceRunning())
		{
		    execute();
		}
		else if (mLogger.isInfoEnabled())
		{
		    mLogger.info("The '"+getClass().getName()+"' service is not running: '"+getServiceMessage()+"'. Alarm not handled");
		}
    }
    
    protected abstract void execute();
   
}
