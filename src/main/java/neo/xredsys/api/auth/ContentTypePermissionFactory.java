/*
 * Builds permissions for article content types and caches them by publication, type name and
 * action. Every action except read is reduced to write. With a database schema after TWENTY_SIX
 * the result is a ContentTypePermission. Otherwise it is a read PublicationPermission on the
 * publication, whatever the action.
 */
package neo.xredsys.api.auth;

import com.drasatia.common.util.Pair;
import com.drasatia.nursery.Inject;

import java.security.Permission;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import neo.dbaccess.DatabaseSchema;
import neo.xredsys.auth.ContentTypePermission;
import neo.xredsys.auth.PublicationPermission;
import neo.xredsys.config.ServerConfig;
import neo.xredsys.content.type.ArticleType;

public class ContentTypePermissionFactory
        extends AbstractPermissionFactory<ArticleType>
{

    private final ConcurrentMap<Pair<String, String>, Permission> mContentTypePermissions =
            new ConcurrentHashMap<Pair<String, String>, Permission>();

    @Inject
    private ServerConfig mServerConfig;

    @Override
    public Permission createPermission(ArticleType pArticleType, String pAction)
    {
        String contentTypeAction = pAction;
        if (!"read".equals(pAction))
        {
            contentTypeAction = "write";
        }
        // Key example: publication 3, type story, action delete gives ("3:story", "write").
        Pair<String, String> pair = Pair.of(
                pArticleType.getPublicationId() + ":" + pArticleType.getName(),
                contentTypeAction
        );
        Permission contentTypePermission = mContentTypePermissions.get(pair);
        if (contentTypePermission == null)
        {
            // The schema is checked only when a key is missing, so the type of permission chosen
            // is then cached.
            contentTypePermission = mServerConfig.getDatabaseSchema().after(
                    DatabaseSchema.TWENTY_SIX) ?
                    new ContentTypePermission(pArticleType, contentTypeAction) :
                    new PublicationPermission(String.valueOf(pArticleType.getPublicationId()), "read");
            // Concurrent misses may each build a permission. putIfAbsent keeps the first, while
            // this call returns its own instance.
            mContentTypePermissions.putIfAbsent(pair, contentTypePermission);
        }
        return contentTypePermission;
    }

}
