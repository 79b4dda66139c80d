/*
 * Reads agreement records by id through an optional cache, and inserts, updates and deletes them
 * inside transactions run by the injected content manager. Updates and deletes expire the cache
 * entry for that id. Lookups go through GetAgreementInfoAction, either in a new transaction or in
 * one the caller passes in, and throw SQLException when no row matches. Agreement type creation
 * and listing are handed to the type DAO. A separate in-memory map resolves partners from the
 * first word of an info string. startService requires both injected collaborators to be set.
 */
package neo.xredsys.content;

import com.drasatia.nursery.Inject;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import neo.dbaccess.DBUtil;
import neo.dbaccess.Transaction;
import neo.dbaccess.TransactionOperation;
import neo.util.cache.Cache;
import neo.xredsys.api.AgreementInfo;
import neo.xredsys.api.AgreementInfoImpl;
import neo.xredsys.api.AgreementInfoTransaction;
import neo.xredsys.api.AgreementInfoTransactionImpl;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Type;
import neo.xredsys.content.agreement.AgreementPartner;
import neo.xredsys.dao.MutableTypeDao;
import neo.xredsys.persistent.PersistentFactory;
import neo.xredsys.services.fossil.Fossil;

import org.apache.commons.lang.StringUtils;

/**
* This is the internal API for doing all kinds of Agreement manipulations. 
*/
public class AgreementManager extends AbstractManager {
    /**
     * Partners keyed by name. addAgreementPartner fills it, getAgreementPartnerFor reads it and
     * getAgreementPartners copies it. It is a plain HashMap with no synchronization here.
     */
    private HashMap<String, AgreementPartner> mAgreementPartners =
        new HashMap<String, AgreementPartner>();

    //Cache for agreement objects
    private Cache<Integer, AgreementInfo> cache;

    @Inject
    private ContentManager mContentManager;

    @Inject
    private MutableTypeDao mAgreementTypeDao;

    public Cache<Integer, AgreementInfo> getCache() {
        return cache;
    }

    /**
     * The cache is optional. Every access checks it for null, so leaving it unset sends every
     * lookup to the database.
     */
    public void setCache(Cache<Integer, AgreementInfo> cache) {
        this.cache = cache;
    }

    /**
     * Stops startup if either injected collaborator is missing, before the parent service starts.
     */
    protected void startService() throws Exception {
        validateNotNull(mContentManager, "contentManager");
        validateNotNull(mAgreementTypeDao, "agreementTypeDao");

        super.startService();
    }

    /**
     * returns the AgreementInfo object for a certain agreement id. This
     * method does caching of AgreementInfo objects.
     * @param agreementID
     * @see AgreementInfo
     * @return pool agreementInfo bean 
     */
    public AgreementInfo getAgreementInfo(int agreementID)
            throws java.sql.SQLException {
        // Id 0 counts as no agreement and returns null without touching the cache or the database.
        if (agreementID == 0) {
            return null;
        }
        AgreementInfo agreementInfo = getFromCache(agreementID);
        if (agreementInfo != null) {
            return agreementInfo;
        }
        // On a cache miss the lookup runs in its own transaction. The action leaves its result in
        // its agreementInfo field, which is read back after doTransaction returns.
        GetAgreementInfoAction gpa = new GetAgreementInfoAction(agreementID);
        mContentManager.doTransaction(gpa);
        return gpa.agreementInfo;
    }

    /**
     * Returns null both when caching is off and when the id is not cached, so callers treat either
     * case as a miss.
     */
    AgreementInfo getFromCache(int agreementId) {
        if (getCache() != null) {
            return getCache().getObject(agreementId);
        }
        return null;
    }

    /**
     * A helper method that validates the AgreementInfo UUID to ensure
     * that the bean is referencing the right object
     * @param pAgreementInfo
     * @return valid true if UUID is valid, otherwise false
     */
    public boolean validateUUID(AgreementInfoImpl pAgreementInfo)
            throws SQLException {
        // A bean with a null UUID always passes. Otherwise the stored uuid column for the bean's
        // id must equal the bean's UUID exactly.
        if (pAgreementInfo.getUUID() != null) {
            if (!(mContentManager.getColumnValue("uuid", 
                                           "AgreementInfo", 
                                           pAgreementInfo.getId(), 
                                           "agreementID",
                                           String.class).equals(pAgreementInfo.getUUID())))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * A non-static inner class, so execute can reach the enclosing manager's cache. Callers read
     * the agreementInfo field after execute has finished.
     */
    class GetAgreementInfoAction implements TransactionOperation {
        int agreementID;
        AgreementInfo agreementInfo;

        public GetAgreementInfoAction(int agreementID) {
            this.agreementID = agreementID;
        }

        public void execute(Transaction transaction) throws java.sql.SQLException {
            // Builds a probe object with only the id set, and the fossil selects the row that
            // matches it.
            AgreementInfoTransactionImpl agreement = PersistentFactory.
                    createAgreementInfo();
            agreement.setId(agreementID);
            Fossil fossil = transaction.getIntrospector().getFossil(agreement.
                    getClass());
            agreementInfo = (AgreementInfo) fossil.select(agreement,
                    transaction.getConnection());
            if (agreementInfo == null) {
                throw new SQLException(
                        "AgreementManager.getAgreement() could not find agreement with id = "
                        + agreementID);
            }
            // Caching happens only after a successful select, because a miss has already thrown.
            if (getCache() != null) {
                getCache().addObject(agreementID, agreement);
            }
        }
    }

    /**
     * Helper method that can be executed within an existing transaction to 
     * look up AgreementInfo data object.
     */
    public AgreementInfo getAgreementInfo(Transaction transaction,
            int agreementID) throws java.sql.SQLException {
        // Unlike the one-argument overload, this has no id-0 shortcut. It runs in the caller's
        // transaction instead of opening another one.
        AgreementInfo agreementInfo = getFromCache(agreementID);
        if (agreementInfo != null) {
            return agreementInfo;
        }
        GetAgreementInfoAction gpa = new GetAgreementInfoAction(agreementID);
        gpa.execute(transaction);
        return gpa.agreementInfo;
    }

    /**
     * update fields for agreementInfo operation
    */
    public void updateAgreementInfo(final AgreementInfo agreementInfo)
            throws SQLException {
        mContentManager.doTransaction(new TransactionOperation() {
            public void execute(Transaction transaction)
                    throws java.sql.SQLException {
                Fossil fossil = transaction.getIntrospector().getFossil(
                        agreementInfo.getClass());
                // Only these four columns are written, so other fields changed on the bean are not
                // saved by this update.
                Vector cols = new Vector();

                cols.addElement("agreementTypeBD");
                cols.addElement("agreementInfo");
                cols.addElement("description");
                cols.addElement("UUID");

                fossil.update(agreementInfo, asArray(cols), transaction.
                        getConnection());
            }
        });
        // The entry is expired after the transaction completes, so the next getAgreementInfo
        // reloads the stored row.
        if (getCache() != null) {
            getCache().expireObject(agreementInfo.getId());
        }
    }

    /**
     * create a new agreement info
     * @param agreementInfo bean with field values
     */
    public void createAgreementInfo(final AgreementInfoTransaction agreementInfo)
            throws SQLException {
        mContentManager.doTransaction(new TransactionOperation() {
            public void execute(Transaction transaction)
                    throws java.sql.SQLException {
                Fossil fossil = transaction.getIntrospector().
                        getFossil(agreementInfo.getClass());
                Vector cols = new Vector();

                cols.addElement("agreementTypeBD");
                cols.addElement("agreementInfo");
                cols.addElement("description");
                cols.addElement("UUID");

                fossil.insert(agreementInfo, asArray(cols), transaction.
                        getConnection());

                // Reads the identity generated for the fossil's table on the same connection right
                // after the insert. It then writes that id back into the caller's bean. Nothing is
                // put into the cache here.
                int agreementID = DBUtil.
                        getIdentity(transaction.getConnection(),
                        fossil.getTableName());

                agreementInfo.setId(agreementID);
            }
        });
    }

    /**
     * create a new agreement type
     * @param type name of the new agreement type
     */
    public void createAgreementType(final String type) throws SQLException {
        mAgreementTypeDao.createType(type);
        // After the DAO insert, resets the type manager's entry for Type.AgreementType.
        IOAPI.getAPI().getTypeManager().resetType(Type.AgreementType);
    }

    /**
     * delete agreement from system
     * @param agreementInfo agreement to be deleted
     */
    public void deleteAgreementInfo(final AgreementInfo agreementInfo)
            throws SQLException {

        mContentManager.doTransaction(new TransactionOperation() {
            public void execute(Transaction transaction)
                    throws java.sql.SQLException {

                Fossil fossil = transaction.getIntrospector().getFossil(
                        agreementInfo.getClass());
                fossil.delete(agreementInfo, transaction
                        .getConnection());
            }
        });
        // Expires the deleted id so getAgreementInfo does not return it from the cache.
        if (getCache() != null) {
            getCache().expireObject(agreementInfo.getId());
        }
    }

    public Map<String, Integer> getAgreementTypes() {
        return mAgreementTypeDao.getTypes();
    }
    
    /**
     * Null or blank input returns null. Otherwise the key is the text before the first space after
     * trimming, so " alpha beta" looks up "alpha". Only a space splits the key, not a tab.
     */
    public AgreementPartner getAgreementPartnerFor(final String info) {
        if (StringUtils.isBlank(info)) {
            return null;
        }
        String key = info.trim();
        if (key.contains(" ")) {
            key = key.substring(0, key.indexOf(" "));
        }
        return mAgreementPartners.get(key);
    }

    public void addAgreementPartner(final String pName,
            final AgreementPartner pPartner) {
        // Adding a name that already exists replaces the earlier partner.
        mAgreementPartners.put(pName, pPartner);
    }

    public Map getAgreementPartners() {
        // HashMap.clone is shallow, so changes to the returned map do not reach the manager, but
        // the partner objects are shared.
        return (Map) mAgreementPartners.clone();
    }
}
