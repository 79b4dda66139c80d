/*
 * Describes one resource a plugin contributes, identified by type, target, task and area, with a
 * label key, label, URI, owning plugin and a set of associated role names. Values are filled
 * through the four-argument constructor or the protected setters, and callers read them through
 * the getters and the role lookup.
 */
package neo.xredsys.plugin;

import java.util.ArrayList;
import java.util.List;

/**
 * A class representing resources provided by plugins.
 */
public class Resource
{
  private String mType;
  private String mTarget;
  private String mTask;
  private String mArea;
  private String mLabelKey;
  private String mLabel;
  private String mUri;
  private Plugin mPlugin;
  /**
   * Kept as a list, so adding the same role twice stores it twice; lookups compare role names with
   * equals.
   */
  private final List mRoles = new ArrayList();

  public Resource()
  {

  }

  /**
   * Label key, label, URI and plugin stay null until they are set separately.
   */
  public Resource( String pType, String pTarget, String pTask, String pArea )
  {
    mType = pType;
    mTarget = pTarget;
    mTask = pTask;
    mArea = pArea;
  }

  protected void setType( String pType )
  {
    mType = pType;
  }

  public String getType()
  {
    return mType;
  }

  protected void setTarget( String pTarget )
  {
    mTarget = pTarget;
  }

  public String getTarget()
  {
    return mTarget;
  }

  protected void setTask( String pTask )
  {
    mTask = pTask;
  }

  public String getTask()
  {
    return mTask;
  }

  protected void setArea( String pArea )
  {
    mArea = pArea;
  }

  public String getArea()
  {
    return mArea;
  }

  protected void setLabelKey( String pLabelKey )
  {
    mLabelKey = pLabelKey;
  }

  public String getLabelKey()
  {
    return mLabelKey;
  }

  protected void setLabel( String pLabel )
  {
    mLabel = pLabel;
  }

  public String getLabel()
  {
    return mLabel;
  }

  protected void setUri( String pUri )
  {
    mUri = pUri;
  }

  public String getUri()
  {
    return mUri;
  }

  protected void setPlugin( Plugin pPlugin )
  {
    mPlugin = pPlugin;
  }

  public Plugin getPlugin()
  {
    return mPlugin;
  }

  protected void addRole( String pRole )
  {
    mRoles.add( pRole );
  }

  public boolean containsRoleNamed( String pRole )
  {
    // A null role name answers false without consulting the list.
    return pRole == null ? false : mRoles.contains( pRole );
  }

  /**
   * Expects the owning plugin to be set, since its name supplies the last field; other unset
   * fields print as "null".
   */
  public String toString()
  {
    StringBuffer buffer = new StringBuffer( "Resource[type=" );
    buffer.append( mType );
    buffer.append( ", target=" );
    buffer.append( mTarget );
    buffer.append( ", task=" );
    buffer.append( mTask );
    buffer.append( ", area=" );
    buffer.append( mArea );
    buffer.append( ", {" );
    buffer.append( mLabelKey );
    buffer.append( ", " );
    buffer.append( mLabel );
    buffer.append( ", " );
    buffer.append( mUri );
    buffer.append( "}, pluign=" );
    buffer.append( mPlugin.getName() );
    buffer.append( "]" );
    return buffer.toString();
  }
}
