/*
 * Runs the database check chosen by mode on the transaction's connection. success becomes true
 * only if the chosen check throws no SQLException; an unrecognised mode also succeeds. A null mode
 * throws NullPointerException.
 */
package neo.dbaccess;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SanityCheckTransactionOperation implements TransactionOperation{

	private String mode;
	private String message;
	private boolean success;
	
	public void setMode(String mode){
		this.mode=mode;
	}
	
	@Override
	public void execute(Transaction t) throws SQLException {
		Statement st=t.getConnection().createStatement();
		ResultSet rs=null;
		try{
			// Returns before any query; the finally block still closes the statement.
			if (mode.equals("connection")){
				success=true;
				return;
			}
			if (mode.equals("tables")){
				// Each message is set before its query, so if that query throws, getMessage names
				// the check that failed.
				message="Publication was not defined";
				rs=st.executeQuery("SELECT * FROM Publication");
				rs.close();
				message="Database not upgraded from version 4.1 (The 'UserInfo' table is missing)";
				rs=st.executeQuery("SELECT COUNT(*) FROM UserInfo");
				rs.close();
				message="Database not upgraded from version 4.1 (The 'UserStatus' table is missing)";
				rs=st.executeQuery("SELECT COUNT(*) FROM UserStatus");
				rs.close();
				// Cleared only after all three queries succeed.
				message=null;
			}
			if (mode.equals("publications")){
				rs=st.executeQuery("SELECT * FROM Publication");
				// An empty Publication table is reported as a failure, thrown as SQLException.
				if (!rs.next()){
					throw new SQLException("No publications defined!");
				}
			}
			success=true;
		}
		finally{
			try{
				if (rs!=null)
					rs.close();
			}
			catch(SQLException e){}
			try{
				if (st!=null)
					st.close();
			}
			catch(SQLException e){}
		}
	}

	public String getMessage(){
		return message;
	}
	
	public boolean isSuccessful(){
		return success;
	}
}
