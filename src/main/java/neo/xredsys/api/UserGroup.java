/*
 * A user group seen as an IOObject and a Member: its name, dates, members split into nested groups
 * and users, and a membership test.
 */
package neo.xredsys.api;

import java.sql.Timestamp;
import java.util.Collection;

public interface UserGroup extends IOObject, Member
{
    boolean isMember(IOObject pMember) throws IllegalOperationException;
    String getName() throws NoSuchObjectException;
    public Collection getUserGroupMembers() throws NoSuchObjectException;
    public Collection getUserMembers() throws NoSuchObjectException;
    Timestamp getLastModified();
    Timestamp getCreationDate();
    
}
