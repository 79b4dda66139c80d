/*
 * Calls the object updater to revert staged articles, passing the injected day count, and logs how
 * many were reverted.
 */
package neo.xredsys.services.article;

import com.drasatia.nursery.Inject;

import neo.xredsys.api.ObjectUpdater;
import neo.xredsys.api.services.SingleThreadedMutexExecutor;

public class DeleteStagedArticlesService extends SingleThreadedMutexExecutor {

  @Inject
  private ObjectUpdater mObjectUpdater;

  /**
   * Number of days passed on when reverting staged articles
   */
  @Inject
  private int mDays;

  @Override
  protected void startMutexExecutor() throws Exception {

    validateNotNull(mObjectUpdater, "ObjectUpdater");
    // A zero or negative day count fails start-up validation.
    validateIsTrue(mDays > 0, "Days must be larger than zero");
  }

  @Override
  protected void stopMutexExecutor() throws Exception {

    // nothing to do
  }
  
  @Override
  protected void singleExecute() {

    try {

      final int numberOfDeletedStagedArticles = mObjectUpdater.revertStagedArticles(mDays);
      
      mLogger.info("Reverted " + numberOfDeletedStagedArticles + " staged articles.");
    }
    catch (Exception e) {

      // Any exception is logged rather than thrown, so a failed run ends without propagating an
      // error.
      mLogger.error("An error occurred while deleting staged articles", e);
    }
  }
}
