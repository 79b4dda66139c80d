/*
 * Checks that when one MutableTypeDaoImpl creates a type, another DAO of the same class learns of
 * it through the component bus. A table is created in a MySQL database named by system properties,
 * and two DAOs are built over one ContentManager with their table and bus fields set by
 * reflection. Each started DAO is recorded and stopped after the test.
 */
package neo.xredsys.dao;

import static org.junit.Assert.assertTrue;

import com.mysql.cj.jdbc.MysqlDataSource;

import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import neo.dbaccess.GenericDataConnector;
import neo.util.bus.ComponentBus;
import neo.util.stats.CompositeHitCollector;
import neo.xredsys.content.ContentManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A type created through one DAO reaches, over the component bus, the DAOs of the same class, which
 * reload the table.
 */
public class MutableTypeDaoImplBusTest {

    /**
     * The JDBC URL, user and password can each be overridden with a system property.
     */
    private static final String URL = System.getProperty("test.jdbc.url", "jdbc:mysql://127.0.0.1:3306/test");
    private static final String USER = System.getProperty("test.jdbc.user", "root");
    private static final String PASSWORD = System.getProperty("test.jdbc.password", "");
    private static final String TABLE = "bus_type_test";

    /**
     * DAOs started in this test, stopped afterwards so none stays registered on the bus into the
     * next test.
     */
    private final List<MutableTypeDaoImpl> mStarted = new ArrayList<MutableTypeDaoImpl>();

    @BeforeClass
    public static void createTable() throws SQLException {
        // Dropping first clears a table left behind by an earlier run before it is created again.
        update("DROP TABLE IF EXISTS " + TABLE);
        update("CREATE TABLE " + TABLE + " (codeID INT AUTO_INCREMENT PRIMARY KEY, codeText VARCHAR(64) NOT NULL)");
    }

    @AfterClass
    public static void dropTable() throws SQLException {
        update("DROP TABLE IF EXISTS " + TABLE);
    }

    @After
    public void unregister() throws Exception {
        // Every DAO started by the dao helper is stopped here, after each test.
        for (MutableTypeDaoImpl started : mStarted) {
            started.doStopService();
        }
    }

    @Test
    public void aCreatedTypeMakesTheOtherDaosOfItsClassReloadTheirTable() throws Exception {
        ContentManager contentManager = contentManager();
        // Both DAOs share one ContentManager, one table and the bus singleton, and they are of the
        // same class.
        MutableTypeDaoImpl creating = dao(contentManager);
        MutableTypeDaoImpl other = dao(contentManager);

        // Only the first DAO creates the type; the second was started before the type existed.
        creating.createType("bus-created");

        assertTrue(creating.hasType("bus-created"));
        // This holds only if the bus message made the second DAO read the table again.
        assertTrue("the other DAO reloaded the table", other.hasType("bus-created"));
    }

    private MutableTypeDaoImpl dao(ContentManager pContentManager) throws Exception {
        MutableTypeDaoImpl dao = new MutableTypeDaoImpl();
        dao.setContentManager(pContentManager);
        // The table name and bus are set through inject, in the way the container would set them.
        inject(dao, "mTable", TABLE);
        inject(dao, "mBus", ComponentBus.getInstance());
        // The DAO is started only after every field is set.
        dao.doStartService();
        mStarted.add(dao);
        return dao;
    }

    private static ContentManager contentManager() throws Exception {
        MysqlDataSource dataSource = new MysqlDataSource();
        dataSource.setURL(URL);
        dataSource.setUser(USER);
        dataSource.setPassword(PASSWORD);
        GenericDataConnector connector = new GenericDataConnector();
        connector.setDataSource(dataSource);
        // The connector is started before the content manager that uses it.
        connector.doStartService();
        ContentManager contentManager = new ContentManager();
        contentManager.setDataConnector(connector);
        inject(contentManager, "mHitCollector", new CompositeHitCollector());
        contentManager.doStartService();
        return contentManager;
    }

    /**
     * Fills an injected field, as the container does.
     */
    private static void inject(Object pTarget, String pField, Object pValue) throws Exception {
        // Walks from the object's class up through its superclasses, so a private field declared
        // in a superclass is found too; the lowest class that declares the name wins.
        for (Class<?> c = pTarget.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(pField);
                field.setAccessible(true);
                field.set(pTarget, pValue);
                return;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        // Reached only when no class in the chain declares the field.
        throw new NoSuchFieldException(pField);
    }

    private static void update(String pSql) throws SQLException {
        // Opens its own connection through DriverManager and closes it in finally even when the
        // statement fails.
        Connection connection = DriverManager.getConnection(URL, USER, PASSWORD);
        try {
            Statement statement = connection.createStatement();
            statement.executeUpdate(pSql);
            statement.close();
        } finally {
            connection.close();
        }
    }
}
