package neo.xredsys.plugin;

import neo.xredsys.api.Publication;

/**
 * Implementation of a requirement that checks if the root section of the
 * publication has a specific parameter defined.
 */
public class SectionParameterRequirement extends Requirement
{
  public SectionParameterRequirement()
  {
  }

  /**
   * Always passes at install time; the real check depends on the publication and happens below.
   */
  public boolean validate( final PluginManager pManager )
  {
    return true;
  }

  public boolean isValidForPublication( final PluginManager pManager,
                                        final Publication pPublication )
  {
    // Passes only when the root section has a non-null parameter named after this requirement.
    return pPublication.getRootSection().getParameter( getName() ) != null;
  }

}
