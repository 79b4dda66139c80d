/*
 * Treats the requirement as met when a count query against the table named by the requirement runs
 * without error in a content manager transaction. Any exception makes it fail, with the exception
 * text stored as the reason.
 */
package neo.xredsys.plugin;

import java.sql.SQLException;
import java.sql.Statement;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.content.ContentManager;

public class TableRequirement extends Requirement {

  private static class TableTestOperation implements TransactionOperation {

    String sql = "select count(*) from ";
    String tname;

    TableTestOperation(String tableName) {
      tname = tableName;
    }

    public void execute(Transaction t) throws SQLException {
      Statement s = t.getConnection().createStatement();
      try {
        s.executeQuery(sql+tname);
      } finally {
        // Failures while closing are swallowed so they cannot replace the outcome of the query
        // itself.
        try {s.close();} catch (Exception e) {}
      }
    }
  }

  public TableRequirement() {
  }

  public boolean validate(PluginManager pManager) {
    try {
      TransactionOperation op = new TableTestOperation(getName());
      ContentManager.getContentManager().doQuery(op);
    } catch (Exception e) {
      setReasonForFailure(e.toString());
      return false;
    }
    return true;
  }

}
