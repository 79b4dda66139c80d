package neo.xredsys.content.article;

import java.sql.SQLException;
import java.util.Date;

import neo.util.TimeUtil;
import neo.xredsys.ArticleMetaContent;
import neo.xredsys.api.services.SingleThreadedMutexExecutor;

/**
 * Class that periodically deletes preview articles.
 */

public class ArticleCleaner extends SingleThreadedMutexExecutor {

	public void deletePreviewArticles() throws java.sql.SQLException {
		// Returns without deleting anything while the service is not running.
		if (!isServiceRunning()) {
			mLogger.debug("Will not delete preview articles: " + getServiceMessage());
			return;
		}
		// Get the preview articles and delete those that are old enough
		ArticleManager articleManager = ArticleManager.getArticleManager();
		ArticleMetaContent[] articles = articleManager.getPreviewArticles();

		if (articles == null)
			return;

		Date currentDate = TimeUtil.getCurrentTimestamp();

		// Only deletes a preview article if its stateChange is more than one hour older than the current date
		if (currentDate.getTime() > 60L * 60L * 1000L) {
			currentDate.setTime(currentDate.getTime() - 60L * 60L * 1000L);

			if (mLogger.isDebugEnabled()) {
				mLogger.debug("Preview article.length = " + articles.length);
			}

			for (int i = 0; i < articles.length; i++) {
				// Every preview article must have a state change date here.
				if (articles[i].getStateChange().before(currentDate)) {
					if (mLogger.isDebugEnabled()) {
						mLogger.debug("deleting article with articleID = " + articles[i].getArticleID());
					}
					// A failed delete throws out of the loop, so the remaining articles are left
					// for a later run.
					articleManager.deleteArticle(articles[i].getArticleID());
				}
			}
		}
	}

	protected void singleExecute() {
		try {
			deletePreviewArticles();
		} catch (SQLException sqle) {
			mLogger.error("Error while removing preview articles: ", sqle);
		}
	}

	protected void startMutexExecutor() throws Exception {

	}

	protected void stopMutexExecutor() throws Exception {

	}

	public String getRevision() {
		return "$Revision: #1 $";
	}
}
