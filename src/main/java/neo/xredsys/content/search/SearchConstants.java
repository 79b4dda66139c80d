/*
 * Defines the string names under which search request parameters are passed, grouped by what they
 * concern: basic query settings, article types and states, date ranges, sort order, sections,
 * sources, events, role keepers, calendar lists and user profiles. Only the names are defined
 * here; nothing in this class reads or checks any values.
 */
package neo.xredsys.content.search;

/**
 * Constants used in search requests.
 * 
 *
 */
public class SearchConstants {
	
	/* 
	 * Basic parameters
	 */
	public static final String EXPRESSION = "expression";
	public static final String MAX_ROWS = "maxrows";
	public static final String PRIORITY = "priority";
	public static final String LIVE = "live";
	
	/*
	 * Article parameters
	 */
	public static final String ARTICLE_TYPES = "articletypes"; 
	public static final String ARTICLE_STATES = "articlestates";
	public static final String SEARCH_FROM = "searchfrom";
	/**
	 * FROM and TO are names separate from SEARCH_FROM and SEARCH_TO, so each of the two pairs uses
	 * its own key.
	 */
	public static final String FROM = "from";
	public static final String SEARCH_TO = "searchto";
	public static final String TO = "to";

	/*
	 * Orderby parameters
	 */
	public static final String ORDER_BY = "sortOrder";
	/**
	 * ORDER_BY above uses the mixed-case name "sortOrder", while every other name here is
	 * lower-case, so code that matches names exactly must use that spelling.
	 */
	public static final String DESCENDING_SORT = "descendingsort";
	
	/*
	 * Section parameters
	 */
	public static final String SECTIONS = "sections";
	public static final String INCLUDE_SUBSECTIONS = "subsections";
	public static final String EXCLUDE_SECTIONS = "exclude";
	public static final String EXCLUDE_ARTICLE_IN_SECTIONS = "excludeinsections";

	/*
	 * Source parameters
	 */
	public static final String SOURCES = "sources";
	
	/*
	 * Event parameters
	 */
	public static final String EVENT_START_TIME = "eventstarttime";
	public static final String EVENT_END_TIME = "eventendtime";
	public static final String EVENT_STATUS = "eventstatus";
	public static final String EVENT_ACTIVE = "eventactive";
	
	/*
	 * Article Role Keeper parameters
	 */
	public static final String ARTICLE_ROLE_KEEPER = "articlerolekeeper";
	public static final String ARTICLE_ROLE_KEEPER_TYPE = "articlerolekeepertype";

	/*
	 * Calendar List Parameters
	 */
	public static final String CALENDAR_LIST_INSTANCES = "listinstances";
	
	/*
	 * User parameters
	 */
	public static final String PROFILE_REFERENCE_TYPE = "profilereferencetype";
	public static final String PROFILE_ID = "profileid";
	public static final String PROFILE_LOGIN_FROM_DATE = "profileloginfromdate";
	public static final String PROFILE_LOGIN_TO_DATE = "profilelogintodate";
}
