/*
 * Stores and loads protection domains in the ProtectionDomain table, with a cache in front of it
 * that holds each loaded domain under two keys: its numeric id as a Long and its URI context. The
 * lookups by id and by URI try the cache first, then fall back to a single-row select through the
 * row mapper, and cache the result under both keys; deleting expires both keys. The methods
 * without a Transaction argument wrap their transactional twins in a content-manager transaction
 * or query. A cache must be set before startService, since every lookup reads it.
 */
package neo.xredsys.dao;

import java.net.URI;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.util.cache.Cache;
import neo.xredsys.URIProtectionDomain;
import neo.xredsys.api.IOHashKey;
import neo.xredsys.api.IOHashKeyProtectionDomain;
import neo.xredsys.api.NoSuchObjectException;
import neo.xredsys.api.ProtectionDomain;

import org.apache.commons.lang.Validate;

public class ProtectionDomainDAO extends AbstractDao {
  private static final String TABLE_NAME = "ProtectionDomain";

  private static final String INSERT_PROTECTION_DOMAIN_SQL = "insert into ProtectionDomain (uri, type, publicationID) values(?, ?, ?)";

  private static final String UPDATE_PROTECTION_DOMAIN_SQL = "update ProtectionDomain set uri=?, type=?, publicationID=? where uri = ?";

  private static final String DELETE_PROTECTION_DOMAIN_SQL = "delete from ProtectionDomain where protectionDomainID = ?";

  private static final String SELECT_PROTECTION_DOMAIN_SQL = "select protectionDomainID, uri, type, publicationID from ProtectionDomain where protectionDomainID = ?";

  private static final String SELECT_ALL_PROTECTION_DOMAIN_SQL = "select protectionDomainID, uri, type, publicationID from ProtectionDomain";

  private static final String SELECT_PROTECTION_DOMAIN_BY_URI_SQL = "select protectionDomainID, uri, type, publicationID from ProtectionDomain where uri = ?";

  private static final String DELETE_ACL_FOR_PD_SQL = "delete from AccessControlList where protectionDomainID = ?";

  public static final String UPDATE_SEARCH_INDEX_SET_PROTECTION_DOMAIN_ID_NULL_WHERE_PROTECTION_DOMAIN_ID = "update SearchIndex set protectionDomainID = null where protectionDomainID = ?";

  /**
   * Converts between a domain and its uri, type and publicationID columns, in the order the insert
   * statement binds them.
   */
  private ProtectionDomainMapper mProtectionDomainMapper;
  /**
   * Binds only the domain id, for the statements whose single parameter is protectionDomainID.
   */
  private ProtectionDomainIdMapper mIdMapper;
  /**
   * Shared by the id and URI lookups; keys are Long ids and URI contexts, so an Integer id would
   * never match.
   */
  private Cache<Object, ProtectionDomain> cache;

  public ProtectionDomainDAO() {
    mProtectionDomainMapper = new ProtectionDomainMapper();
    mIdMapper = new ProtectionDomainIdMapper();
  }

  @Override
  protected String getTableName() {
    return TABLE_NAME;
  }

  @Override
  public void startService() throws Exception {
    super.startService();
    // Fails startup when no cache was injected, because get, add and expire all dereference it
    // without a null check.
    Validate.notNull(getCache(), "Cache is not set");
  }

  public ProtectionDomain create(final ProtectionDomain pProtectionDomain)
      throws SQLException {
    // The anonymous operation cannot assign a local variable, so this reference carries the
    // created domain out of the transaction.
    final AtomicReference<ProtectionDomain> domain = new AtomicReference<>();

    mContentManager.doTransaction(new TransactionOperation() {
      @Override
      public void execute(Transaction t) throws SQLException {
        domain.set(create(t, pProtectionDomain));
      }
    });
    return domain.get();
  }

  public ProtectionDomain create(Transaction pTransaction,
      final ProtectionDomain pProtectionDomain) throws SQLException {
    // The inherited create returns the new row's id, which get(long) then reads back, so the
    // caller receives the mapped domain and it lands in the cache.
    long protectionDomainId = create(pTransaction, INSERT_PROTECTION_DOMAIN_SQL,
        pProtectionDomain, this.mProtectionDomainMapper);

    return get(protectionDomainId);
  }

  public ProtectionDomain get(final long pId) throws SQLException {
    // The long is boxed to a Long, matching the key type that add stores ids under.
    ProtectionDomain result = getCache().getObject(pId);
    if (result != null) {
      return result;
    }
    try {
      ProtectionDomain domain = selectOne(SELECT_PROTECTION_DOMAIN_SQL,
          new Selector() {
            @Override
            public void select(PreparedStatement pStatement)
                throws SQLException {
              pStatement.setLong(1, pId);
            }
          },
          mProtectionDomainMapper);
      // Caches the row under both its id and its URI, so a later lookup by either key skips the
      // database.
      add(domain);
      return domain;
    } catch (NoSuchObjectException nsoEx) {
      if (mLogger.isDebugEnabled()) {
        mLogger.debug("No ProtectionDomain found with ID: " + pId, nsoEx);
      }

      // Rethrown with a short message of its own; the original cause is kept only in the debug
      // log.
      throw new NoSuchObjectException("No ProtectionDomain found with ID: "
          + pId);
    }
  }

  public ProtectionDomain get(Transaction pTransaction,
      final URI pProtectionDomainURI) throws SQLException {

    // Same cache as the id lookup; a URI key finds a domain loaded by either lookup, because add
    // stores both keys.
    ProtectionDomain result = this.getCache().getObject(pProtectionDomainURI);
    if (result != null) {
      return result;
    }

    try {

      result = selectOne(pTransaction, SELECT_PROTECTION_DOMAIN_BY_URI_SQL,
          new Selector() {
            @Override
            public void select(PreparedStatement pStatement)
                throws SQLException {
              pStatement.setString(1, pProtectionDomainURI.toString());
            }
          }, this.mProtectionDomainMapper);

      add(result);

      return result;

    } catch (NoSuchObjectException nsoEx) {
      if (mLogger.isDebugEnabled()) {
        this.mLogger.debug("No " + "ProtectionDomain" + " found with URI: "
            + pProtectionDomainURI, nsoEx);
      }

      throw new NoSuchObjectException("No " + "ProtectionDomain"
          + " found with URI: " + pProtectionDomainURI);
    }
  }

  public void setCache(Cache<Object, ProtectionDomain> pCache) {
    this.cache = pCache;
  }

  public Cache<Object, ProtectionDomain> getCache() {
    return this.cache;
  }

  public ProtectionDomain get(final URI pProtectionDomainURI)
      throws SQLException {

    ProtectionDomain result = this.getCache().getObject(pProtectionDomainURI);
    if (result != null) {
      return result;
    }

    // Runs the transactional URI lookup inside a content-manager query and carries its result out
    // through this reference.
    final AtomicReference<ProtectionDomain> domain = new AtomicReference<>();
    this.mContentManager.doQuery(new TransactionOperation() {
      @Override
      public void execute(Transaction t) throws SQLException {
        domain.set(get(t, pProtectionDomainURI));
      }
    });

    result = domain.get();
    // The inner lookup has already cached the domain; add checks hasObject first, so this second
    // call leaves those entries as they are.
    add(result);
    return result;
  }

  public boolean delete(ProtectionDomain pProtectionDomain) throws SQLException {
    final AtomicBoolean result = new AtomicBoolean();
    this.mContentManager.doTransaction(new TransactionOperation() {
      @Override
      public void execute(Transaction t) throws SQLException {
        result.set(delete(t, pProtectionDomain));
      }
    });
    // The transactional delete already expires the domain; expiring again once the transaction has
    // returned also removes entries added in the meantime.
    expire(pProtectionDomain);
    return result.get();
  }

  private void add(ProtectionDomain pProtectionDomain) {
    // The int id is cast to long so the key is a Long, the same type get(long) boxes its argument
    // to; an existing entry is never replaced.
    if (!this.getCache().hasObject((long) pProtectionDomain.getId())) {
      this.getCache().addObject((long) pProtectionDomain.getId(), pProtectionDomain);
    }
    if (!this.getCache().hasObject(pProtectionDomain.getContext())) {
      this.getCache().addObject(pProtectionDomain.getContext(),
          pProtectionDomain);
    }
  }

  /**
   * Removes both keys that add stores, so neither the id lookup nor the URI lookup can return the
   * deleted domain from the cache.
   */
  private void expire(ProtectionDomain pProtectionDomain) {
    this.getCache().expireObject((long) pProtectionDomain.getId());
    this.getCache().expireObject(pProtectionDomain.getContext());
  }

  public boolean delete(Transaction pTransaction,
      ProtectionDomain pProtectionDomain) throws SQLException {
    // Access control rows and search index references to the domain are cleared first, so no row
    // of either table still carries the removed id once the domain row itself is deleted.
    update(pTransaction, DELETE_ACL_FOR_PD_SQL, pProtectionDomain,
        this.mIdMapper);

    update(pTransaction,
        UPDATE_SEARCH_INDEX_SET_PROTECTION_DOMAIN_ID_NULL_WHERE_PROTECTION_DOMAIN_ID,
        pProtectionDomain, this.mIdMapper);

    // Only the result of deleting the domain row is returned; the results of the two earlier
    // statements are ignored.
    boolean success = update(pTransaction, DELETE_PROTECTION_DOMAIN_SQL,
        pProtectionDomain, this.mIdMapper);

    expire(pProtectionDomain);

    return success;
  }

  /**
   * Reads the whole table straight from the database; the domains returned are not added to the
   * cache.
   */
  public List<? extends ProtectionDomain> getProtectionDomains()
      throws SQLException {
    return select(SELECT_ALL_PROTECTION_DOMAIN_SQL, new AbstractDao.NoSelector(),
        mProtectionDomainMapper);
  }

  private static class ProtectionDomainIdMapper implements
      WriteableMapper<ProtectionDomain> {
    @Override
    public void write(ProtectionDomain pObject, PreparedStatement pStatement)
        throws SQLException {
      // The id is the only parameter of each statement this mapper serves: the two deletes and the
      // search index update.
      pStatement.setInt(1, pObject.getId());
    }
  }

  private static class ProtectionDomainMapper implements
      Mapper<ProtectionDomain> {
    @Override
    public void write(ProtectionDomain pProtectionDomain,
        PreparedStatement pStatement) throws SQLException {
      pStatement.setString(1, pProtectionDomain.getContext().toString());
      pStatement.setString(2, pProtectionDomain.getType());
      // Publication ids of zero or less are stored as 0, so -1 is written as 0; read maps 0 back
      // to -1 for URI domains, which keeps that round trip intact.
      if (pProtectionDomain.getPublicationId() > 0) {
        pStatement.setInt(3, pProtectionDomain.getPublicationId());
      } else {
        pStatement.setInt(3, 0);
      }
    }

    @Override
    public ProtectionDomain read(ResultSet pResultSet) throws SQLException {
      int pdId = pResultSet.getInt("protectionDomainID");
      URI uri = URI.create(pResultSet.getString("uri"));
      String type = pResultSet.getString("type");
      int publicationID = pResultSet.getInt("publicationID");

      // Internal URIs become IOHashKey domains built from the key parsed out of the URI; the
      // stored type column goes unused and the publication id is passed on as read, so 0 stays 0
      // there. Any other URI becomes a plain URI domain.
      if (IOHashKey.isInternalURI(uri)) {
        return new IOHashKeyProtectionDomain(pdId, IOHashKey.valueOf(uri),
            publicationID);
      } else {
        return new URIProtectionDomain(pdId, uri, type, publicationID == 0 ? -1
            : publicationID);
      }
    }
  }
}
