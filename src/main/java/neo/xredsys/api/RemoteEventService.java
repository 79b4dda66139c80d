/*
 * Remote RMI contract for sending object and relation content events to an event server; each
 * method is declared to throw RemoteException, which RMI uses to report transport failures.
 */
package neo.xredsys.api;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;

/**
 * This interface defines a remote service for emmiting 
 * content event to EventServer over RMI transport layer.

 */
public interface RemoteEventService extends Remote {

	public void sendObjectEvent (int type,
													  int objectPrimaryKey,
												 			int publicationId,
														  int ownerId,
														  HashMap params)
		throws RemoteException;

	/**
	 * Variant taking arrays of publication ids and owner ids in place of single values.
	 */
	public void sendObjectEvent (int type,
													 int objectPrimaryKey,
												 	 int[] publicationIds,
														 int[] ownerIds,
														 HashMap params)
		throws RemoteException;

	/**
	 * Identifies a relation event by its source, relation and target keys.
	 */
	public void sendRelationEvent (int type,
														int sourcePrimaryKey,
														int relationPrimaryKey,
												 	 	int targetPrimaryKey,
												   	int publicationId,
												   	int ownerId,
												   	HashMap params)
		throws RemoteException;

	/**
	 * Variant taking arrays of relation keys and target keys for one source, publication and
	 * owner.
	 */
	public void sendRelationEvent (int type,
														 int sourcePrimaryKey,
														 int[] relationPrimaryKeys,
												 	 	 int[] targetPrimaryKeys,
												   	 int publicationId,
												   	 int ownerId,
												   	 HashMap params)
		throws RemoteException;
} // end interface
