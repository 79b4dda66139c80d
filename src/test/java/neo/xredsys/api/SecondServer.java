package neo.xredsys.api;

import java.io.File;
import java.util.Collections;

import neo.nursery.Nursery;
import neo.nursery.TestEngine;

/**
 * A second server of the cluster, in this JVM: a child bus of the started program that
 * starts the components of src/test/resources/second-server, among them an event manager
 * of its own that goes by another server name and shares the database with the program.
 */
public final class SecondServer {

    /** The server name of the second server. */
    public static final String NAME = "second-server";

    private static Nursery sNursery;

    private SecondServer() {
    }

    /**
     * Answers the started second server, starting it (and the program) on the first call.
     */
    public static synchronized Nursery start() throws Exception {
        if (sNursery == null) {
            Nursery nursery = new Nursery(TestEngine.start(),
                    Collections.singletonList(new File("src/test/resources/second-server")));
            nursery.start();
            sNursery = nursery;
        }
        return sNursery;
    }

    /**
     * Answers the component of the second server at the path.
     */
    @SuppressWarnings("unchecked")
    public static <T> T lookup(String pName) throws Exception {
        return (T) start().lookup(pName);
    }

    /**
     * The event manager of the second server. The server name of a DatabaseEventManager is
     * the JVM's system property drasatia.server, which the program in this JVM already uses.
     */
    public static class EventManager extends DatabaseEventManager {
        @Override
        public String getServerName() {
            return NAME;
        }
    }
}
