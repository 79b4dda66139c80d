/*
 * Names three category labels as string constants, beside the code ID and text inherited from
 * TypeDescriptor.
 */
package neo.xredsys;

public class SectionCategory extends TypeDescriptor {
    public static final String TEMPORARY_SECTION_CATEGORY = "temporary";
    public static final String PERMANENT_SECTION_CATEGORY = "permanent";
    public static final String HIDDEN_SECTION_CATEGORY    = "hidden";
}
