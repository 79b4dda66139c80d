package com.drasatia.profile.util;

/**
 * Service interface to generate passwords.
 */
public interface PasswordGenerator
{

    /**
	 * @see neo.util.PasswordGenerator#generate()
	 * @return
	 */
    public char[] generate();


    /**
	 * @see neo.util.PasswordGenerator#generate(int)
	 * @param pSize
	 * @return
	 */
    public char[] generate(final int pSize);

}
