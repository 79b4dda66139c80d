/*
 * Creates the empty persistent record objects of the persistence layer, and runs as a nursery
 * service that needs a ServerConfig. Most creators are static and simply construct their class.
 * The instance methods for article meta content, pool, pool entry, section and reference entity
 * read the database schema from the config and return a FiveSix subclass when the schema is not
 * after TWENTY_SIX. The config comes either from injection or from the one-argument constructor,
 * and startService checks that it is present, so the schema-dependent creators rely on that check
 * having passed.
 */
package neo.xredsys.persistent;

import com.drasatia.nursery.Inject;

import neo.dbaccess.DatabaseSchema;
import neo.nursery.AbstractNurseryService;
import neo.xredsys.api.AgreementInfoTransactionImpl;
import neo.xredsys.config.ServerConfig;

public class PersistentFactory extends AbstractNurseryService {
    /**
     * Filled by injection when the no-argument constructor is used. The schema-dependent creators
     * dereference it directly, with no null check of their own.
     */
    @Inject
    private ServerConfig mServerConfig;

    public PersistentFactory() {
        super();
    }

    public PersistentFactory(ServerConfig pServerConfig) {
        super();
        // Sets the config directly instead of relying on injection.
        mServerConfig = pServerConfig;
    }

    protected void startService() throws Exception {
        // Checks the config at startup, before any schema-dependent creator can reach a null
        // mServerConfig.
        validateNotNull(mServerConfig, "serverConfig");
    }

    /**
     * Has nothing to release, since the factory holds only the config reference.
     */
    protected void stopService() throws Exception {

    }

    /**
     * @return neo.xredsys.persistent.PersistentSectionPool
     */
    public static PersistentSectionPool createSectionPool() {
        return new PersistentSectionPool();
    }

    /**
     * @return neo.xredsys.persistent.PersistentPublicationLayout
     */
    public static PersistentPublicationLayout createPublicationLayout() {
        return new PersistentPublicationLayout();
    }
    /**
     * @return neo.xredsys.persistent.PersistentArticleLog
     */
    public static PersistentArticleLog createArticleLog() {
        return new PersistentArticleLog();
    }

    /**
     * @return neo.xredsys.persistent.PersistentArticleMetaContent
     */
    public PersistentArticleMetaContent createArticleMetaContent() {
         // A schema after TWENTY_SIX gets PersistentArticleMetaContent; otherwise
         // FiveSixPersistentArticleMetaContent is returned through the same base type.
         return mServerConfig.getDatabaseSchema().after(DatabaseSchema.TWENTY_SIX) ? new PersistentArticleMetaContent() : new FiveSixPersistentArticleMetaContent();
    }
    /**
     * @return neo.xredsys.persistent.PersistentArticleRelation
     */
    public static PersistentArticleRelation createArticleRelation() {
        return new PersistentArticleRelation();
    }
    /**
     * @return neo.xredsys.persistent.PersistentArticleSection
     */
    public static PersistentArticleSection createArticleSection() {
        return new PersistentArticleSection();
    }
    /**
     * @return neo.xredsys.persistent.PersistentContent
     */
    public PersistentContent createContent() {
        // This is an instance method even though it does not read the config, so callers still
        // need a factory object.
        return new PersistentContent();
    }
    /**
     * @return neo.xredsys.persistent.PersistentLayout
     */
    public static PersistentLayout createLayout() {
        return new PersistentLayout();
    }

    /**
     * @return neo.xredsys.persistent.PersistentSectionLayout
     */
    public static PersistentSectionLayout createSectionLayout() {
        return new PersistentSectionLayout();
    }

    /**
     * @return neo.xredsys.persistent.PersistentPersonArticleRole
     */
    public static PersistentPersonArticleRole createPersonArticleRole() {
        return new PersistentPersonArticleRole();
    }

    /**
     * @return neo.xredsys.persistent.PersistentPool
     */
    public PersistentPool createPool() {
         // The schema is looked up on every call, not cached in the factory.
         return mServerConfig.getDatabaseSchema().after(DatabaseSchema.TWENTY_SIX) ? new PersistentPool() : new FiveSixPersistentPool();
    }

    /**
     * @return neo.xredsys.persistent.PersistentPoolEntry
     */
    public PersistentPoolEntry createPoolEntry() {
        return mServerConfig.getDatabaseSchema().after(DatabaseSchema.TWENTY_SIX) ? new PersistentPoolEntry() : new FiveSixPersistentPoolEntry();
    }

    /**
     * @return neo.xredsys.persistent.PersistentPublication
     */
    public static PersistentPublication createPublication() {
        return new PersistentPublication();
    }
    /**
     * @return neo.xredsys.api.AgreementInfoTransactionImpl
     */
    public static AgreementInfoTransactionImpl createAgreementInfo() {
        // Unlike the other creators, this returns a type from the api package rather than a
        // persistent class.
        return new AgreementInfoTransactionImpl();
    }

    /**
     * @return neo.xredsys.persistent.PersistentPublicationRelation
     */
    public static PersistentPublicationRelation createPublicationRelation() {
        return new PersistentPublicationRelation();
    }

    /**
     * @return neo.xredsys.persistent.PersistentPublisher
     */
    public static PersistentPublisher createPublisher() {
        return new PersistentPublisher();
    }
    /**
     * @return neo.xredsys.persistent.PersistentReference
     */
    public static PersistentReference createReference() {
        return new PersistentReference();
    }

    /**
     * @return neo.xredsys.persistent.PersistentReferenceAttribute
     */
    public static PersistentReferenceAttribute createReferenceAttribute() {
        return new PersistentReferenceAttribute();
    }
    /**
     * @return neo.xredsys.persistent.PersistentSection
     */
    public PersistentSection createSection() {
        return mServerConfig.getDatabaseSchema().after(DatabaseSchema.TWENTY_SIX) ? new PersistentSection() : new FiveSixPersistentSection();
    }
    /**
     * @return neo.xredsys.persistent.PersistentSectionRelation
     */
    public static PersistentSectionRelation createSectionRelation() {
        return new PersistentSectionRelation();
    }

    /**
     * @return neo.xredsys.persistent.PersistentReferenceEntity
     */
    public PersistentReferenceEntity createReferenceEntity() {
        // Uses the same TWENTY_SIX test, which makes five creators in all that depend on the
        // schema.
        return mServerConfig.getDatabaseSchema().after(DatabaseSchema.TWENTY_SIX) ? new PersistentReferenceEntity() : new FiveSixPersistentReferenceEntity();
    }
    /**
     * @return neo.xredsys.persistent.PersistentUser
     */
    public static PersistentUser createUser() {
        return new PersistentUser();
    }

    /**
     * @return neo.xredsys.persistent.PersistentUserAuthToken
     */
    public static PersistentUserAuthToken createUserAuthToken() {
        return new PersistentUserAuthToken();
    }

    /**
     * @return neo.xredsys.persistent.PersistentArticleURI
     */
    public static PersistentArticleURI createArticleURI() {
        // Each creator returns a new object on every call; nothing is pooled or shared.
        return new PersistentArticleURI();
    }
}
