package neo.nursery;

import java.io.File;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
