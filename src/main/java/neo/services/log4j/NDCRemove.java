/*
 * Executor task that logs at info level, then calls log4j NDC.remove() on each run, discarding the
 * executing thread's nested diagnostic context; start and stop hooks do nothing.
 */
package neo.services.log4j;

import neo.xredsys.api.services.SingleThreadedExecutor;

import org.apache.log4j.NDC;

public class NDCRemove extends SingleThreadedExecutor
{


    @Override
    protected void singleExecute()
    {
			if (mLogger.isInfoEnabled()) {
				mLogger.info("Running NDC.remove()");
			}
			NDC.remove();
    }

    @Override
    protected void startExecutor() throws Exception
    {
    }

    @Override
    protected void stopExecutor() throws Exception
    {
    }


	/**
	 * Asks a component for it's revision
	 */
	public String getRevision()
	{
		return "$Revision: #1 $";
	}
}
