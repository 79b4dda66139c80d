/*
 * Stores per-person realm entries, each holding a realm name, an algorithm name and a hash, in the
 * UserRealm table. Lookups go by person id or by username through a join with Person, and return
 * null when the person has no rows. Saving replaces all of a person's rows with those the Person
 * generates from the RealmRegistry, so setRealmRegistry must be called first. UserRealmMapper both
 * reads rows into UserRealm objects and binds them for the insert.
 */
package neo.xredsys.dao;

import com.drasatia.auth.Algorithm;
import com.drasatia.auth.Realm;
import com.drasatia.auth.RealmRegistry;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.Person;
import neo.xredsys.UserRealm;
import neo.xredsys.UserRealms;

public class UserRealmsDao extends AbstractDao {

	private static final String TABLE_NAME = "UserRealm";
	private RealmRegistry mRealmRegistry;

	public void setRealmRegistry(final RealmRegistry pRealmRegistry) {
		mRealmRegistry = pRealmRegistry;
	}

	@Override
	protected String getTableName() {
		return TABLE_NAME;
	}

	public UserRealms getUserRealms(Person pPerson) throws SQLException {
		return getUserRealms(pPerson.getReferenceID());
	}

	public UserRealms getUserRealms(final String pUsername) throws SQLException {
		final AtomicReference<UserRealms> realms = new AtomicReference<UserRealms>();
		mContentManager.doTransaction(new TransactionOperation() {
			@Override
			public void execute(final Transaction t) throws SQLException {
				realms.set(getUserRealms(t, pUsername));
			}
		});
		return realms.get();
	}

	/**
	 * The person id for the result is taken from the first row; an empty result gives null.
	 */
	private UserRealms getUserRealms(final Transaction pTransaction, final String pUsername) throws SQLException {
		List<UserRealm> realms = select(pTransaction,
		                                "select ur.personID, ur.realm, ur.algorithm, ur.hash from UserRealm ur, Person p where ur.personID "
		                                + "= p.personID and p.username = ?", new UsernameSelector(pUsername),
		                                new UserRealmMapper());
		if (!realms.isEmpty()) {
			return new UserRealms(realms.get(0).getPersonId(), realms);
		}
		return null;
	}

	public UserRealms getUserRealms(final Transaction pTransaction, final Person pPerson) throws SQLException {
		return getUserRealms(pTransaction, pPerson.getReferenceID());
	}

	public UserRealms getUserRealms(final int pPersonId) throws SQLException {
		final AtomicReference<UserRealms> realms = new AtomicReference<UserRealms>();
		mContentManager.doTransaction(new TransactionOperation() {
			@Override
			public void execute(final Transaction t) throws SQLException {
				realms.set(getUserRealms(t, pPersonId));
			}
		});
		return realms.get();
	}

	/**
	 * Returns null rather than an empty UserRealms when no row matches the person id.
	 */
	public UserRealms getUserRealms(final Transaction pTransaction, final int pPersonId) throws SQLException {
		List<UserRealm> realms = select(pTransaction,
		                                "select personID, realm, algorithm, hash from UserRealm where personID = "
		                                + "?", new PersonDao.PersonIdSelector(pPersonId), new UserRealmMapper());
		if (!realms.isEmpty()) {
			return new UserRealms(pPersonId, realms);
		}
		return null;
	}

	public void saveUserRealms(final Person pPerson) throws SQLException {
		mContentManager.doTransaction(new TransactionOperation() {
			@Override
			public void execute(Transaction pTransaction) throws SQLException {
				saveUserRealms(pTransaction, pPerson);
			}
		});
	}

	/**
	 * Only a non-null, non-empty set of generated realms triggers the delete and the inserts.
	 * Otherwise the stored rows are left as they are.
	 */
	public void saveUserRealms(Transaction pTransaction, final Person pPerson) throws SQLException {
		final UserRealms realms = pPerson.generateUserRealms(mRealmRegistry);
		if (realms != null && realms.iterator().hasNext()) {
			// Delete old first
			deleteUserRealms(pTransaction, pPerson);
			//Save
			for (UserRealm realm : realms) {
				update(pTransaction, "insert into UserRealm(realm, algorithm, hash, personID) values(?,?,?,?)", realm,
				       new UserRealmMapper());
			}
		}
	}

	public void deleteUserRealms(final Transaction pTransaction, final Person pPerson) throws SQLException {
		update(pTransaction, "delete from UserRealm where personID = ?", pPerson,
		       new PersonDao.PersonIDMapper());
	}

	/**
	 * Binds the username to the first placeholder of the join query.
	 */
	private static class UsernameSelector implements Selector {
		private final String mUsername;

		public UsernameSelector(final String pUsername) {
			mUsername = pUsername;
		}

		@Override
		public void select(final PreparedStatement pStatement) throws SQLException {
			pStatement.setString(1, mUsername);
		}
	}

	private static class UserRealmMapper implements Mapper<UserRealm> {

		@Override
		public UserRealm read(final ResultSet pResultSet) throws SQLException {
			// A stored name that is not an Algorithm constant leaves the algorithm null instead of
			// failing the read.
			String algorithmString = pResultSet.getString("algorithm");
			Algorithm algorithm = null;
			try {
				algorithm = Algorithm.valueOf(algorithmString);
			} catch (IllegalArgumentException e) {
				// Do nothing
			}
			return new UserRealm(pResultSet.getInt("personID"), algorithm, pResultSet.getString("hash"),
			                     new Realm(pResultSet.getString("realm")));
		}

		@Override
		public void write(final UserRealm pObject, final PreparedStatement pStatement) throws SQLException {
			// Parameter positions follow the insert's column list: realm, algorithm, hash,
			// personID.
			pStatement.setString(1, pObject.getRealm().getName());
			pStatement.setString(2, pObject.getAlgorithm().name());
			pStatement.setString(3, pObject.getHash());
			pStatement.setInt(4, pObject.getPersonId());
		}
	}
}
