package neo.dbaccess;

/**
 * The versions of the database schema, oldest first. The running version is
 * detected from the tables at start (com.drasatia.service.DatabaseSchemaResolver)
 * and kept by the ServerConfig; code that depends on newer tables or columns
 * asks whether that version comes after an older one.
 */
public enum DatabaseSchema
{
	TWENTY_SIX,
	TWENTY_SEVEN,
	TWENTY_EIGHT,
	TWENTY_NINE;

	/**
	 * @param pSchema the version to compare with
	 * @return true if this version is older than pSchema (false for the same version)
	 */
	public boolean before(DatabaseSchema pSchema)
	{
		return compareTo(pSchema) < 0;
	}

	/**
	 * @param pSchema the version to compare with
	 * @return true if this version is newer than pSchema (false for the same version)
	 */
	public boolean after(DatabaseSchema pSchema)
	{
		return compareTo(pSchema) > 0;
	}
}
