package neo.xredsys.api;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public interface IOAtom {

    /**
     * Marker for an unset or unknown ID; used for object IDs and publication IDs alike.
     */
    public static final int ID_INVALID = -1;

    /** reference constant for the lowest object type id */
    public static final int OBJECTTYPE_MIN = 1;
    /** reference constant for the article object type id */
    public static final int OBJECTTYPE_ARTICLE = 1;
    /** reference constant for the section object type id */
    public static final int OBJECTTYPE_SECTION = 2;
    /** reference constant for the pool object type id */
    public static final int OBJECTTYPE_POOL = 3;
    /** reference constant for the catalog object type id */
    public static final int OBJECTTYPE_CATALOG = 4;
    /** reference constant for the entity object type id */
    public static final int OBJECTTYPE_ENTITY = 5;
    /** reference constant for the layout object type id */
    public static final int OBJECTTYPE_LAYOUT = 6;
    /** reference constant for the person object type id */
    public static final int OBJECTTYPE_PERSON = 9;
    /** reference constant for the unknown object type id */
    public static final int OBJECTTYPE_UNKNOWN = 11;
    /** reference constant for the topic object type id */
    public static final int OBJECTTYPE_TOPIC = 12;
    /** reference constant for the usergroup object type id */
    public static final int OBJECTTYPE_USERGROUP = 14;
    /** reference constant for the category object type id */
    public static final int OBJECTTYPE_CATEGORY = 15;
    /** reference constant for the publication object type id */
    public static final int OBJECTTYPE_PUBLICATION = 16;
    /** reference constant for the profile object type id */
    public static final int OBJECTTYPE_PROFILE = 17;
    /** reference constant for the agreement_info object type id */
    public static final int OBJECTTYPE_AGREEMENTINFO = 18;
    /** reference constant for the forum (tree) object type id */
    public static final int OBJECTTYPE_FORUM = 19;
    /** reference constant for the posting object type id */
    public static final int OBJECTTYPE_POSTING = 20;
    /** reference constant for the thread object type id */
    public static final int OBJECTTYPE_THREAD = 21;
    /** reference constant for the presentation_forum (tree) object type id */
    public static final int OBJECTTYPE_PRESENTATION_FORUM = 22;
    /** reference constant for the presentation_posting object type id */
    public static final int OBJECTTYPE_PRESENTATION_POSTING = 23;
    /** reference constant for the presentation_thread object type id */
    public static final int OBJECTTYPE_PRESENTATION_THREAD = 24;
    /** reference constant for the highest object type id */
    public static final int OBJECTTYPE_MAX = 24;



    /**
     * Pairs each type ID with its name; the name need not equal the constant's name (user_group is
     * named "usergroup", agreement_info is "agreementinfo"). IDs 7, 8, 10 and 13 fall between
     * OBJECTTYPE_MIN and OBJECTTYPE_MAX but have no constant, so they resolve to unknown.
     */
    public enum ObjectType {

        article(OBJECTTYPE_ARTICLE, "article"),
        section(OBJECTTYPE_SECTION, "section"),
        pool(OBJECTTYPE_POOL, "pool"),
        catalog(OBJECTTYPE_CATALOG, "catalog"),
        entity(OBJECTTYPE_ENTITY, "entity"),
        layout(OBJECTTYPE_LAYOUT, "layout"),
        person(OBJECTTYPE_PERSON, "person"),
        unknown(OBJECTTYPE_UNKNOWN, "unknown"),
        topic(OBJECTTYPE_TOPIC, "topic"),

        user_group(OBJECTTYPE_USERGROUP, "usergroup"),
        category(OBJECTTYPE_CATEGORY, "category"),
        publication(OBJECTTYPE_PUBLICATION, "publication"),
        profile(OBJECTTYPE_PROFILE, "profile"),
        agreement_info(OBJECTTYPE_AGREEMENTINFO, "agreementinfo"),
        forum(OBJECTTYPE_FORUM, "forum"),
        posting(OBJECTTYPE_POSTING, "posting"),
        thread(OBJECTTYPE_THREAD, "thread"),

        presentation_forum(OBJECTTYPE_PRESENTATION_FORUM, "presentation_forum"),
        presentation_posting(OBJECTTYPE_PRESENTATION_POSTING, "presentation_posting"),
        presentation_thread(OBJECTTYPE_PRESENTATION_THREAD, "presentation_thread");

        private final int mObjectTypeId;
        private final String mObjectTypeName;


        private static final Map<Integer, ObjectType> typeIdMap;

        static {
            // Built from values() in declaration order; if two constants shared an ID, the later
            // one would silently replace the earlier one, so IDs must stay unique.
            final Map<Integer, ObjectType> integerMap = new LinkedHashMap<Integer, ObjectType>();
            for (ObjectType objectType : ObjectType.values()) {
                integerMap.put(objectType.mObjectTypeId, objectType);
            }
            // Read-only after class initialisation, so lookups need no synchronisation.
            typeIdMap = Collections.unmodifiableMap(integerMap);
        }

        private static final Map<String, ObjectType> typeNameMap;

        static {
            // Same rule as the ID map: names must be unique or the later constant wins.
            final Map<String, ObjectType> stringMap = new LinkedHashMap<String, ObjectType>();
            for (ObjectType objectType : ObjectType.values()) {
                stringMap.put(objectType.mObjectTypeName, objectType);
            }
            typeNameMap = Collections.unmodifiableMap(stringMap);
        }


        private ObjectType(int pObjectTypeId, String pObjectTypeName) {
            mObjectTypeId = pObjectTypeId;
            mObjectTypeName = pObjectTypeName;
        }

        public int getObjectTypeId() {
            return mObjectTypeId;
        }


        public String getObjectTypeName() {
            return mObjectTypeName;
        }

        public static ObjectType toObjectType(int pObjectTypeId) {
            // Never returns null: an ID with no constant, such as 7 or 0, yields unknown.
            ObjectType type = typeIdMap.get(pObjectTypeId);
            if (type != null) {
                return type;
            }
            return unknown;
        }

        /**
         * Converts the specified object type name to its enum representation.
         *
         * @param pObjectTypeName a type name
         * @return corresponding type, {@link ObjectType#unknown} if not known
         */

        public static ObjectType toObjectType(String pObjectTypeName) {
            // Lookup is exact and case-sensitive: "Article" or "user_group" yield unknown, and so
            // does a null name, since the map holds no null key.
            final ObjectType type = typeNameMap.get(pObjectTypeName);
            if (type != null) {
                return type;
            }
            return unknown;
        }
    }
}
