package neo.nursery;

/**
 * A component that the nursery starts after its properties are set, and stops
 * when the nursery shuts down.
 */
public interface NurseryService {

    /**
     * Starts the service.
     *
     * @throws Exception if the service can not start
     */
    void doStartService() throws Exception;

    /**
     * Stops the service.
     *
     * @throws Exception if the service can not stop cleanly
     */
    void doStopService() throws Exception;
}
