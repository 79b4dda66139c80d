package neo.xredsys.api;

/**
 * An interface for a factory that creates IOObject objects. These objects 
 * contain locally modifiable data that can be 'committed' into one of the NEO stores. 
 * 
 * Transactions are not created here as they require a transaction context that has to be 
 * fetched from the builder of communication primitives.
 */

public interface ObjectFactory {

	// IOObjects
	public Article createArticle();
	/**
	 * The lower-case 'l' in createlayout is the declared name, and implementations must match it
	 * exactly.
	 */
	public Layout createlayout();
	public Person createPerson();
	public User createUser();
	public Pool createPool();
	public IndexPage createIndexPage();
	/**
	 * createInbox and createList both produce a ListPool.
	 */
	public ListPool createInbox();
	public ListPool createList();
	public Publication createPublication();
	public Section createSection();
	public UserGroup createUserGroup();
	public AgreementInfo createAgreementInfo();
}
