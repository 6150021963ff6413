package syritec.util;

import java.util.Iterator;

/**
 * Quoted tokenizer, used to tokenize a string on spaces, where spaces inside quoted sections do
 * not break tokens.  The escape character is "\".
 *
 */
public class QuotedTokenizer implements Iterator<String>
{
	/**
	 * Initializes the quotedtokenizer.
	 *
	 * @param _string - The string to tokenize.
	 */
	public QuotedTokenizer(String _string)
	{
		// A null string throws here, so hasNext's null check is only reached by subclasses.
		string = _string.toCharArray();
		// Leading spaces are skipped here, as next() skips those after each token, so the first
		// token is never empty.
		for(; (start<string.length) && string[start] == ' '; start++)
		{}
	}

	@Override public boolean hasNext()
	{
		if( (string != null) &&
		    (start < string.length) )
		{
			return true;
		}

		return false;
	}

	@Override public void remove()
	{
	}

	@Override public String next()
	{
		String retVal = "";
		boolean escaped = false;
		boolean quoted = false;
		int i=start;

		// Iterate over the array
		for(i=start; i<string.length; i++)
		{
			// If the character is escaped, clear the escape, and add to the array
			if(escaped)
			{
				// The escaped character is kept and the backslash is not, so \" gives a literal
				// quote.
				escaped = false;
			}
			// If the escape character, start an escape
			else if(string[i] == '\\')
			{
				escaped = true;
				continue;
			}
			// If a quotation character, then toggle the quoting
			else if(string[i] == '"')
			{
				// Quote marks only toggle the state and are never copied into the token.
				quoted = !quoted;
				continue;
			}
			// If not quoted, and a space, skip additional spaces and return
			else if(!quoted && string[i] == ' ')
			{
				// The whole run of spaces is consumed, so the next token starts at a non-space and
				// no empty token is returned between separators.
				for(; (i<string.length) && string[i] == ' '; i++)
				{}

				break;
			}

			// Append the character
			retVal += string[i];
		}

		// Set new position
		start = i;

		// The trim drops leading spaces. A quoted section that is only spaces becomes an empty
		// token.
		return retVal.trim();
	}


	protected int start = 0;         // Starting position for the next token
	protected char[] string = null;  // Converted string
}
