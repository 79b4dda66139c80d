package neo.xredsys.plugin;

import neo.xredsys.api.Publication;

/**
 * Requirement matching the feature element such as this:
 * <pre>
 * &lt;feature name="frontpage"/&gt;
 *</pre>
 */
public class FeatureRequirement extends Requirement {

    public boolean validate(final PluginManager pManager) {
        // Feature dependencies cannot be checked until later, as features are
        // usually valid only for a publication.
        return true;
    }

    /**
     * Any non-null feature value satisfies the requirement, whatever it says; null means the
     * publication lacks the feature.
     */
    public boolean isValidForPublication(final PluginManager pManager,
            final Publication pPublication) {
        return pPublication.getFeature(getName()) != null;
    }

}
