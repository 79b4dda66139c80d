package neo.xredsys.content.type;

import com.drasatia.abdera.vdf.Select;

import java.net.URI;

/**
 * Represents a content list. 
 * 
 *
 */
public interface CollectionType extends Type {
  
  /**
   * The source (URL)
   * @return The source
   */
  public URI getSource();
  
  /**
   * A query that is used to filter entries that are fetched
   * from the source.
   * @return The select or null if non is specified
   */
  public Select getSelect();
  
  /**
   * The link relation for the field. An example is "prev" or
   * "next" which typically used for pagination.
   * @return The link relation for this field.
   */
  public String getLinkRelation();

}
