package neo.services.schedule;

/**
 * Thrown when an alarm can not be made or scheduled.
 */
public class ScheduleException extends Exception {

    private static final long serialVersionUID = 1L;

    public ScheduleException(String pMessage) {
        super(pMessage);
    }
}
