package com.drasatia.domain.collection;

import com.drasatia.abdera.vdf.Select;
import com.drasatia.domain.Constraint;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.module.Module;

import java.net.URI;
import java.util.List;

/**
 * A property whose value is picked from a collection: the entries found at the source URI offer
 * the part named by the select (their titles, for example), and the chosen one becomes a
 * {@link CollectionValue}. The link relation, when given, names the relation by which the entries
 * are linked.
 */
public class CollectionPropertyDescriptor extends PropertyDescriptor {

    private final URI mSource;
    private final Select mSelect;
    private final String mLinkRelation;

    public CollectionPropertyDescriptor(String pName, String pLabel, String pDescription, String pMimetype,
            String pDefaultValue, List<Constraint> pConstraints, List<Module> pModules, boolean pReadOnly,
            URI pSource, Select pSelect, String pLinkRelation) {
        super(pName, CollectionValue.class, pLabel, pDescription, pMimetype, pDefaultValue, pConstraints, pModules,
                pReadOnly);
        mSource = pSource;
        mSelect = pSelect;
        mLinkRelation = pLinkRelation;
    }

    public URI getSource() {
        return mSource;
    }

    public Select getSelect() {
        return mSelect;
    }

    public String getLinkRelation() {
        return mLinkRelation;
    }
}
