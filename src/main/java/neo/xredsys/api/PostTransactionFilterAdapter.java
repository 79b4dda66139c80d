/*
 * Implements every post-transaction callback as a no-op and keeps a switchable enabled flag, so a
 * subclass overrides only the callbacks it needs.
 */
package neo.xredsys.api;

public class PostTransactionFilterAdapter implements PostTransactionFilter
{
  private boolean mEnabled;

  public PostTransactionFilterAdapter()
  {
    // New filters start enabled; isEnabled() reports false only after setEnabled(false).
    mEnabled = true;
  }

  public void doPostCreate(IOObject pObject) throws FilterException {}

  public void doPostDelete(IOObject pObject) throws FilterException {}

  public void doPostUpdate(IOObject pObject) throws FilterException {}

  public void doPostStagedUpdate(IOObject pObject) throws FilterException {}

  public void doPostStagedDelete(IOObject pObject) throws FilterException {}

  public void setEnabled(boolean pEnabled)
  {
    mEnabled = pEnabled;
  }

  public boolean isEnabled()
  {
    return mEnabled;
  }
}
