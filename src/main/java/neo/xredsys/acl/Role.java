package neo.xredsys.acl;

/**
 * A role enables fine grained ACLs (Access control lists) on xml objects in the
 * content manager.
 * <p/>
 * A role has a name and a type, the type specifies the API that this role can
 * enable for fine-grained permissions, for example an API in a specific section a methods on it.
 * <p/>
 * There are several role types and roles already defined in the configuration, this can be overwritten
 * in the database.
 * <p/>
 * Data is stored by using protection domains. A protection domain defines a
 * context were some roles are valid, to be valid a role is also associated with this protection domain.
 * You can write into a protection domain, if you have the write role for it,
 * resp. see the data, if you have the read role for the protection domain.
 * <p/>
 * A protection domain can be a general purpose domain used in the content
 * manger or it can be associated with a publication or a section.
 * This is done to enable fine grained rights on resources of a web server.
 */
public interface Role {

    // Role types.
    static final String ROLE_TYPE_SECTION = "section";
    /**
     * ACLManager uses the literals "publication" and "contenttype" as domain types, and
     * "publication" as the role type for merged publication permissions. Changing these values
     * changes that behaviour.
     */
    static final String ROLE_TYPE_PUBLICATION = "publication";
    static final String ROLE_TYPE_TAGSTRUCTURE = "tagstructure";
    static final String ROLE_TYPE_CONTENT_TYPE = "contenttype";



    /**
     * Gets this roles id
     *
     * @return the id
     */
    int getId();

    /**
     * Gets this roles name
     *
     * @return the name
     */
    String getName();

    /**
     * Gets the type of this role
     *
     * @return the type
     */
    String getType();

    /**
     * Gets the permissions associated with this role in a given protection domain
     *
     * @return the permissions
     */
    IterablePermissions getPermissions();
}
