/*
 * Integer codes one through twelve for kinds of field definition, plus the tags that bracket
 * enumeration selections; implementations report their kind through getType.
 */
package neo.xredsys.content.type;

/**
 * Specification of the different types of field definitions.
 */
public interface Type {
    public int BASIC = 1;
    public int NUMBER = 2;
    public int DATE = 3;
    public int BOOLEAN = 4;
    public int ENUMERATION = 5;
    public int HIDDEN = 6;
    public int CATEGORY = 7;
    public int SCHEDULE = 8;
    public int COMPLEX = 9;
    public int URI = 10;
    public int LINK = 11;
    public int COLLECTION = 12;
    public String ENUMERATION_TAG_START = "<ecs_selection>";
    public String ENUMERATION_TAG_END = "</ecs_selection>";

    int getType();
}
