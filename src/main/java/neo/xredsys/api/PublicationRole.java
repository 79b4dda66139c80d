/*
 * Maps role strings to PublicationRole constants: the static block fills a lookup keyed by each
 * constant's role string, and get returns null for an unknown string.
 */
package neo.xredsys.api;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * An enum for publication roles
 */
public enum PublicationRole
{
  PUBLICATIONADMIN("publicationadmin");
  
  private static final Map<String, PublicationRole> lookup =
          new HashMap<String, PublicationRole>();

  static
  {
    for (PublicationRole role : EnumSet.allOf(PublicationRole.class))
    {
      lookup.put(role.getRole(), role);
    }
  }

  private String mRole;
    
  PublicationRole(String pRole)
  {
    mRole = pRole;
  }

  public String getRole()
  {
    return mRole;
  }

  /**
   * Matching is exact and case-sensitive, so get("publicationadmin") finds PUBLICATIONADMIN while
   * other casings return null.
   */
  public static PublicationRole get(String pRole)
  {
    return lookup.get(pRole);
  }
}
