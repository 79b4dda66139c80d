/*
 * Covers agreement infos and agreement partners. The first test creates the agreement type if it
 * is missing. As the admin it then creates, updates, loads and deletes an agreement info, and
 * checks that the partner chosen for the info's text is a BasicPasswordAgreement. The second test
 * looks partners up directly by text and passes requests through service, which fixes the
 * agreement text, sets the given user name and credentials, and returns the response so its
 * basic-authentication realm can be read.
 */
package neo.xredsys.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.security.PrivilegedExceptionAction;

import javax.security.auth.Subject;

import neo.nursery.TestEngine;
import neo.xredsys.api.AgreementInfo;
import neo.xredsys.api.AgreementInfoTransaction;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.ObjectLoader;
import neo.xredsys.api.PersistentStoreException;
import neo.xredsys.api.Type;
import neo.xredsys.content.agreement.BasicPasswordAgreement;
import neo.xredsys.content.agreement.NullAgreementPartner;
import neo.xredsys.content.agreement.impl.AgreementRequestImpl;
import neo.xredsys.content.agreement.impl.AgreementResponseImpl;

import org.junit.Test;

/**
 * Agreement infos kept through the API, and the agreement partners that the configuration
 * registers, found by the first word of an agreement's text.
 */
public class AgreementManagerTest {

    @Test
    public void theAdminKeepsAnAgreementAndItsPartnerAnswersForIt() throws Exception {
        TestEngine.createPublication("hcagreements", "secret");
        Subject admin = TestEngine.login("hcagreements_admin", "secret");
        AgreementManager manager = AgreementManager.getAgreementManager();
        // The type is created only if it is missing, so the test also runs when an earlier run in
        // the same engine has already created it.
        if (!manager.getAgreementTypes().containsKey("hcpassword")) {
            manager.createAgreementType("hcpassword");
        }
        final int type = IOAPI.getAPI().getTypeManager().getType(Type.AgreementType, "hcpassword").getId();
        final ObjectLoader loader = IOAPI.getAPI().getObjectLoader();

        final int id = TestEngine.runAs(admin, new PrivilegedExceptionAction<Integer>() {
            public Integer run() throws Exception {
                AgreementInfoTransaction transaction = (AgreementInfoTransaction) IOAPI.getAPI().getObjectFactory()
                        .createAgreementInfo().lock();
                transaction.setAgreementType(type);
                // The first word, "basic", selects the partner; the rest is the text that partner
                // reads.
                transaction.setAgreementInfo("basic members ann:secret");
                transaction.setDescription("members");
                transaction.create();
                transaction.release();
                // Reloads and locks the stored info again, so the description change goes through
                // a fresh transaction.
                transaction = (AgreementInfoTransaction) loader.getAgreementInfo(transaction.getId()).lock();
                transaction.setDescription("members only");
                transaction.update();
                transaction.release();
                return transaction.getId();
            }
        });
        AgreementInfo agreement = loader.getAgreementInfo(id);
        assertEquals("members only", agreement.getDescription());
        assertEquals(type, agreement.getAgreementType());
        // The partner is chosen from the stored text's first word, "basic".
        assertTrue(manager.getAgreementPartnerFor(agreement.getAgreementInfo()) instanceof BasicPasswordAgreement);

        TestEngine.runAs(admin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                AgreementInfoTransaction transaction = (AgreementInfoTransaction) loader.getAgreementInfo(id).lock();
                transaction.delete();
                transaction.release();
                return null;
            }
        });
        try {
            // Loading a deleted id is expected to throw PersistentStoreException rather than
            // return null.
            loader.getAgreementInfo(id);
            fail("the deleted agreement was loaded");
        } catch (PersistentStoreException expected) {
        }
    }

    @Test
    public void thePartnersAskForTheRealmUnlessTheUserAndPasswordMatch() throws Exception {
        AgreementManager manager = TestEngine.lookup("/neo/io/managers/AgreementManager");
        // Leading spaces are skipped, so "none" is the first word and selects the
        // NullAgreementPartner.
        assertTrue(manager.getAgreementPartnerFor("  none at all") instanceof NullAgreementPartner);
        // Expected null, while "basic members" selects a partner, so a tab does not end the first
        // word the way a space does.
        assertNull(manager.getAgreementPartnerFor("basic\tmembers"));
        // Text with no word selects no partner.
        assertNull(manager.getAgreementPartnerFor(" "));

        // Each row holds a user, a password and the expected realm. Against "members ann:secret
        // cid:", ann with secret matches and gets no realm. A wrong password, an unknown user or
        // no user gets the realm "members". cid with no password matches the empty password after
        // "cid:".
        String[][] requests = {{"ann", "secret", null}, {"ann", "wrong", "members"}, {"bob", "secret", "members"},
            {null, null, "members"}, {"cid", null, null}};
        for (String[] request : requests) {
            AgreementResponseImpl response = service(manager, "basic", request[0], request[1]);
            // The failure message names the user/password pair being checked.
            assertEquals(request[0] + "/" + request[1], request[2], response.getBasicAuthenticationRealm());
        }
        // The "none" partner sets no realm even when no user is given.
        assertNull(service(manager, "none", null, null).getBasicAuthenticationRealm());
    }

    private static AgreementResponseImpl service(AgreementManager pManager, String pPartner, String pUser,
            String pPassword) {
        AgreementRequestImpl request = new AgreementRequestImpl();
        // Read by the expectations above as the realm followed by user:password entries.
        request.setAgreementText("members ann:secret cid:");
        request.setUserName(pUser);
        request.setCredentials(pPassword);
        AgreementResponseImpl response = new AgreementResponseImpl();
        pManager.getAgreementPartnerFor(pPartner).service(request, response);
        return response;
    }
}
