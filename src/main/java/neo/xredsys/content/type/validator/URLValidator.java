/*
 * Rejects any non-empty field value containing a character outside a fixed allowed set, throwing a
 * RuntimeException that quotes the pattern; null or empty values pass unchecked.
 */
package neo.xredsys.content.type.validator;

import neo.xredsys.content.type.FieldValidator;

import org.apache.commons.lang.StringUtils;

public class URLValidator implements FieldValidator
{
	private static final String LEGAL_ASCII_PATTERN = "^[-a-zA-Z0-9æøåÆØÅ_.!~*'()%;/?:@&=+$,]+$";

	@Override
	public void validate(String pValue) throws Exception
	{
	
		if (StringUtils.isEmpty(pValue))
		{
			return;
		}

		if (!pValue.matches(LEGAL_ASCII_PATTERN))
		{
			throw new RuntimeException("URL contains an illegal character. Legal values are: " + LEGAL_ASCII_PATTERN);
		}
		
	}
}
