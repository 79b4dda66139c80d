/*
 * Names each kind of change a TransactionFilter hook handles.
 */
package neo.xredsys.api;

public enum TransactionFilterType {
	CREATE,
	UPDATE,
	STAGED_UPDATE,
	STAGED_DELETE,
	DELETE;
}
