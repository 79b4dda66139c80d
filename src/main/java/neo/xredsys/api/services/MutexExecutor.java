/*
 * Runs execute() on MutexService when a schedule alarm fires, but only while the service is
 * running. Otherwise it logs at info level and skips. Both handleAlarm overloads are final, and
 * the alarm entry is ignored.
 */
package neo.xredsys.api.services;

import neo.services.schedule.AlarmEntry;
import neo.services.schedule.AlarmListener;

public abstract class MutexExecutor extends MutexService implements AlarmListener
{
    public final static String CLASS_VERSION = "$Change: 146390 $ $DateTime: 2013/12/04 12:04:41 $ $Author: sai $";

    public final void handleAlarm(final AlarmEntry pEntry)
    {
    	handleAlarm();
    }

    public final void handleAlarm()
    {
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
