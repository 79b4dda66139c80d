/*
 * Mutable holder for a collection field's source URI, optional select filter and link relation,
 * each null until its setter runs; it always reports the COLLECTION type code.
 */
package neo.xredsys.content.type;

import com.drasatia.abdera.vdf.Select;

import java.net.URI;

/**
 * Package-private and final, so only code in this package creates and fills instances.
 */
final class CollectionTypeImpl implements CollectionType {
  
  private URI mSource;
  private Select mSelect;
  private String mLinkRelation;

  public URI getSource() {
    return mSource;
  }
  
  public void setSource(final URI pSource) {
    this.mSource = pSource;
  }
  
  public Select getSelect() {
    return mSelect;
  }
  
  public void setSelect(final Select pSelect) {
    this.mSelect = pSelect;
  }
  
  public String getLinkRelation() {
    return mLinkRelation;
  }
  
  public void setLinkRelation(final String pLinkRelation) {
    this.mLinkRelation = pLinkRelation;
  }
  
  
  public int getType() {
    return Type.COLLECTION;
  }
  
}
