/*
 * Asks the database to refresh its full text index inside a transaction run by the ContentManager.
 * It can run on the executor's single-threaded schedule through singleExecute, which logs SQL
 * failures. It can also run on demand through doTextNotify, which rethrows failures as
 * PersistentStoreException. Both paths call updateVerityCollections, which reads the
 * databaseProductName system property and runs TextNotifyAction only for the first of the three
 * names it checks.
 */
package neo.xredsys.admin;

import java.sql.SQLException;
import java.sql.Statement;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.services.SingleThreadedMutexExecutor;
import neo.xredsys.content.ContentManager;

import org.apache.log4j.Category;

public class VerityActions extends SingleThreadedMutexExecutor {
	
	ContentManager contentManager;
	
	protected boolean disabled;
	
	private static final Category LOGGER = Category.getInstance(VerityActions.class.getName());

	public VerityActions() {
		super();
		disabled = false;
		// The ContentManager is looked up once, at construction, and every transaction this
		// instance starts goes through it.
		contentManager = ContentManager.getContentManager();
	}

	public void setDisabled(boolean disable) {
		disabled = disable;
	}
	
	public boolean getDisabled() {
		return disabled;
	}
	
	protected void singleExecute() {
		try {
			updateVerityCollections();
		} catch (SQLException sqle) {
 			LOGGER.error("Error while updating full text search index", sqle);
		} 
	}

	public void doTextNotify() throws PersistentStoreException {		
		try {
			updateVerityCollections();
		} catch (SQLException sqle) {
			throw new PersistentStoreException(sqle.getMessage(), sqle);
		} 
	}
	
	/**
	 * Returns -1 unless the transaction branch runs; in that case it returns tna.result, which
	 * stays 0 because execute never assigns it. A missing property becomes the empty string, so
	 * compareTo never receives null and the method simply returns -1.
	 */
	public int updateVerityCollections() throws SQLException {
		int ret = -1;
		String databaseProductName=System.getProperty("databaseProductName");
        if(databaseProductName==null)
            databaseProductName="";
		if(databaseProductName.compareTo("Sybase")==0) { 
			TextNotifyAction tna = new TextNotifyAction();
			contentManager.doTransaction(tna);
			ret = tna.result;
		}
		else if(databaseProductName.compareTo("Oracle")==0)
			LOGGER.warn("Text index update is not implemented for Oracle");
		else if(databaseProductName.compareTo("MsSQL")==0) {
			LOGGER.warn("Text index update is not implemented for MS SQL");
		}
        return ret;
	}
	
	protected void startMutexExecutor() throws Exception { }
	protected void stopMutexExecutor() throws Exception { }

	public class TextNotifyAction implements TransactionOperation {
		int result = 0;
		public void execute(Transaction t) throws SQLException {
			// The batch commits the open transaction, switches chained mode off, calls
			// sp_text_notify, switches chained mode back on and begins a new transaction. The
			// connection therefore ends up inside a transaction, as it was when execute was
			// called.
			String sql = "commit tran \n SET CHAINED OFF \n exec sp_text_notify false \n SET CHAINED ON \n begin tran";
			Statement ps = null;
			try {
				ps = t.getConnection().createStatement();		
				ps.execute(sql);
				if(ps.getWarnings() != null) 
					LOGGER.warn(ps.getWarnings().toString());
			} finally {
				// Closes the statement even when execute throws; a failure in close also surfaces
				// as an SQLException.
				if (ps != null) {
					ps.close();
				}
			}
		}
	}
}
