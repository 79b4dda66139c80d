/*
 * Chooses UserPermission for a User and PersonPermission for any other Person. The path is the
 * owner publication id, taken through the shared int-to-string cache, and the action passes
 * through unchanged.
 */
package neo.xredsys.api.auth;

import java.security.Permission;

import neo.xredsys.api.Person;
import neo.xredsys.api.User;
import neo.xredsys.auth.PersonPermission;
import neo.xredsys.auth.UserPermission;

public class PersonPermissionFactory<C extends Person>
        extends AbstractPermissionFactory<C>
        implements PermissionFactory<C>
{
    public PersonPermissionFactory()
    {
    }

    public Permission createPermission(Person pPerson, String pPermission)
    {
        if (pPerson instanceof User)
        {
            return new UserPermission(
                    toString(pPerson.getOwnerPublicationId()), pPermission);
        }
        else
        {
            return new PersonPermission(
                    toString(pPerson.getOwnerPublicationId()), pPermission);
        }
    }

}
