package neo.xredsys.services.activation;

import neo.xredsys.api.IOHashKey;

/**
 * An interface class for notification on activation. The AlarmListener will
 * notify interested listener when it is time to active an article or pool.
 */
public interface ActivationObserver
{
	 /**
	  * Called when the alarm for an article or pool fires, with that object's key.
	  */
	 void notify(IOHashKey pObject);
}
