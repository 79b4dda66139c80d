/*
 * Builds a five-column table declaration, drops any leftover table, compares the generated CREATE
 * TABLE statement with the expected text, then creates the table and drops it again. TypeInfoMap
 * reads type names from the connection, which is why TIMESTAMP is written as DATETIME here. The
 * second test switches the product name to Informix and checks that the NULL keyword is dropped
 * and that a JDBC type the database lacks raises an SQLException.
 */
package neo.xredsys.services.fossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;

import neo.nursery.TestEngine;

import org.junit.Test;

/**
 * Fossil declares a table in the SQL types that the database reports, creates it and drops it.
 */
public class TableDeclarationTest {

    private static TableDeclaration declaration() {
        TableDeclaration table = new TableDeclaration("FossilDdlNote");
        table.addColumn(new ColumnDeclaration("noteID", Types.INTEGER).withNotNull().withPrimaryKey());
        table.addColumn(new ColumnDeclaration("title", Types.VARCHAR, 64).withNotNull().withUnique());
        table.addColumn(new ColumnDeclaration("created", Types.TIMESTAMP).withNull());
        // A foreign key to the table's own primary key; the additional constraint text follows
        // NULL verbatim.
        table.addColumn(new ColumnDeclaration("parentID", Types.INTEGER).withNull()
            .withAdditionalConstraints("REFERENCES FossilDdlNote(noteID)"));
        // With neither NULL nor NOT NULL given, no keyword is written, so the column is declared
        // as "weight DOUBLE".
        table.addColumn(new ColumnDeclaration("weight", Types.DOUBLE));
        return table;
    }

    @Test
    public void theDeclaredTableIsCreatedInTheDatabasesTypesAndDropped() throws Exception {
        Connection connection = TestEngine.connect();
        try {
            TableDeclaration table = declaration();
            // A table left behind by an earlier failed run would make createTable fail, so it is
            // dropped first.
            if (table.isCreated(connection)) {
                table.dropTable(connection);
            }
            TypeInfoMap types = new TypeInfoMap(connection);
            // Columns appear in the order they were added, one per line with a two-space indent;
            // TIMESTAMP becomes DATETIME, the name this database reports.
            assertEquals("CREATE TABLE FossilDdlNote (\n"
                    + "  noteID INTEGER NOT NULL PRIMARY KEY,\n"
                    + "  title VARCHAR(64) NOT NULL UNIQUE,\n"
                    + "  created DATETIME NULL,\n"
                    + "  parentID INTEGER NULL REFERENCES FossilDdlNote(noteID),\n"
                    + "  weight DOUBLE\n"
                    + ")", table.getCreateTableStatement(connection, types));

            table.createTable(connection, types);
            assertTrue(table.isCreated(connection));
            assertEquals("title", table.getColumn("title").getName());
            table.dropTable(connection);
            assertFalse(table.isCreated(connection));
        } finally {
            connection.close();
        }
    }

    @Test
    public void informixGetsNoNullKeywordAndAnUnknownTypeIsRefused() throws Exception {
        Connection connection = TestEngine.connect();
        try {
            TypeInfoMap types = new TypeInfoMap(connection);
            // Only the product name changes; the type names still come from the same connection.
            types.setDatabaseProductName("Informix Dynamic Server");
            assertEquals("created DATETIME", new ColumnDeclaration("created", Types.TIMESTAMP).withNull()
                .getDeclaration(types));
            try {
                new ColumnDeclaration("shape", Types.STRUCT).getDeclaration(types);
                fail("a column of a type that the database lacks is declared");
            } catch (SQLException expected) {
                // Types.STRUCT has no database type here, and the message names the JDBC type
                // "unknown".
                assertEquals("No database type corresponding to JDBC type unknown", expected.getMessage());
            }
        } finally {
            connection.close();
        }
    }
}
