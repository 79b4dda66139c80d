/*
 * Callback that is told when a lock on the keyed object is broken.
 */
package neo.xredsys.api;

public interface IOLockKeeper {

  void notifyLockBroken(IOHashKey ioHashKey);

}
