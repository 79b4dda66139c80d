package neo.xredsys;

import java.sql.Timestamp;

/**
 * Represents a user group.
 */
public class UserGroup {

    /** The actual entity this group wraps. */
    private ReferenceEntity mEntity;

    /**
     * Instantiates a new instance of {@link UserGroup}.
     * 
     * @param pEntity
     *            the entity this group should wrap.
     */
    public UserGroup(ReferenceEntity pEntity) {
        // The entity is not checked, so a null entity only fails on the first getter or setter.
        mEntity = pEntity;
    }

    public ReferenceEntity getEntity() {
        return mEntity;
    }

    /**
     * Gets the id.
     * 
     * @return the id
     */
    public int getId() {
        return mEntity.getReferenceID();
    }

    /**
     * Gets the name.
     * 
     * @return the name
     */
    public String getName() {
        return mEntity.getGenericName();
    }

    /**
     * Sets the name.
     * 
     * @param pName
     *            the name to set
     */
    public void setName(String pName) {
        // Writes straight through to the wrapped entity; the group holds no state of its own.
        mEntity.setGenericName(pName);
    }

    public void setEntityState(int pState) {
        mEntity.setEntityState(pState);
    }

    public int getEntityState() {
        return mEntity.getEntityState();
    }

    public void setEntityType(int pType) {
        mEntity.setEntityType(pType);
    }

    public int getEntityType() {
        return mEntity.getEntityType();
    }

    public int getOwnerPublicationId() {
        // The owner publication is the entity's publication ID.
        return mEntity.getPublicationID();
    }

    public void setOwnerPublicationId(int pPublicationId) {
        mEntity.setPublicationID(pPublicationId);
    }

    public Timestamp getLastModified() {
        return mEntity.getLastModified();
    }

    public Timestamp getCreationDate() {
        return mEntity.getCreationDate();
    }

    public String getUUID() {
        return mEntity.getUUID();
    }

}
