/*
 * Pool whose parent is built with its boolean flag set to false.
 */
package neo.xredsys.persistent;

public class FiveSixPersistentPool extends PersistentPool
{
  public FiveSixPersistentPool()
  {
    super(false);
  }
}
