package neo.xredsys.content.type;

import java.io.Serializable;

/**
 * A field type known by its code alone (basic, number, date, boolean, hidden,
 * schedule, uri). Types with more to them extend it, as EnumerationImpl does.
 * Two types are equal when they are of the same class and have the same code.
 */
public class TypeImpl implements Type, Serializable {

    private static final long serialVersionUID = 1L;

    private final int mType;

    /**
     * @param pType the type code, one of the constants in {@link Type}
     */
    public TypeImpl(int pType) {
        mType = pType;
    }

    public int getType() {
        return mType;
    }

    /**
     * Answers false for any object of another class, so a subclass may cast
     * the other object once this returns true.
     */
    public boolean equals(Object pOther) {
        if (this == pOther) {
            return true;
        }
        if (pOther == null || pOther.getClass() != getClass()) {
            return false;
        }
        return mType == ((TypeImpl) pOther).getType();
    }

    public int hashCode() {
        return mType;
    }

    public String toString() {
        return "Type " + mType;
    }
}
