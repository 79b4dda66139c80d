/*
 * Internal tag names used as the shared keys of the English, Norwegian, input and output tag
 * tables; each constant's value equals its own name.
 */
package neo.xredsys.content;

public interface TagConstants {

    public static final String STRONG 	= "STRONG";
    public static final String EM 		= "EM";
    public static final String IMAGE 	= "IMAGE";
    public static final String P 		= "P";
    public static final String NEWLINE 	= "NEWLINE";	
    public static final String TABLE 	= "TABLE";
    public static final String TR 		= "TR";
    public static final String TD 		= "TD";
    public static final String H2 		= "H2";	
    public static final String LINK	    = "LINK";
}
