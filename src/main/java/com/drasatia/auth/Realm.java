package com.drasatia.auth;

/**
 * A realm a user can log in to, known by its name. The name is part of every
 * password hash (<code>user:realm:password</code>): the hashes are written with
 * the realm's string form and checked with {@link #getName()}, so both give the
 * name as it is. Two realms are equal when their names are equal; the
 * comparison is case-sensitive, like the hash.
 */
public class Realm {

    private final String mName;

    /**
     * @param pName the realm's name; <code>null</code> stands for no realm
     *              name at all (a login that gave none)
     */
    public Realm(String pName) {
        mName = pName;
    }

    /**
     * @return the realm's name, as given
     */
    public String getName() {
        return mName;
    }

    public boolean equals(Object pObject) {
        if (this == pObject) {
            return true;
        }
        if (!(pObject instanceof Realm)) {
            return false;
        }
        String name = ((Realm) pObject).getName();
        return mName == null ? name == null : mName.equals(name);
    }

    public int hashCode() {
        return mName == null ? 0 : mName.hashCode();
    }

    /**
     * @return the realm's name, exactly as {@link #getName()}
     */
    public String toString() {
        return mName;
    }
}
