/*
 * Names of the standard meta sections a panel can show, plus the name accessor that each meta
 * field provides.
 */
package neo.xredsys.content.type;

public interface MetaField {

    public static final String SECTIONLIST = "sectionList";

    public static final String THEMELIST = "themeList";

    public static final String METADATA = "metaData";

    public static final String RELATEDOBJECTS = "relatedObjects";

    public static final String AUTHORLIST = "authorList";

    public static final String DATES = "dates";

    String getName();
}
