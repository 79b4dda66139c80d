/*
 * Loads, saves and deletes people kept in the Person table together with their shared
 * reference-entity data, email rows and login realms. Each public read or write either goes
 * through the content manager's doQuery or doTransaction or takes a caller's Transaction, and the
 * wrapping forms delegate to the Transaction forms so one transaction covers every step. Selectors
 * bind a query's ? parameters and mappers turn rows into objects or bind an object's fields, with
 * one PersonMapper shared for Person columns. startService must succeed first, since the entity
 * manager it checks is called on every load, save and delete.
 */
package neo.xredsys.dao;

import com.drasatia.auth.Realm;

import java.io.StringReader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import neo.dbaccess.AbstractTransactionOperation;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.EmailAddress;
import neo.xredsys.Person;
import neo.xredsys.ReferenceEntity;
import neo.xredsys.content.entity.EntityManager;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Data Access Object for reading, saving and deleting {@code Person} records.
 */
public class PersonDao extends AbstractDao {

    /**
     * Table of the shared reference-entity rows; it is both this DAO's table name and the table
     * aliased r in the person queries.
     */
    private static final String TABLE_NAME = "ReferenceEntity";
    /**
     * Reads only the three Person columns that PersonMapper.read expects; each caller appends its
     * own join and where clause.
     */
    private static final String SELECT_ONE = "select p.personID, p.username, p.attributes from Person p";
    private EntityManager mEntityManager;
    /**
     * Holds no state, so one instance serves every load and both the update and the insert in
     * savePerson.
     */
    private final PersonMapper mMapper = new PersonMapper();

    public void setEntityManager(EntityManager pEntityManager) {
        mEntityManager = pEntityManager;
    }

    public void setUserRealmsDao(UserRealmsDao pUserRealmsDao) {
        mUserRealmsDao = pUserRealmsDao;
    }

    public EntityManager getEntityManager() {
        return mEntityManager;
    }

    public UserGroupDao getUserGroupDao() {
        return mUserGroupDao;
    }

    public void setUserGroupDao(UserGroupDao pUserGroupDao) {
        mUserGroupDao = pUserGroupDao;
    }

    public AccessControlListDAO getAccessControlListDao() {
        return mAccessControlListDao;
    }

    public void setAccessControlListDao(AccessControlListDAO pAccessControlListDao) {
        mAccessControlListDao = pAccessControlListDao;
    }

    @Override
    public void startService() throws Exception {
        // The checks run after the superclass has started; the group and ACL DAOs are not checked
        // here, although deletePerson calls both.
        super.startService();

        if (mUserRealmsDao == null) {
            throw new IllegalStateException("No user realms dao set.");
        }

        if (mEntityManager == null) {
            throw new IllegalStateException("No Entity manager set");
        }
    }

    /**
     * Used only by getPersons: selects Person columns plus reference-entity columns from a join
     * that FindPersonsTransactionOperation narrows with its WHERE clause, while PersonMapper reads
     * only the first three columns.
     */
    private String mSelectSQL = "select p.personID, p.username, p.attributes, r.publicationID, "
        + "r.source, r.sourceID, r.stateChange, r.state_codeID, r.codeID, r.creationDate, r.firstPublished, r.lastChanged, r.publishDate from Person p, "
        + TABLE_NAME + " r";

    private UserRealmsDao mUserRealmsDao;
    private UserGroupDao mUserGroupDao;
    private AccessControlListDAO mAccessControlListDao;

    @Override
    protected String getTableName() {
        return TABLE_NAME;
    }

    /**
     * Gets a user by name
     * @param pUsername
     * @return A {@code Person}
     * @throws SQLException
     */
    public Person getUser(String pUsername) throws SQLException {
        // The query leaves one ? that PersonUsernameSelector fills; the action then adds reference
        // data, emails and realms before the person is returned.
        GetPersonAction action = new GetPersonAction(String.format("%s where p.username = ?", SELECT_ONE),
            new PersonUsernameSelector(pUsername), mMapper);
        mContentManager.doQuery(action);
        return action.getPerson();
    }

    /**
     * Gets a user by id
     * @param pPersonId
     * @return A {@code Person}
     * @throws SQLException
     */
    public Person getPerson(int pPersonId) throws SQLException {
        GetPersonAction action = new GetPersonAction(String.format("%s where p.personID = ?", SELECT_ONE),
            new PersonIdSelector(pPersonId), mMapper);
        mContentManager.doQuery(action);
        return action.getPerson();
    }

    public Person getPerson(int pPersonId, int pPublicationId) throws SQLException {
        // Example: for person 12 in publication 4 the query ends "from Person p , ReferenceEntity
        // r where p.personID = ? and p.personID = r.referenceID and r.publicationID = ?", bound as
        // 12 then 4, so a person without a reference row in that publication is not matched.
        GetPersonAction action = new GetPersonAction(String.format("%s , %s r"
            + " where p.personID = ? and p.personID = r.referenceID and r.publicationID = ?", SELECT_ONE, TABLE_NAME),
            new PersonIdAndPublicationIdSelector(pPersonId, pPublicationId), mMapper);
        mContentManager.doQuery(action);
        return action.getPerson();
    }

    public Person getPerson(Transaction pTransaction, int pPersonId) throws SQLException {
        // Runs the action directly in the caller's transaction instead of through doQuery, so the
        // read joins the caller's work rather than starting its own.
        GetPersonAction action = new GetPersonAction(String.format("%s where p.personID = ?", SELECT_ONE),
            new PersonIdSelector(pPersonId), mMapper);
        action.execute(pTransaction);
        return action.getPerson();
    }

    /**
     * Carries one loaded person from execute to getPerson; the AtomicReference holds the result
     * until the caller reads it after the content manager has run the operation.
     */
    private class GetPersonAction implements TransactionOperation {
        private final String mQuery;
        private final Selector mSelector;
        private final ReadableMapper<Person> mMapper;
        private final AtomicReference<Person> mPersonReference = new AtomicReference<Person>();

        protected GetPersonAction(String pQuery, Selector pSelector, ReadableMapper<Person> pMapper) {
            mQuery = pQuery;
            mSelector = pSelector;
            mMapper = pMapper;
        }

        @Override
        public void execute(Transaction pTransaction) throws SQLException {
            // The row supplies only ID, username and attributes; the next three steps fill in
            // reference-entity fields, emails and login realms, and the person is stored for
            // getPerson only after all of them return.
            Person person = selectOne(pTransaction, mQuery, mSelector, mMapper);
            setReferenceEntity(pTransaction, person);
            findEmails(pTransaction, person);
            findLoginRealms(pTransaction, person);
            mPersonReference.set(person);
        }

        public Person getPerson() {
            return mPersonReference.get();
        }
    }

    private void setReferenceEntity(Transaction pT, Person pPerson) throws SQLException {
        // Looks up the reference entity by the person's ID and has the entity manager copy its
        // fields onto the person.
        ReferenceEntity referenceEntity = mEntityManager.getReferenceEntity(pT, pPerson.getReferenceID());
        mEntityManager.copy(referenceEntity, pPerson);
    }

    private void findEmails(Transaction pTransaction, Person pPerson) throws SQLException {
        List<EmailAddress> emails = select(pTransaction, "select email from PersonEmail where personId = ?",
            new EmailSelector(pPerson), new EmailAddressMapper());
        pPerson.setEmailAddresses(emails);
    }

    private void findLoginRealms(Transaction pTransaction, Person pPerson) throws SQLException {
        List<Realm> realms = select(pTransaction, "select distinct realm from UserRealm where personId = ?",
            new RealmSelector(pPerson), new RealmMapper());
        // DISTINCT keeps each realm listed once even when the person has several UserRealm rows
        // for it.
        pPerson.setLoginRealms(realms.toArray(new Realm[realms.size()]));
    }

    /**
     * Queries for a person
     * @param pEmail
     * Optional search parameter, matches the email exactly
     * @param pPublicationIds
     * Optional list of publication IDs to limit query to
     * @return A list of persons matching the given criteria
     * @throws SQLException
     */
    public List<Person> getPersons(String pEmail, List<Integer> pPublicationIds) throws SQLException {
        // Unlike getPerson, each returned person carries reference data and emails but no login
        // realms.
        FindPersonsTransactionOperation findPersons = new FindPersonsTransactionOperation(pEmail, pPublicationIds);
        getContentManager().doQuery(findPersons);
        return findPersons.mPersons;
    }

    /*
     * STORE OPERATIONS
     */
    /**
     * Deletes the given {@code Person} from the database.
     * @param pPerson
     * @throws java.sql.SQLException
     */
    public void deletePerson(final Person pPerson) throws SQLException {
        // Runs every delete step inside a single content-manager transaction.
        mContentManager.doTransaction(new TransactionOperation() {
            @Override
            public void execute(Transaction t) throws SQLException {
                deletePerson(t, pPerson);
            }
        });
    }

    /**
     * Deletes the given {@code Person} from the database.
     * @param pPerson
     * @param pT
     * @throws java.sql.SQLException
     */
    public void deletePerson(Transaction pT, Person pPerson) throws SQLException {
        // Every step keys on pPerson.getReferenceID(); the person's own rows, realms, groups,
        // tokens and ACL roles go first and the reference entity last, after every table that
        // refers to that ID.
        deleteResourceLock(pT, pPerson);
        deleteArticleRoles(pT, pPerson);
        deleteEmail(pT, pPerson);
        deletePersonAttrs(pT, pPerson);
        deleteUserInfo(pT, pPerson);
        deleteUserRealm(pT, pPerson);
        deleteGroupMembership(pT, pPerson);
        deleteUserAuthToken(pT, pPerson);
        deleteACL(pT, pPerson);
        mEntityManager.deleteReferenceEntity(pT, pPerson);
    }

    private void deleteUserAuthToken(Transaction pT, Person pPerson) throws SQLException {
        // PersonIDMapper binds the reference ID to the statement's only parameter, and the same
        // binding serves each single-parameter delete here.
        update(pT, "delete from UserAuthToken where referenceID = ?", pPerson, new PersonIDMapper());
    }

    private void deleteResourceLock(Transaction pT, Person pPerson) throws SQLException {
        update(pT, "delete from ResourceLock where personID = ?", pPerson, new PersonIDMapper());
    }

    private void deleteArticleRoles(Transaction pT, Person pPerson) throws SQLException {
        update(pT, "delete from PersonArticleRole where referenceID = ?", pPerson, new PersonIDMapper());
    }

    private void deleteEmail(Transaction pT, Person pPerson) throws SQLException {
        update(pT, "delete from PersonEmail where personID = ?", pPerson, new PersonIDMapper());
    }

    private void deletePersonAttrs(Transaction pT, Person pPerson) throws SQLException {
        update(pT, "delete from Person where personID = ?", pPerson, new PersonIDMapper());
    }

    private void deleteUserInfo(Transaction pT, Person pPerson) throws SQLException {
        update(pT, "delete from UserInfo where referenceID = ?", pPerson, new PersonIDMapper());
    }

    private void deleteUserRealm(Transaction pT, Person pPerson) throws SQLException {
        // Realm, group and ACL rows are removed by their own DAOs, using the same transaction.
        mUserRealmsDao.deleteUserRealms(pT, pPerson);
    }

    private void deleteGroupMembership(Transaction pT, Person pPerson) throws SQLException {
        mUserGroupDao.removeUserFromAllGroup(pT, pPerson.getReferenceID());
    }

    private void deleteACL(Transaction pT, Person pPerson) throws SQLException {
        mAccessControlListDao.deleteAllUserRoles(pT, pPerson.getReferenceID());
    }

    /**
     * Saves the given {@code Person} to the database.
     * @param pPerson
     * @throws java.sql.SQLException
     */
    public void savePerson(final Person pPerson) throws SQLException {
        // Runs the whole save, including emails and realms, inside a single content-manager
        // transaction.
        mContentManager.doTransaction(new TransactionOperation() {
            @Override
            public void execute(Transaction t) throws SQLException {
                savePerson(t, pPerson);
            }
        });
    }

    /**
     * Saves the given {@code Person} to the database.
     * @param pPerson
     * @param pT
     * @throws java.sql.SQLException
     */
    public void savePerson(Transaction pT, Person pPerson) throws SQLException {
        // A positive reference ID marks an existing person, so the reference entity and Person row
        // are updated; zero or a negative ID takes the insert path.
        if (pPerson.getReferenceID() > 0) {
            mEntityManager.updateReferenceEntity(pT, pPerson);
            update(pT, "update Person set username = ?, attributes = ? where personID = ?", pPerson, mMapper);
        } else {
            // The Person insert binds pPerson's reference ID as personID, so it uses whatever ID
            // pPerson holds once insertReferenceEntity returns.
            mEntityManager.insertReferenceEntity(pT, pPerson);
            update(pT, "insert into Person (username, attributes, personID) values (?, ?, ?)", pPerson, mMapper);
        }
        saveEmails(pT, pPerson);
        generateAndSavePasswordHashes(pT, pPerson);
    }

    private void saveEmails(Transaction pT, final Person pPerson) throws SQLException {
        List<EmailAddress> addresses = pPerson.getEmailAddresses();
        // Emails are replaced, not merged: all existing rows for the person are deleted and the
        // current list reinserted, so an empty list leaves the person with no email rows.
        update(pT, "delete from PersonEmail where personId = ?", pPerson, new PersonIDMapper());
        if (!addresses.isEmpty()) {
            for (EmailAddress a : addresses) {
                update(pT, "insert into PersonEmail (personId, email) values (?, ?)", a,
                    new WriteableMapper<EmailAddress>() {
                        @Override
                        public void write(EmailAddress pObject, PreparedStatement pStatement) throws SQLException {
                            // The person ID is taken from the enclosing person rather than the
                            // address, which is why this mapper is built inside the method.
                            pStatement.setInt(1, pPerson.getReferenceID());
                            pStatement.setString(2, pObject.getAddress());
                        }
                    });
            }
        }
    }

    private void generateAndSavePasswordHashes(Transaction pT, Person pPerson) throws SQLException {
        // Only persons whose isUser() is true have realm rows saved; for the rest this step writes
        // nothing and leaves existing UserRealm rows as they are.
        if (pPerson.isUser()) {
            mUserRealmsDao.saveUserRealms(pT, pPerson);
        }
    }

    /**
     * Maps {@code Person} results to object instances.
     */
    private static final class PersonMapper implements Mapper<Person> {

        @Override
        public Person read(ResultSet pResultSet) throws SQLException {
            // Only the three Person columns are read; reference-entity fields are copied on
            // afterwards by setReferenceEntity.
            Person p = new Person();
            p.setReferenceID(pResultSet.getInt("personID"));
            p.setUserName(pResultSet.getString("username"));
            p.setAttributes(MapperUtils.safeStreamToString(pResultSet.getCharacterStream("attributes"), null));
            return p;
        }

        @Override
        public void write(Person pObject, PreparedStatement pStatement) throws SQLException {
            // The order username, attributes, personID matches both the update and the insert
            // statement in savePerson, so those SQL texts must keep this parameter order.
            pStatement.setString(1, pObject.getUserName());
            // Attributes are sent as a character stream whose declared length is the string's
            // length.
            pStatement.setCharacterStream(2, new StringReader(pObject.getAttributes()), pObject.getAttributes()
                .length());
            pStatement.setInt(3, pObject.getReferenceID());
        }

    }

    private static class EmailAddressMapper implements ReadableMapper<EmailAddress> {

        @Override
        public EmailAddress read(ResultSet pResultSet) throws SQLException {
            return new EmailAddress(pResultSet.getString("email"));
        }
    }

    /**
     * EmailSelector and RealmSelector bind the same value, the person's reference ID, as parameter
     * 1.
     */
    private static class EmailSelector implements Selector {

        private final Person mPerson;

        public EmailSelector(Person pPerson) {
            mPerson = pPerson;
        }

        @Override
        public void select(PreparedStatement pStatement) throws SQLException {
            pStatement.setInt(1, mPerson.getReferenceID());
        }
    }

    private static class RealmMapper implements ReadableMapper<Realm> {

        @Override
        public Realm read(ResultSet pResultSet) throws SQLException {
            return new Realm(pResultSet.getString("realm"));
        }
    }

    private static class RealmSelector implements Selector {

        private final Person mPerson;

        public RealmSelector(Person pPerson) {
            mPerson = pPerson;
        }

        @Override
        public void select(PreparedStatement pStatement) throws SQLException {
            pStatement.setInt(1, mPerson.getReferenceID());
        }
    }

    static class PersonIdSelector implements Selector {

        private final int mPersonId;

        public PersonIdSelector(int pPersonId) {
            mPersonId = pPersonId;
        }

        @Override
        public void select(PreparedStatement pStatement) throws SQLException {
            pStatement.setInt(1, mPersonId);
        }
    }

    private static class PersonIdAndPublicationIdSelector implements Selector {

        private final int mPersonId;
        private final int mPublicationId;

        public PersonIdAndPublicationIdSelector(int pPersonId, int pPublicationId) {
            mPersonId = pPersonId;
            mPublicationId = pPublicationId;
        }

        @Override
        public void select(PreparedStatement pStatement) throws SQLException {
            pStatement.setInt(1, mPersonId);
            pStatement.setInt(2, mPublicationId);
        }
    }

    private static class PersonUsernameSelector implements Selector {

        private final String mUsername;

        public PersonUsernameSelector(String pUsername) {
            mUsername = pUsername;
        }

        @Override
        public void select(PreparedStatement pStatement) throws SQLException {
            pStatement.setString(1, mUsername);
        }
    }

    static class PersonIDMapper implements WriteableMapper<Person> {

        @Override
        public void write(Person pObject, PreparedStatement pStatement) throws SQLException {
            pStatement.setInt(1, pObject.getReferenceID());
        }
    }

    private class FindPersonsTransactionOperation extends AbstractTransactionOperation {

        private final String mEmail;
        private final String mFindSql;
        private List<Person> mPersons;
        private final List<Integer> mPublicationIds;

        public FindPersonsTransactionOperation(String pEmail, List<Integer> pPublicationIds) {
            mEmail = pEmail;
            // An empty list is treated like null, so no publication filter is added and no
            // parameters are bound for it.
            mPublicationIds = CollectionUtils.isEmpty(pPublicationIds) ? null : pPublicationIds;

            // Example: email e and IDs [3, 7] give mSelectSQL + ", PersonEmail pe WHERE p.personID
            // = r.referenceID AND pe.personID = p.personID AND pe.email = ? AND r.publicationID IN
            // (?, ?)".
            StringBuilder queryBuilder = new StringBuilder(mSelectSQL);
            if (mEmail != null) {
                queryBuilder.append(", PersonEmail pe");
            }
            queryBuilder.append(" WHERE p.personID = r.referenceID ");
            if (mEmail != null) {
                queryBuilder.append("AND pe.personID = p.personID AND pe.email = ? ");
            }
            if (mPublicationIds != null) {
                String ids = StringUtils.repeat("?", ", ", pPublicationIds.size());
                queryBuilder.append(String.format("AND r.publicationID IN (%s)", ids));
            }

            mFindSql = queryBuilder.toString();
        }

        @Override
        public void execute(Transaction transaction) throws SQLException {
            // Uses the select overload without a transaction argument, while the per-person
            // lookups below use the given transaction.
            mPersons = PersonDao.this.select(mFindSql, new Selector() {
                @Override
                public void select(PreparedStatement pStatement) throws SQLException {
                    // Parameters must be bound in the order the constructor appended them: the
                    // email first when present, then each publication ID, so the example above
                    // binds 1 = e, 2 = 3, 3 = 7.
                    int index = 1;
                    if (mEmail != null) {
                        pStatement.setString(index++, mEmail);
                    }
                    if (mPublicationIds != null) {
                        for (Integer publicationId : mPublicationIds) {
                            pStatement.setInt(index++, publicationId);
                        }
                    }
                }
            }, mMapper);

            // Each found person then needs two further lookups, one for reference-entity fields
            // and one for emails.
            for (Person person : mPersons) {
                setReferenceEntity(transaction, person);
                findEmails(transaction, person);
            }
        }
    }
}
