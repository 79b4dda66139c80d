package neo.util;

import java.security.SecureRandom;

/**
 * Generates random passwords of letters and digits, for instance for a new profile or a reset
 * password that is mailed to its owner. Characters that are easily mistaken for each other
 * (0 and O, 1, l and I) are not used.
 */
public final class PasswordGenerator
{
    /** The length of a password from {@link #generate()}. */
    private static final int DEFAULT_SIZE = 8;

    private static final char[] CHARACTERS =
        "abcdefghijkmnopqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789".toCharArray();

    private static final SecureRandom RANDOM = new SecureRandom();

    private PasswordGenerator()
    {
        // not for instantiation
    }

    /**
     * @return a new password of eight characters
     */
    public static char[] generate()
    {
        return generate(DEFAULT_SIZE);
    }

    /**
     * @param pSize the number of characters
     * @return a new password of pSize characters
     * @throws IllegalArgumentException if pSize is not positive
     */
    public static char[] generate(int pSize)
    {
        if (pSize <= 0)
        {
            throw new IllegalArgumentException("A password must have at least one character, not " + pSize);
        }
        char[] password = new char[pSize];
        for (int i = 0; i < pSize; i++)
        {
            password[i] = CHARACTERS[RANDOM.nextInt(CHARACTERS.length)];
        }
        return password;
    }
}
