/*
 * Cleans HTML held in a content field by running it through JTidy as XML and rebuilding it from
 * the resulting DOM, keeping only the tags the field's editor settings allow. tidy() first turns
 * plain line breaks into paragraph markers, swaps &nbsp; and preform bodies for placeholders, and
 * configures Tidy. It then hands the text to PrettyPrinter, whose base StringParser wraps it in a
 * root element, parses it, walks the tree through the subclass's parseNodes and unwraps the
 * result. stripTags walks the same way with TagStripper to get plain text. The static tag sets are
 * built once and shared by every call.
 */
package neo.util.xml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;

import neo.util.StringUtil;
import neo.xredsys.content.CharacterConversionManager;
import neo.xredsys.content.type.Field;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.w3c.tidy.Tidy;

/**
 * 
 * This class is a utility to cleanup HTML.
 */
public class TidyUtil extends ArticleUtil
{
  /**
   * The logger
   */
  private static Logger LOGGER = Logger.getLogger( TidyUtil.class );

  /** Message constant */
  private static String EMPTY = "";

  /** preform start elem */
  private static String PREFORM_START = "<preform>";

  /** preform end elem */
  private static String PREFORM_END = "</preform>";

  /**
   * Lower-case names of block-like elements: TagStripper puts a space around them, and
   * PrettyPrinter puts newlines around them when pretty printing.
   */
  private static HashSet<String> breakMap;
  
  /**
   * Union of every group plus a few extra names; used for fields without the XHTML editor, or when
   * the editor has the sECS_ALL_HTML parameter.
   */
  private static HashSet<String> ECS_ALL_HTML;

  private static HashSet<String> ECS_COMMON_STYLE;

  private static HashSet<String> ECS_EXTENDED_STYLE;

  private static HashSet<String> ECS_TABLE_LIST;
  
  private static HashSet<String> ECS_LIST;

  private static HashSet<String> ECS_TABLE;

  private static HashSet<String> ECS_HEADER;
  
  /**
   * The s-prefixed strings are editor parameter keys, compared case-insensitively in tidy, each
   * selecting the like-named tag set.
   */
  private static String sECS_ALL_HTML = "ecs_all_html";

  private static String sECS_COMMON_STYLE = "ecs_common_style";

  private static String sECS_EXTENDED_STYLE = "ecs_extended_style";

  private static String sECS_TABLE_LIST = "ecs_table_list";

  private static String sECS_TABLE = "ecs_table";
  
  private static String sECS_LIST = "ecs_list";

  private static String sECS_HEADER = "ecs_header";  
    
  
  static
  {
    ECS_COMMON_STYLE = new HashSet<String>();
    ECS_COMMON_STYLE.add( "b" );
    ECS_COMMON_STYLE.add( "i" );
    ECS_COMMON_STYLE.add( "u" );
    ECS_COMMON_STYLE.add( "br" );
    ECS_COMMON_STYLE.add( "p" );

    ECS_EXTENDED_STYLE = new HashSet<String>( ECS_COMMON_STYLE );
    ECS_EXTENDED_STYLE.add( "s" );
    ECS_EXTENDED_STYLE.add( "sub" );
    ECS_EXTENDED_STYLE.add( "sup" );

    ECS_TABLE = new HashSet<String>();
    ECS_TABLE.add( "table" );
    ECS_TABLE.add( "th" );
    ECS_TABLE.add( "tr" );
    ECS_TABLE.add( "td" );

    ECS_LIST = new HashSet<String>();
    ECS_LIST.add( "li" );
    ECS_LIST.add( "ul" );
    ECS_LIST.add( "ol" );
    
    
    // Starts as a copy of the table tags, then adds the list tags.
    ECS_TABLE_LIST = new HashSet<String>( ECS_TABLE );
    ECS_TABLE_LIST.addAll( ECS_LIST );
    
    ECS_HEADER = new HashSet<String>();
    ECS_HEADER.add( "h1" );
    ECS_HEADER.add( "h2" );
    ECS_HEADER.add( "h3" );
    ECS_HEADER.add( "h4" );
    ECS_HEADER.add( "h5" );
    ECS_HEADER.add( "h6" );

    // Built from sets that are already complete, then extended with names outside every group.
    ECS_ALL_HTML = new HashSet<String>();
    ECS_ALL_HTML.addAll( ECS_EXTENDED_STYLE );
    ECS_ALL_HTML.addAll( ECS_TABLE_LIST );
    ECS_ALL_HTML.addAll( ECS_HEADER );
    ECS_ALL_HTML.add( "preform" );
    ECS_ALL_HTML.add( "image" );
    ECS_ALL_HTML.add( "img" );
    ECS_ALL_HTML.add( "newline" );
    ECS_ALL_HTML.add( "a" );
    ECS_ALL_HTML.add( "article" );
    ECS_ALL_HTML.add( "elink" );
    ECS_ALL_HTML.add( "media" );
    
    breakMap = new HashSet<String>();
    //add html-elements which contains breaking text inside
    breakMap.add( "p" );
    breakMap.add( "table" );
    breakMap.add("preform"); 
    breakMap.add("h1"); 
    breakMap.add("h2"); 
    breakMap.add("h3"); 
    breakMap.add("h4"); 
    breakMap.add("h5"); 
    breakMap.add("h6"); 
    breakMap.add("ul"); 
    breakMap.add("ol"); 
    breakMap.add("li"); 
    breakMap.add("tr"); 
    breakMap.add("td"); 
    
    
  }
  /**
   * Field parameter that can switch cleaning off; only a non-empty value that reads as false
   * disables it, so a missing parameter means enabled.
   */
  private static String ENABLE_TIDY_PARAM = "com.drasatia.articletypes.enable-tidy";

  /**
   * Element name put in place of &nbsp; so Tidy sees an empty element instead of an entity;
   * StringParser.parse turns it back into &nbsp;.
   */
  private static String NONBREAKINGSPACE = "drasatia_non_breaking_space";
  
	/**
	 * Used by convertPreformToCDATA; same text as PREFORM_START and PREFORM_END.
	 */
	public final static String preformatStart = "<preform>";
  public static String preformatEnd = "</preform>";
  public final static String cDataStart="<![CDATA[";
  public final static String cDataEnd="]]>";
  
	
  /**
   * Constructor
   */
  public TidyUtil()
  {
   
  }
  
  /**
   * Cleans up an HTML-String
   * @param value
   * @param field
   * @return
   */
  public static String tidy( String value, Field field )
  {
    return tidy( value, field, true );
  }
  
  /**
   * Cleans up an HTML-String
   * @param value
   * @param field
   * @param runFallback
   * @return
   */
  public static String tidy( String value, Field field, boolean runFallback )
  {
    return tidy( value, field, runFallback, true );
  }
  
  /**
   * Cleans up an HTML-String
   * @param pValue
   * @param pField
   * @param pRunFallback
   * @param pPrettyPrint
   * @return
   */
  public static String tidy( String pValue, Field pField, boolean pRunFallback, boolean pPrettyPrint )
  {
    if ( StringUtils.isEmpty( pValue ) )
    {
      return EMPTY;
    }

    // pField is dereferenced here, so it must be non-null from this point.
    if (!StringUtils.isEmpty(pField.getParameter(ENABLE_TIDY_PARAM)) && !StringUtil.getBoolean(pField.getParameter(ENABLE_TIDY_PARAM)))
    {
    	if (LOGGER.isDebugEnabled()) LOGGER.debug("Tidy is not enabled for field=" + pField.getName() + ".Returns inputvalue");
    	return pValue;
    }
    	
    if (LOGGER.isDebugEnabled()) LOGGER.debug("Tries to tidy field " + pField.getName());
    String originalValue = pValue;
    boolean isXhtml=false;
    // The editor class decides the mode: XHTML fields get tags from the editor parameters, others
    // get ECS_ALL_HTML and, through allowAll in PrettyPrinter, keep every tag.
    if (pField!=null && pField.getPluginEditor()!=null && pField.getPluginEditor().getClassName().equals("neo.client.gui.components.editor.XHTMLEditor"))
    {
    	isXhtml=true;
    }

    // Runs before the fallback and before Tidy so the space survives parsing as the placeholder
    // element.
    pValue = pValue.replace("&nbsp;", "<" + NONBREAKINGSPACE + "/>"); 
    // Turns plain-text line breaks into paragraph markers. Example: "a\r\n\r\nb\nc" loses its \r
    // to give "a\n\nb\nc", the blank line becomes "a<p/>b\nc", and the remaining single newline
    // becomes a space: "a<p/>b c". Since \s also matches newlines, three or more newlines in a row
    // collapse into one <p/>.
    if ( pRunFallback )
    {
      try
      {
        pValue = pValue.replace( "\r", "" );
        String re1 = "\n\\s{0,}\n"; // Regular Expression
        String re2 = "\n\n";
        String ptags = "<p/>";
        pValue = pValue.replaceAll( re1, ptags );
        pValue = pValue.replaceAll( re2, ptags );
        
        pValue = pValue.replace( "\n", " " );
        
      } 
      catch ( Exception e )
      {
        LOGGER.error( "Incorrect syntax of regular expression?", e );
      }
    }
    try
    {
      Tidy tidy = new Tidy();
      setUTF8Encoding( tidy );
      Properties prop = new Properties();
      tidy.setUpperCaseTags( false );
      // Lets Tidy fix stray backslashes.
      prop.setProperty( "fix-backslash", "true" ); // used to remove
      // extra "\"
      
      tidy.setMakeClean( false );

      Set<String> allowedTags = new HashSet<String>();
      if ( isXhtml )
      {
        //If stripSingleParagraph is set to true, no enclose text will be added.
        String stripKey="stripSingleParagraph";
        // Unless the editor sets stripSingleParagraph to true, Tidy is told to wrap loose text and
        // block text in paragraphs.
        if( !pField.getPluginEditor().getParams().containsKey(stripKey) || !StringUtil.getBoolean( (String)pField.getPluginEditor().getParams().get(stripKey)))
        {
          prop.setProperty( "enclose-block-text", "true" );
          prop.setProperty( "enclose-text", "true" );
        }
        // Comma-separated names that Tidy must accept as new inline tags; stays null if no
        // parameter adds one.
        String inlineTags = null;
        Map map = pField.getPluginEditor().getParams();
        if ( map != null )
        {
          Iterator i = map.keySet().iterator();
          while ( i.hasNext() )
          {
            String key = i.next().toString();
            if (LOGGER.isDebugEnabled()) LOGGER.debug("Param to plugineditor:" + key);
            // Known keys add a whole tag set; any other key is taken as a tag name itself, allowed
            // in lower case and declared inline as written. Example: key "Span" allows "span" and
            // adds "Span" to inlineTags.
            if ( key.equalsIgnoreCase( sECS_ALL_HTML ) )
            {
              allowedTags.addAll( ECS_ALL_HTML );
              if ( inlineTags == null ) {inlineTags = "preform,image";}
              else {inlineTags+=",preform,image";}             
            } else if ( key.equalsIgnoreCase( sECS_COMMON_STYLE ) )
            {
              allowedTags.addAll( ECS_COMMON_STYLE );
            } else if ( key.equalsIgnoreCase( sECS_EXTENDED_STYLE ) )
            {
              allowedTags.addAll( ECS_EXTENDED_STYLE );
            }else if ( key.equalsIgnoreCase( sECS_HEADER ) )
            {
              allowedTags.addAll( ECS_HEADER );
            } else if ( key.equalsIgnoreCase( sECS_LIST ) )
            {
              allowedTags.addAll( ECS_LIST );
            }    
            else if ( key.equalsIgnoreCase( sECS_TABLE ) )
            {
              allowedTags.addAll( ECS_TABLE );
            } else if ( key.equalsIgnoreCase( sECS_TABLE_LIST ) )
            {
              allowedTags.addAll( ECS_TABLE_LIST );
                      
            } else
            {
              allowedTags.add( key.toLowerCase() );
              if ( inlineTags == null ) { inlineTags =key; }              
              else{inlineTags += ","+key; }
            }
          }
          
        }
        //Allow nonbreaking space by default
        allowedTags.add(NONBREAKINGSPACE);
        // Tidy only gets new tag declarations when at least one name was collected; "image" is
        // then also declared empty.
        if (inlineTags!=null)
        {
          prop.setProperty( "new-inline-tags", inlineTags );
          prop.setProperty( "new-empty-tags", "image" );
        }
      }
      else
      {
        // Outside XHTML mode the full set is allowed and preform and image are always declared.
        allowedTags.addAll( ECS_ALL_HTML );
        prop.setProperty( "new-inline-tags", "preform,image" );
        prop.setProperty( "new-empty-tags", "image" );
      }

      prop.setProperty( "show-warnings", "true" );
      
      // Input is parsed as XML and written as XHTML, so the wrapper element in StringParser.parse
      // acts as the document root.
      prop.setProperty("input-xml", "true");
      prop.setProperty("output-xhtml", "true");
      
      tidy.setConfigurationFromProps( prop );
      setUTF8Encoding( tidy );

      // write all warnings to the errors-stringwriter
      StringWriter errors = new StringWriter();

      // Tidy's warnings go to this buffer and are only logged at debug level when there are parse
      // errors.
      tidy.setErrout( new PrintWriter( errors ) );
      
      // Contents of preform elements are kept aside and put back after tidy
      List<String> preforms= new ArrayList<String>();
      // Each preform body is set aside in order and replaced by "test", so Tidy cannot rework it.
      // Example: "x<preform>a<b</preform>" becomes "x<preform>test</preform>" with preforms
      // ["a<b"]. A start tag without a closing tag ends the scan.
      int startIndex = 0;
      int endIndex = 0;
      
      String pre;
      while ((startIndex = pValue.indexOf(PREFORM_START, startIndex)) >=0) {
          
          endIndex = pValue.indexOf(PREFORM_END,startIndex);
          if (endIndex > 0) {
              pre = pValue.substring(startIndex + PREFORM_START.length(), endIndex);
              pValue = pValue.substring(0, startIndex) + PREFORM_START + "test" + pValue.substring(endIndex);
              if (LOGGER.isDebugEnabled()) LOGGER.debug("Found preform:" + pre);
              preforms.add(pre);
              // Moves past the placeholder so the search finds the next preform start.
              startIndex = startIndex + PREFORM_START.length() + "test".length();
          }
          else {
              break;
          }
      }
      
      //Parse the input value and rebuild it with only the allowed tags
      if ( !StringUtil.isEmpty( pValue ) )
      {
        String oldValue = pValue;
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Value before cleaning text:" + oldValue);

        if (LOGGER.isDebugEnabled()) LOGGER.debug("AllowedTags:"  + allowedTags);
        PrettyPrinter pp = new PrettyPrinter();
        // allowAll is the opposite of isXhtml, so the tag filter only applies to XHTML fields.
        pp.initialize( allowedTags, !isXhtml, pPrettyPrint );
        pValue = pp.parse( tidy, pValue );
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Value after tidy:" + pValue);
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Errorcount from tidy:" + tidy.getParseErrors());
        if ( tidy.getParseErrors() > 0 )
        {

          if (LOGGER.isDebugEnabled()) LOGGER.debug("errors:" + errors.getBuffer());
        }
        // If Tidy produced nothing and reported errors, the pre-parse text is kept; it still
        // carries the placeholders, and the preform bodies are restored below.
        if ( StringUtil.isEmpty( pValue ) && tidy.getParseErrors() > 0 )
        {
          pValue = oldValue;
        }
      }
      
      // Puts the stored bodies back, one per preform start found in the output, in the order they
      // were taken out; this relies on Tidy keeping the preform elements in the same order.
      if (preforms != null && preforms.size() >0) {
          startIndex = 0;
          int count = 0;
          while ((startIndex = pValue.indexOf(PREFORM_START, startIndex)) >=0) {
              
              endIndex = pValue.indexOf(PREFORM_END,startIndex);
              if (endIndex > 0) {
               
                pValue = pValue.substring(0, startIndex) + PREFORM_START + preforms.get(count++) + pValue.substring(endIndex);
                startIndex = endIndex;
              }
              else {
                break;
              }
          }
      }
        
    }
    catch ( Exception e )
    {
      // Any exception during cleaning gives back the input exactly as passed in, before the
      // fallback and placeholders.
      pValue = originalValue;
      if ( LOGGER.isInfoEnabled() )
      {
        LOGGER.info( "An error occured while using tidy " + e );

        if ( LOGGER.isDebugEnabled() )
        {
          LOGGER.debug( "StackTrace:", e );
        }
      }
    }

    return pValue;
  }


  /**
   * Help method to force utf8 for tidy
   * @param pTidy
   */
  private static void setUTF8Encoding( Tidy pTidy )
  {
    // Both directions use UTF-8, matching the bytes StringParser.parse feeds to Tidy.
    pTidy.setInputEncoding( "UTF8" );
    pTidy.setOutputEncoding( "UTF8" );
  }
   
  /**
   * Parses the document tree from Tidy and removes all tags and produces a stringbuffer
   * containing only the characters from the parsed document
   *
   */
  static class TagStripper extends StringParser
  {
    /**
     * Trims the spaces that addTagSeparator may leave at either end.
     */
    @Override
    protected String parse( Tidy tidy, String value )
    {
      return super.parse(tidy, value).trim();
    }

    /**
     * Adds one space before and after a block element, never at the start and never after a space.
     * Example: "<p>a</p><p>b</p>" builds "a b ", which parse trims to "a b".
     */
    void addTagSeparator(StringBuffer buffer, Element element)
    {
        if (buffer.length() > 0 && breakMap.contains(element.getNodeName().toLowerCase()) && buffer.charAt(buffer.length() -1) != ' ')
        {
            buffer.append(" ");
        }        
    }
    
    /**
     * Walks the tree depth first, keeping only text; CDATA sections are Text nodes in the DOM, so
     * their content is kept too, while comments and other nodes are dropped.
     */
    void parseNodes( Element elem, StringBuffer buffer )
    {
      if ( LOGGER.isDebugEnabled() )
      {
        LOGGER.debug( "StartElem:" + elem.getNodeName() + " children:" + elem.getChildNodes().getLength() + " attribs:" + elem.getAttributes().getLength() );
      }

      addTagSeparator(buffer, elem);
      NodeList children = elem.getChildNodes();
      for ( int i = 0; i < children.getLength(); i++ )
      {
        Node n = children.item( i );
        if ( n instanceof Element  )
        {
          Element tmp = ( Element ) n;
          parseNodes( tmp, buffer );
        }
        else if ( n instanceof Text )
        {
          Text t = ( Text ) n;
          if ( LOGGER.isDebugEnabled() )
          {
            LOGGER.debug( "Text:" + t.getData() );
          }
          // The text is still escaped, so the result holds &amp;, &lt;, &gt; and &quot; instead of
          // raw markup characters.
          String value = escapeText( t.getData() );
          buffer.append(value);
        }
        else
        {
          if ( LOGGER.isDebugEnabled() )
          {
            LOGGER.debug( "Unknown:" + n.getClass().getName() );
          }
        }
      }
      addTagSeparator(buffer, elem);

      if ( LOGGER.isDebugEnabled() )
      {
        LOGGER.debug( "EndElem:" + elem.getNodeName() );
      }
    }
  }

  /**
   * Parses the document tree from Tidy and removes all disallowed tags and then produces a nice xml
   * for the elements.
   */
  static class PrettyPrinter extends StringParser
  {
    /**
     * pCount is the number of p elements on the current path, this one included; tagStack holds
     * the lower-case names of open non-empty elements, the root wrapper at the bottom.
     */
    int pCount = 0;
    boolean allowAll;
    boolean prettyPrint;
    Set  allowedTags = new HashSet();
    Stack tagStack=new Stack();
    
    /**
     * Adds to the set already held, so a reused instance keeps tags from earlier calls.
     */
    protected void initialize(Set allowedTags, boolean allowAll, boolean prettyPrint)
    {
      this.allowedTags.addAll( allowedTags );
      this.allowAll = allowAll;
      this.prettyPrint = prettyPrint;
    }

    @Override
    protected String parse(Tidy tidy, String value)
    {
      // Each parse starts with an empty stack; pCount needs no reset because every increment is
      // matched by a decrement.
      tagStack.clear();
      return super.parse(tidy, value);
    }
    
    @Override
    void parseNodes( Element elem, StringBuffer buffer )
    {
      if ( LOGGER.isDebugEnabled() )
      {
        LOGGER.debug( "StartElem:" + elem.getNodeName() + " children:" + elem.getChildNodes().getLength() + " attribs:" + elem.getAttributes().getLength() );
      }

      if ( elem.getNodeName().equalsIgnoreCase( "p" ) )
      {
        pCount++;
      }

      // empty tags must be closed with a "/" ('>' is implicit)
      if ( elem.getChildNodes().getLength() == 0 )
      {
        // Childless elements are written self-closing if allowed; disallowed ones vanish, and an
        // empty p inside another p (pCount above 1) is dropped.
        if ( allowAll || allowedTags.contains( elem.getNodeName().toLowerCase()) )
        {        
          if ( prettyPrint && breakMap.contains(elem.getNodeName().toLowerCase()))
          {
            buffer.append( "\n" );
          }         

          if (!(elem.getNodeName().equalsIgnoreCase("p") && pCount > 1))
          {
            buffer.append( "<" + elem.getNodeName() );
            if ( elem.hasAttributes() )
            {
                parseAttributes( elem, buffer );
            }
            buffer.append( "/>"  );
            if ( prettyPrint && breakMap.contains(elem.getNodeName().toLowerCase()) )
            {
              buffer.append( "\n" );
            }
          }          
        }
      }

      else
      {
        
          // Checked before this element is pushed, so it means an ancestor is a p.
          boolean stackAlreadyContainsP = tagStack.contains( "p" );

          tagStack.push(elem.getNodeName().toLowerCase());
          
          // A p inside an li loses its tags but its children are still written.
          if ( elem.getNodeName().equalsIgnoreCase( "p" ) && tagStack.contains("li") )
          {
            //do nothing. Just do not show the tags if an P inside an LI.
          }
          //A <p> nested inside another <p> is written as a line break
          
          else if ( elem.getNodeName().equalsIgnoreCase( "p" ) && tagStack.size() > 2 && stackAlreadyContainsP )
          {
            if ( pCount > 1 )
            {
              buffer.append( "<br/><br/>" );
            }
          }
          else
          {
              // A disallowed element loses its tags but its children are still walked, so
              // "<span>x</span>" with span not allowed gives "x".
              if ( allowAll || allowedTags.contains( elem.getNodeName().toLowerCase()) )
              {
                // A newline goes before a block element only when its parent (second from the top
                // of the stack) is not a block element, which avoids blank lines between nested
                // blocks.
                if ( prettyPrint && breakMap.contains(elem.getNodeName().toLowerCase()) && ( tagStack.size() < 2  ||  !breakMap.contains(tagStack.get(tagStack.size() - 2)) ) )
                {
                  buffer.append( "\n" );
                }         
                buffer.append( "<" + elem.getNodeName() );
                if ( elem.hasAttributes() )
                {
                    parseAttributes( elem, buffer );
                }
                buffer.append( ">"  );
              }    
              // This newline is written for block elements even when their tags were dropped.
              if ( prettyPrint && breakMap.contains(elem.getNodeName().toLowerCase()) )
              {
                buffer.append( "\n" );
              }  
          }
        
        NodeList children = elem.getChildNodes();
        for ( int i = 0; i < children.getLength(); i++ )
        {
          Node n = children.item( i );
          if ( n instanceof Element  )
          {
            Element tmp = ( Element ) n;
            parseNodes( tmp, buffer );
          }
          else if ( n instanceof Text )
          {
            Text t = ( Text ) n;
            if ( LOGGER.isDebugEnabled() )
            {
              LOGGER.debug( "Text:" + t.getData() );
            }
            String value = escapeText( t.getData() );
            buffer.append(value);
          }
          else
          {
            if ( LOGGER.isDebugEnabled() )
            {
              LOGGER.debug( "Unknown:" + n.getClass().getName() );
            }
          }
        }
        
        // Mirrors the opening checks so a closing tag is written only where an opening tag was;
        // peek() is still this element's own name at this point.
        if ( (elem.getNodeName().equalsIgnoreCase( "p" ) && tagStack.contains("li") ) || 
         elem.getNodeName().equalsIgnoreCase( "p" ) && tagStack.size() > 2 && tagStack.peek().toString().equalsIgnoreCase( "p" ) && stackAlreadyContainsP )
        {
          //Do nothing. Just do not show if inside an LI or a nested opening and closing <p></p> tag for the same tag.
        }
        else
        {
          if ( allowAll || allowedTags.contains( elem.getNodeName().toLowerCase()) )
          {
            if ( prettyPrint && breakMap.contains(elem.getNodeName().toLowerCase()) )
            {
              buffer.append( "\n" );
            }         
          
            buffer.append( "</" + elem.getNodeName() + ">" );
          }  
        }    
        // Pops only on this branch, since childless elements were never pushed.
        tagStack.pop();
        
      }

      // Runs for both branches, undoing the increment made on entry.
      if ( elem.getNodeName().equalsIgnoreCase( "p" ) )
      {
        pCount--;
      }

      if ( LOGGER.isDebugEnabled() )
      {
        LOGGER.debug( "EndElem:" + elem.getNodeName() );
      }
    }

  }

  /**
   * Shared parse steps for both walkers: wrap the text, parse it with Tidy, let the subclass walk
   * the tree, then unwrap and tidy up newlines.
   */
  static abstract class StringParser
  {
    protected String parse(Tidy tidy, String value)
    {
      // The wrapper gives fragments a single root, so several top-level elements or bare text can
      // be parsed as XML.
      value = "<ece_article>" + value + "</ece_article>";
      StringBuffer buffer = new StringBuffer();

      InputStream in = null;
      // UTF-8 is always supported by Java, so the catch is not expected to run.
      try
      {
        in = new ByteArrayInputStream( value.getBytes( "UTF-8" ) );
      }
      catch ( UnsupportedEncodingException e )
      {
        LOGGER.debug( e.getMessage() );
      }

      setUTF8Encoding( tidy );
      Document doc = tidy.parseDOM( in, null );

      parse( doc, buffer );

      value = buffer.toString();
      // The wrapper is removed from the text either way, since PrettyPrinter writes it when
      // allowAll is set.
      value = StringUtil.replaceString( value, "<ece_article>", "" );
      value = StringUtil.replaceString( value, "</ece_article>", "" );
      value = StringUtil.replaceString( value, ("<" + NONBREAKINGSPACE + "/>") , "&nbsp;" );
      
      // Regular Expression
      try
      {
        // Collapses runs of blank lines into one newline. Example: "</p>\n\n<p>" becomes
        // "</p>\n<p>".
        String re1 = "\n\\s{0,}\n"; // Regular Expression
        String re2 = "\n\n";
        String ptags = "\n";
        value = value.replaceAll( re1, ptags );
        value = value.replaceAll( re2, ptags );
      } 
      catch(Exception e)
      {
        LOGGER.debug(e,e);
      }
      
      return value;
    }

    abstract void parseNodes( Element elem, StringBuffer buffer );

    /**
     * A missing document or root leaves the buffer empty, so parse returns "".
     */
    private void parse( Document doc, StringBuffer buffer )
    {
      if ( doc == null )
      {
        return;
      }
      Element root = doc.getDocumentElement();
      if ( root == null )
      {
        return;
      }

      parseNodes( root, buffer );
    }

    /**
     * Copies every attribute unfiltered, escaped and in double quotes, with a leading space before
     * each.
     */
    protected void parseAttributes(Element elem,StringBuffer buffer)
    {
      NamedNodeMap attribs = elem.getAttributes();
      for ( int i = 0; i < attribs.getLength(); i++ )
      {
        Attr attr = ( Attr ) attribs.item( i );
        if ( LOGGER.isDebugEnabled() )
        {
          LOGGER.debug( "attr:" + attr.getName() );
        }
        String value = attr.getValue();

        value = escapeText( value );

        buffer.append( " " ).append( attr.getName() ).append( "=\"" ).append( value ).append( "\"" );

      }
    }

    /**
     * Help method to escape markup characters and remove line breaks and tabs.
     * @param value
     * @return
     */
    protected String escapeText(String value)
    {
      if(value == null)
        return "";

      // Ampersands are escaped first so the entities added next are not escaped twice. Example:
      // "a<b & \"c\"\n" becomes "a&lt;b &amp; &quot;c&quot;".
      value = StringUtil.replaceString( value, "&", "&amp;" );
      value = StringUtil.replaceString( value, "<", "&lt;" );
      value = StringUtil.replaceString( value, ">", "&gt;" );

      value = StringUtil.replaceString( value, "\"", "&quot;" );

      // Newlines, carriage returns and tabs are removed, not replaced with spaces.
      value = StringUtil.replaceString( value, "\n", "" );
      value = StringUtil.replaceString( value, "\r", "" );
      value = StringUtil.replaceString( value, "\t", "" );

      return value;
    }
  }
  
  
  /**
   * Strip all tags and returns raw-text
   * 
   * @param text
   * @return
   */
  public static String stripTags( String text )
  {

    // Null or empty input gives "".
    if ( StringUtil.isEmpty( text ) )
      return EMPTY;

    try
    {
      Tidy tidy = new Tidy();
      Properties props = new Properties();

      // Default Tidy settings with UTF-8; unlike tidy, no tag list or XML mode is set.
      tidy.setConfigurationFromProps( props );
      setUTF8Encoding( tidy );

      StringWriter errors = new StringWriter();

      tidy.setErrout( new PrintWriter( errors ) );

      // Parse the input value and keep only the text
      if ( !StringUtil.isEmpty( text ) )
      {
        String oldValue = text;
        TagStripper pp = new TagStripper();
        
        text = pp.parse( tidy, text );
        // An empty result with parse errors keeps the input instead.
        if ( StringUtil.isEmpty( text ) && tidy.getParseErrors() > 0 )
        {
          text = oldValue;
        }
      }
    }
    catch ( Exception e )
    { // Nothing to do
    }

    return text;
  }
  
  /**
   * Wraps preform contents in CDATA. Example: "<PREFORM>x</PREFORM>" becomes
   * "<preform><![CDATA[x]]></preform>". Only all lower-case or all upper-case tags are matched,
   * and upper-case ones come out lower-case.
   */
  public static String convertPreformToCDATA(String text) {
    
    String tmp = StringUtil.replaceString(text, preformatStart, preformatStart + cDataStart);
    tmp = StringUtil.replaceString(tmp, preformatEnd, cDataEnd + preformatEnd);
    tmp = StringUtil.replaceString(tmp, preformatStart.toUpperCase(), preformatStart + cDataStart);
    tmp = StringUtil.replaceString(tmp, preformatEnd.toUpperCase(), cDataEnd + preformatEnd);
    return tmp;
  }
  
  
  /**
   * Returns a string with first part of DTD.
   * @return
   */
  static String getDTD()
  {
  	// Builds one entity declaration per comma-separated key=value pair from the reversed
  	// conversion characters, so "k=v" gives <!ENTITY k "v" >; the order follows the map's
  	// iteration. Any failure logs a warning and returns "".
  	try
    {
			StringBuffer dtd=new StringBuffer();
		  String tmp=CharacterConversionManager.getInstance().getReversedConvertCharacters();
		    Map map = StringUtil.parseStringMap( tmp, ",", "=", true, false );
		    Iterator it=map.keySet().iterator();
		    while(it.hasNext())
		    {
		    	String key=(String)it.next();
		    	String value=(String)map.get(key);
		    	dtd.append("<!ENTITY " + key + " \"" + value +  "\" >\n") ;
		    }
		    return dtd.toString();
    }catch(Exception ex)
    {
      if ( LOGGER.isDebugEnabled() ) LOGGER.debug( "exception" , ex);
    	LOGGER.warn("Could not read character-map from server");
    	return "";
    }
  }  
  
}
