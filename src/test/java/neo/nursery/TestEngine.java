package neo.nursery;

import java.io.File;
import java.io.InputStream;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import com.drasatia.auth.RealmRegistry;
import com.drasatia.auth.jaas.BasicCallbackHandler;

import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Publication;
import neo.xredsys.config.ServerConfig;
import neo.xredsys.content.PublicationManager;
import neo.xredsys.persistent.PersistentFactory;

import org.apache.commons.io.IOUtils;

/**
 * Starts the program once per test run, as its start does: the shipped configuration
 * layer, then src/test/resources/engine-layer, over a database freshly loaded from the
 * shipped schema. The database comes from the system properties <code>test.jdbc.url</code>,
 * <code>test.jdbc.user</code> and <code>test.jdbc.password</code>, by default the local
 * MariaDB's database <code>test</code>.
 */
public final class TestEngine {

    public static final String URL = System.getProperty("test.jdbc.url", "jdbc:mysql://127.0.0.1:3306/test");
    public static final String USER = System.getProperty("test.jdbc.user", "root");
    public static final String PASSWORD = System.getProperty("test.jdbc.password", "");

    private static Nursery sNursery;

    private TestEngine() {
    }

    /**
     * Answers the started program, starting it on the first call.
     */
    public static synchronized Nursery start() throws Exception {
        if (sNursery == null) {
            loadSchema();
            System.setProperty("drasatia.jdbc.url", URL);
            System.setProperty("drasatia.jdbc.user", USER);
            System.setProperty("drasatia.jdbc.password", PASSWORD);
            List<File> layers = new ArrayList<File>();
            layers.add(new File("src/test/resources/engine-layer"));
            final Nursery nursery = new Nursery(layers);
            GlobalBus.setGlobalBus(nursery);
            nursery.start();
            Runtime.getRuntime().addShutdownHook(new Thread() {
                @Override
                public void run() {
                    nursery.stop();
                }
            });
            sNursery = nursery;
        }
        // a test may have put a bus of its own in place since
        GlobalBus.setGlobalBus(sNursery);
        return sNursery;
    }

    /**
     * Answers the component at the path of the started program.
     */
    @SuppressWarnings("unchecked")
    public static <T> T lookup(String pName) throws Exception {
        return (T) start().lookup(pName);
    }

    /**
     * Creates a publication with the test content types and layouts as the program does; its admin is name_admin.
     */
    public static Publication createPublication(String pName, String pAdminPassword) throws Exception {
        return createPublication(pName, pAdminPassword, new HashMap<String, Object>());
    }

    /**
     * Creates a publication as above, with the given resources ("/drasatia/..." to bytes) added or replacing the test's.
     */
    public static Publication createPublication(String pName, String pAdminPassword, Map<String, Object> pResources)
            throws Exception {
        start();
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put("/drasatia/content-type", IOUtils.toByteArray(TestEngine.class.getResource("content-type.xml")));
        properties.put("/drasatia/layout", IOUtils.toByteArray(TestEngine.class.getResource("layouts.xml")));
        properties.putAll(pResources);
        properties.put("password", pAdminPassword);
        neo.xredsys.Publication publication = PersistentFactory.createPublication();
        publication.setPublicationName(pName);
        ServerConfig serverConfig = lookup("/ServerConfig");
        PublicationManager.getPublicationManager().insertPublication(publication, serverConfig, properties);
        return IOAPI.getAPI().getObjectLoader().getPublication(publication.getPublicationID());
    }

    /**
     * Logs the user in by password through JAAS (entry ece-profile, realm profile) and answers the Subject.
     */
    public static Subject login(String pUserName, String pPassword) throws Exception {
        RealmRegistry realms = lookup("/com/drasatia/auth/RealmRegistry");
        LoginContext context = new LoginContext("ece-profile",
                new BasicCallbackHandler(pUserName, pPassword, realms.getRealm("profile")));
        context.login();
        return context.getSubject();
    }

    /**
     * Runs the action as the Subject, with the permissions of its roles alone; throws what the action throws.
     */
    public static <T> T runAs(Subject pSubject, PrivilegedExceptionAction<T> pAction) throws Exception {
        try {
            return Subject.doAsPrivileged(pSubject, pAction, null);
        } catch (PrivilegedActionException e) {
            throw e.getException();
        }
    }

    /**
     * Opens a connection of its own to the test database.
     */
    public static Connection connect() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("user", USER);
        properties.setProperty("password", PASSWORD);
        properties.setProperty("createDatabaseIfNotExist", "true");
        properties.setProperty("allowMultiQueries", "false");
        return DriverManager.getConnection(URL, properties);
    }

    /**
     * Drops the tables that the shipped schema creates, then runs the schema.
     */
    private static void loadSchema() throws Exception {
        InputStream in = TestEngine.class.getResourceAsStream("/sql/schema.sql");
        String schema = IOUtils.toString(in, "UTF-8");
        in.close();
        Connection connection = connect();
        try {
            Statement statement = connection.createStatement();
            Matcher table = Pattern.compile("CREATE TABLE (\\w+)", Pattern.CASE_INSENSITIVE).matcher(schema);
            while (table.find()) {
                statement.execute("DROP TABLE IF EXISTS " + table.group(1));
            }
            StringBuilder sql = new StringBuilder();
            for (String line : schema.split("\n")) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                sql.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    statement.execute(sql.toString().trim().replaceAll(";$", ""));
                    sql.setLength(0);
                }
            }
            statement.close();
        } finally {
            connection.close();
        }
    }
}
