package neo.xredsys.content.article;

import java.util.Vector;

public class SybaseSearchQueryTranslator
{
	static Vector reqWords = new Vector();
	static Vector optWords = new Vector();
	static Vector notWords = new Vector();
	public static final int required = 1;
	public static final int optional = 2;
	public static final int notwanted = 3;

    public static synchronized String translate( String input )
    {
        input = ArticleSearchUtil.preProcessMatch( input );
        processString( input );
        return getQuery();
    }
	
	private static void addWord(String word, int wordType, String field)
	{
		WordData wd = new WordData();
		wd.text = word;
		wd.fieldName = field;
		
		switch (wordType)
		{
			case SybaseSearchQueryTranslator.required:
			    reqWords.addElement(wd);
				break;

			case SybaseSearchQueryTranslator.optional:
			    optWords.addElement(wd);
				break;

			case SybaseSearchQueryTranslator.notwanted:
			    notWords.addElement(wd);
				break;
		}
	}
	
	//walk the string, gets words, checks the modifiers, and
	//passes that word to the appropriate built in function
	public static synchronized void processString(String input)
	{
		int p = 0;
		int pp;

		reqWords = new Vector();
		optWords = new Vector();
		notWords = new Vector();

		do
		{
			int startWord = p;
			//proceed through the input string, till you reach a space
			while (p < input.length() && input.charAt(p) != ' ')
			{
				//you reached the start of a quoted phrase, walk the scanner past it
				if (input.charAt(p) == '"')
				{
					p++;
					while (p < input.length() && input.charAt(p) != '"')
					{
						p++;
					}
					//this will proceed past the quote char that you stopped on
					if (p < input.length()) p++;
				}
				else
				{ 
					//no character that matters, keep going
					p++;
				}
			}
			//we now have either the start of the string and its past a space, or the start of the string, and its past a single word, or the end of the string
			//assume a type of optional
			int flag = SybaseSearchQueryTranslator.optional;
			String theWord = input.substring(startWord, p);
			if (theWord.length() == 0) { p++; continue; }
			String fieldName = "";
			//at this point, theWord should contain one of the following:
			//one word, one word with a + or -, or a phrase in quoted marks, perhaps with a quoted mark in the beginning
			//check the first character.
			if (theWord.charAt(0) == '+')
			{
				flag = SybaseSearchQueryTranslator.required;
				theWord = theWord.substring(1);
			}
			else if (theWord.charAt(0) == '-')
			{
				flag = SybaseSearchQueryTranslator.notwanted;
				theWord = theWord.substring(1);
			}
			//a "field:" prefix limits the word to that field
			pp = theWord.indexOf(":");
			if (pp > 0)
			{
				fieldName = theWord.substring(0,pp);
				theWord = theWord.substring(pp + 1, theWord.length());
			}
			addWord(theWord, flag, fieldName);
			
			//skip the last character so that you can process the next word
			p++;
		}
		while (p < input.length());
	}
	
	//split our string structures into the words that are being searched for
	private static String getWord(Vector words, int pos)
	{
		String s = ((WordData)words.elementAt(pos)).text;
		String ts = null;
		if (s.indexOf('%',0) >= 0)
		{
		    ts = ((WordData)words.elementAt(pos)).text;
		}
		else  //it just doesn't contain a wildcard
		{
			ts = ((WordData)words.elementAt(pos)).text;
		}
		
		if (((WordData)words.elementAt(pos)).fieldName.length() > 0 )
		{
		    ts = ts +  " WITHIN " + ((WordData)words.elementAt(pos)).fieldName;
		}

		return ts;
	}
	
	public static synchronized String getQuery()
	{
		String tempString = "";
		String boolOp = "";
		boolOp = "";
		int reqCount = reqWords.size();
		int optCount = optWords.size();
		int notCount = notWords.size();

		if (reqWords.size() > 0)
		{
		    tempString =  "((";
			for (int i = 0; i < reqCount; i++)
			{
				tempString += boolOp + getWord(reqWords,i);
				boolOp = " <AND> ";
			}
			if (reqCount > 0 && optCount > 0)
			{
				//start grouping
				tempString += ") <OR>  ";
			    tempString +=  "((";

				boolOp = "";
				for (int i = 0; i < reqCount; i++)
				{
					tempString += boolOp + getWord(reqWords,i);
					boolOp = " <AND> ";
				}
				tempString +=  ")";  //ends the above and match

			    tempString +=  " <AND> (";
				boolOp = "";
			}
		}
		else
		{
			tempString =  "(";
		}

		//add the optional words
		for (int i = 0; i < optCount; i++)
		{
			tempString += boolOp + getWord(optWords,i);
			boolOp = " <OR> ";
		}
		if (reqCount > 0)
		{
			if (optCount > 0)
			{
			    tempString += ")) )"; //closes the above
			}
			else
			{
			    tempString += ")) ";
			}
		}
		else
		{
		    tempString += ")";
		}
		if (tempString.length() > 0)
		{
			boolOp = " <NOT> ";
		}
		else
		{
		    boolOp = "";
		}
		for (int i = 0; i < notCount; i++)
		{
			tempString += boolOp + getWord(notWords,i);
			boolOp = " <NOT> ";
		}
		return tempString;
	}
	
	
}
