/*
 * Looks up roles in the Role table by name and type or by id, returning either just the numeric id
 * or a full role whose permissions come from the injected RoleManager. The id lookup without a
 * Transaction argument runs its transactional twin inside a content-manager query. Each selector
 * binds the parameters its SQL text expects and renders them as text in toString.
 */
package neo.xredsys.dao;

import java.security.Permissions;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.atomic.AtomicInteger;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.acl.Role;
import neo.xredsys.acl.RoleImpl;
import neo.xredsys.auth.RoleManager;

public class RoleDAO extends AbstractDao {
	private static final String TABLE_NAME = "Role";

	private static final String SELECT_ROLE_ID_BY_NAME_TYPE = "select roleID from Role where roleName = ? and roleType = ?";

	private static final String SELECT_ROLE_BY_NAME_TYPE = "select roleID, roleName, roleType from Role where roleName = ? and roleType = ?";

	private static final String SELECT_ROLE_BY_ID = "select roleID, roleName, roleType from Role where roleID = ?";

	/**
	 * RoleMapper needs this for every role it reads, so it must be set before getRole is called.
	 */
	private RoleManager mRoleManager;

	private final RoleIdMapper mRoleIdMapper = new RoleIdMapper();
	private final RoleMapper mRoleMapper = new RoleMapper();

	public RoleManager getRoleManager() {
		return this.mRoleManager;
	}

	public void setRoleManager(RoleManager pRoleManager) {
		this.mRoleManager = pRoleManager;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	public int getRoleId(final String pRoleName, final String pRoleType)
			throws SQLException {

		// Holder that lets the anonymous operation hand the found id back out.
		final AtomicInteger roleID = new AtomicInteger();

		this.mContentManager.doQuery(new TransactionOperation() {

			@Override
			public void execute(Transaction t) throws SQLException {
				roleID.set(getRoleId(t, pRoleName, pRoleType));
			}
		});

		return roleID.get();
	}

	public int getRoleId(Transaction pTransaction, final String pRoleName,
			final String pRoleType) throws SQLException {

		// The mapper yields an Integer from the first column, which is unboxed to the int return
		// value.
		return selectOne(pTransaction, SELECT_ROLE_ID_BY_NAME_TYPE,
				new Selector() {
					@Override
					public void select(PreparedStatement pStatement)
							throws SQLException {
						pStatement.setString(1, pRoleName);
						pStatement.setString(2, pRoleType);
					}

					@Override
					public String toString() {
						// Describes the bound values in text form, here the name and type pair.
						return "pRoleName=" + pRoleName + ", pRoleType="
								+ pRoleType;
					}
				}, this.mRoleIdMapper);
	}

	public Role getRole(final String pRoleName, final String pRoleType)
			throws SQLException {

		return selectOne(SELECT_ROLE_BY_NAME_TYPE, new Selector() {
			@Override
			public void select(PreparedStatement pStatement)
					throws SQLException {
				pStatement.setString(1, pRoleName);
				pStatement.setString(2, pRoleType);
			}

			@Override
			public String toString() {
				return "pRoleName=" + pRoleName + ", pRoleType=" + pRoleType;
			}
		}, this.mRoleMapper);
	}

	/**
	 * Binds the id as the single parameter and maps the row to a full role through RoleMapper.
	 */
	public Role getRole(final int pId) throws SQLException {
		return selectOne(SELECT_ROLE_BY_ID, new Selector() {
			@Override
			public void select(PreparedStatement pStatement)
					throws SQLException {
				pStatement.setInt(1, pId);
			}

			@Override
			public String toString() {
				return "pId=" + pId;
			}
		}, this.mRoleMapper);
	}

	/**
	 * Reads by column position, relying on roleID being the only selected column.
	 */
	private static final class RoleIdMapper implements ReadableMapper<Integer> {
		@Override
		public Integer read(ResultSet pResultSet) throws SQLException {
			return pResultSet.getInt(1);
		}
	}

	/**
	 * Not static, because it reaches the enclosing DAO's RoleManager.
	 */
	private final class RoleMapper implements ReadableMapper<Role> {
		@Override
		public Role read(ResultSet pResultSet) throws SQLException {
			String roleName = pResultSet.getString("roleName");
			String roleType = pResultSet.getString("roleType");

			// Starts empty; the RoleManager call fills it with the permissions for this name and
			// type before the role is built.
			Permissions permissions = new Permissions();

			RoleDAO.this.mRoleManager.getPermissions(roleName, roleType,
					permissions);

			RoleImpl impl = new RoleImpl(pResultSet.getInt("roleID"), roleName,
					roleType, permissions);

			return impl;
		}
	}

}
