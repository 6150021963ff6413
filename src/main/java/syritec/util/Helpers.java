package syritec.util;

import java.io.File;
import java.io.PrintStream;
import java.util.List;

/**
 * Provides some simple helpers for some common operations used through the program but that aren't
 * well covered by existing Java classes.
 */
public abstract class Helpers
{
	/**
	 * Adds "." operations to any class instantiations, so that they parse in Java.  Used mostly to
	 * interoperate RDL with Java literal classes (Integer, Boolean, etc.)
	 *
	 * @param input - String to modify.
	 * @return The modified String.
	 */
	public static String addDots(String input)
	{
		String retVal = new String();
		char[] charArray = input.toCharArray();

		// Only '(', '[' and '<' get a dot, and never at index 0 or after an existing '.'. Example:
		// "Integer(5)" becomes "Integer.(5)", and "a.(b)" stays as it is.
		for(int i=0;i<charArray.length;i++)
		{
			if( ( (charArray[i] == '(') ||
			       (charArray[i] == '[') ||
				   (charArray[i] == '<') ) &&
				(i > 0) &&
				(charArray[i-1] != '.') )
			{
				retVal += '.';
			}

			retVal += charArray[i];
		}

		return retVal;
	}

	/**
	 * Escapes quotation marks in the input string.
	 *
	 * @param input - The string to escape
	 * @return The escaped string.
	 */
	public static String escapeQuotes(String input)
	{
		String retVal = new String();
		char[] charArray = input.toCharArray();

		for(int i=0;i<charArray.length;i++)
		{
			// Single quotes, double quotes and backslashes each get one leading backslash.
			// Example: a"b becomes a\"b, and a\b becomes a\\b.
			if( charArray[i] == '\'' ||
			    charArray[i] == '"' ||
			    charArray[i] == '\\')
			{
				retVal += "\\";
			}

			retVal += charArray[i];
		}

		return retVal;
	}

	/**
	 * Safe comparison of two values using equals() that returns true if both values are null.
	 *
	 * @param a - First object to compare.
	 * @param b - Seocnd object to compare.
	 * @return True if the two objects are equal, either as both "null" or using each object's
	 *         equals() method.
	 */
	public static boolean nullEqual(Object a, Object b)
	{
		if( (a == null) && (b == null) )
			return true;

		if( (a == null) || (b == null) )
			return false;

		return a.equals(b);
	}

	/**
	 * Safe comparison of two values using equals() that returns true if either value is null.
	 *
	 * @param a - First object to compare.
	 * @param b - Seocnd object to compare.
	 * @return True if the two objects compare equal, or if either object is null, using the object's
	 *         equals() method otherwise.
	 */
	public static boolean nullOrEqual(Object a, Object b)
	{
		if( (a == null) || (b == null) )
			return true;

		return a.equals(b);
	}

	/**
	 * Prints a table row, given a stream and content.
	 *
	 * @param out - Stream to print to.
	 * @param lineStart - Header to print before the row.
	 * @param data - Column data.
	 * @param _widths - Column widths.
	 */
	public static void printTableRow(PrintStream out, String lineStart, List<String> data, List<Integer> _widths)
	{
		// If no data, do nothing
		if(data == null)
			return;

		// Initialize widths table
		int[] widths = new int[data.size()];
		// i is shared by both fill loops, so the padding loop picks up where the supplied widths
		// stopped. Missing widths default to 1 tab, and extra widths are ignored.
		int i=0;

		// Populate with any provides widths
		if(_widths != null)
			for(;i<data.size() && i<_widths.size(); i++)
				widths[i] = _widths.get(i);

		// Pad with 1s
		for(;i<data.size(); i++)
			widths[i] = 1;

		// Allocate start positions
		int[] start = new int[data.size()];

		// Initialize to 0
		for(int j=0;j<data.size();j++)
			start[j] = 0;

		// Each pass prints one physical line and takes the next word-wrapped slice of every
		// column. The loop ends on the first pass where no column yields a character.
		boolean gotChars;
		// Loop
		for(;;)
		{
			String line = lineStart == null? "" : new String(lineStart);
			gotChars = false;
			int tabTotal = 0;

			// Move through the string
			for(int j=0;j<data.size(); j++)
			{
				// Get tab width
				tabTotal += widths[j];

				// Pad to tab
				line = padToTab(0, line, tabTotal);

				// Get string length
				int len = getCloseSpace(data.get(j), start[j], j+1 == data.size()? 80 : widths[j+1]*4);
				// The scan limit is the next column's width times 4, or 80 for the last column, so
				// text wraps before reaching the next column. Example: a next width of 3 allows up
				// to 12 characters.
				line += data.get(j).substring(start[j], start[j]+len);
				// start[j] only moves forward by the slice length, so a column whose text is used
				// up adds nothing on later passes.
				start[j] += len;

				// Check to see if we should loop again
				if(len > 0)
					gotChars = true;
			}

			// If no characters were retrieved, stop
			if(!gotChars)
				break;
			else
				out.println(line);
		}
	}

	/**
	 * Finds the next breakable space in a string, given a start index and a maximum width to scan.
	 *
	 * @param input - String to check.
	 * @param start - Starting position.
	 * @param maxLen - Maximum width to consider.
	 * @return Maximum number of characters to display on a line without crossing a word, or maxLen
	 *         when the word is longer than that.
	 */
	public static int getCloseSpace(String input, int start, int maxLen)
	{
		// The return value is a length measured from start and ends just before the last space
		// seen before maxLen. If no space was seen after start, the word is cut at maxLen, so a word
		// longer than the limit still moves on and is printed over several passes.
		int white = start;
		int lastwhite = start;

		for(int i=start; i<input.length(); i++)
		{
			// lastwhite trails white by one step, so a space at exactly the cut-off index is not
			// used as the break.
			lastwhite = white;

			// If we've reached the maximum width, return up to the last space found
			if((i - start) >= maxLen)
				return (lastwhite > start) ? (lastwhite - start) : maxLen;

			// If we have a break, remember its position
			if(input.charAt(i) == ' ')
				white = i;
		}

		// Return remaining string
		return input.length() - start;
	}

	/**
	 * Pads a string to the next tab, given a starting offset and the number of tabs to pad to.
	 *
	 * @param offsetWidth - Starting offset.  If the string does not start at the beginning of a
	 *                      line, the offset width can be specified here.
	 * @param input - The input string.
	 * @param tabCount - Number of tabs to pad out to.
	 * @return Resulting padded string.
	 */
	public static String padToTab(int offsetWidth, String input, int tabCount)
	{
		if(input == null)
			return null;

		if(tabCount == 0)
			return input;

		// Widths are counted in columns with tabs as 4 (see stringWidth). The target column is
		// tabCount*4.
		int inputWidth = stringWidth(input) + offsetWidth;

		// If string is already over the width, add a space
		if(inputWidth > (tabCount * 4))
			return input + " ";

		// Example: an input width of 5 and tabCount 3 give (12-5)/4 = 1. The width is not a
		// multiple of 4, so 1 is added and 2 tabs are written: the first reaches column 8 and the
		// second column 12.
		int padWidth = (tabCount*4 - inputWidth)/4;

		String retVal = input;

		if(((inputWidth) % 4) != 0)
			padWidth += 1;

		for(int i=0; i<padWidth; i++)
			retVal += "\t";

		// An input exactly at the target gets one space instead of a tab, so the next column never
		// touches it.
		if(padWidth == 0)
			retVal += " ";

		return retVal;
	}

	/**
	 * Returns the tabbed width of a string, given tabs are assumed to be forced out to a width of 4
	 * columns.
	 *
	 * @param input - Input string to check.
	 * @return Width of the string.
	 */
	public static int stringWidth(String input)
	{
		int count = 0;

		// A tab moves to the next tab stop, a multiple of 4, so after unaligned text it counts for
		// less than 4 columns.
		for(int i=0;i<input.length();i++)
		{
			if(input.charAt(i) == '\t')
				count += 4 - count % 4;
			else
				count++;
		}

		return count;
	}

	/**
	 * Delete a provided file, if it is a directory recursively deletes the underlying files before
	 * deleting the directory.
	 *
	 * @param directory - File or directory to delete.
	 * @return True if the file was successfully deleted, false otherwise.
	 */
	public static boolean delete(File directory)
	{
		if(directory.isDirectory())
		{
			// A directory stops at the first child that fails to delete, and the directory itself
			// is kept.
			// list() gives null for a directory that cannot be listed; it is then deleted only if
			// empty.
			String[] files = directory.list();
			for(int i=0;files != null && i < files.length; i++)
			{
				if(delete(new File(directory, files[i])) == false)
				{
					return false;
				}
			}
		}

		return directory.delete();
	}

	/**
	 * Returns the bitwidth of the number.
	 *
	 * @param input - Number to get the bitwidth of.
	 * @return Bitwidth of the input number.
	 */
	public static int bitwidth(int input)
	{
		// The shift is arithmetic, so a negative input never reaches 0 and the result is 32. Zero
		// gives 1, not 0. Example: 5 gives 3.
		for(int i=0;i<32;i++)
		{
			if((input >> i) == 0)
				return Math.max(i, 1);
		}

		return 32;
	}

	/**
	 * Calculates the first high bit of a number.
	 *
	 * @param input - Input number.
	 * @return First high bit.
	 */
	public static int firstHot(int input)
	{
		// This returns the highest set bit as a value, not as an index. Example: 12 gives 8. A
		// negative input gives 1<<31, and 0 gives 0.
		for(int i=31; i>=0; i--)
			if( (input & (1 << i)) != 0)
				return (1 << i);

		return 0;
	}

	/**
	 * Returns the ceiling of a division operation.
	 *
	 * @param dividend - Division dividend.
	 * @param divisor - Division divisor.
	 * @return Result of the division, rounded up.
	 */
	public static int ceiling(int dividend, int divisor)
	{
		// Integer division rounds toward zero, so adding 1 on a remainder is only a true ceiling
		// for non-negative operands. Example: 7/2 gives 4. A divisor of 0 throws
		// ArithmeticException.
		return (dividend/divisor) + ((dividend%divisor) != 0? 1 : 0);
	}
}
