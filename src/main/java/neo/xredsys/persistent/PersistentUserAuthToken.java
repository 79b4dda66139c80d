/*
 * Maps an authentication token onto the UserAuthToken table. createFossil pairs five properties
 * with their columns and keys on tokenIDBD alone, so referenceIDBD is an ordinary column in this
 * mapping.
 */
package neo.xredsys.persistent;

import neo.xredsys.UserAuthToken;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentUserAuthToken extends UserAuthToken implements
		FossilFactory {
	
	@Override
	public final Fossil createFossil() {
		// A new Fossil is built on each call, and every column property uses the runtime class.
		Fossil fossil = new Fossil();
		
		// UserAuthToken (tokenIDBD, referenceIDBD, expireDate, name, Token)
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "tokenIDBD", "UserAuthToken", "tokenID" ) );
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "referenceIDBD", "UserAuthToken", "referenceID" ) );
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "expireDate", "UserAuthToken", "expireDate" ) );
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "name", "UserAuthToken", "name" ) );
		fossil.addColumnProperty ( new ColumnProperty( 
				this.getClass(), "token", "UserAuthToken", "token" ) );
		fossil.addKey( "tokenIDBD" );
		
		return fossil;
	}
}
