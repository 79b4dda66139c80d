package neo.xredsys.api.transformer;

import java.net.URI;

import neo.util.collection.TwoWayTransformer;

import org.apache.commons.lang.StringUtils;

/**
 * A transformer which transforms from/to the text of a URI field to a URI; empty text is
 * no value.
 */
public class StringURITransformer extends TwoWayTransformer<String, URI> {

    public StringURITransformer() {
        super(String.class, URI.class);
    }

    @Override
    protected URI fromAtoB(String pText) {
        return StringUtils.isBlank(pText) ? null : URI.create(pText.trim());
    }

    @Override
    protected String fromBtoA(URI pURI) {
        return pURI.toString();
    }
}
