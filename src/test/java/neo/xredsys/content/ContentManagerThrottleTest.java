package neo.xredsys.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.Map;

import neo.dbaccess.DataConnector;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.util.ResourceThrottle;
import neo.util.stats.CompositeHitCollector;

import org.junit.Test;

/**
 * Database operations outside a transaction take a throttle handle; when none is free the
 * operation is refused, and every operation is counted per class with its outcome.
 */
public class ContentManagerThrottleTest {

    /** Runs each operation on an empty transaction, as a connector does on a connection. */
    static class RunningConnector implements DataConnector {
        public void doTransaction(TransactionOperation pOperation) throws SQLException {
            pOperation.execute(new Transaction());
        }

        public void setAutoCommit(boolean pAutoCommit) {
        }

        public boolean getAutoCommit() {
            return false;
        }
    }

    static class Inner implements TransactionOperation {
        public void execute(Transaction pTransaction) {
        }
    }

    class Outer implements TransactionOperation {
        SQLException mRefused;

        public void execute(Transaction pTransaction) throws SQLException {
            try {
                mContentManager.doQuery(new Inner());
            } catch (SQLException e) {
                mRefused = e;
            }
        }
    }

    final ContentManager mContentManager = new ContentManager();

    @Test
    public void aSecondOperationIsRefusedWhileTheOnlyHandleIsOutAndCountedAsFailed() throws Exception {
        ResourceThrottle throttle = new ResourceThrottle();
        throttle.setMaxResources(1);
        throttle.setWaitTime(0);
        CompositeHitCollector hits = new CompositeHitCollector();
        mContentManager.setDataConnector(new RunningConnector());
        inject("mResourceThrottle", throttle);
        inject("mHitCollector", hits);

        Outer outer = new Outer();
        mContentManager.doQuery(outer);

        assertNotNull("the inner query ran while the outer held the handle", outer.mRefused);
        assertTrue(outer.mRefused.getMessage(), outer.mRefused.getMessage().contains("1 of 1 handles are in use"));
        assertEquals(1L, figures(hits, Inner.class).get("failures"));
        assertEquals(0L, figures(hits, Outer.class).get("failures"));

        // the outer operation gave its handle back
        mContentManager.doQuery(new Inner());
        assertEquals(2L, figures(hits, Inner.class).get("hits"));
        assertEquals(1L, figures(hits, Inner.class).get("failures"));
    }

    private void inject(String pField, Object pValue) throws Exception {
        Field field = ContentManager.class.getDeclaredField(pField);
        field.setAccessible(true);
        field.set(mContentManager, pValue);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> figures(CompositeHitCollector pHits, Class<?> pOperation) {
        return (Map<String, Object>) pHits.getStatus(false).get(pOperation.getName());
    }
}
