/*
 * Tests an article's relations, run under the permissions of a publication admin: sections, pools,
 * related articles, role keepers and referred persons. All tests share one publication, which is
 * created once for the class. Each test creates its articles, sets relations either between lock()
 * and update()/release() of an ArticleTransaction or directly through the RelationUpdater, and
 * then reloads the article through the ObjectLoader to read what was stored. The ids, rightIds and
 * leftIds helpers sort object ids, so comparisons ignore the order in which relations come back.
 * The last test checks that a user without roles is denied any change.
 */
package neo.xredsys.api;

import static neo.xredsys.api.ArticleTestSupport.admin;
import static neo.xredsys.api.ArticleTestSupport.createArticle;
import static neo.xredsys.api.ArticleTestSupport.section;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.security.AccessControlException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An article's relations, as the publication admin: sections and pools, related articles, role
 * keepers and referred persons, set in the article transaction or through the RelationUpdater,
 * and read back through the article and the RelationLoader.
 */
public class ArticleRelationsTest {

    private static Publication sPublication;

    /**
     * The Subject of the publication's admin; runAs grants it the permissions of its roles alone.
     */
    private static Subject sAdmin;

    @BeforeClass
    public static void createPublication() throws Exception {
        // The admin user's name is this publication name followed by "_admin", which is how the
        // tests look the admin up.
        sPublication = ArticleTestSupport.createPublication("hrrelations");
        sAdmin = admin(sPublication);
    }

    @Test
    public void relationsSetInTheTransactionAreReadBack() throws Exception {
        TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                IOAPI api = IOAPI.getAPI();
                RelationLoader relations = api.getRelationLoader();
                Article article = createArticle(sPublication, "news", "Harbour reopens");
                Article background = createArticle(sPublication, "news", "Harbour history");
                Section front = section(sPublication, "ece_frontpage");
                // the inbox of the home section: an article added to a pool joins the pool's section
                Pool inbox = section(sPublication, "ece_incoming").getInboxes().iterator().next();
                User admin = api.getObjectLoader().getUser(sPublication.getName() + "_admin");
                Type author = api.getTypeManager().getType(Type.PersonArticleRoleType, "author");

                // Locking answers the transaction; changes reach the store at update(), and
                // release() gives up the lock.
                ArticleTransaction transaction = (ArticleTransaction) article.lock();
                transaction.addToSection(front);
                transaction.addToPool(inbox);
                transaction.addRoleKeeper(admin, author);
                transaction.addReference(admin);
                // The article is the left side of the relation and the background article the
                // right side.
                IORelation related = new IORelation(IORelation.ArticleHasRelatedArticle, article.getHashKey(),
                    background.getHashKey());
                related.addAttribute("type", api.getTypeManager().getType(Type.RelationType, "RELATED"));
                related.addAttribute("priority", 0);
                // Replaces all of the article's relations with this list, which holds the one
                // relation.
                transaction.replaceArticleRelations(Collections.singletonList(related));
                transaction.update();
                transaction.release();

                // Reloading reads the stored state rather than the object the changes were made
                // on.
                article = api.getObjectLoader().getArticle(article.getId());
                // Adding to the inbox also puts the article in ece_incoming, the inbox's section,
                // so two sections are expected.
                assertEquals(ids(section(sPublication, "ece_incoming"), front), ids(article.getSections()));
                assertEquals(ids(inbox), ids(article.getPools()));
                assertEquals(ids(article), ids(relations.getArticlesInSection(front)));
                // A pool's relations have the article on their left side.
                assertEquals(ids(article), leftIds(relations.getArticlesInPool(inbox)));
                assertEquals(ids(background), rightIds(article.getRelatedArticles()));
                // A role keeper of type author shows up among the article's authors.
                assertArrayEquals(new Person[] {admin}, article.getAuthors());
                assertEquals(ids(admin), rightIds(article.getReferredPersons()));
                // The reference is also readable in the other direction, from the person to the
                // articles referring to it.
                assertEquals(ids(article), ids(relations.getReferringArticles(admin)));
                return null;
            }
        });
    }

    @Test
    public void storedRoleKeepersAreRemovedInTheTransaction() throws Exception {
        TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                IOAPI api = IOAPI.getAPI();
                ObjectLoader loader = api.getObjectLoader();
                Article article = createArticle(sPublication, "news", "Ferry delayed");
                User admin = loader.getUser(sPublication.getName() + "_admin");
                ArticleTransaction transaction = (ArticleTransaction) article.lock();
                // The role keeper is stored in a transaction of its own, so the removal below
                // works on stored data.
                transaction.addRoleKeeper(admin, api.getTypeManager().getType(Type.PersonArticleRoleType, "author"));
                transaction.update();
                transaction.release();

                // the role keepers as stored name their persons by key
                article = loader.getArticle(article.getId());
                transaction = (ArticleTransaction) article.lock();
                // Hands back exactly the role keepers as loaded, which removes all of them.
                transaction.removeRoleKeepers(article.getRoleKeepers());
                transaction.update();
                transaction.release();
                assertEquals(0, loader.getArticle(article.getId()).getRoleKeepers().length);
                return null;
            }
        });
    }

    @Test
    public void aRelatedArticleIsRemovedByItsType() throws Exception {
        TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                IOAPI api = IOAPI.getAPI();
                ObjectLoader loader = api.getObjectLoader();
                Article article = createArticle(sPublication, "news", "Bridge closed");
                Article detour = createArticle(sPublication, "news", "Detour signposted");
                Type relatedType = api.getTypeManager().getType(Type.RelationType, "RELATED");
                IORelation related = new IORelation(IORelation.ArticleHasRelatedArticle, article.getHashKey(),
                    detour.getHashKey());
                related.addAttribute("type", relatedType);
                related.addAttribute("priority", 0);
                // Stored directly through the updater, with no lock on the article.
                api.getRelationUpdater().addArticleRelation(related);

                // the removal names the other article and the type, but no priority
                ArticleTransaction transaction = (ArticleTransaction) loader.getArticle(article.getId()).lock();
                transaction.removeArticleRelation(detour, relatedType);
                transaction.update();
                transaction.release();
                // The removal left no related article behind.
                assertEquals(0, loader.getArticle(article.getId()).getRelatedArticles().length);
                return null;
            }
        });
    }

    @Test
    public void theRelationUpdaterAddsAndRemovesRelations() throws Exception {
        TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                IOAPI api = IOAPI.getAPI();
                RelationUpdater updater = api.getRelationUpdater();
                ObjectLoader loader = api.getObjectLoader();
                Article article = createArticle(sPublication, "news", "Storm warning");
                Article earlier = createArticle(sPublication, "news", "Storm season");
                Section front = section(sPublication, "ece_frontpage");
                User admin = loader.getUser(sPublication.getName() + "_admin");
                Type author = api.getTypeManager().getType(Type.PersonArticleRoleType, "author");

                // The updater changes relations without any article lock or transaction.
                updater.addArticleToSection(article, front);
                IORelation keeper = new IORelation(IORelation.ArticleHasRoleKeeper, article.getHashKey(), admin.getHashKey());
                keeper.addAttribute("type", author);
                updater.addArticleRoleKeeper(keeper);
                IORelation related = new IORelation(IORelation.ArticleHasRelatedArticle, article.getHashKey(),
                    earlier.getHashKey());
                related.addAttribute("type", api.getTypeManager().getType(Type.RelationType, "RELATED"));
                related.addAttribute("priority", 1);
                // reverse also stores the relation from the other article back to this one, which
                // is checked below.
                related.addAttribute("reverse", Boolean.TRUE);
                updater.addArticleRelation(related);

                article = loader.getArticle(article.getId());
                assertEquals(ids(section(sPublication, "ece_incoming"), front), ids(article.getSections()));
                assertEquals(ids(admin), rightIds(api.getRelationLoader().getArticleRoleKeepers(article, author)));
                assertEquals(ids(earlier), rightIds(article.getRelatedArticles()));
                // The earlier article now names this article as related.
                assertEquals(ids(article), rightIds(loader.getArticle(earlier.getId()).getRelatedArticles()));

                updater.removeArticleFromSection(article, front);
                updater.removeArticleRoleKeeper(article, admin, author);
                article = loader.getArticle(article.getId());
                // Leaving the front page section leaves only ece_incoming.
                assertEquals(ids(section(sPublication, "ece_incoming")), ids(article.getSections()));
                assertEquals(0, article.getRoleKeepers().length);
                return null;
            }
        });
    }

    @Test
    public void aUserWithoutRolesChangesNoRelation() throws Exception {
        // The article is created as the admin and handed out of runAs for use below.
        final Article article = TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Article>() {
            public Article run() throws Exception {
                return createArticle(sPublication, "news", "Quiet day");
            }
        });
        final Section front = section(sPublication, "ece_frontpage");
        try {
            // A user of the same publication who holds no roles.
            TestEngine.runAs(ArticleTestSupport.userWithoutRoles(sPublication, "hrrelations_nobody"),
                new PrivilegedExceptionAction<Boolean>() {
                    public Boolean run() throws Exception {
                        return IOAPI.getAPI().getRelationUpdater().addArticleToSection(article, front);
                    }
                });
            fail("a user without roles added an article to a section");
        } catch (AccessControlException expected) {
        }
        // The section count is still one, so the denied call changed nothing.
        assertEquals(1, IOAPI.getAPI().getRelationLoader().getSectionsWithArticle(article).length);
    }

    /**
     * Collects the ids of the objects and sorts them, so that lists compare equal whatever order
     * they came in.
     */
    private static List<Integer> ids(IOObject... pObjects) {
        List<Integer> ids = new ArrayList<Integer>();
        for (IOObject object : pObjects) {
            ids.add(object.getId());
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Collects the object ids from the right side of each relation, sorted.
     */
    private static List<Integer> rightIds(IORelation... pRelations) {
        List<Integer> ids = new ArrayList<Integer>();
        for (IORelation relation : pRelations) {
            ids.add(relation.getRight().getObjectId());
        }
        Collections.sort(ids);
        return ids;
    }

    /**
     * Collects the object ids from the left side of each relation, sorted.
     */
    private static List<Integer> leftIds(IORelation... pRelations) {
        List<Integer> ids = new ArrayList<Integer>();
        for (IORelation relation : pRelations) {
            ids.add(relation.getLeft().getObjectId());
        }
        Collections.sort(ids);
        return ids;
    }
}
