package neo.services.schedule;

import java.util.ArrayList;
import java.util.List;

import neo.nursery.AbstractNurseryService;

/**
 * A schedule that services such as the executors hang on: when it starts, it adds a
 * repeating alarm every <code>minutes</code> for each of its listeners to the alarm
 * manager, and it removes them when it stops.
 */
public class Schedule extends AbstractNurseryService {

    private AlarmManager mAlarmManager;

    private int mMinutes;

    private AlarmListener[] mListeners = new AlarmListener[0];

    private final List<AlarmEntry> mEntries = new ArrayList<AlarmEntry>();

    public void setAlarmManager(AlarmManager pAlarmManager) {
        mAlarmManager = pAlarmManager;
    }

    /**
     * Sets the minutes between two alarms of each listener.
     */
    public void setMinutes(int pMinutes) {
        mMinutes = pMinutes;
    }

    public void setListeners(AlarmListener[] pListeners) {
        mListeners = pListeners;
    }

    @Override
    protected void startService() throws Exception {
        validateNotNull(mAlarmManager, "alarmManager");
        validateIsTrue(mMinutes > 0, "minutes");
        for (AlarmListener listener : mListeners) {
            AlarmEntry entry = new AlarmEntry(mMinutes, true, listener);
            mAlarmManager.addAlarm(entry);
            mEntries.add(entry);
        }
    }

    @Override
    protected void stopService() throws Exception {
        for (AlarmEntry entry : mEntries) {
            mAlarmManager.removeAlarm(entry);
        }
        mEntries.clear();
    }
}
