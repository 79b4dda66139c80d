/*
 * Hands out commons-collections Transformers for field types and property descriptors. Simple
 * types come from a registry keyed by type name and filled through addTransformer. Complex types,
 * enumerations, map descriptors and formatted numbers get a new transformer built on each call.
 * The Field and PropertyDescriptor overloads classify their argument and route to one of these,
 * and every route passes through wrapIfArray. A shared instance is looked up from the global bus.
 */
package neo.xredsys.api.transformer;

import com.drasatia.domain.ContentSummary;
import com.drasatia.domain.Link;
import com.drasatia.domain.ListPropertyDescriptor;
import com.drasatia.domain.MapPropertyDescriptor;
import com.drasatia.domain.MultipleSelectionPropertyDescriptor;
import com.drasatia.domain.PropertyDescriptor;
import com.drasatia.domain.SingleSelectionPropertyDescriptor;
import com.drasatia.domain.collection.CollectionValue;
import com.drasatia.domain.schedule.Schedule;

import java.net.URI;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import neo.nursery.GlobalBus;
import neo.util.collection.StringNumberTransformer;
import neo.xredsys.content.type.Complex;
import neo.xredsys.content.type.Enumeration;
import neo.xredsys.content.type.EnumerationImpl;
import neo.xredsys.content.type.Field;
import neo.xredsys.content.type.Type;
import neo.xredsys.content.type.TypeManager;

import org.apache.commons.collections.Transformer;
import org.apache.commons.lang.StringUtils;

/**
 * Creates a StringToObject or <code>Transformer</code> for a given field type or property descriptor.
 *
 *
 * @see Transformer
 */
public class TransformerFactory {
    /**
     * Keys are type names as produced by TypeManager.getFieldTypeName. A type whose name was never
     * registered cannot be served.
     */
    private Map<String, Transformer> mTransformerMap;

    public TransformerFactory() {
        mTransformerMap = new HashMap<String, Transformer>();
    }

    public void addTransformer(String pKey, Object pTransformer) {
        // An argument that is not a Transformer fails here with a ClassCastException. Registering
        // a key again replaces the earlier transformer.
        mTransformerMap.put(pKey, (Transformer) pTransformer);
    }

    public Transformer getTransformer(String pFieldType) {
        return getTransformer(pFieldType, false);
    }

    public Transformer getTransformer(String pFieldType, boolean pArray) {
        Transformer transformer = mTransformerMap.get(pFieldType);

        if (transformer == null) {
            // Raised when nothing was registered under the name, for example before addTransformer
            // has been called for that type.
            throw new IllegalArgumentException(
                "No transformer for this type: " + pFieldType);
        }

        // For non-arrays the registered instance itself is returned, so every caller shares it.
        return wrapIfArray(transformer, pArray);
    }

    public Transformer getTransformer(Complex pComplex, boolean pArray) {
        // A new transformer is built on each call, bound to this complex type.
        Transformer transformer = new StringComplexTransformer(pComplex);
        return wrapIfArray(transformer, pArray);
    }

    public Transformer getTransformer(Enumeration pEnumeration, boolean pArray) {
        Transformer transformer;

        // Only the multiple flag of the enumeration is consulted here.
        if (pEnumeration.isMultiple()) {
            transformer = new MultipleEnumerationTransformer();
        } else {
            transformer = new SingleEnumerationTransformer();
        }

        return wrapIfArray(transformer, pArray);
    }

    public Transformer getTransformer(MapPropertyDescriptor pComplex, boolean pArray) {
        Transformer transformer = new StringMapPropertyDescriptorTransformer(pComplex);
        return wrapIfArray(transformer, pArray);
    }

    /**
     * Get transformer that uses FieldTypes
     *
     * @param field the field to transform
     * @return transformer
     */
    public Transformer getTransformer(Field field) {
        // A NUMBER field with a non-blank format gets its own StringNumberTransformer. With a
        // blank format it falls through to the last branch and the registered number transformer.
        if ((field.getType().getType() == Type.NUMBER) &&
            (!StringUtils.isBlank(field.getFormat()))) {
            return wrapIfArray(new StringNumberTransformer(field.getFormat()),
                field.isArray());
        } else if (field.getType().getType() == Type.ENUMERATION) {
            return getTransformer((Enumeration) field.getType(),
                field.isArray());
        } else if (field.getType().getType() == Type.COMPLEX) {
            return getTransformer((Complex) field.getType(), field.isArray());
        } else {
            // All other types resolve by name. For example, a BASIC field with isArray true gets
            // the registered basic transformer wrapped in a StringEceArrayTransformer.
            return getTransformer(TypeManager.getFieldTypeName(
                    field.getType()), field.isArray());
        }
    }

    private Transformer wrapIfArray(Transformer pTransformer, boolean pArray) {
        // The element transformer is wrapped rather than replaced, so arrays reuse the per-element
        // conversion.
        return pArray ? new StringEceArrayTransformer(pTransformer)
                      : pTransformer;
    }

    /**
     * Get transformer that uses PropertyDescriptor
     *
     * @param pDescriptor the descriptor for the property to transform
     * @return transformer
     */
    public Transformer getTransformer(PropertyDescriptor pDescriptor) {
        Class<?> type = pDescriptor.getType();

        boolean isArray = false;

        // A list descriptor is replaced by its element descriptor and marked as an array. A list
        // of ContentSummary keeps the list descriptor and its own type for the checks below.
        if (pDescriptor instanceof ListPropertyDescriptor) {
            PropertyDescriptor elementDescriptor = ((ListPropertyDescriptor) pDescriptor).getElementDescriptor();
            // We'll ignore lists of content summaries for the mo'
            if (elementDescriptor.getType() != ContentSummary.class) {
                pDescriptor = elementDescriptor;
                isArray = true;
                type = elementDescriptor.getType();
            }
        }

        // Map descriptors are checked first, so they win whatever their type.
        if (pDescriptor instanceof MapPropertyDescriptor) {
            return getTransformer((MapPropertyDescriptor) pDescriptor, isArray);
        } else if (type == Boolean.class) {
            return getTransformer(TypeManager.getFieldTypeName(Type.BOOLEAN),
                isArray);
        } else if ((pDescriptor instanceof SingleSelectionPropertyDescriptor) ||
                (pDescriptor instanceof MultipleSelectionPropertyDescriptor)) {
            // A fresh enumeration carries only the single or multiple choice that selects the
            // enumeration transformer.
            EnumerationImpl enumeration = new EnumerationImpl();
            enumeration.setMultiple(pDescriptor instanceof MultipleSelectionPropertyDescriptor);
            return getTransformer(enumeration, isArray);
        } else if (type == URI.class) {
            return getTransformer(TypeManager.getFieldTypeName(
                    Type.URI), isArray);
        } else if (Number.class.isAssignableFrom(type)) {
            return getTransformer(TypeManager.getFieldTypeName(
                    Type.NUMBER), isArray);
        } else if (type == String.class) {
            return getTransformer(TypeManager.getFieldTypeName(
                    Type.BASIC), isArray);
        } else if (type == Link.class) {
            return getTransformer(TypeManager.getFieldTypeName(
                    Type.LINK), isArray);
        } else if (type == Date.class) {
            return getTransformer(TypeManager.getFieldTypeName(Type.DATE),
                isArray);
        } else if (type == CollectionValue.class) {
            return getTransformer(TypeManager.getFieldTypeName(Type.COLLECTION),
                isArray);
        } else if (type == Schedule.class) {
            return getTransformer(TypeManager.getFieldTypeName(
                    Type.SCHEDULE), isArray);
        } else {
            // Reached for any type not matched above.
            throw new IllegalArgumentException("No transformer for: " +
                pDescriptor);
        }
    }

    public static TransformerFactory getTransformerFactory() {
        // The cast assumes that whatever is bound at this path is a TransformerFactory.
        return (TransformerFactory) GlobalBus.lookupSafe(
            "/com/drasatia/transformers/TransformerFactory");
    }
}
