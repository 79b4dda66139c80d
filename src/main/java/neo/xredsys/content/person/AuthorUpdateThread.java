/*
 * Holds a person ID together with the shared article and person managers, but performSync has an
 * empty body, so calling it has no effect.
 */
package neo.xredsys.content.person;

import neo.xredsys.content.article.ArticleManager;

public class AuthorUpdateThread
{
    ArticleManager articleManager = ArticleManager.getArticleManager();
    PersonManager personManager = PersonManager.getPersonManager();

    int personID;

    public AuthorUpdateThread(int personID)
    {
        this.personID = personID;
    }

    public void performSync()
    {
    }

}
