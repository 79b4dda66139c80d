package neo.services.schedule;

/**
 * Called by the {@link AlarmManager} when an alarm goes off.
 */
public interface AlarmListener {

    /**
     * Handles the alarm. Called on a thread of the alarm manager.
     *
     * @param pEntry the entry whose time has come
     */
    void handleAlarm(AlarmEntry pEntry);
}
