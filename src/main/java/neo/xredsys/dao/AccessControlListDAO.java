/*
 * Stores and reads role grants, which are rows linking a reference ID, a protection domain and a
 * role in the AccessControlList table. Reads group their results into maps keyed by the first
 * selected column. Writes insert or delete rows through the AbstractDao helpers, either in a
 * caller's Transaction or in one the content manager opens. The role lookups hold an empty "()"
 * placeholder that replaceEmptyInClause expands to one "?" per reference ID before binding.
 * addRoles first reads the existing grants, so a role already stored for a reference and domain is
 * skipped instead of inserted again.
 */
package neo.xredsys.dao;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import neo.dbaccess.DBUtil;
import neo.dbaccess.ReentrantTransactionOperation;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.acl.Role;
import neo.xredsys.api.ProtectionDomain;

public class AccessControlListDAO extends AbstractDao
{
	private static final String TABLE_NAME = "AccessControlList";

	/**
	 * The "()" is a placeholder that replaceEmptyInClause swaps for a list of parameters. Results
	 * are grouped by protectionDomainID, with roleIDs as values.
	 */
	private static final String GET_ALL_USER_ROLES = "select protectionDomainID, roleID from " + TABLE_NAME + " where referenceID in ()";
	private static final String GET_USER_ROLES = "select protectionDomainID, roleID from " + TABLE_NAME + " where referenceID in () and protectionDomainID = ?";
	/**
	 * Returns each domain only once, even when the reference holds several roles in it.
	 */
	private static final String GET_USER_PROTECTION_DOMAINS = "select distinct protectionDomainID from " + TABLE_NAME + " where referenceID = ?";
	private static final String INSERT_USER_ROLE = "insert into " + TABLE_NAME + " (referenceID, protectionDomainID, roleID) values (?, ?, ?)";
	private static final String DELETE_USER_ROLE = "delete from " + TABLE_NAME + " where referenceID = ? and protectionDomainID = ? and roleID = ?";
	private static final String DELETE_ALL_USER_PROTECTION_DOMAIN_ROLES = "delete from " + TABLE_NAME + " where referenceID = ? and protectionDomainID = ?";
	private static final String DELETE_ALL_USER_ROLES = "delete from " + TABLE_NAME + " where referenceID = ?";

	/**
	 * Returns the role names held in one domain by reference entities of a given code, grouped by
	 * referenceID.
	 */
	private static final String GET_REFERENCE_ENTITY_BY_PROTECTION_DOMAIN = "SELECT acl.referenceID, r.roleName FROM AccessControlList acl " +
			"JOIN ReferenceEntity re ON re.referenceID = acl.referenceID " +
			"JOIN Role r ON r.roleID = acl.roleID " +
			"WHERE acl.protectionDomainID = ? AND re.codeID = ?";

	/**
	 * The mappers keep no state, so one instance of each is shared by every call.
	 */
	private final IntegerReadableMapper mIdMapper = new IntegerReadableMapper();
	private final AccessControlObjectWriteMapper mAccessControlObjectWriteMapper = new AccessControlObjectWriteMapper();
	private final IntegerStringMapper mReferenceEntityRoleMapper = new IntegerStringMapper();
	private final IntegerIntegerMapper mAllRolesMapper = new IntegerIntegerMapper();

	@Override
	protected String getTableName()
	{
		return TABLE_NAME;
	}

	/**
	 * Builds one "?" per ID and replaces every "()" in the SQL. For pSize 3, "(" becomes "(?, ?,
	 * ?, ", the trailing ", " is cut, and ")" is added, giving "(?, ?, ?)". pSize must be at least
	 * 1: with 0 the substring end index is -1, which throws StringIndexOutOfBoundsException.
	 */
	private String replaceEmptyInClause(String pSql, int pSize)
	{
		String in = "(";
		for (int i = 0; i < pSize;i++)
		{
			in += "?, ";
		}
		in = in.substring(0, in.length() - 2) + ")";
		pSql = pSql.replace("()", in);
		return pSql;
	}

	/**
	 * The map is keyed by protectionDomainID, and each list holds roleIDs from every given
	 * reference, merged without noting which reference each came from.
	 */
	public Map<Integer, List<Integer>> getRoleIds(Transaction pTransaction, final Set<Integer> pReferenceIDs, final ProtectionDomain pProtectionDomain) throws SQLException
	{
		String sql = GET_USER_ROLES;
		if (pProtectionDomain == null)
		{
			sql = GET_ALL_USER_ROLES;
		}

		// The placeholder count must match the set size, because the Selector binds one parameter
		// per element.
		sql = replaceEmptyInClause(sql, pReferenceIDs.size());

		return select(pTransaction, sql, new Selector()
		{
			@Override
			public void select(PreparedStatement pStatement) throws SQLException
			{
				// IDs bind to positions 1..n in the set's iteration order, and the domain goes to
				// n+1. For example, {4, 9} with domain 2 binds 4, 9, 2 to "in (?, ?) and
				// protectionDomainID = ?".
				int i = 1;
				for (Integer id : pReferenceIDs)
				{
					pStatement.setInt(i++, id);
				}
				if (pProtectionDomain != null)
				{
					pStatement.setInt(pReferenceIDs.size() + 1, pProtectionDomain.getId());
				}
			}
		}, mAllRolesMapper);
	}

	public Map<Integer, List<Integer>> getRoleIds(final Set<Integer> pReferenceIDs, final ProtectionDomain pProtectionDomain) throws SQLException
	{
		// A final local map lets the anonymous operation copy its result out with putAll.
		final Map<Integer, List<Integer>> ids = new HashMap<Integer, List<Integer>>();

		mContentManager.doQuery(new TransactionOperation()
		{
			@Override
			public void execute(Transaction pTransaction) throws SQLException
			{
				ids.putAll(getRoleIds(pTransaction, pReferenceIDs, pProtectionDomain));
			}
		});
		return ids;
	}

	public Map<Integer, List<Integer>> getRoleIds(Transaction pTransaction, final Set<Integer> pReferenceIDs) throws SQLException
	{
		return getRoleIds(pTransaction, pReferenceIDs, null);
	}

	public Map<Integer, List<Integer>> getRoleIds(final Set<Integer> pReferenceIDs) throws SQLException
	{
		return getRoleIds(pReferenceIDs, null);
	}

	public List<Integer> getProtectionDomainIds(final int pReferenceID) throws SQLException
	{
		return getProtectionDomainIds(pReferenceID, new String[0]);
	}

	public List<Integer> getProtectionDomainIds(final int pReferenceID, String[] pRoles) throws SQLException
	{
		String sql = GET_USER_PROTECTION_DOMAINS;

		// Role names filter through a sub-select on Role, with an IN list built by
		// DBUtil.createINClause. The reference ID stays the only bound parameter, and a null or
		// empty array adds no filter.
		if (pRoles != null && pRoles.length > 0)
		{
			String inClause = DBUtil.createINClause(Arrays.asList(pRoles));
			sql += " and roleID in (select roleID from Role where roleName in "
					+ inClause + ")";
		}

		return select(sql, new Selector()
		{
			@Override
			public void select(PreparedStatement pStatement) throws SQLException
			{
				pStatement.setInt(1, pReferenceID);
			}
		}, mIdMapper);
	}

	/**
	 * The entity type is bound to the codeID column of ReferenceEntity. The result maps each
	 * referenceID to the role names it holds in the domain.
	 */
	public Map<Integer, List<String>> getReferenceEntities(final ProtectionDomain pProtectionDomain,
																												 final int pEntityType) throws SQLException
	{
		Selector selector = new Selector()
		{
			@Override
			public void select(PreparedStatement pStatement) throws SQLException
			{
				pStatement.setInt(1, pProtectionDomain.getId());
				pStatement.setInt(2, pEntityType);
			}
		};

		Map<Integer, List<String>> referenceEntities = select(GET_REFERENCE_ENTITY_BY_PROTECTION_DOMAIN, selector, mReferenceEntityRoleMapper);

		return referenceEntities;
	}

	public Map<Integer, List<String>> getReferenceEntities(Transaction pTransaction,
																												 final ProtectionDomain pProtectionDomain,
																												 final int pEntityType) throws SQLException
	{
		Selector selector = new Selector()
		{
			@Override
			public void select(PreparedStatement pStatement) throws SQLException
			{
				pStatement.setInt(1, pProtectionDomain.getId());
				pStatement.setInt(2, pEntityType);
			}
		};

		Map<Integer, List<String>> referenceEntities = select(pTransaction, GET_REFERENCE_ENTITY_BY_PROTECTION_DOMAIN, selector, mReferenceEntityRoleMapper);

		return referenceEntities;
	}


	public void addRoles(final int pReferenceID, final ProtectionDomain pProtectionDomain, final List<Role> pRoles) throws SQLException
	{
		mContentManager.doTransaction(new ReentrantTransactionOperation()
		{
			@Override
			public void execute(Transaction pTransaction) throws SQLException
			{
				addRoles(pTransaction, pReferenceID, pProtectionDomain, pRoles);
			}
		});
	}

	/**
	 * The lookup is limited to this one reference and domain, so the map has at most one key, the
	 * domain's ID. A reference with no grants gives null.
	 */
	public void addRoles(Transaction pTransaction, final int pReferenceID, final ProtectionDomain pProtectionDomain, final List<Role> pRoles) throws SQLException
	{
		Map<Integer, List<Integer>> roleIds = getRoleIds(pTransaction, Collections.singleton(pReferenceID), pProtectionDomain);
		List<Integer> existingRoleIds = roleIds.get(pProtectionDomain.getId());

		// existingRoleIds is read once before the loop and is not updated after each insert, so it
		// only filters roles that were stored before this call.
		for (Role role : pRoles)
		{
			//
			// Avoid adding existing roles.
			//
			if (existingRoleIds != null && existingRoleIds.contains(role.getId()))
			{
				continue;
			}

			AccessControlObject accessControlObject = new AccessControlObject(pReferenceID, pProtectionDomain, role);
			// No identity is read back for these rows, and the returned -1 is discarded.
			createNoIdentity(pTransaction, INSERT_USER_ROLE, accessControlObject, mAccessControlObjectWriteMapper);
		}
	}

	public void addRoles(final Collection<Integer> pReferenceIDs, final ProtectionDomain pProtectionDomain, final List<Role> pRoles) throws SQLException
	{
		mContentManager.doTransaction(new ReentrantTransactionOperation()
		{
			@Override
			public void execute(Transaction pTransaction) throws SQLException
			{
				for (Integer referenceID : pReferenceIDs)
				{
					// Existing grants are read again for each reference, in the same transaction,
					// so the skip check is made per reference.
					Map<Integer, List<Integer>> roleIds = getRoleIds(pTransaction, Collections.singleton(referenceID), pProtectionDomain);
					for (Role role : pRoles)
					{
						//
						// Avoid adding existing roles.
						//
						List<Integer> roles = roleIds.get(pProtectionDomain.getId());

						if (roles != null && roles.contains(role.getId()))
						{
							continue;
						}

						AccessControlObject accessControlObject = new AccessControlObject(referenceID, pProtectionDomain, role);
						// Unlike the single-reference form, this insert also reads a generated
						// identity for the table, and the value is discarded.
						create(pTransaction, INSERT_USER_ROLE, accessControlObject, mAccessControlObjectWriteMapper);
					}
				}
			}
		});
	}

	public void deleteRole(final int pReferenceID, final ProtectionDomain pProtectionDomain, final Role pRole) throws SQLException
	{
		mContentManager.doTransaction(new ReentrantTransactionOperation()
		{
			@Override
			public void execute(Transaction pTransaction) throws SQLException
			{
				deleteRole(pTransaction, pReferenceID, pProtectionDomain, pRole);
			}
		});
	}

	public void deleteRole(Transaction pTransaction, final int pReferenceID, final ProtectionDomain pProtectionDomain, final Role pRole) throws SQLException
	{
		AccessControlObject accessControlObject = new AccessControlObject(pReferenceID, pProtectionDomain, pRole);
		// The delete runs through update, whose true/false result is ignored here, so deleting a
		// grant that does not exist finishes without error.
		update(pTransaction, DELETE_USER_ROLE, accessControlObject, mAccessControlObjectWriteMapper);
	}

	public void deleteRoles(final int pReferenceID, final ProtectionDomain pProtectionDomain) throws SQLException
	{
		mContentManager.doTransaction(new TransactionOperation()
		{
			@Override
			public void execute(Transaction pTransaction) throws SQLException
			{
				deleteRoles(pTransaction, pReferenceID, pProtectionDomain);
			}
		});
	}

	public void deleteRoles(Transaction pTransaction, final int pReferenceID, final ProtectionDomain pProtectionDomain) throws SQLException
	{
		// The role is null here, so this needs its own two-parameter mapper; the shared mapper
		// calls getRole().getId() and would throw NullPointerException.
		AccessControlObject accessControlObject = new AccessControlObject(pReferenceID, pProtectionDomain, null);
		update(pTransaction, DELETE_ALL_USER_PROTECTION_DOMAIN_ROLES, accessControlObject, new WriteableMapper<AccessControlObject>()
		{
			@Override
			public void write(AccessControlObject pObject, PreparedStatement pStatement) throws SQLException
			{
				pStatement.setInt(1, pObject.getReferenceID());
				pStatement.setInt(2, pObject.getProtectionDomain().getId());
			}
		});
	}

	/**
	 * Removes the reference's grants in every domain. The int is boxed to match
	 * WriteableMapper<Integer>.
	 */
	public void deleteAllUserRoles(Transaction pTransaction, int pReferenceId) throws SQLException
	{
		update(pTransaction, DELETE_ALL_USER_ROLES, pReferenceId, new WriteableMapper<Integer>()
		{
			@Override
			public void write(Integer pObject, PreparedStatement pStatement) throws SQLException
			{
				pStatement.setInt(1, pObject);
			}
		});
	}

	/**
	 * The binding order (referenceID, protectionDomainID, roleID) matches the columns of both
	 * INSERT_USER_ROLE and DELETE_USER_ROLE.
	 */
	private static final class AccessControlObjectWriteMapper implements WriteableMapper<AccessControlObject>
	{
		@Override
		public void write(AccessControlObject pObject, PreparedStatement pStatement) throws SQLException
		{
			pStatement.setInt(1, pObject.getReferenceID());
			pStatement.setInt(2, pObject.getProtectionDomain().getId());
			pStatement.setInt(3, pObject.getRole().getId());
		}
	}

	/**
	 * An immutable record of one grant that the write mappers bind from; the role is null when
	 * every role in a domain is deleted.
	 */
	private static final class AccessControlObject
	{
		private final int mReferenceID;
		private final ProtectionDomain mProtectionDomain;
		private final Role mRole;

		public AccessControlObject(int pReferenceID, ProtectionDomain pProtectionDomain, Role pRole)
		{
			mReferenceID = pReferenceID;
			mProtectionDomain = pProtectionDomain;
			mRole = pRole;
		}

		public int getReferenceID()
		{
			return mReferenceID;
		}

		public ProtectionDomain getProtectionDomain()
		{
			return mProtectionDomain;
		}

		public Role getRole()
		{
			return mRole;
		}
	}

	/**
	 * Column 1 becomes the map key and column 2 the value; used with
	 * GET_REFERENCE_ENTITY_BY_PROTECTION_DOMAIN.
	 */
	private static final class IntegerStringMapper implements ReadableMapMapper<Integer, String>
	{
		@Override
		public Entry<Integer, String> read(ResultSet pResultSet) throws SQLException
		{
			return new Entry<Integer, String>(pResultSet.getInt(1), pResultSet.getString(2));
		}
	}

	/**
	 * Column 1, protectionDomainID, becomes the key and column 2, roleID, the value, which makes
	 * getRoleIds return its results grouped by domain.
	 */
	private static final class IntegerIntegerMapper implements ReadableMapMapper<Integer, Integer>
	{
		@Override
		public Entry<Integer, Integer> read(ResultSet pResultSet) throws SQLException
		{
			return new Entry<Integer, Integer>(pResultSet.getInt(1), pResultSet.getInt(2));
		}
	}
}
