/*
 * Manages user accounts, person records, article links and named login tokens in the database.
 * Each operation is an inner TransactionOperation whose execute method does the SQL and leaves its
 * result in a field. The public methods either run that action at once inside a Transaction the
 * caller passes in, or hand it to ContentManager's doTransaction or doQuery and then read the
 * field. Tokens come from one SecureRandom shared by all creations. Sweeps of expired tokens are
 * throttled through one shared timestamp, so at most one sweep starts per minute.
 */
package neo.xredsys.content.person;

import com.drasatia.auth.Realm;
import com.drasatia.nursery.Inject;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;

import neo.dbaccess.CompositeTransactionOperation;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.xredsys.Person;
import neo.xredsys.ReferenceEntity;
import neo.xredsys.User;
import neo.xredsys.UserAuthToken;
import neo.xredsys.api.PersonImpl;
import neo.xredsys.content.AbstractManager;
import neo.xredsys.content.ContentManager;
import neo.xredsys.content.entity.EntityManager;
import neo.xredsys.dao.PersonDao;
import neo.xredsys.dao.TypeDao;
import neo.xredsys.persistent.PersistentFactory;
import neo.xredsys.services.fossil.Fossil;

public class PersonManager extends AbstractManager
{
  /**
   * Source of the random longs that generateAuthToken joins into token strings.
   */
  private Random random = new SecureRandom();
  /**
   * Wall-clock milliseconds of the last expired-token sweep; timeToCleanUpAuthTokens reads it and
   * moves it forward.
   */
  private long mLastUserAuthTokenCleanup;

  @Inject private ContentManager mContentManager;
  @Inject private EntityManager mEntityManager;
  @Inject private PersonDao mPersonDao;
  @Inject private TypeDao mUserStatusDao;

  {
    // The clock starts when the manager is built, so the first sweep can begin only a minute after
    // construction.
    mLastUserAuthTokenCleanup = System.currentTimeMillis();
  }

  @Override
  protected void startService() throws Exception
  {
    // Each injected collaborator is checked before the base service starts, since every lookup
    // below goes through one of them.
    validateNotNull(mContentManager, "contentManager");
    validateNotNull(mEntityManager, "entityManager");
    validateNotNull(mPersonDao, "personDao");
    validateNotNull(mUserStatusDao, "userStatusDao");

    super.startService();
  }

  /**
   * Status lookups go to the type DAO: an ID to its name here, a name to its ID in
   * getUserStatusID, and the whole name-to-ID map in the no-argument form.
   */
  public String getUserStatus(int id)
  {
    return mUserStatusDao.getType(id);
  }

  public Map<String, Integer> getUserStatus()
  {
    return mUserStatusDao.getTypes();
  }

  public int getUserStatusID(String pStatus)
  {
    return mUserStatusDao.getType(pStatus);
  }

  /*
   * Insert User
   */

  public class InsertUserAction implements TransactionOperation
  {
    /**
     * The user row to be written; execute may set its status.
     */
    User mUser;

    public InsertUserAction(User pUser)
    {
      mUser = pUser;
    }

    public void execute(Transaction t) throws SQLException
    {
      // A user with no status ID is stored as "enabled", and this is set before any column is
      // chosen.
      if (mUser.getStatusIDBD() == null)
        mUser.setStatus("enabled");

      Fossil fossil = t.getIntrospector().getFossil(mUser.getClass());

      // Five columns are always written. lastLogin and lastFailedLoginAttempt are added only when
      // non-null, so a fresh user with neither date gets a five-column insert.
      Vector<String> cols = new Vector<String>();
      cols.addElement("userIDBD");
      cols.addElement("statusIDBD");
      cols.addElement("statusChange");
      cols.addElement("failedLoginAttempts");
      cols.addElement("lastPasswordChange");

      if (mUser.getLastLogin() != null)
        cols.addElement("lastLogin");

      if (mUser.getLastFailedLoginAttempt() != null)
        cols.addElement("lastFailedLoginAttempt");

      fossil.insert(mUser, asArray(cols), t.getConnection());
    }
  }

  /**
   * Runs the insert at once in the caller's transaction, not through ContentManager, so it commits
   * or rolls back with whatever else that transaction holds.
   */
  public void insertUser(Transaction t, User pUser) throws SQLException
  {
    InsertUserAction action = new InsertUserAction(pUser);
    action.execute(t);
  }

  /*
   * Update User
   */

  public class UpdateUserAction implements TransactionOperation
  {
    User mUser;

    public UpdateUserAction(User pUser)
    {
      mUser = pUser;
    }

    public void execute(Transaction t) throws SQLException
    {
      // A user ID of -1 marks a user not yet stored, so it is inserted in the same transaction.
      // Any other ID is updated using the same column rules as the insert.
      if (mUser.getUserID() == -1)
      {
        insertUser(t, mUser);
      } else
      {
        Fossil fossil = t.getIntrospector().getFossil(mUser.getClass());

        Vector<String> cols = new Vector<String>();
        cols.addElement("userIDBD");
        cols.addElement("statusIDBD");
        cols.addElement("statusChange");
        cols.addElement("failedLoginAttempts");
        cols.addElement("lastPasswordChange");

        if (mUser.getLastLogin() != null)
          cols.addElement("lastLogin");

        if (mUser.getLastFailedLoginAttempt() != null)
          cols.addElement("lastFailedLoginAttempt");

        fossil.update(mUser, asArray(cols), t.getConnection());
      }
    }
  }

  /**
   * Runs through ContentManager.doTransaction, so one call covers both the insert path and the
   * update path.
   */
  public void updateUser(User pUser) throws SQLException
  {
    UpdateUserAction action = new UpdateUserAction(pUser);
    mContentManager.doTransaction(action);
  }

  /*
   * Get User
   */

  public class GetUserAction implements TransactionOperation
  {
    User mUser;
    /**
     * The requested ID is kept apart from mUser, because execute replaces mUser with the select
     * result and that result may be null.
     */
    int mUserID = -1;

    public GetUserAction(int pUserID)
    {
      // mUser starts as a probe that holds only the ID, which the select uses as its key.
      mUser = PersistentFactory.createUser();
      mUser.setUserID(pUserID);
      mUserID = pUserID;
    }

    public void execute(Transaction t) throws SQLException
    {
      Fossil fossil = t.getIntrospector().getFossil(mUser.getClass());
      mUser = (User) fossil.select(mUser, t.getConnection());

      // User was not found by its primary key; check that it exists
      // as a reference entity before creating an account for it

      if (mUser == null)
      {
        // If the ID exists as a reference entity, an enabled user is built and inserted in the
        // same transaction, so the caller gets a new account. If it does not exist, mUser stays
        // null and getUser returns null.
        ReferenceEntity re = getEntityManager().getReferenceEntity(t, mUserID);
        if (re != null)
        {
          mUser = PersistentFactory.createUser();
          mUser.setUserID(mUserID);
          mUser.setStatus("enabled");

          insertUser(t, mUser);
        }
      }
    }
  }

  /**
   * Runs the action through doQuery. The overload below runs it directly in the caller's
   * transaction, so any account it creates joins that transaction.
   */
  public User getUser(int pUserID) throws SQLException
  {
    GetUserAction action = new GetUserAction(pUserID);
    mContentManager.doQuery(action);
    return action.mUser;
  }

  public User getUser(Transaction t, int pUserID) throws SQLException
  {
    GetUserAction action = new GetUserAction(pUserID);
    action.execute(t);
    return action.mUser;
  }

  /*
   * Persons
   */

  public void deletePersons(Transaction t, int pPublicationID)
      throws SQLException
  {
    // Removes the reference entities of type "Person" that belong to the given publication.
    getEntityManager().deleteReferenceEntities(t, "Person", pPublicationID);
  }

  public Person getPerson(int personID) throws SQLException
  {
    return mPersonDao.getPerson(personID);
  }

  public neo.xredsys.api.Person getPerson(Transaction pTransaction, int pPersonID) throws SQLException
  {
    // Wraps the DAO's person in the API PersonImpl type; the int-only overload returns the DAO's
    // Person as it is.
    return new PersonImpl(mPersonDao.getPerson(pTransaction, pPersonID));
  }

  /**
   * Builds a new Person from the source's user name, password and attributes, appending its email
   * addresses to the new person's list. Login realms are set only when the source has at least
   * one. EntityManager.copy then carries over the entity fields.
   */
  public Person copy(Person pPerson)
  {
    Person person = new Person();
    person.setUserName(pPerson.getUserName());
    person.setPassword(pPerson.getPassword());
    person.setAttributes(pPerson.getAttributes());
    person.getEmailAddresses().addAll(pPerson.getEmailAddresses());

    Realm[] realms = pPerson.getLoginRealms();
    if (realms != null && realms.length > 0)
      person.setLoginRealms(realms);

    mEntityManager.copy(pPerson, person);

    return person;
  }

  /*
   * Persons - Relations
   */

  public int[] getArticles(Transaction t, int personID, int roleID) throws SQLException
  {
    // Runs in the caller's transaction; the overload below opens its own transaction through
    // ContentManager.
    GetArticlesAction gaa = new GetArticlesAction(personID, roleID);
    gaa.execute(t);
    return gaa.articles;
  }

  public int[] getArticles(int personID, int roleID) throws SQLException
  {
    GetArticlesAction gaa = new GetArticlesAction(personID, roleID);
    mContentManager.doTransaction(gaa);
    return gaa.articles;
  }

  class GetArticlesAction implements TransactionOperation
  {
    int[] articles;
    int personID;
    int roleID;

    public GetArticlesAction(int personID, int roleID)
    {
      this.personID = personID;
      this.roleID = roleID;
    }

    public void execute(Transaction t) throws SQLException
    {
      // The IDs are ints joined straight into the SQL. DISTINCT keeps an article once, even when
      // the person holds the role on it through several rows.
      String sql = "select distinct articleID from PersonArticleRole"
          + " where referenceID=" + personID + " and codeID =" + roleID;

      Statement stmt = null;

      try
      {
        stmt = t.getConnection().createStatement();

        ResultSet rs = stmt.executeQuery(sql);

        Vector values = new Vector();
        while (rs.next())
        {
          values.addElement(rs.getInt(1));
        }

        // An empty result gives a zero-length array, not null, so callers can loop over it without
        // a check.
        articles = new int[values.size()];
        for (int i = 0; i < values.size(); i++)
        {
          articles[i] = ((Integer) values.elementAt(i)).intValue();
        }

      } finally
      {
        // The statement is closed in finally, whether the query succeeds or throws.
        if (stmt != null)
          stmt.close();
      }
    }
  }

  class GetUsersAction implements TransactionOperation
  {
    int[] users;
    int status;

    public GetUsersAction(int status)
    {
      this.status = status;
    }

    public void execute(Transaction t) throws SQLException
    {
      // Gives the referenceID of every UserInfo row whose statusID equals the value bound as a
      // BigDecimal.
      String sql = "SELECT referenceID FROM UserInfo where statusID=?";
      PreparedStatement stmt = null;

      try
      {
        stmt = t.getConnection().prepareStatement(sql);
        stmt.setBigDecimal(1, BigDecimal.valueOf(status));

        ResultSet rs = stmt.executeQuery();

        ArrayList list = new ArrayList();

        while (rs.next())
        {
          Integer id = rs.getInt(1);
          list.add(id);
        }

        // The array is sized to the list and filled in iteration order, so it keeps the database's
        // row order.
        users = new int[list.size()];
        Iterator it = list.iterator();

        {

          for (int i = 0; it.hasNext(); i++)
          {
            users[i] = ((Integer) it.next()).intValue();
          }
        }

      } finally
      {
        if (stmt != null)
          stmt.close();
      }
    }
  }

  /**
   * Gives an empty array when no user has the status.
   */
  public int[] getUsers(int status) throws SQLException
  {
    GetUsersAction gua = new GetUsersAction(status);
    mContentManager.doTransaction(gua);
    return gua.users;
  }

  /*
   * Persons - UserAuthTokens
   */

  class GetUserAuthTokenAction implements TransactionOperation
  {
    /**
     * Probe holding the user ID and token name. After execute it holds the first matching stored
     * token, or null.
     */
    UserAuthToken mUserAuthToken = PersistentFactory.createUserAuthToken();

    public GetUserAuthTokenAction(int pUserID, String pName)
    {
      mUserAuthToken.setReferenceID(pUserID);
      mUserAuthToken.setName(pName);
    }

    public void execute(Transaction t) throws SQLException
    {
      Fossil fossil = t.getIntrospector().getFossil(mUserAuthToken.getClass());

      // The keys are property names: referenceIDBD is the BigDecimal form of the user ID set
      // above.
      Hashtable where = new Hashtable();
      where.put("referenceIDBD", mUserAuthToken.getReferenceIDBD());
      where.put("name", mUserAuthToken.getName());

      Object[] objects = fossil.select(where, true, t.getConnection());
      // If no row matches, the result is null. Otherwise only the first match is used.
      if (objects.length == 0)
      {
        mUserAuthToken = null;

      } else
      {
        mUserAuthToken = (UserAuthToken) objects[0];
      }
    }
  }

  public UserAuthToken getUserAuthToken(int pUserID, String pAuthTokenName)
      throws SQLException
  {
    GetUserAuthTokenAction action = new GetUserAuthTokenAction(pUserID,
        pAuthTokenName);
    mContentManager.doQuery(action);
    return action.mUserAuthToken;
  }

  /*
   * Create UserAuthToken
   */

  class CreateUserAuthTokenAction implements TransactionOperation
  {
    /**
     * The token string is generated in the constructor, so it is already in the object that
     * createUserAuthToken returns.
     */
    UserAuthToken mUserAuthToken = PersistentFactory.createUserAuthToken();

    public CreateUserAuthTokenAction(int pUserID, String pName,
        Timestamp pExpireDate)
    {
      mUserAuthToken.setReferenceID(pUserID);
      mUserAuthToken.setName(pName);
      mUserAuthToken.setExpireDate(pExpireDate);
      mUserAuthToken.setToken(generateAuthToken());
    }

    public void execute(Transaction t) throws SQLException
    {
      Fossil fossil = t.getIntrospector().getFossil(mUserAuthToken.getClass());

      // Exactly these four properties are inserted.
      String[] cols =
      { "referenceIDBD", "name", "expireDate", "token" };
      fossil.insert(mUserAuthToken, cols, t.getConnection());
    }
  }

  public UserAuthToken createUserAuthToken(int pUserID, String pAuthTokenName,
      Date pExpireDate) throws SQLException
  {
    // pExpireDate must not be null, since getTime is called on it.
    Timestamp timestamp = new Timestamp(pExpireDate.getTime());

    CreateUserAuthTokenAction action = new CreateUserAuthTokenAction(pUserID,
        pAuthTokenName, timestamp);
    // The delete of any token with the same user and name is wrapped with the insert into one
    // operation run by doTransaction.
    mContentManager.doTransaction(new CompositeTransactionOperation(
        new DeleteUserAuthTokenAction(pUserID, pAuthTokenName), action));

    // The sweep runs only if a minute has passed since the last one. Otherwise this call adds no
    // query.
    deleteExpiredAuthTokens();

    return action.mUserAuthToken;
  }

  /*
   * Delete UserAuthToken
   */

  class DeleteUserAuthTokenAction implements TransactionOperation
  {
    /**
     * Only the user ID and name are set; they become the match criteria for the delete.
     */
    UserAuthToken mUserAuthToken;
    /**
     * Stays -1 until execute runs, then holds the number of rows deleted.
     */
    int mRowCount = -1;

    public DeleteUserAuthTokenAction(int pUserID, String pName)
    {
      mUserAuthToken = PersistentFactory.createUserAuthToken();
      mUserAuthToken.setReferenceID(pUserID);
      mUserAuthToken.setName(pName);
    }

    public void execute(Transaction t) throws SQLException
    {
      Fossil fossil = t.getIntrospector().getFossil(mUserAuthToken.getClass());

      Hashtable where = new Hashtable();
      where.put("referenceIDBD", mUserAuthToken.getReferenceIDBD());
      where.put("name", mUserAuthToken.getName());

      mRowCount = fossil.delete(where, true, t.getConnection());
    }
  }

  /**
   * Gives 0 when no token matches the user and name.
   */
  public int deleteUserAuthToken(int pUserID, String pAuthTokenName)
      throws SQLException
  {
    DeleteUserAuthTokenAction action = new DeleteUserAuthTokenAction(pUserID,
        pAuthTokenName);
    mContentManager.doQuery(action);
    return action.mRowCount;
  }

  /*
   * Get UserAuthToken Names
   */

  class GetUserAuthTokenNamesAction implements TransactionOperation
  {
    UserAuthToken[] mUserAuthTokens;
    /**
     * Probe carrying only the user ID, so every token of the user matches, whatever its name.
     */
    UserAuthToken mUserAuthToken = PersistentFactory.createUserAuthToken();

    public GetUserAuthTokenNamesAction(int pUserID)
    {
      mUserAuthToken.setReferenceID(pUserID);
    }

    public void execute(Transaction t) throws SQLException
    {
      Fossil fossil = t.getIntrospector().getFossil(mUserAuthToken.getClass());

      Hashtable where = new Hashtable();
      where.put("referenceIDBD", mUserAuthToken.getReferenceIDBD());

      Object[] objects = fossil.select(where, true, t.getConnection());
      mUserAuthTokens = new UserAuthToken[objects.length];
      for (int i = 0; i < objects.length; i++)
      {
        mUserAuthTokens[i] = (UserAuthToken) objects[i];
      }
    }
  }

  /**
   * Gives the names in select order, and an empty collection when the user has no tokens.
   */
  public Collection getUserAuthTokenNames(int pUserID) throws SQLException
  {
    GetUserAuthTokenNamesAction action = new GetUserAuthTokenNamesAction(pUserID);
    mContentManager.doQuery(action);

    return getAuthTokenNames(action.mUserAuthTokens);
  }

  @SuppressWarnings("unchecked")
  private Collection getAuthTokenNames(UserAuthToken[] userAuthTokens)
  {
    // A null array gives a null result. That happens only when the query action never filled its
    // field.
    if (userAuthTokens == null)
      return null;

    List list = new ArrayList();
    for (int i = 0; i < userAuthTokens.length; i++)
    {
      list.add(userAuthTokens[i].getName());
    }

    return list;
  }

  /*
   * Get UserAuthToken Expire Date
   */

  class GetUserAuthTokenExpireDateAction implements TransactionOperation
  {
    UserAuthToken mUserAuthToken = PersistentFactory.createUserAuthToken();

    /**
     * Stays null when no token matches, and the public method then returns that null.
     */
    Timestamp mUserAuthTokenExpireDate;

    public GetUserAuthTokenExpireDateAction(int pUserID, String pName)
    {
      mUserAuthToken.setReferenceID(pUserID);
      mUserAuthToken.setName(pName);
    }

    public void execute(Transaction t) throws SQLException
    {
      Fossil fossil = t.getIntrospector().getFossil(mUserAuthToken.getClass());

      Hashtable where = new Hashtable();
      where.put("referenceIDBD", mUserAuthToken.getReferenceIDBD());
      where.put("name", mUserAuthToken.getName());

      Object[] objects = fossil.select(where, true, t.getConnection());
      if (objects.length == 0)
      {
        mUserAuthToken = null;

      } else
      {
        mUserAuthToken = (UserAuthToken) objects[0];
        mUserAuthTokenExpireDate = mUserAuthToken.getExpireDate();
      }
    }
  }

  public Date getUserAuthTokenExpireDate(int pUserID, String pAuthTokenName)
      throws SQLException
  {
    GetUserAuthTokenExpireDateAction action = new GetUserAuthTokenExpireDateAction(
        pUserID, pAuthTokenName);
    mContentManager.doQuery(action);
    return action.mUserAuthTokenExpireDate;
  }

  /*
   * Generate Auth Token
   */

  private String generateAuthToken()
  {
    // Joins three non-negative random longs written in base 36, each up to 13 characters. The
    // length varies because leading zeros are not padded: a value of 35 adds only "z".
    return Long.toString(Math.abs(random.nextLong()), 36)
        + Long.toString(Math.abs(random.nextLong()), 36)
        + Long.toString(Math.abs(random.nextLong()), 36);
  }

  /*
   * Delete Expired UserAuthTokens
   */

  class DeleteExpiredUserAuthTokensAction implements TransactionOperation
  {
    UserAuthToken mUserAuthToken;
    int mRowCount = -1;

    public DeleteExpiredUserAuthTokensAction()
    {
      mUserAuthToken = PersistentFactory.createUserAuthToken();
    }

    public void execute(Transaction t) throws SQLException
    {
      Fossil fossil = t.getIntrospector().getFossil(mUserAuthToken.getClass());

      // The table and column names come from the Fossil mapping of the expireDate property. Rows
      // with an expiry strictly before now are deleted.
      String sql = "delete from " + fossil.getTableName() + " where "
          + fossil.getColumnFromProperty("expireDate").getColumnName() + "< ?";

      PreparedStatement statement = null;
      Connection connection = t.getConnection();
      try
      {
        // execute
        statement = connection.prepareStatement(sql);
        // "Now" is the application clock, bound as a parameter, not the database's clock.
        statement.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
        mRowCount = statement.executeUpdate();

        if (mLogger.isDebugEnabled())
          mLogger.debug("deleted " + mRowCount + " expired auth tokens");
      } finally
      {
        if (statement != null)
          statement.close();
      }
    }
  }

  /**
   * Runs the sweep through doQuery only when the one-minute throttle allows it.
   */
  public void deleteExpiredAuthTokens() throws SQLException
  {
    if (timeToCleanUpAuthTokens())
    {
      DeleteExpiredUserAuthTokensAction action = new DeleteExpiredUserAuthTokensAction();
      mContentManager.doQuery(action);
    }
  }

  /*
   * Is Auth Token Valid
   */

  class IsAuthTokenValidAction implements TransactionOperation
  {
    private final int mUserID;
    private final String mToken;
    protected boolean mValid = false;

    public IsAuthTokenValidAction(int pUserID, String pToken)
    {
      mUserID = pUserID;
      mToken = pToken;
    }

    public void execute(Transaction t) throws SQLException
    {
      // A token counts only if the user, the exact token string and an expiry at or after now all
      // match. An expired token that has not yet been swept is still rejected.
      String sql = "select tokenID from UserAuthToken "
          + "where referenceID = ? and token = ? and expireDate >= ?";
      PreparedStatement stmt = null;
      try
      {
        stmt = t.getConnection().prepareStatement(sql);
        stmt.setBigDecimal(1, new BigDecimal(mUserID));
        stmt.setString(2, mToken);
        stmt.setTimestamp(3, new Timestamp(System.currentTimeMillis()));

        ResultSet rs = stmt.executeQuery();
        // One matching row is enough to return true, so duplicates make no difference.
        if (rs.next())
          mValid = true;

      } finally
      {
        if (stmt != null)
          stmt.close();
      }
    }
  }

  public boolean isUserAuthTokenValid(int pUserID, String pToken)
      throws SQLException
  {
    IsAuthTokenValidAction action = new IsAuthTokenValidAction(pUserID, pToken);
    mContentManager.doQuery(action);
    return action.mValid;
  }

  /*
   * Check Clean Up
   */

  private boolean timeToCleanUpAuthTokens()
  {
    // The window is 60000 ms. If the last sweep was at 1,000,000, then now = 1,060,001 passes,
    // while now = 1,060,000 fails because the test is strict.
    boolean cleanUp = (mLastUserAuthTokenCleanup + 60000) < System.currentTimeMillis();

    if (cleanUp)
    {
      // The timestamp moves before the sweep runs. If the sweep then throws, the next attempt
      // still waits a full minute.
      mLastUserAuthTokenCleanup = System.currentTimeMillis();
    }

    return cleanUp;
  }
}
