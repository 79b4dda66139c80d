package com.drasatia.profile.presentation;

/**
 * Constants used by this package.
 * 
 */
public interface PresentationConstants
{

    /**
     * The name of the request attribute that holds profile stopword occurrences.
     */
    public static final String RQ_ATTR_PROFILE_STOPWORD_OCCURRENCES = "drasatia-profile-stopword-occurrences";

}
