/*
 * Alarm manager that, after an entry runs, records its time spent and success in a hit collector
 * chosen by the entry's name.
 */
package neo.services.schedule;

import neo.util.stats.CompositeHitCollector;

/**
 * AlarmManager that receives statistics notifications.
 */
public class DrasatiaAlarmManager extends AlarmManager
{

	private CompositeHitCollector handleAlarmCollector;

	protected void entryHasBeenExecuted(AlarmEntry pEntry, long pTimeSpent,
										boolean pSuccess)
	{
		// The composite collector must be set before any entry executes, or this line throws
		// NullPointerException.
		getHandleAlarmCollector().getHitCollector(pEntry.getName()).hit(pTimeSpent,
				pSuccess);
	}

	public void setHandleAlarmCollector(CompositeHitCollector pCollector)
	{
		handleAlarmCollector = pCollector;
	}

	public CompositeHitCollector getHandleAlarmCollector()
	{
		return handleAlarmCollector;
	}

}
