package com.drasatia.domain;

import com.drasatia.module.Module;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A property whose value is the URI of one of the states a content item may be in.
 */
public class StatePropertyDescriptor extends PropertyDescriptor {

    private final List<URI> mStateURIs;

    public StatePropertyDescriptor(String pName, List<URI> pStateURIs) {
        this(pName, null, null, null, null, null, null, false, pStateURIs);
    }

    public StatePropertyDescriptor(String pName, String pLabel, String pDescription, String pMimetype,
            Object pDefaultValue, List<Constraint> pConstraints, List<Module> pModules, boolean pReadOnly,
            List<URI> pStateURIs) {
        super(pName, URI.class, pLabel, pDescription, pMimetype, pDefaultValue, pConstraints, pModules, pReadOnly);
        mStateURIs = pStateURIs == null ? Collections.<URI>emptyList()
                : Collections.unmodifiableList(new ArrayList<URI>(pStateURIs));
    }

    /**
     * @return the state URIs in order, never null
     */
    public List<URI> getStateURIs() {
        return mStateURIs;
    }
}
