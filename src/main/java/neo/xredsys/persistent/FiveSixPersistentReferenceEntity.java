/*
 * Reference entity whose parent is built with its flag set to false.
 */
package neo.xredsys.persistent;

public class FiveSixPersistentReferenceEntity extends PersistentReferenceEntity
{

  public FiveSixPersistentReferenceEntity()
  {
    super(false);
  }

}
