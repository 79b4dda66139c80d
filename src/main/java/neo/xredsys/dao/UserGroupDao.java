/*
 * Reads and writes user groups, which are ReferenceEntity rows of the entity type named "Group",
 * along with the GroupMember link table that ties each group to the ids of its members. Most
 * operations come in pairs. One method takes a Transaction and does the SQL work through the
 * select, count and update helpers inherited from AbstractDao. The other takes no Transaction,
 * runs the first inside a transaction or query from mContentManager, and hands its result back
 * through an AtomicReference. Entity type and state ids are looked up by name through the
 * EntityManager on each call, so setEntityManager must run before any lookup, and
 * setAccessControlListDAO before deleteGroup.
 */
package neo.xredsys.dao;

import com.drasatia.common.util.Pair;
import com.google.common.base.Predicate;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import neo.dbaccess.QueryTransactionOperation;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.ReferenceEntity;
import neo.xredsys.UserGroup;
import neo.xredsys.api.IOAtom;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.content.entity.EntityManager;

public class UserGroupDao extends AbstractDao {

	/**
	 * Reported to AbstractDao through getTableName; the SQL in this class names its tables
	 * directly.
	 */
	private static final String TABLE_NAME = "ReferenceEntity";
	private EntityManager mEntityManager;
	private AccessControlListDAO mAccessControlListDAO;

	public void setEntityManager(final EntityManager pEntityManager) {
		mEntityManager = pEntityManager;
	}

	public void setAccessControlListDAO(AccessControlListDAO pAccessControlListDAO) {
		mAccessControlListDAO = pAccessControlListDAO;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	/**
	 * Resolves the "Group" type id first, then looks the name up within that type and publication.
	 * A missing group raises NoSuchObjectException instead of returning null.
	 */
	public UserGroup getUserGroup(final Transaction pTransaction, final String pName,
	                              final int pPublicationId) throws SQLException {
		int entityId = mEntityManager.getEntityType(pTransaction, "Group");
		ReferenceEntity entity = mEntityManager.getEntityByName(pTransaction, pName, entityId,
		                                                        pPublicationId, true);
		if (entity == null) {
			throw new NoSuchObjectException(
					"User group with name " + pName + " in publication " + pPublicationId + " not found.");
		}
		return new UserGroup(entity);
	}

	/**
	 * Same lookup as the transactional overload, but through EntityManager calls that take no
	 * Transaction.
	 */
	public UserGroup getUserGroup(final String pName, final int pPublicationId) throws SQLException {
		int entityId = mEntityManager.getEntityType("Group");
		ReferenceEntity entity = mEntityManager.getEntityByName(pName, entityId, pPublicationId, true);
		if (entity == null) {
			throw new NoSuchObjectException(
					"User group with name " + pName + " in publication " + pPublicationId + " not found.");
		}
		return new UserGroup(entity);
	}

	/**
	 * Wraps the entity the manager returns for the id. The list methods below use it to turn each
	 * group id into a UserGroup.
	 */
	public UserGroup getUserGroup(final Transaction pTransaction, int pId) throws SQLException {
		return new UserGroup(mEntityManager.getReferenceEntity(pTransaction, pId));
	}

	public UserGroup getUserGroup(int pId) throws SQLException {
		return new UserGroup(mEntityManager.getReferenceEntity(pId));
	}

	/**
	 * Finds the group by its external source and source id within a publication, restricted to the
	 * "Group" entity type.
	 */
	public UserGroup getUserGroup(final Transaction pTransaction, int pPublicationId, String pSource,
	                              String pSourceId) throws SQLException {
		int entityId = mEntityManager.getEntityType(pTransaction, "Group");
		return new UserGroup(
				mEntityManager.getReferenceEntity(pTransaction, pPublicationId, pSource, pSourceId, entityId));
	}

	/**
	 * Runs the transactional overload through mContentManager.doQuery and returns the list that
	 * the callback stored in the AtomicReference.
	 */
	public List<UserGroup> getGroupsForMember(final int pPublicationId, final int pMemberId) throws
	                                                                                         SQLException {
		final AtomicReference<List<UserGroup>> result = new AtomicReference<List<UserGroup>>();
		mContentManager.doQuery(new TransactionOperation() {
			@Override
			public void execute(final Transaction pTransaction) throws SQLException {
				result.set(getGroupsForMember(pTransaction, pPublicationId, pMemberId));
			}
		});
		return result.get();
	}

	public List<UserGroup> getGroupsForMember(final Transaction pTransaction, final int pPublicationId,
	                                          final int pMemberId) throws SQLException {
		// Any negative publication id drops the publication condition, so -1, for example, returns
		// the member's groups across all publications. The placeholder count then falls from two
		// to one.
		String sql = "select gm.groupID from GroupMember gm, ReferenceEntity re where gm.groupID = re.referenceID "
				+ (pPublicationId < 0 ? "" : "and re.publicationID = ? ") + "and gm.memberID = ?";

		List<Integer> groupIds = select(pTransaction, sql, new Selector() {
			@Override
			public void select(final PreparedStatement pStatement) throws SQLException {
				// The index advances only when the publication id is bound, which keeps the member
				// id on the last placeholder: index 2 with a publication, index 1 without.
				int parameterIndex = 1;
				if (pPublicationId >= 0) {
					pStatement.setInt(parameterIndex++, pPublicationId);
				}
				pStatement.setInt(parameterIndex, pMemberId);
			}
		}, new IntegerReadableMapper());

		// Each id is loaded with its own getUserGroup call, so a member of three groups costs
		// three further lookups after the id query.
		List<UserGroup> groups = new LinkedList<UserGroup>();
		for (Integer groupId : groupIds) {
			groups.add(getUserGroup(pTransaction, groupId));
		}
		return groups;
	}

	/**
	 * Matches the group by genericName and, unless pPublicationId is exactly -1, also by
	 * publication.
	 */
	public List<IOHashKey> getMembers(final Transaction pTransaction, final String pName,
	                                  final int pPublicationId) throws SQLException {
		return getMembers(pTransaction, Types.VARCHAR, pName, "genericName", pPublicationId);
	}

	/**
	 * Matches by referenceID and passes -1, so no publication condition is added.
	 */
	public List<IOHashKey> getMembers(final Transaction pTransaction, final int pGroupId) throws SQLException {
		return getMembers(pTransaction, Types.INTEGER, pGroupId, "referenceID", -1);
	}

	/**
	 * Runs the id lookup in a transaction from mContentManager and returns the list the callback
	 * stored.
	 */
	public List<IOHashKey> getMembers(int pGroupId) throws SQLException {
		final AtomicReference<List<IOHashKey>> group = new AtomicReference<List<IOHashKey>>();
		mContentManager.doTransaction(new TransactionOperation() {
			@Override
			public void execute(final Transaction t) throws SQLException {
				group.set(getMembers(t, pGroupId));
			}
		});
		return group.get();
	}

	/**
	 * Joins GroupMember to the group row g and the member row m. pFieldName is spliced into the
	 * SQL text; the callers pass only genericName or referenceID, and pSQLType tells setObject how
	 * to bind the matching value. Only a publication id of exactly -1 omits the publication
	 * condition, whereas getGroupsForMember drops it for any negative value.
	 */
	private List<IOHashKey> getMembers(final Transaction pTransaction, final int pSQLType,
	                                   final Object pObject, final String pFieldName,
	                                   final int pPublicationId) throws SQLException {
		// Both type ids are fetched up front so the row mapper can tell nested groups from persons
		// by codeID.
		final int groupType = mEntityManager.getEntityType(pTransaction, "Group");
		final int personType = mEntityManager.getEntityType(pTransaction, "Person");

		// distinct collapses repeated member rows, for example when several groups share a name,
		// no publication filter applies, and one member belongs to more than one of them.
		List<IOHashKey> hashKeys = select(pTransaction,
		                                  String.format("select distinct m.codeID,gm.memberID,m.publicationID "
				                                                + "from GroupMember gm, ReferenceEntity g, ReferenceEntity m where m.referenceID = gm.memberID and "
				                                                + "gm.groupID = g.referenceID and g.%s = ? %s",
		                                                pFieldName,
		                                                pPublicationId != -1 ? "and g.publicationID = ?" : ""),
		                                  new Selector() {
			                                  @Override
			                                  public void select(final PreparedStatement pStatement) throws SQLException {
				                                  // Binds the name as VARCHAR or the id as INTEGER.
				                                  // The publication id, when used, always takes the
				                                  // second placeholder.
				                                  pStatement.setObject(1, pObject, pSQLType);
				                                  if (pPublicationId != -1) {
					                                  pStatement.setInt(2, pPublicationId);
				                                  }
			                                  }
		                                  }, new ReadableMapper<IOHashKey>() {
					@Override
					public IOHashKey read(final ResultSet pResultSet) throws SQLException {
						int codeID = pResultSet.getInt("codeID");
						int objectID = pResultSet.getInt("memberID");
						int publicationId = pResultSet.getInt("publicationID");
						// A member whose codeID is neither the Group type nor the Person type
						// aborts the whole read with IllegalStateException.
						if (codeID == groupType) {
							return new IOHashKey(IOAtom.ObjectType.user_group, objectID, publicationId);
						} else if (codeID == personType) {
							return new IOHashKey(IOAtom.ObjectType.person, objectID, publicationId);
						} else {
							throw new IllegalStateException("Unknown type in groupMember table");
						}
					}
				});
		return hashKeys;
	}

	public List<IOHashKey> getUserGroupsMembers(final Transaction pTransaction, final String pName,
	                                            final int pPublicationId) throws SQLException {
		return getFilteredMembers(pTransaction, pName, pPublicationId, IOAtom.ObjectType.user_group);
	}

	public List<IOHashKey> getUserPersonMembers(final Transaction pTransaction, final String pName,
	                                            final int pPublicationId) throws SQLException {
		return getFilteredMembers(pTransaction, pName, pPublicationId, IOAtom.ObjectType.person);
	}

	public List<IOHashKey> getUserGroupsMembers(final Transaction pTransaction, final int pId) throws
	                                                                                           SQLException {
		return getFilteredMembers(pTransaction, pId, IOAtom.ObjectType.user_group);
	}

	public List<IOHashKey> getUserPersonMembers(final Transaction pTransaction, final int pId) throws SQLException {
		return getFilteredMembers(pTransaction, pId, IOAtom.ObjectType.person);
	}

	/**
	 * Loads all members by name, then keeps those whose object type equals pType. The result is an
	 * immutable copy, so callers cannot add or remove entries.
	 */
	private List<IOHashKey> getFilteredMembers(final Transaction pTransaction, final String pName,
	                                           final int pPublicationId,
	                                           final IOAtom.ObjectType pType) throws SQLException {
		List<IOHashKey> hashKeys = getMembers(pTransaction, pName, pPublicationId);
		Iterable<IOHashKey> filtered = Iterables.filter(hashKeys, new Predicate<IOHashKey>() {
			@Override
			public boolean apply(final IOHashKey input) {
				return input.getObjectTypeAsObjectType() == pType;
			}
		});
		return ImmutableList.copyOf(filtered);
	}

	/**
	 * Same filtering as the name-based overload, applied to the members of the group with the
	 * given id.
	 */
	private List<IOHashKey> getFilteredMembers(final Transaction pTransaction, final int pId,
	                                           final IOAtom.ObjectType pType) throws SQLException {
		List<IOHashKey> hashKeys = getMembers(pTransaction, pId);
		Iterable<IOHashKey> filtered = Iterables.filter(hashKeys, new Predicate<IOHashKey>() {
			@Override
			public boolean apply(final IOHashKey input) {
				return input.getObjectTypeAsObjectType() == pType;
			}
		});
		return ImmutableList.copyOf(filtered);
	}

	/**
	 * An id of zero or less marks an unsaved group, which is inserted after a name check. A
	 * positive id updates the existing entity.
	 */
	public void saveGroup(final Transaction pTransaction, final UserGroup pGroup) throws SQLException {
		if (pGroup.getId() <= 0) {
			// The count covers every ReferenceEntity row with that genericName in the owner
			// publication, whatever its entity type.
			long count = count(pTransaction, "select count(*) from ReferenceEntity r where r.genericName = ? "
					+ "and r.publicationID = ?", new Selector() {
				@Override
				public void select(final PreparedStatement pStatement) throws SQLException {
					pStatement.setString(1, pGroup.getName());
					pStatement.setInt(2, pGroup.getOwnerPublicationId());
				}
			});
			// Any existing row with that name in the publication stops the insert with
			// IllegalArgumentException.
			if (count > 0) {
				throw new IllegalArgumentException(String.format("There already exist a group with name %s in publication %s",
				                                                 pGroup.getName(),
				                                                 pGroup.getOwnerPublicationId()));
			}
			// New groups get the "Group" entity type and the "published" state before the insert.
			int type = mEntityManager.getEntityType(pTransaction, "Group");
			int state = mEntityManager.getEntityState(pTransaction, "published");
			pGroup.setEntityState(state);
			pGroup.setEntityType(type);
			mEntityManager.insertReferenceEntity(pTransaction, pGroup.getEntity());
		} else {
			mEntityManager.updateReferenceEntity(pTransaction, pGroup.getEntity());
		}
	}

	/**
	 * Runs the transactional save inside a transaction from mContentManager.
	 */
	public void saveGroup(final UserGroup pGroup) throws SQLException {
		mContentManager.doTransaction(new TransactionOperation() {
			@Override
			public void execute(final Transaction t) throws SQLException {
				saveGroup(t, pGroup);
			}
		});
	}

	/**
	 * Removes, in order, the rows listing members of this group, the rows listing this group as a
	 * member of other groups, its access control roles, and finally its ReferenceEntity row, all
	 * in the caller's transaction.
	 */
	public void deleteGroup(final Transaction pTransaction, final UserGroup pGroup) throws SQLException {
		// Delete all members.
		GroupIdMapper idMapper = new GroupIdMapper();
		// GroupIdMapper binds the group's id to the single placeholder.
		update(pTransaction, "delete from GroupMember where groupID = ?", pGroup, idMapper);
		// Called with the group's own id, this clears the memberships in which the group is the
		// member.
		removeUserFromAllGroup(pTransaction, pGroup.getId());

		// delete from all access control lists
		mAccessControlListDAO.deleteAllUserRoles(pTransaction, pGroup.getEntity().getReferenceID());

		// Delete group object.
		mEntityManager.deleteReferenceEntity(pTransaction, pGroup.getEntity());
	}

	/**
	 * Runs the transactional delete inside a transaction from mContentManager.
	 */
	public void deleteGroup(final UserGroup pGroup) throws SQLException {
		mContentManager.doTransaction(new TransactionOperation() {
			@Override
			public void execute(final Transaction t) throws SQLException {
				deleteGroup(t, pGroup);
			}
		});
	}

	/**
	 * Inserts a GroupMember row only when the same member and group pair is absent, so adding the
	 * same member twice leaves one row.
	 */
	public void addToGroup(final Transaction pTransaction, final int pReferenceID,
	                       final UserGroup pGroup) throws SQLException {
		long count = count(pTransaction, "select count(*) from GroupMember gm where gm.memberID = ? and gm"
				+ ".groupID = ?", new Selector() {
			@Override
			public void select(final PreparedStatement pStatement) throws SQLException {
				pStatement.setInt(1, pReferenceID);
				pStatement.setInt(2, pGroup.getId());
			}
		});

		if (count == 0) {
			// The pair holds the member id as key and the group as value. The writer binds the
			// group id first to match the column order of the insert.
			Pair<Integer, UserGroup> ugPair = Pair.of(pReferenceID, pGroup);
			update(pTransaction, "insert into GroupMember(groupID, memberID) values (?, ?)", ugPair,
			       new WriteableMapper<Pair<Integer, UserGroup>>() {
				       @Override
				       public void write(final Pair<Integer, UserGroup> pObject,
				                         final PreparedStatement pStatement) throws SQLException {
					       pStatement.setInt(1, pObject.getValue().getId());
					       pStatement.setInt(2, pObject.getKey());
				       }
			       });
		}

	}

	/**
	 * Runs the transactional add inside a transaction from mContentManager.
	 */
	public void addToGroup(final int pReferenceID, final UserGroup pGroup) throws SQLException {
		mContentManager.doTransaction(new TransactionOperation() {
			@Override
			public void execute(final Transaction t) throws SQLException {
				addToGroup(t, pReferenceID, pGroup);
			}
		});
	}

	/**
	 * Deletes every GroupMember row whose memberID matches, whether that id belongs to a person or
	 * to a group.
	 */
	public void removeUserFromAllGroup(final Transaction pTransaction, final int pPersonId) throws
	                                                                                        SQLException {
		update(pTransaction, "delete from GroupMember where memberID=?", pPersonId,
		       new WriteableMapper<Integer>() {
			       @Override
			       public void write(final Integer pObject, final PreparedStatement pStatement) throws
			                                                                                   SQLException {
				       pStatement.setInt(1, pObject);
			       }
		       });
	}

	/**
	 * Deletes the link row for this member and group. The delete changes nothing if no such row
	 * exists.
	 */
	public void removeUserFromGroup(final Transaction pTransaction, final int pPersonId,
	                                final UserGroup pGroup) throws SQLException {
		Pair<Integer, UserGroup> ugPair = Pair.of(pPersonId, pGroup);
		update(pTransaction, "delete from GroupMember where groupID = ? and memberID = ?", ugPair,
		       new WriteableMapper<Pair<Integer, UserGroup>>() {
			       @Override
			       public void write(final Pair<Integer, UserGroup> pObject,
			                         final PreparedStatement pStatement) throws SQLException {
				       pStatement.setInt(1, pObject.getValue().getId());
				       pStatement.setInt(2, pObject.getKey());
			       }
		       });
	}

	/**
	 * Runs the transactional removal inside a transaction from mContentManager.
	 */
	public void removeUserFromGroup(final int pPersonId, final UserGroup pGroup) throws SQLException {
		mContentManager.doTransaction(new TransactionOperation() {
			@Override
			public void execute(final Transaction t) throws SQLException {
				removeUserFromGroup(t, pPersonId, pGroup);
			}
		});
	}

	/**
	 * Searches group names within one publication using SQL LIKE, after turning each asterisk into
	 * a percent sign: "news*" becomes "news%" and matches any name starting with news. Other LIKE
	 * wildcards in pQuery pass through unchanged.
	 */
	public List<UserGroup> search(final Transaction pTransaction, final String pQuery,
	                              final int pPublicationId) throws SQLException {
		final int groupType = mEntityManager.getEntityType(pTransaction, "Group");
		final String query = pQuery.replaceAll("\\*", "%");
		List<UserGroup> groups = select(pTransaction,
		                                String.format("select referenceID from ReferenceEntity where genericName "
				                                              + "like ? and codeID = ? and publicationID = ?"),
		                                new Selector() {
			                                @Override
			                                public void select(final PreparedStatement pStatement) throws
			                                                                                       SQLException {
				                                pStatement.setString(1, query);
				                                pStatement.setInt(2, groupType);
				                                pStatement.setInt(3, pPublicationId);
			                                }
		                                },
		                                new ReadableMapper<UserGroup>() {
			                                // Each matched row is loaded as a full UserGroup
			                                // through getUserGroup in the same transaction.
			                                @Override
			                                public UserGroup read(final ResultSet pResultSet) throws
			                                                                                  SQLException {
				                                int groupId = pResultSet.getInt("referenceID");
				                                return getUserGroup(pTransaction, groupId);
			                                }
		                                });
		return groups;
	}

	/**
	 * Runs the transactional search inside a transaction from mContentManager and returns the
	 * stored list.
	 */
	public List<UserGroup> search(final String pQuery, final int pPublicationId) throws SQLException {
		final AtomicReference<List<UserGroup>> groups = new AtomicReference<List<UserGroup>>();
		mContentManager.doTransaction(new TransactionOperation() {
			@Override
			public void execute(Transaction t) throws SQLException {
				groups.set(search(t, pQuery, pPublicationId));
			}
		});

		return groups.get();
	}

	/**
	 * Binds a group's id as the first parameter; used by deleteGroup.
	 */
	private static class GroupIdMapper implements WriteableMapper<UserGroup> {
		@Override
		public void write(UserGroup pObject, PreparedStatement pStatement) throws SQLException {
			pStatement.setInt(1, pObject.getId());
		}
	}

	/**
	 * Returns the groupID of every GroupMember row whose memberID equals the argument, through the
	 * select overload that takes no Transaction.
	 */
	public List<Integer> getMemberShipsForGroup(final int pGroupId) throws SQLException {
		return select("select groupID from GroupMember where memberID = ? ", new Selector() {
			@Override
			public void select(PreparedStatement pStatement) throws SQLException {
				pStatement.setInt(1, pGroupId);
			}
		}, new IntegerReadableMapper());
	}

	/**
	 * Runs a query in its own transaction and reports true when at least one GroupMember row links
	 * the member to the group.
	 */
	public boolean isMember(int pMember, int pGroupId) throws SQLException {
		final AtomicBoolean isMember = new AtomicBoolean();
		this.mContentManager.doTransaction(new QueryTransactionOperation() {
			@Override
			protected void process(final ResultSet pResultSet) throws SQLException {
				// Only the first call to next is checked, so duplicate link rows make no
				// difference.
				isMember.set(pResultSet.next());
			}

			@Override
			protected void populate(PreparedStatement pStatement) throws SQLException {
				// Binding order follows the SQL: group id first, member id second.
				pStatement.setInt(1, pGroupId);
				pStatement.setInt(2, pMember);
			}

			@Override
			protected String createSQL() {
				return "SELECT * FROM GroupMember where groupID = ? and memberID = ?";
			}
		});
		return isMember.get();
	}

}
