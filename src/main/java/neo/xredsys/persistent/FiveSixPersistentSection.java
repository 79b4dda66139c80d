/*
 * Section whose parent is built with its boolean flag set to false.
 */
package neo.xredsys.persistent;

public class FiveSixPersistentSection extends PersistentSection
{
  public FiveSixPersistentSection()
  {
    super(false);
  }

}
