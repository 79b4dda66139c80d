package neo.xredsys.api;

import neo.util.basket.BasketFilter;

/**
 * Basket filter implementation for article content
 */
public class ArticleBasketFilter
  implements BasketFilter {

  /**
   * Accepts an Article, or an IOHashKey whose object type is 1. Anything else, including null, is
   * rejected.
   */
  @Override
  public boolean acceptObject(Object object) {
    if(object instanceof Article)
      return true;
    if(object instanceof IOHashKey) {
      IOHashKey key = (IOHashKey) object;
      
      // object type 1 denotes an article
      return key.getObjectType() == IOAtom.OBJECTTYPE_ARTICLE;
    }
    return false;
  }

}
