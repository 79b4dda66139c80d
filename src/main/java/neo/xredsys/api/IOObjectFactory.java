/*
 * Service that hands out new, empty implementations of the main content objects. startService
 * stops startup if the injected persistent factory is missing, and user groups need that factory
 * for their backing reference entity, so the service must be started before createUserGroup is
 * called. Index pages, inboxes and lists are all built as PoolImpl, differing only in the pool
 * type looked up by name from the type manager. All three use the same "publishdate" pool rule
 * type.
 */
package neo.xredsys.api;

import com.drasatia.nursery.Inject;

import neo.nursery.AbstractNurseryService;
import neo.xredsys.persistent.PersistentFactory;

public class IOObjectFactory extends AbstractNurseryService implements
        ObjectFactory {

  /**
   * Filled by the nursery container and checked for null in startService. createUserGroup is the
   * only method that reads it.
   */
  @Inject
  private PersistentFactory mPersistentFactory;

  @Override
  protected void startService() throws Exception {
    validateNotNull(mPersistentFactory, "persistentFactory");
  }

  @Override
  protected void stopService() throws Exception {
  }

  public Article createArticle() {
    return new ArticleImpl();
  }

  public Layout createlayout() {
    return new LayoutImpl();
  }

  public AgreementInfo createAgreementInfo() {
    return new AgreementInfoImpl();
  }

  public Person createPerson() {
    return new PersonImpl();
  }

  public User createUser() {
    return new UserImpl();
  }

  public Pool createPool() {
    return new PoolImpl();
  }

  public Publication createPublication() {
    return new PublicationImpl();
  }

  public Section createSection() {
    return new SectionImpl();
  }

  public UserGroup createUserGroup() {
    return new UserGroupImpl( this.mPersistentFactory.createReferenceEntity() );
  }

  /**
   * Returns a pool rather than a separate class: a PoolImpl whose pool type is "frontpage".
   */
  public IndexPage createIndexPage() {
    return new PoolImpl(
            IOAPI.getAPI().getTypeManager()
                    .getType(Type.PoolType, "frontpage"),
            IOAPI.getAPI().getTypeManager()
                    .getType(Type.PoolRuleType, "publishdate")
            ); 
  }

  public ListPool createInbox() {
    return new PoolImpl(
            IOAPI.getAPI().getTypeManager()
                    .getType(Type.PoolType, "inbox"),
            IOAPI.getAPI().getTypeManager()
                    .getType(Type.PoolRuleType, "publishdate")
    ); 
  }

  public ListPool createList() {
    return new PoolImpl(
            IOAPI.getAPI().getTypeManager()
                    .getType(Type.PoolType, "list"),
            IOAPI.getAPI().getTypeManager()
                    .getType(Type.PoolRuleType, "publishdate")
    ); 
  }

}
