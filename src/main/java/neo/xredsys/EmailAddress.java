package neo.xredsys;

/**
 * An e-mail address of a person, as stored in the PersonEmail table. Two
 * addresses are equal when their text is equal, so a person holds each address
 * once.
 */
public class EmailAddress {

    private final String mAddress;

    /**
     * @param pAddress the address, stored as given
     */
    public EmailAddress(String pAddress) {
        mAddress = pAddress;
    }

    /**
     * @return the address, as given
     */
    public String getAddress() {
        return mAddress;
    }

    public boolean equals(Object pObject) {
        if (this == pObject) {
            return true;
        }
        if (!(pObject instanceof EmailAddress)) {
            return false;
        }
        String address = ((EmailAddress) pObject).getAddress();
        return mAddress == null ? address == null : mAddress.equals(address);
    }

    public int hashCode() {
        return mAddress == null ? 0 : mAddress.hashCode();
    }

    public String toString() {
        return mAddress;
    }
}
