/*
 * Covers persons, users and user groups made through the API's object factory on fresh
 * publications. Each object is locked to get its transaction, given an owner publication and
 * fields, created and released, running as the publication admin inside runAs. The tests read the
 * results back through the object loader and relation loader. They change a user's password
 * through the 'profile' realm and log in with it, and handle auth tokens by name and expiry date.
 * They also check that a taken user name, a wrong old password and deleting the admin are refused.
 */
package neo.xredsys.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.PrivilegedExceptionAction;
import java.util.Date;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginException;

import com.drasatia.auth.RealmRegistry;

import neo.nursery.TestEngine;

import org.junit.Test;

/**
 * Persons, users and user groups made through the API as the publication's admin; a user changes
 * its own password and logs in with it; auth tokens of a user.
 */
public class PersonsAndUsersTest {

    @Test
    public void theAdminCreatesAPersonAUserAndAGroupAndTheUserChangesItsPassword() throws Exception {
        final Publication publication = TestEngine.createPublication("hupersons", "secret");
        Subject admin = TestEngine.login("hupersons_admin", "secret");
        final ObjectLoader loader = IOAPI.getAPI().getObjectLoader();

        // The action returns the ids of the person, the user and the group so that they can be
        // checked after runAs returns.
        final int[] ids = TestEngine.runAs(admin, new PrivilegedExceptionAction<int[]>() {
            public int[] run() throws Exception {
                ObjectFactory factory = IOAPI.getAPI().getObjectFactory();
                PersonTransaction person = (PersonTransaction) factory.createPerson().lock();
                person.setOwnerPublicationId(publication.getId());
                person.setFirstName("Grace");
                // the attributes are stored as JSON text
                person.setSurName("Hopper \"Amazing\"\nGrace\\");
                person.setEmailAddress("grace@example.org");
                // Source name and source id make the person findable through getReferenceEntity
                // below.
                person.setSourceName("hr-wire");
                person.setSourceId("grace-1");
                assertTrue(person.create());
                person.release();

                UserTransaction user = (UserTransaction) factory.createUser().lock();
                user.setOwnerPublicationId(publication.getId());
                user.setUserName("hupersons_ada");
                // The user first logs in with this password and later changes it.
                user.setPassword("first");
                user.setFirstName("Ada");
                user.setSurName("Lovelace");
                assertTrue(user.create());
                user.release();

                UserGroupTransaction group = (UserGroupTransaction) factory.createUserGroup().lock();
                group.setOwnerPublicationId(publication.getId());
                group.setName("hupersons_editors");
                assertTrue(group.create());
                group.release();

                // The user is loaded by name and the group by id and publication, so the relation
                // updater works on stored objects.
                User ada = loader.getUser("hupersons_ada");
                UserGroup editors = loader.getUserGroup(group.getId(), publication.getId());
                assertTrue(IOAPI.getAPI().getRelationUpdater().addUserToGroup(ada, editors));
                return new int[] {person.getId(), ada.getId(), editors.getId()};
            }
        });

        // The surname with quotes, a line break and a backslash must come back unchanged.
        assertEquals("Hopper \"Amazing\"\nGrace\\", loader.getPerson(ids[0]).getSurName());
        // A lookup by source name and source id within the publication must find the same person.
        assertEquals(ids[0], loader.getReferenceEntity("hr-wire", "grace-1", publication.getId()).getId());
        UserGroup editors = loader.getUserGroup(ids[2], publication.getId());
        assertEquals("hupersons_editors", editors.getName());
        assertTrue(editors.isMember(loader.getUser("hupersons_ada")));
        assertTrue(IOAPI.getAPI().getRelationLoader().getUserGroups(publication.getId(), loader.getUser("hupersons_ada"))
                .contains(editors));

        final User ada = loader.getUser("hupersons_ada");
        TestEngine.runAs(TestEngine.login("hupersons_ada", "first"), new PrivilegedExceptionAction<Boolean>() {
            public Boolean run() throws Exception {
                // The user locks itself and its transaction is used as a PersonTransaction, the
                // type updatePassword takes.
                PersonTransaction self = (PersonTransaction) ada.lock();
                try {
                    RealmRegistry realms = TestEngine.lookup("/com/drasatia/auth/RealmRegistry");
                    // The old password 'first' must match before it is replaced by 'second'.
                    return IOAPI.getAPI().getObjectUpdater().updatePassword(self, realms.getRealm("profile"),
                            "first", "second");
                } finally {
                    self.release();
                }
            }
        });
        // A login with the new password yields principals, while the old one must now throw
        // LoginException.
        assertFalse(TestEngine.login("hupersons_ada", "second").getPrincipals().isEmpty());
        try {
            TestEngine.login("hupersons_ada", "first");
            fail("the old password still logs in");
        } catch (LoginException expected) {
        }
    }

    @Test
    public void anAuthTokenIsValidUntilDeletedOrExpired() throws Exception {
        TestEngine.createPublication("hutokens", "secret");
        User admin = IOAPI.getAPI().getObjectLoader().getUser("hutokens_admin");

        // One token expires an hour from now and one expired a second ago; isAuthTokenValid
        // accepts the first and rejects the second.
        String token = admin.createAuthToken("mobile", new Date(System.currentTimeMillis() + 3600000L));
        String expired = admin.createAuthToken("old", new Date(System.currentTimeMillis() - 1000L));
        assertTrue(admin.isAuthTokenValid(token));
        assertFalse(admin.isAuthTokenValid(expired));
        // Tokens are looked up by name, and 'mobile' returns the same string that was created.
        assertEquals(token, admin.getAuthToken("mobile"));
        assertTrue(admin.getAuthTokenNames().contains("mobile"));

        // After deletion by name the token no longer validates and its name is gone from the list.
        admin.deleteAuthToken("mobile");
        assertFalse(admin.isAuthTokenValid(token));
        assertFalse(admin.getAuthTokenNames().contains("mobile"));
    }

    @Test
    public void aTakenUserNameAWrongOldPasswordAndDeletingTheAdminAreRefusedAndAMemberLeavesItsGroup()
            throws Exception {
        final Publication publication = TestEngine.createPublication("hupersonrules", "secret");
        final ObjectLoader loader = IOAPI.getAPI().getObjectLoader();
        final ObjectUpdater updater = IOAPI.getAPI().getObjectUpdater();
        final User admin = loader.getUser("hupersonrules_admin");
        TestEngine.runAs(TestEngine.login("hupersonrules_admin", "secret"), new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                // A new user with the admin's user name: create must throw
                // IllegalOperationException, and the lock is released in finally either way.
                UserTransaction twin = (UserTransaction) IOAPI.getAPI().getObjectFactory().createUser().lock();
                twin.setOwnerPublicationId(publication.getId());
                twin.setUserName("hupersonrules_admin");
                twin.setPassword("other");
                try {
                    twin.create();
                    fail("a second user took a taken user name");
                } catch (IllegalOperationException expected) {
                } finally {
                    twin.release();
                }

                PersonTransaction self = (PersonTransaction) admin.lock();
                try {
                    RealmRegistry realms = TestEngine.lookup("/com/drasatia/auth/RealmRegistry");
                    // A wrong old password must be refused with IllegalOperationException; the
                    // final login with 'secret' confirms that the password was not changed.
                    updater.updatePassword(self, realms.getRealm("profile"), "wrong", "second");
                    fail("a wrong old password changed the password");
                } catch (IllegalOperationException expected) {
                }
                try {
                    // Deleting the publication admin must also be refused; the lock taken above is
                    // released in finally.
                    updater.deletePerson(self, true);
                    fail("the publication admin was deleted");
                } catch (IllegalOperationException expected) {
                } finally {
                    self.release();
                }

                UserGroupTransaction group = (UserGroupTransaction) IOAPI.getAPI().getObjectFactory()
                        .createUserGroup().lock();
                group.setOwnerPublicationId(publication.getId());
                group.setName("hupersonrules_group");
                // The admin joins as initial member at create, with no separate addUserToGroup
                // call.
                group.setInitialMember(admin);
                group.create();
                group.release();
                UserGroup created = loader.getUserGroup(group.getId(), publication.getId());
                assertTrue(created.isMember(admin));
                // The removal shows in a fresh load of the group by id.
                IOAPI.getAPI().getRelationUpdater().removeUserFromGroup(admin, created);
                assertFalse(loader.getUserGroup(group.getId(), publication.getId()).isMember(admin));
                return null;
            }
        });
        // Login with the original password must still succeed, so none of the refused steps
        // changed the admin.
        TestEngine.login("hupersonrules_admin", "secret");
    }
}
