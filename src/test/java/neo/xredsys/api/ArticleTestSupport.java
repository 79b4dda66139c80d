package neo.xredsys.api;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;
import neo.xredsys.auth.AccessControlTest;
import neo.xredsys.content.SectionUniqueMap;

/**
 * What the article, staging, relation, index and list tests share: a publication with their
 * content types, the admin's Subject, and articles made through the API in the caller's access
 * context (run it as the publication admin).
 */
public final class ArticleTestSupport {

    /**
     * "news": a URL pattern, an indexed title attribute and the relation type RELATED; "picture":
     * a binary link, the image size fields and the default metadata field; "brief" (a counted URL)
     * and "feature": staging switched off and on by the type.
     */
    public static final String CONTENT_TYPES =
        "<types xmlns='http://xmlns.drasatia.com/2008/content-type' xmlns:ui='http://xmlns.drasatia.com/2008/ui'>"
        + "<relation-type-group name='links'><relation-type name='RELATED'/></relation-type-group>"
        + "<content-type name='news'><ui:title-field>TITLE</ui:title-field>"
        + "<parameter name='neo.xredsys.service.article.attribute' value='true'/>"
        + "<url>news/{yyyy}/{field:TITLE}-{id}.html</url>"
        + "<ref-relation-type-group name='links'/>"
        + "<panel name='main'><field name='TITLE' type='basic' mime-type='text/plain'>"
        + "<parameter name='neo.xredsys.service.article.attributeField' value='HEADLINE'/></field>"
        + "<field name='BODY' type='basic' mime-type='application/xhtml+xml'/></panel></content-type>"
        + "<content-type name='picture'><ui:title-field>TITLE</ui:title-field><panel name='main'>"
        + "<field name='TITLE' type='basic' mime-type='text/plain'/>"
        + "<field name='BINARY' type='link'><relation>com.drasatia.edit-media</relation></field>"
        + "<field name='WIDTH' type='basic' mime-type='text/plain'>"
        + "<parameter name='com.drasatia.metadata-width' value='true'/></field>"
        + "<field name='HEIGHT' type='basic' mime-type='text/plain'>"
        + "<parameter name='com.drasatia.metadata-height' value='true'/></field>"
        + "<field name='COM.DRASATIA.DEFAULTMETADATA' type='complex'><array/><complex>"
        + "<field name='KEY' type='basic' mime-type='text/plain'/><field name='VALUE' type='basic' mime-type='text/plain'/>"
        + "</complex></field>"
        + "</panel></content-type>"
        + "<content-type name='brief'><ui:title-field>TITLE</ui:title-field>"
        + "<parameter name='com.drasatia.article.staging' value='false'/>"
        + "<url>briefs/{field:TITLE}{counter}</url>"
        + "<panel name='main'><field name='TITLE' type='basic' mime-type='text/plain'/></panel></content-type>"
        + "<content-type name='feature'><ui:title-field>TITLE</ui:title-field>"
        + "<parameter name='com.drasatia.article.staging' value='true'/>"
        + "<panel name='main'><field name='TITLE' type='basic' mime-type='text/plain'/></panel></content-type>"
        + "</types>";

    private ArticleTestSupport() {
    }

    /**
     * Creates the publication with these content types and the given publication features
     * ("name=value" lines), and answers it.
     */
    public static Publication createPublication(String pName, String... pFeatures) throws Exception {
        Map<String, Object> resources = new HashMap<String, Object>();
        resources.put("/drasatia/content-type", CONTENT_TYPES.getBytes("UTF-8"));
        StringBuilder features = new StringBuilder();
        for (String feature : pFeatures) {
            features.append(feature).append('\n');
        }
        resources.put("/drasatia/feature", features.toString().getBytes("ISO-8859-1"));
        Publication publication = TestEngine.createPublication(pName, "secret", resources);
        // the section map caches the miss of the insert's unique-name check until the events of
        // the new sections reach it
        long end = System.currentTimeMillis() + 10000;
        while (SectionUniqueMap.getInstance().getSectionID(publication.getId(), "ece_incoming", false) < 0
            && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        return publication;
    }

    /**
     * Answers the Subject of the publication's admin.
     */
    public static Subject admin(Publication pPublication) throws Exception {
        return TestEngine.login(pPublication.getName() + "_admin", "secret");
    }

    public static Section section(Publication pPublication, String pUniqueName) {
        return IOAPI.getAPI().getObjectLoader().getSectionByUniqueName(pPublication.getId(), pUniqueName);
    }

    /**
     * Opens a transaction for a new article of the type in the publication's incoming section,
     * published, with the title.
     */
    public static ArticleTransaction newArticle(Publication pPublication, String pType, String pTitle)
            throws Exception {
        IOAPI api = IOAPI.getAPI();
        ArticleTransaction article = (ArticleTransaction) api.getObjectFactory().createArticle().lock();
        article.setOwnerPublicationId(pPublication.getId());
        article.setType(api.getTypeManager().getType(pPublication, Type.ArticleType, pType));
        article.setState(api.getTypeManager().getType(Type.ArticleStateType, "published"));
        article.setHomeSection(section(pPublication, "ece_incoming"));
        article.setFieldValue("TITLE", pTitle);
        return article;
    }

    /**
     * Creates a published article of the type in the incoming section and answers it as loaded.
     */
    public static Article createArticle(Publication pPublication, String pType, String pTitle) throws Exception {
        ArticleTransaction article = newArticle(pPublication, pType, pTitle);
        article.create();
        article.release();
        return IOAPI.getAPI().getObjectLoader().getArticle(article.getId());
    }

    /**
     * Locks the article, sets its title, applies the transition (a plain update for null) and
     * releases it; answers the article as loaded afterwards.
     */
    public static Article retitle(Article pArticle, String pTitle, ArticleTransaction.Transition pTransition)
            throws Exception {
        ArticleTransaction article = (ArticleTransaction) pArticle.lock();
        try {
            if (pTitle != null) {
                article.setFieldValue("TITLE", pTitle);
            }
            if (pTransition == null) {
                article.update();
            } else {
                article.update(pTransition);
            }
        } finally {
            article.release();
        }
        return IOAPI.getAPI().getObjectLoader().getArticle(pArticle.getId());
    }

    public static void delete(Article pArticle) throws Exception {
        ArticleTransaction article = (ArticleTransaction) pArticle.lock();
        try {
            article.delete();
        } finally {
            article.release();
        }
    }

    /**
     * Creates a user of the publication without roles, with the password "password", as the
     * admin, and answers the user's Subject.
     */
    public static Subject userWithoutRoles(final Publication pPublication, final String pUserName) throws Exception {
        AccessControlTest.createUser(admin(pPublication), pPublication, pUserName);
        return TestEngine.login(pUserName, "password");
    }

    /**
     * Answers the first column of the rows of the query, run on a connection of its own with the
     * parameters.
     */
    public static List<String> query(String pSql, Object... pParameters) throws Exception {
        Connection connection = TestEngine.connect();
        try {
            PreparedStatement statement = connection.prepareStatement(pSql);
            for (int i = 0; i < pParameters.length; i++) {
                statement.setObject(i + 1, pParameters[i]);
            }
            ResultSet rows = statement.executeQuery();
            List<String> values = new ArrayList<String>();
            while (rows.next()) {
                values.add(rows.getString(1));
            }
            return values;
        } finally {
            connection.close();
        }
    }

    public static int update(String pSql, Object... pParameters) throws Exception {
        Connection connection = TestEngine.connect();
        try {
            PreparedStatement statement = connection.prepareStatement(pSql);
            for (int i = 0; i < pParameters.length; i++) {
                statement.setObject(i + 1, pParameters[i]);
            }
            return statement.executeUpdate();
        } finally {
            connection.close();
        }
    }

    /**
     * Waits up to ten seconds for the query to answer the expected first column, and answers what
     * it answers last.
     */
    public static List<String> await(List<String> pExpected, String pSql, Object... pParameters) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        List<String> values = query(pSql, pParameters);
        while (!values.equals(pExpected) && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            values = query(pSql, pParameters);
        }
        return values;
    }
}
