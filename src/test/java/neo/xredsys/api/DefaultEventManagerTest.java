package neo.xredsys.api;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;

import neo.nursery.TestEngine;

import org.junit.Test;

/**
 * The legacy event manager: local listeners, and remote event managers reached over RMI.
 */
public class DefaultEventManagerTest {

    @Test
    public void postedEventsReachTheLocalListenersAndTheRemoteManager() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // the port of the manager's settings, read as the container builds it
        System.setProperty("drasatia.rmi.port", String.valueOf(port));
        try {
            // the container starts it: it binds itself to the registry on its port
            TestEngine.lookup("/neo/io/events/RMIEventManager");
        } finally {
            System.clearProperty("drasatia.rmi.port");
        }

        DefaultEventManager manager = new DefaultEventManager();
        manager.setRemotemanagers(new String[] { "rmi://localhost:" + port + "/EventService" });
        DatabaseEventManagerTest.Recorder recorder = new DatabaseEventManagerTest.Recorder(4711);
        manager.registerListener(recorder, recorder);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            manager.postEvent(new IOEvent("he-rmi", IOEvent.OBJECT_MODIFIED, new IOHashKey(IOAtom.OBJECTTYPE_LAYOUT, 4711, 1)));
            manager.postEvent(new IOEvent("he-rmi", IOEvent.OBJECT_CREATED, new IOHashKey(IOAtom.OBJECTTYPE_LAYOUT, 4711, 1)), true, false);
        } finally {
            System.setOut(out);
        }
        assertEquals(IOEvent.OBJECT_MODIFIED, recorder.next().getType());
        assertEquals(IOEvent.OBJECT_CREATED, recorder.next().getType());
        assertEquals("ObjectEvent: type = 3 object = (6, 4711)", printed.toString().trim());
    }
}
