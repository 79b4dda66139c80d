/*
 * Checks that the plugin named by this requirement is registered with the plugin manager and
 * passes its own validation, recording a readable failure reason when it does not. The
 * per-publication check only asks whether that plugin exists and is enabled for the publication.
 */
package neo.xredsys.plugin;

import neo.xredsys.api.Publication;

/**
 * Implementation of a requirement that another plugin is installed and
 * working.
 */
public class PluginRequirement extends Requirement
{
  public PluginRequirement()
  {
  }

  public boolean validate( final PluginManager pManager )
  {
    final Plugin targetPlugin = pManager.getPlugin( getName() );
    if ( targetPlugin == null ) {
      setReasonForFailure( "Plugin " + getName() + " is not installed." );
      return false;
    }

    // The target plugin is validated again on every call, so isValid reflects its state now rather
    // than an earlier check.
    targetPlugin.validate();
    if ( !targetPlugin.isValid() ) {
      setReasonForFailure( "Plugin " + getName()
                           + " is installed but failed validation." );
      return false;
    }

    return true;
  }

  public boolean isValidForPublication( final PluginManager pManager,
                                        final Publication pPublication )
  {
    final Plugin targetPlugin = pManager.getPlugin( getName() );

    if ( targetPlugin == null ) {
      return false;
    }
    else if ( !targetPlugin.isEnabledForPublication( pPublication ) ) {
      return false;
    }

    return true;
  }
}
