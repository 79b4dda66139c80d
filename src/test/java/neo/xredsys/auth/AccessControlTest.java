/*
 * Runs actions as different logged-in subjects through TestEngine.runAs and checks which ones
 * succeed and which throw AccessControlException. Each test except the last creates its own
 * publication and logs in as the admin named after it with "_admin". Users come from createUser,
 * whose password is "password". The private factories section, deleteArticlesInSection, check and
 * hasPermission each wrap one call in a PrivilegedExceptionAction, so the same action can be run
 * as the admin and as another subject. The last test needs no subject: it compares the roles
 * reported by RoleManager with the rows of RoleDAO.
 */
package neo.xredsys.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.AccessControlException;
import java.security.AccessController;
import java.security.Permission;
import java.security.PrivilegedExceptionAction;
import java.util.Collection;
import java.util.Map;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;
import neo.xredsys.acl.ACLManager;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.Publication;
import neo.xredsys.api.Section;
import neo.xredsys.api.User;
import neo.xredsys.api.UserTransaction;
import neo.xredsys.api.auth.PermissionUtil;
import neo.xredsys.dao.RoleDAO;

import org.junit.Test;

/**
 * Access control at run time: the installed policy gives a logged-in user the permissions of
 * the roles the access control lists grant it.
 */
public class AccessControlTest {

    @Test
    public void theAdminReadsTheSectionsAndAUserWithoutRolesIsRefused() throws Exception {
        final Publication publication = TestEngine.createPublication("aclpub", "secret");
        Subject admin = TestEngine.login("aclpub_admin", "secret");
        createUser(admin, publication, "aclpub_nobody");
        // The same action is run both as the admin and as the user without roles.
        PrivilegedExceptionAction<Section> incoming = section(publication, "ece_incoming");

        assertEquals("ece_incoming", TestEngine.runAs(admin, incoming).getUniqueName());
        assertEquals("ece_frontpage", TestEngine.runAs(admin, section(publication, "ece_frontpage")).getUniqueName());
        try {
            // The new user has no roles: login succeeds, but loading the section is expected to be
            // refused.
            TestEngine.runAs(TestEngine.login("aclpub_nobody", "password"), incoming);
            fail("a user without roles read a section");
        } catch (AccessControlException expected) {
        }
    }

    @Test
    public void aSectionRoleHoldsForItsSectionAndTheSectionsInheritingItsAccessWithItsActionsOnly() throws Exception {
        final Publication publication = TestEngine.createPublication("aclsection", "secret");
        Subject admin = TestEngine.login("aclsection_admin", "secret");
        final User reader = createUser(admin, publication, "aclsection_reader");
        final Section frontpage = TestEngine.runAs(admin, section(publication, "ece_frontpage"));
        // Grants the role "reader" on the front page section only.
        TestEngine.runAs(admin, new PrivilegedExceptionAction<Boolean>() {
            public Boolean run() throws Exception {
                return IOAPI.getAPI().getRelationUpdater().addUserToSection(reader, frontpage, "reader");
            }
        });

        Subject subject = TestEngine.login("aclsection_reader", "password");
        // Incoming is a section other than the front page; the reader is expected to reach it
        // through access inherited from the front page.
        final Section incoming = TestEngine.runAs(subject, section(publication, "ece_incoming"));
        assertEquals("ece_incoming", incoming.getUniqueName());
        // The reader role gives read but not write on the front page and not delete on incoming,
        // while the admin does have delete.
        assertTrue(TestEngine.runAs(subject, hasPermission(frontpage, "read")));
        assertFalse(TestEngine.runAs(subject, hasPermission(frontpage, "write")));
        assertFalse(TestEngine.runAs(subject, hasPermission(incoming, "delete")));
        assertTrue(TestEngine.runAs(admin, hasPermission(incoming, "delete")));
        try {
            // Deleting a section's articles needs more than read, so the reader is refused.
            TestEngine.runAs(subject, deleteArticlesInSection(frontpage));
            fail("a reader removed the articles of its section");
        } catch (AccessControlException expected) {
        }
        // The same action succeeds as the admin, which shows the refusal came from the reader's
        // role.
        TestEngine.runAs(admin, deleteArticlesInSection(frontpage));

        // a role on the publication does not hide the section roles
        ACLManager acl = TestEngine.lookup("/neo/io/managers/ACLManager");
        // Called outside runAs: gives the reader the role "all" on the publication's protection
        // domain, in addition to the section role.
        acl.addRole(reader, publication.getProtectionDomain(), acl.getRole("all", "publication"));
        // getSections runs as the reader; the front page from its section role must still be
        // listed.
        Collection<Section> sections = TestEngine.runAs(subject, new PrivilegedExceptionAction<Collection<Section>>() {
            public Collection<Section> run() {
                return reader.getSections();
            }
        });
        assertTrue(sections.contains(frontpage));
    }

    @Test
    public void theContentTypeRolesHoldForTheContentTypesOfTheirPublicationOnly() throws Exception {
        Publication publication = TestEngine.createPublication("acltypes", "secret");
        Subject admin = TestEngine.login("acltypes_admin", "secret");
        // The permission name has the form "content-type:<publication id>:story".
        String story = "content-type:" + publication.getId() + ":story";
        TestEngine.runAs(admin, check(new ContentTypePermission(story, "write")));
        try {
            // Adding 1000 to the id names a publication other than this one, whose content types
            // the admin must not read.
            String otherStory = "content-type:" + (publication.getId() + 1000) + ":story";
            TestEngine.runAs(admin, check(new ContentTypePermission(otherStory, "read")));
            fail("the admin read the content types of another publication");
        } catch (AccessControlException expected) {
        }
    }

    @Test
    public void everyRoleOfTheRolesFileHasItsRowInTheRoleTable() throws Exception {
        RoleManager roleManager = TestEngine.lookup("/neo/io/managers/RoleManager");
        RoleDAO roleDAO = TestEngine.lookup("/neo/io/dao/RoleDAO");
        // The key of each entry is a role name, and the value is passed as the second argument of
        // getRoleId; an id of 0 or less counts as a missing row.
        Map<String, String> roles = roleManager.getRoles();
        assertTrue(roles.containsKey("all"));
        for (Map.Entry<String, String> role : roles.entrySet()) {
            // The role name is the failure message, so a failure names the missing role.
            assertTrue(role.getKey(), roleDAO.getRoleId(role.getKey(), role.getValue()) > 0);
        }
    }

    /**
     * Creates a user of the publication with the password "password", as the given admin.
     */
    public static User createUser(Subject pAdmin, final Publication pPublication, final String pUserName) throws Exception {
        // Creation runs as the admin, and the user is loaded afterwards outside runAs. runAs's
        // result, whether creation succeeded, is not checked.
        TestEngine.runAs(pAdmin, new PrivilegedExceptionAction<Boolean>() {
            public Boolean run() throws Exception {
                // lock turns the new user into a UserTransaction that can be set and created.
                UserTransaction user = (UserTransaction) IOAPI.getAPI().getObjectFactory().createUser().lock();
                user.setUserName(pUserName);
                user.setPassword("password");
                user.setOwnerPublicationId(pPublication.getId());
                user.setFirstName(pUserName);
                user.setSurName(pUserName);
                boolean created = user.create();
                // Releases the lock before returning whether the user was created.
                user.release();
                return created;
            }
        });
        return IOAPI.getAPI().getObjectLoader().getUser(pUserName);
    }

    private static PrivilegedExceptionAction<Section> section(final Publication pPublication,
                                                              final String pUniqueName) {
        return new PrivilegedExceptionAction<Section>() {
            public Section run() throws Exception {
                ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
                return loader.getSectionByUniqueName(pPublication.getId(), pUniqueName);
            }
        };
    }

    /**
     * Returns an action that deletes the articles of the section, passing true as the second
     * argument of deleteArticlesInSection.
     */
    private static PrivilegedExceptionAction<Void> deleteArticlesInSection(final Section pSection) {
        return new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                IOAPI.getAPI().getRelationUpdater().deleteArticlesInSection(pSection, true);
                return null;
            }
        };
    }

    /**
     * Returns an action that throws AccessControlException unless the running subject holds the
     * permission; it returns null otherwise.
     */
    private static PrivilegedExceptionAction<Void> check(final Permission pPermission) {
        return new PrivilegedExceptionAction<Void>() {
            public Void run() {
                AccessController.checkPermission(pPermission);
                return null;
            }
        };
    }

    /**
     * Returns an action that reports, without throwing, whether the running subject may perform
     * the action on the section.
     */
    private static PrivilegedExceptionAction<Boolean> hasPermission(final Section pSection, final String pAction) {
        return new PrivilegedExceptionAction<Boolean>() {
            public Boolean run() {
                return PermissionUtil.hasPermission(pSection, pAction);
            }
        };
    }
}
