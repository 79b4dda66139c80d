package com.drasatia.auth.jaas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drasatia.auth.Realm;
import com.drasatia.auth.RealmRegistry;

import neo.xredsys.Person;
import neo.xredsys.UserRealms;

import org.junit.Test;

/**
 * The password hash a person's realms are saved with is the one a password login with the same
 * realm computes and looks up; a person limited to some realms gets no hash in the others.
 */
public class PasswordHashTest {

    @Test
    public void savedHashIsTheOneTheLoginChecks() throws Exception {
        RealmRegistry registry = new RealmRegistry();
        registry.addRealm("profile", "Profile");
        registry.addRealm("admin", "Admin");
        Person person = new Person(7);
        person.setUserName("ann");
        person.setPassword("secret");
        person.setLoginRealms(new Realm("Profile"));
        UserRealms saved = person.generateUserRealms(registry);

        BasicCallbackParser parser = new BasicCallbackParser();
        parser.callback(new BasicCallbackHandler("ann", "secret", registry.getRealm("profile")));

        assertEquals(saved.get(parser.getRealm(), parser.getAlgorithm()).getHash(), parser.getHashString());
        assertNull(saved.get(registry.getRealm("admin"), parser.getAlgorithm()));
    }
}
