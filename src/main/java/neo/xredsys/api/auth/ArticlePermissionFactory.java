/*
 * Builds the security permissions that are checked for an action on an article. createPermissions
 * pairs the article permission with a content type permission from the injected
 * ContentTypePermissionFactory when the article has a type. createPermission maps each supported
 * action name to an ArticlePermission, mostly by joining the action with the article's state name.
 * Only read permissions are cached, through two nested maps. One maps action to state to the
 * joined action string, and the other maps home section id to action to permission. Repeated reads
 * in the same section and state therefore return the same object.
 */
package neo.xredsys.api.auth;

import com.drasatia.nursery.Inject;

import gnu.trove.THashMap;
import gnu.trove.TIntObjectHashMap;

import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import neo.xredsys.api.Article;
import neo.xredsys.auth.ArticlePermission;
import neo.xredsys.content.type.ArticleType;

public class ArticlePermissionFactory
    extends AbstractPermissionFactory<Article>
{
    /**
     * Keyed by home section id, then by a joined action such as read_published; only the read path
     * fills it.
     */
    private final TIntObjectHashMap<THashMap<Object,ArticlePermission>> mArticlePermissions =
        new TIntObjectHashMap<THashMap<Object,ArticlePermission>>();

    /**
     * Keyed by action, then by state name, mapping to the joined action string so that each
     * combination is built once.
     */
    private final THashMap<String, THashMap<Object,Object>> mArticleActionMap =
        new THashMap<String, THashMap<Object,Object>>();

    @Inject
    private ContentTypePermissionFactory mContentTypePermissionFactory;

    @Override
    public List<Permission> createPermissions(Article pContent, String pAction)
        throws IllegalArgumentException
    {
        ArticleType articleType = pContent.getArticleType();
        // An untyped article yields one permission. Otherwise the list holds the article
        // permission followed by the content type permission for the same action.
        return articleType == null ?
            Collections.singletonList(createPermission(pContent, pAction)) :
            Arrays.asList(new Permission[] {
                createPermission(pContent, pAction),
                mContentTypePermissionFactory.createPermission(articleType, pAction)});
    }

    /**
     * Create a new article permission.
     *
     * @param pArticle The article to create the permission for.
     * @param pAction The requested action.
     * @throws IllegalArgumentException if action is not supported.
     */
    @Override
    public Permission createPermission(Article pArticle, String pAction)
        throws IllegalArgumentException
    {
        if ("read".equals(pAction))
        {
            // Read is the only cached case. For example, home section 7 in state published gives
            // path "7" with action read_published.
            return getArticlePermission(pArticle, "read", pArticle.getState().getName());
        }
        else if ("delete".equals(pAction))
        {
            // Delete is checked as writing the deleted state, whatever the article's current state
            // is.
            return new ArticlePermission(pArticle, "write_deleted");
        }
        else if ("write".equals(pAction))
        {
            return new ArticlePermission(pArticle, "write_" + pArticle.getState().getName());
        }
        else if ("stage".equals(pAction))
        {
            return new ArticlePermission(pArticle, "stage");
        }
        else if (pAction.startsWith("write_"))
        {
            return new ArticlePermission(pArticle, pAction);
        }
        else if ("create".equals(pAction))
        {
            // Creating needs create and write for the current state, given as one comma-separated
            // action list.
            return new ArticlePermission(pArticle, "create,write_" + pArticle.getState().getName());
        }
        else if ("addRelation".equals(pAction))
        {
            // Relation changes are checked against the home section id as a string, not against
            // the article itself.
            return new ArticlePermission(String.valueOf(pArticle.getHomeSectionId()), "addRelation_" + pArticle.getState().getName());
        }
        else if ("removeRelation".equals(pAction))
        {
            return new ArticlePermission(String.valueOf(pArticle.getHomeSectionId()), "removeRelation_" + pArticle.getState().getName());
        }

        // Any action not matched above is rejected.
        throw new
            IllegalArgumentException(pAction + " is not supported ");
    }
    private static ArticlePermission createArticlePermission(int pPath,
                                                             String pAction)
    {
        return new ArticlePermission(toString(pPath), pAction);
    }

    private synchronized ArticlePermission getArticlePermission(int pPath, String pAction)
    {
        THashMap<Object,ArticlePermission> map = mArticlePermissions.get(pPath);

        // On the first request for this section, the map and the permission are created together
        // and returned at once.
        if (map == null)
        {
            // Lock on the map since we are making additions to it.
            synchronized (mArticlePermissions)
            {
                map = new THashMap<Object, ArticlePermission>();
                mArticlePermissions.put(pPath, map);
                ArticlePermission p = createArticlePermission(pPath, pAction);
                map.put(pAction, p);
                return p;
            }
        }

    ArticlePermission p = map.get(pAction);

        if (p == null)
        {
            p = createArticlePermission(pPath, pAction);
            map.put(pAction, p);
        }

        return p;
    }

    /**
     * Joins the action and type once per pair, for example read and published become
     * read_published. The stored string is then reused for the per-section lookup.
     */
    private synchronized ArticlePermission getArticlePermission(int pPath, String pAction, String pType)
    {
        THashMap<Object,Object> type = mArticleActionMap.get(pAction);
        if (type == null)
        {
            synchronized (mArticleActionMap)
            {
                type = new THashMap<Object, Object>();
                mArticleActionMap.put(pAction, type);
            }
        }

        Object action = type.get(pType);

        if(action == null)
        {
            action = pAction + "_" + pType;
            type.put(pType, action);
        }


        return getArticlePermission(pPath, action.toString());
    }

    private ArticlePermission getArticlePermission(Article pArticle, String pAction, String pType)
    {
        return getArticlePermission(pArticle.getHomeSectionId(), pAction, pType);
    }
}
