/*
 * Implements PasswordGenerator by passing each call, with or without a size, to the matching
 * static generate method of neo.util.PasswordGenerator and returning its char array directly.
 */
package com.drasatia.profile.util;

public class DefaultPasswordGenerator implements PasswordGenerator
{

    /*
     * (non-Javadoc)
     * @see com.drasatia.profile.util.PasswordGenerator#generate()
     */
    public char[] generate()
    {
        return neo.util.PasswordGenerator.generate();
    }


    /*
     * (non-Javadoc)
     * @see
     * com.drasatia.profile.util.PasswordGenerator#generate(int)
     */
    public char[] generate(final int pSize)
    {
        return neo.util.PasswordGenerator.generate(pSize);
    }
}
