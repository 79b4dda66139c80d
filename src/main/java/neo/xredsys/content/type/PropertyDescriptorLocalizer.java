/*
 * Builds a localized copy of a property descriptor. Subclasses supply the label and description
 * lookups for an ordered list of locales, and the public method rebuilds the descriptor around
 * those texts while keeping its other settings. The concrete class is matched in a fixed order,
 * and map descriptors recurse into their children. Single and multiple selection descriptors also
 * get every non-null enumeration option rebuilt with localized texts.
 */
package neo.xredsys.content.type;

import com.drasatia.domain.EnumerationOption;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.MultipleSelectionPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.domain.SpecializedMapPropertyDescriptor;
import com.drasatia.domain.StatePropertyDescriptor;
import com.drasatia.domain.collection.CollectionPropertyDescriptor;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public abstract class PropertyDescriptorLocalizer {

	public PropertyDescriptor getLocalizedPropertyDescriptor(List<Locale> pLocales, PropertyDescriptor pPropertyDescriptor) {
		// The label is requested with the fallback flag false and the description with it true.
		// Both values go straight into the new descriptor's constructor, so a null from a subclass
		// is not replaced here.
		String label = getPropertyDescriptorLabel(pPropertyDescriptor, pLocales, false);
		String description = getPropertyDescriptorDescription(pPropertyDescriptor, pLocales, true);
		if (pPropertyDescriptor instanceof SingleSelectionPropertyDescriptor) {
			SingleSelectionPropertyDescriptor pd = (SingleSelectionPropertyDescriptor) pPropertyDescriptor;
			return new SingleSelectionPropertyDescriptor(pd, label, description, localizeEnumerationOptions(pd, pd.getOptions(), pLocales));
		} else if (pPropertyDescriptor instanceof MultipleSelectionPropertyDescriptor) {
			MultipleSelectionPropertyDescriptor pd = (MultipleSelectionPropertyDescriptor) pPropertyDescriptor;
			return new MultipleSelectionPropertyDescriptor(pd, label, description, localizeEnumerationOptions(pd, pd.getOptions(), pLocales));
		} else if (pPropertyDescriptor instanceof ListPropertyDescriptor) {
			ListPropertyDescriptor pd = (ListPropertyDescriptor) pPropertyDescriptor;
			return new ListPropertyDescriptor(pd, label, description);
		} else if (pPropertyDescriptor instanceof SpecializedMapPropertyDescriptor) {
			SpecializedMapPropertyDescriptor pd = (SpecializedMapPropertyDescriptor) pPropertyDescriptor;
			return new SpecializedMapPropertyDescriptor(pd, label, description);
		} else if (pPropertyDescriptor instanceof MapPropertyDescriptor) {
			MapPropertyDescriptor pd = (MapPropertyDescriptor) pPropertyDescriptor;
			List<PropertyDescriptor> localizedChildPropertyDescriptors = new ArrayList<>();
			// Each child is localized recursively with the same locales, so nested maps are
			// handled at every depth and the child order is kept.
			for (PropertyDescriptor descriptor : pd.getChildPropertyDescriptors()) {
				localizedChildPropertyDescriptors.add(getLocalizedPropertyDescriptor(pLocales, descriptor));
			}
			return new MapPropertyDescriptor(pd.getName(), label, description, pd.getConstraints(), pd.getModules(), localizedChildPropertyDescriptors, pd.isReadOnly());
		} else if (pPropertyDescriptor instanceof CollectionPropertyDescriptor) {
			CollectionPropertyDescriptor pd = (CollectionPropertyDescriptor) pPropertyDescriptor;
			// Rebuilt from its individual settings; the default value is cast to String, so a
			// default of any other class throws ClassCastException.
			return new CollectionPropertyDescriptor(
					pd.getName(),
					label,
					description,
					pd.getMimetype(),
					(String) pd.getDefaultValue(),
					pd.getConstraints(),
					pd.getModules(),
					pd.isReadOnly(),
					pd.getSource(),
					pd.getSelect(),
					pd.getLinkRelation());
		} else if (pPropertyDescriptor instanceof StatePropertyDescriptor) {
			StatePropertyDescriptor pd = (StatePropertyDescriptor) pPropertyDescriptor;
			return new StatePropertyDescriptor(
					pd.getName(),
					label,
					description,
					pd.getMimetype(),
					pd.getDefaultValue(),
					pd.getConstraints(),
					pd.getModules(),
					pd.isReadOnly(),
					pd.getStateURIs());
		} else {
			// Catch-all for classes not matched above; the result is a plain PropertyDescriptor
			// whatever the runtime class of the input.
			return new PropertyDescriptor(pPropertyDescriptor, label, description);
		}
	}

	/**
	 * Returns a new list with the same size and order as pOptions. Null entries are copied through
	 * as null, so positions still match the original options.
	 */
	private List<EnumerationOption> localizeEnumerationOptions(PropertyDescriptor pPropertyDescriptor, List<EnumerationOption> pOptions, List<Locale> pLocales) {
		List<EnumerationOption> localizedOptions = new ArrayList<EnumerationOption>(pOptions.size());
		for (EnumerationOption option : pOptions) {
			if(option!=null) {
				String optionLabel = getEnumerationOptionLabel(pPropertyDescriptor, option, pLocales, true);
				// A missing localized label falls back to the option's own label; the description
				// has no such fallback and may stay null.
				optionLabel = optionLabel == null ? option.getLabel() : optionLabel;
				String optionDescription = getEnumerationOptionDescription(pPropertyDescriptor, option, pLocales, true);
				localizedOptions.add( 
						new EnumerationOption(
								option.getValue(), 
								optionLabel,
								optionDescription,
								option.getModules()));
			} else {
				localizedOptions.add(option);
			}
		}
		return localizedOptions;
	}

	protected abstract String getPropertyDescriptorLabel(PropertyDescriptor pPropertyDescriptor, List<Locale> pLocales, boolean pFallback);

	protected abstract String getPropertyDescriptorDescription(PropertyDescriptor pPropertyDescriptor, List<Locale> pLocales, boolean pFallback);

	protected abstract String getEnumerationOptionLabel(PropertyDescriptor pPropertyDescriptor, EnumerationOption pOption, List<Locale> pLocales, boolean pFallback);

	protected abstract String getEnumerationOptionDescription(PropertyDescriptor pPropertyDescriptor, EnumerationOption pOption, List<Locale> pLocales, boolean pFallback);
}
