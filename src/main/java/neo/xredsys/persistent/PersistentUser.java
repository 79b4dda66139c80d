/*
 * Adds a database mapping and status-name conversion to a user. createFossil maps seven properties
 * onto the UserInfo table, and its key userIDBD is stored in the referenceID column. getStatus and
 * setStatus convert between a status name and the numeric status ID through the shared
 * PersonManager, so each call goes through that manager and declares SQLException.
 */
package neo.xredsys.persistent;

import java.sql.SQLException;

import neo.xredsys.User;
import neo.xredsys.content.person.PersonManager;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentUser extends User implements FossilFactory {

	/**
	 * @return status
	 * @throws SQLException
	 */
	public String getStatus() throws SQLException {
		// Looks up the name for the current status ID; the user itself only stores the ID.
		return PersonManager.getPersonManager().getUserStatus( getStatusID() );
	}

	/**
	 * @param status
	 * @throws SQLException
	 */
	public void setStatus(String status) throws SQLException {
		// Stores only the ID that PersonManager returns for the name; what an unknown name yields
		// is decided there.
		setStatusID( PersonManager.getPersonManager().getUserStatusID(status) );
	}

	
	public PersistentUser() {
	}

	public Fossil createFossil() {
		Fossil fossil = new Fossil();
		
		// User (userIDBD, statusIDBD, statusChange, failedLoginAttempts, lastFailedLoginAttempt, 
		// 		 lastPasswordChange, lastLogin)
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "userIDBD", "UserInfo", "referenceID" ) ); 
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "statusIDBD", "UserInfo", "statusID" ) );
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "statusChange", "UserInfo", "statusChange" ) );
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "failedLoginAttempts", "UserInfo", "failedLogin" ) );
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "lastFailedLoginAttempt", "UserInfo", "lastFailedLogin" ) );
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "lastPasswordChange", "UserInfo", "lastPasswordChange" ) );
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "lastLogin", "UserInfo", "lastLogin" ) );
		fossil.addKey( "userIDBD" );
		
	 	return fossil;
	}
}
