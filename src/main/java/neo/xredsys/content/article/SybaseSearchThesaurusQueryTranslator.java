/*
 * Turns a free-text match string into an accrue expression. Quoted parts become phrase terms, and
 * the remaining space-separated words become thesaurus terms, listed before the phrases and joined
 * by commas. For example, cat "big dog" gives <accrue>(<thesaurus>(cat), <phrase>(big dog)), and
 * an empty string gives <accrue>().
 */
package neo.xredsys.content.article;

import java.util.StringTokenizer;
import java.util.Vector;

public class SybaseSearchThesaurusQueryTranslator
{
  public static String translate( String match )
  {
    int pos = 0;
    int pos2;
    String tmp;
    Vector phrase = new Vector();

    // pull quoted phrases out of the match string
    while( ( ( pos = match.indexOf( "\"" ) ) >= 0 ) ||
           ( ( pos = match.indexOf( "'" ) ) >= 0 ) )
    {
      // The closing mark may be either quote kind, with a double quote preferred, so 'a" still
      // pairs; an unclosed quote turns all quote marks into spaces and ends extraction.
      pos2 = match.indexOf( "\"", pos + 1 );

      if( pos2 < 0 )
      {
        pos2 = match.indexOf( "'", pos + 1 );
      }
      if( pos2 < 0 )
      {
        match = match.replace( '"', ' ' );
        match = match.replace( '\'', ' ' );
        break;
      }

      phrase.addElement( match.substring( pos + 1, pos2 ) );

      tmp = match.substring( 0, pos ) + match.substring( pos2 + 1 );
      match = tmp;
    }

    StringTokenizer st = new StringTokenizer( match, " " );
    StringBuffer buffer = new StringBuffer( 100 );

    buffer.append( "<accrue>(" );

    boolean thesaurus = false;
    while( st.hasMoreTokens() )
    {
      String word = st.nextToken();

      buffer.append( "<thesaurus>(" );
      buffer.append( word );
      buffer.append( "), " );
      thesaurus = true;
    }

    if( thesaurus )
    {
      // Trims the comma and space left after the last word.
      buffer.replace( buffer.length() - 2, buffer.length(), "" );
    }

    for( int i = 0; i < phrase.size(); ++i )
    {
      // A comma is needed before a phrase unless it is the very first term.
      if( thesaurus || ( i != 0 ) )
      {
        buffer.append( ", <phrase>(" );
      }
      else
      {
        buffer.append( "<phrase>(" );
      }

      buffer.append( phrase.elementAt( i ) );
      buffer.append( ")" );
    }

    buffer.append( ")" );

    return buffer.toString();
  }
}
