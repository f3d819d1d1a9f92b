package MivoTix;

import OblaTro.abljem;
import OblaTro.edge;
import OblaTro.pen;
import OblaTro.pen_vector;
import OblaTro.utils;
import OblaTro.var_hash;
import java.net.URL;

/**
 * Holds named variables and the popup-window geometry used to read text out of the pseudo-screen
 * buffers.
 */
public class Styler 
{
	public String suiteName;
	public boolean active = false;
	public String styleName;
	public String caption;

	//
	//  Pseudo-screen buffers
	//
	private pen_vector pens;
	public byte[] screenData = new byte[bufferSize2];	// screen data
	public byte[] attributes = new byte[bufferSize2];	// screen field attributes
	public int firstRow;
	public int lineCount, columns2, count;
	int rowCount, columns;
	public Enhanced enhanced;
	public int col, columnCount;
	/**
	 * Popup window bounds in 0-based screen cells.
	 */
	int rowOffset, colOffset, endRow, endOffset;
	int fieldStart, colLimit2;

	private byte[] chars;
	//
	//  Variables
	//
	private var_hash variables;
	public jemTabPanel tabPanel;
	public jemQuadrantPanel[] quadrantPanels;
	public CommandStatusPanel statusPanel;
	public edge edge;
	//
	//  *RULE.* variables
	//
	private int maxCallDepth;
	//
	//  *DEBUG.* variables
	//
	private int debugFetch = 0;
	private int columnNo;
	private int lineLength;
	private int fieldTotal;
	private String lastText = "";
	private String ruleValue = "";
	//  when set, values containing a backslash are converted while applying settings
	private boolean showStatus;
	//  for validateKeyCode(String, String)
	private String[] keyAbbrevs = {
		   	"ATT","AVF","BCK","CLR","DWN",
		   	"ENT","HLP","PRT","RFR","SRQ",
		   	"TST","UPP"
	};

	//
	//  END variable & object declarations
	//

	private void setPopLevel(int level)
	{
		setIntValue("*SCREEN.POPLVL", level);
	}

	private void setPopup(int level, int border)
	{
		setPopLevel(level);
		setIntValue("*SCREEN.POPBDR", border);
		setIntValue("*SCREEN.ROWS",fieldStart);
		setIntValue("*SCREEN.COLS",colLimit2);
		setIntValue("*SCREEN.POPROW1",rowOffset+1);
		setIntValue("*SCREEN.POPCOL1", colOffset+1);
		setIntValue("*SCREEN.POPROW2",endRow+1);
		setIntValue("*SCREEN.POPCOL2", endOffset+1);
	}

	private boolean readWindow()
	{
		if (enhanced == null)
			return false;
		int level = enhanced.getWindowLevel();
		if (level == 0)
			return false;
		Enhanced.DdsWindow window = enhanced.getWindow();
		fieldStart = window.rows;
		colLimit2 = window.cols + 2;
		// The window position is a linear cell index, split here into a 0-based row and column.
		// For example, 410 with 80 columns gives row 5 and column 10.
		rowOffset = window.position / columns;
		colOffset = window.position % columns;
		
		endRow = rowOffset + fieldStart + 1;
		endOffset = colOffset + colLimit2 + 1;
		// setPopup writes these fields back through setVar as 1-based values, and setVar subtracts
		// one again. The fields therefore end up unchanged.
		setPopup( level,  0);
		return true;
	}
	/**
		Set up using a setting read from a configuration file.

		@param  setting  text retrieved from a file or editor region.
	*/
	private int applySetting(String setting, URL urlBase)
	{
		return parseSetting(setting, true, urlBase);
	}

	/**
		Set up using a setting read from a configuration file.

		@param  setting  text retrieved from a file or editor region.
	*/

	private int parseSetting(String setting, boolean unquote, URL urlBase)
	{
		String value = "";
		String varName = "";
		if ( setting == null || setting.equals(""))
			return -1;
	
		int iequal = setting.indexOf('=');
		if ( iequal != -1 )
		{
			varName = setting.substring(0, iequal);
			value = setting.substring(iequal+1);
		}
		else
		{
			varName = setting;
			// A bare name with no '=' is stored as "1", so getBoolean reads it as true.
			value = "1";
		}
		varName = varName.toUpperCase().trim();
		// The name from a setting always gets a leading '*', so "SCREEN.ROWS=24" sets
		// *SCREEN.ROWS.
		String setVar = "*" + varName;

		StylerBoolean unquoted = new StylerBoolean();
		value = unquote(value, unquoted);

		// A quoted value forces noExpand. It is then stored exactly as written, with no evaluation
		// and none of the *RULE, *SCREEN or *DEBUG side effects in setVar.
		if ( unquoted.get())
			unquote = true;

		if (showStatus && value.indexOf('\\') >= 0)
			value = utils.convertBackslashes(value, varName);
		// Image and font URL settings are resolved against urlBase, so relative paths in the file
		// refer to its location.
		if (varName.indexOf("URL") >= 0 && 
			( varName.indexOf("IMG") >= 0 || varName.indexOf("IMAGE") >= 0 ||  
			varName.startsWith("FONT")) && urlBase != null )
			value = resolveRelative(urlBase, value).toString();

		return this.setVar(setVar, value, unquote, false);

	}
	
	private int setNewValue(String varName, String value)
	{	
		String test = getNonEmpty(varName);
		// Returns -2 and leaves the variable alone if it already holds a non-empty value.
		if ( test == null )
			return setValue(varName, value);
		return -2;
	}

	private int setRawValue(String varName, String value)
	{
		return this.setVar(varName, value, true, false);
	}

	private int setValue(String varName, String value)
	{
		return setVar(varName, value, false, false);
	}

	private int setIntValue(String varName, int value)
	{
		return this.setVar(varName, Integer.toString(value), false, false);
	}

	/**
		Save a variable's value in a hashtable.

		@param  varName           a string starting with "$", "*", or "&".
		@param  value             the value (not evaluated if noExpand is true)
		@param  noExpand          Whether the value should not be expanded.
		@param  evalValue         passed on as the extract flag when the value is evaluated.
		@return the length of the value set.  -1 if varName is null or empty.
	*/
	private int setVar(String varName, String value, boolean noExpand, boolean evalValue)
	{
		if ( varName == null || varName.equals("") )
			return -1;

		if (value == null) 
			value = "";
		String var = varName.toUpperCase().trim();
		if (debugFetch == 1)
			abljem.log("*DEBUG setval: " + var + "='" + value + "'");
		// '$' and '&' are dropped so that all three prefixes share one key space. '*' is kept,
		// which keeps system variables apart from user ones.
		if (var.startsWith("$") || var.startsWith("&"))
			var = var.substring(1);
		if (noExpand)
		{
			variables.put(var, value);
			return value.length();
		}
		value = evaluate(value, evalValue);
		// Only names starting with '*' are checked for special meanings. Those names are still
		// stored in the table afterwards.
		if (!var.startsWith("*"))
		{
			variables.put(var, value);
			return value.length();
		}

		if (var.equals("*RULE.MAX_DEPTH"))
			maxCallDepth = utils.parseInt(value);
		else if (var.startsWith("*SCREEN."))
		{
			if (var.equals("*SCREEN.CMDLINE.FIELD"))
				setCurrentField(utils.parseInt(value) - 1);
			else if (var.equals("*SCREEN.ROWS"))
				fieldStart = utils.parseInt( value);
			else if (var.equals("*SCREEN.COLS"))
				colLimit2 = utils.parseInt( value);
			else if (var.startsWith("*SCREEN.POP"))
			{
				// POP row and column values arrive 1-based and are kept 0-based in the fields.
				if (var.equals("*SCREEN.POPROW1"))
					rowOffset = utils.parseInt(value) -1;
				else if (var.equals("*SCREEN.POPCOL1"))
					colOffset = utils.parseInt(value) -1;
				else if (var.equals("*SCREEN.POPROW2"))
					endRow = utils.parseInt(value) - 1;
				else if (var.equals("*SCREEN.POPCOL2"))
					endOffset = utils.parseInt(value) - 1;
			}	
		} else if (var.startsWith("*DEBUG."))
		{
			if (var.equals("*DEBUG.DEBUG"))
				debugFetch = utils.parseInt( value);
			else if (var.equals("*DEBUG.TRACE"))
				lastText = value;
			else if (var.equals("*DEBUG.TRACEALL"))
				columnNo = utils.parseInt( value);
			else if (var.equals("*DEBUG.WATCH"))
				ruleValue = value;
			else if (var.equals("*DEBUG.WATCHALL"))
				lineLength = utils.parseInt( value);
			else if (var.equals("*DEBUG.LISTVARS"))
				fieldTotal = utils.parseInt(value);
		}
		variables.put(var, value);
		return value.length();
	}

	/**
		Get the non-empty value of a variable, checked as a key code.

		@param  varName  a string beginning with $, *, or &
		@return the checked value of the variable.
	*/
	private String getValueOrName(String varName)
	{
		String result = null;
	
		result = getNonEmpty(varName);
		// A null from an empty variable passes through checkKey unchanged.
		return checkKey(result, varName + "=" + result);
	}

	/**
		Get the value of a variable.

		@param  varName  a string beginning with &, $, or *.
		@return the value of the variable, or null if it's empty.
	*/
	private String getNonEmpty(String varName)
	{
		String result = getValue(varName);
		return (result.equals("")) ? null : result;
	}

	private String getValue(String varName)
	{
		return evaluate(varName, false);
	}

	/**
		Get the value or default.

		@param  varName  the name of the variable
		@param  defaultValue  the value returned if the variable is empty
		@return The retrieved value or defaultValue.
	*/
	private String getValueOr(String varName, String defaultValue)
	{
		String value = evaluate(varName, false);
		if (value == null || value.equals("") )
			value =  defaultValue;
		return value;
	}

	/**
		Get the value of a variable, or the string itself if it is not a
		variable reference.

		@param  varName  the name of the variable.
		@param  extract  whether matched screen fields are consumed.
		@return the value of the variable, or the string itself if it is not a variable reference.
	*/
	private String evaluate(String varName, boolean extract)
	{
		return evaluateVar(varName, extract, 0);
	}
	
	/**
		Evaluate a variable, a *LIT= literal or a *SCREEN region, with an
		optional %start,length substring suffix.
	
		@param varName the name of the variable
		@param extract extract matching field when attribute is specified
		@param attr field attribute to match, or 0 for none
		@return the value, or "" if it could not be read
	*/
	private String evaluateVar(String varName, boolean extract, int attr)
	{
		if (varName == null || varName.equals(""))
			return "";
		String varSuffix = "";
		if (!varName.startsWith("$") && !varName.startsWith("&"))
		{
			// A name without '$', '&' or '*' is a literal and is returned as written, with no %
			// substring applied.
			if (!varName.startsWith("*"))
				return varName;
		}
		else
		{
			varName = varName.substring(1);
		}
		varName = varName.trim();
		String valueName = varName;
		varName = varName.toUpperCase();
		
		String value;
		// The literal keeps its original case because it is taken from valueName. One pair of
		// matching outer quotes is removed, and no % suffix is applied.
		if (varName.startsWith("*LIT="))
		{
			varName = valueName.substring(5);
			if (varName.length() > 1)
			{
				char q = varName.charAt(0);
				if ( q == '"' && q == varName.charAt(
					varName.length() - 1) || q == '\'' && q == varName.charAt(
					varName.length() - 1))
					varName = varName.substring(1, varName.length() - 1);
			}
			return varName;
		}
		//
		// Extract variable name and possible offset, index or substring param
		//
		int iPercent = varName.indexOf('%');
		// The part after '%' is a substring spec such as "3,4". The part before it is the name
		// being looked up.
		if ( iPercent != -1)
		{
			varSuffix = varName.substring(iPercent + 1);
			varName = varName.substring(0, iPercent);
		}
		//
		//  Translate field names to values
		//
		if (varName.equals("*SCREEN"))
		{
			value = new String("");
			// Offsets below -1 would put the region before the buffer start. -1 is allowed because
			// one is added when the index is built.
			if (rowOffset < -1)
				rowOffset = -1;
			if (colOffset < -1)
				colOffset = -1;
			if (endRow > rowCount)
				endRow = rowCount;
			if (endOffset > columns)
				endOffset = columns;
			try
			{
				int regLimit = fieldStart * colLimit2;
				int[] startLength = parseOffsetLength(regLimit, varSuffix);
				varSuffix = "";
				int offset = startLength[0] / colLimit2;
				int x = startLength[0] - ( offset * colLimit2 );
				int length = startLength[1];
				// A region read never wraps onto the next row. With x 15 and length 10 in a
				// 20-column region, length becomes 5.
				if (x + length > colLimit2)
					length = colLimit2 - x;

				// Converts the region-relative cell to an absolute buffer index. With rowOffset 4,
				// colOffset 9, columns 80, colLimit2 20 and suffix "25,10", the start is 24,
				// giving region row 1 and x 4. The index is then (4+1+1)*80 + (9+1+4) = 494.
				offset = (rowOffset + 1 + offset) * columns + (colOffset + 1 + x);
				if (offset < 0)
				{
					abljem.log(valueName + " offset "+offset+" negative");
					return "";
				}
				else if ( offset + length > Math.min(chars.length, screenData.length) ) 
				{
					abljem.log(valueName + " " + (offset + length) + " goes beyond screen end");
					return "";
				}
				else if ( attr != 0 )
				{
					// Skips to the first cell carrying attr. The field then runs on while cells
					// keep that attribute or hold a blank, so embedded spaces stay in the value.
					while (length > 0 && attr != attributes[offset] )
					{
						offset++;
						length--;
					}
					if ( length <= 0)
						return "";
					int i = 1;
					while (i < length && ( attr == attributes[offset+i] || chars[offset+i] == ' ' ))
					{
						i++;
					}
					length = i;
					// Extraction zeroes the matched attributes, and those of a blank just before
					// the field, so the same field is not matched again by a later lookup.
					if ( extract )
					{
						if ( offset > 0 && chars[offset-1] == ' ')
							attributes[offset-1] = 0;
						for ( int j = offset, L = length ; L > 0; L--)
							attributes[j++] = 0;
					}
				}
				// The four-argument String constructor takes each byte as the low eight bits of a
				// char with a zero high byte, so this reads count bytes of the screen buffer
				// starting at offset.
				value = new String(chars, 0, offset, length);
				if ( extract )
					markScreenRange(offset, offset + length);
			}
			catch (Exception e)
			{
				abljem.log(valueName + " failed: " + e);
				return "";
			}
		}
		else if (varName.startsWith("*SCREEN["))
		{
			int bPecker = varName.indexOf(']');
			String rowSpec = "1";
			if (bPecker != -1)
			{
				rowSpec = varName.substring(8, bPecker);
				varName.substring(0, 8);
			}
			if (rowOffset < -1)
				rowOffset = -1;
			if (colOffset < -1)
				colOffset = -1;
			if (endRow > rowCount)
				endRow = rowCount;
			if (endOffset > columns)
				endOffset = columns;
			try
			{
				int offset, length,i,x;
				offset = getInt(rowSpec);
				int[] startLength = parseIntPair(varSuffix);
				varSuffix = "";
				x = startLength[0];
				length = startLength[1];
				// Rows above 50 count up from the bottom of the region: 99 is row fieldStart and
				// 98 is the row above it. Columns above 500 count back from the right edge in the
				// same way, with 999 meaning colLimit2.
				if ( offset > 50 )
					offset = fieldStart - (99 - offset);
				if ( x > 500 )
					x = colLimit2 - (999 - x);

				// Here x is 1-based, so x + length may reach colLimit2 + 1 but not pass it.
				if (x + length > colLimit2 + 1)
					length = colLimit2 - x + 1;
				offset += rowOffset;
				x += colOffset;
				offset = offset * columns + x;
				if (offset < 0)
				{
					abljem.log(valueName + " offset "+offset+" negative");
					return "";
				}
				else if ( offset + length > Math.min(chars.length, screenData.length) ) 
				{
					abljem.log(valueName + " " + (offset + length) + " goes beyond screen end");
					return "";
				}
				else if ( attr != 0 )
				{
					while (length > 0 && attr != attributes[offset] )
					{
						offset++;
						length--;
					}
					if ( length <= 0)
						return "";
					i = 1;
					while (i < length && ( attr == attributes[offset+i] || chars[offset+i] == ' ' ))
					{
						i++;
					}
					length = i;
					if ( extract )
					{
						if ( offset > 0 && chars[offset-1] == ' ')
							attributes[offset-1] = 0;
						for ( int j = offset, L = length ; L > 0; L--)
							attributes[j++] = 0;
					}
				}
				value = new String(chars, 0, offset, length);
				if ( extract )
					markScreenRange(offset, offset + length);
			}
			catch (Exception e)
			{
				abljem.log(valueName + " failed: " + e);
				return "";
			}
		}
		else
		{
			// The name is already upper-cased here, which matches the upper-cased keys stored by
			// setVar.
			value = variables.get(varName);
		}
		if (!varSuffix.equals(""))
			value = substringSpec(value, varSuffix);

		return value;
	}

	private String getVariable(String varName)
	{
		return variables.lookup(varName);
	}

	/**
		Get the value of a variable with one leading zero removed.

		@param  varName  the name of the variable
		@return The value as returned by stripLeadingZero, or null if that is
		       empty.
	*/
	private String getNumberOrNull(String varName)
	{
		String result = stripLeadingZero(varName);
		return (result.equals("")) ? null : result;
	}

	/**
		Get the value of a variable with one leading zero removed.

		@param  varName  the name of the variable
		@return The value without its first leading zero, or "" if a second
		       leading zero follows.
	*/
	private String stripLeadingZero(String varName)
	{
		String value = null;
		value = getValue(varName);
		// "05" becomes "5". "0" and "00" both become "", which makes getNumberOrNull return null
		// for them.
		if (value.length() > 1 && value.charAt(0) == '0')
			value = value.substring( 1);
		if (value.length() > 0 && value.charAt(0) == '0')
			value = "";
		return value;
	}

	/**
		Get the first character of the value of a string.

		@param  varName  the name of the variable
		@return The first character of varName's value, or the NUL character if
		       varName is empty or null.
	*/
	private char getChar(String varName)
	{
		return getCharOr(varName, '\0');
	}

	/**
		Get the first character of the value of a string.

		@param  varName  the name of the variable
		@return The first character of varName's value, or defaultValue if
		       varName is empty or null.
	*/
	private char getCharOr(String varName, char defaultValue)
	{
		char result = defaultValue;
		if ( varName != null && !varName.equals(""))
		{
			String val = getValue(varName);
			if ( !val.equals(""))
				result = val.charAt(0);
		}
		return result;
	}

	/**
		Get the char value (first character only) of a string as a boolean.

		@param  varName  the name of the variable
		@param  defaultValue  what the value should be if neither 0 nor 1 or
		                      the variable is empty.
	*/
	private boolean getBoolean(String varName, boolean defaultValue)
	{
		boolean result = defaultValue;
		char ch;

		ch = getChar(varName);
		// Only the first character counts: "0" is false and "1" is true. Anything else, including
		// an empty value, returns the default.
		if (ch == '0')
			result = false;
		else if (ch == '1')
			result = true;
		return result;
	}

	/**
		Get a number value as a double.

		@param  varName  the name of the variable
		@return The value of varName (as a double), or 0.
	*/
	private double getDouble(String varName)
	{
		return getDoubleOr(varName, 0.0);
	}

	/**
		Get a number value as a double.

		@param  varName  the name of the variable
		@param  defaultValue  an associated return value
		@return The value of varName (as a double), or defaultValue if varName
		       is empty.
	*/
	private double getDoubleOr(String varName, double defaultValue)
	{
		String tmpStr;
		double result = defaultValue;

		if ( varName != null && !varName.equals(""))
		{
			tmpStr = getValue(varName);
			if ( !tmpStr.equals(""))
				result = utils.parseDouble( tmpStr);
		}
		return result;
	}

	/**
		Get a number value as an int.

		@param  varName  the name of the variable
		@return The value of varName (as an int), or 0.
	*/
	private int getInt(String varName)
	{
		return getIntOr(varName, 0);
	}

	/**
		Get a number value as an int.

		@param  varName  the name of the variable
		@param  defaultValue  an associated return value
		@return The value of varName (as an int), or defaultValue if varName is
		       empty.
	*/
	private int getIntOr(String varName, int defaultValue)
	{
		String tmpStr;
		int result = defaultValue;

		if ( varName != null && !varName.equals(""))
		{
			tmpStr = getValue(varName);
			if ( !tmpStr.equals(""))
				result = utils.parseInt( tmpStr);
		}
		return result;
	}

	/**
	  Get a pen by the 1-based index held in a variable.

	  @param  varName  the name of the variable
	  @return The requested pen, or null if the index is below 1 or out of range.
	*/
	private pen getPen(String varName)
	{
		return getPenOr(varName, null);
	}

	/**
	  Get a pen by the 1-based index held in a variable.

	  @param  varName  the name of the variable
	  @return The requested pen, or defaultValue if the index is below 1 or
		       out of range.
	*/
	private pen getPenOr(String varName, pen defaultValue)
	{
		// Pens are numbered from 1, so a value of 0, or an empty variable, returns the default.
		int index = getInt(varName) - 1;
		if (index < 0 )
			return defaultValue;
		try
		{
			return pens.penAt(index);
		}
		catch (Exception e)
		{
			abljem.log(varName + ": " + index + " out of range.");

			return defaultValue;
		}
	}
	//
	// parse "first[,second]" into two ints
	//
	private int[] parseIntPair(String args)
	{
		int[] pair = new int[2];
		pair[0] = pair[1] = 0;
		int length = 0;
		String offStr;
		int iComma = args.indexOf(',');	
		if ( iComma >= 0 ) 
		{
			length = utils.parseInt(args.substring(iComma + 1));
			offStr = args.substring(0,iComma);
		}
		else
		{
			offStr = args;
		}
	
		pair[0] = utils.parseInt(offStr);
		pair[1] = length;
		return pair;
	}
	/**
		Parse an offsetLength argument.
		
		@param  regLimit  the size of the region.
		@param  args      a 1-based start, optionally followed by a comma and a length.
		@return the 0-based start and the length, limited to the region.
	*/
	private int[] parseOffsetLength(int regLimit, String args)
	{
		int[] startLength = new int[2];
		startLength[0] = startLength[1] = 0;
		
		// An empty region yields start 0 and length 0, whatever the arguments.
		if ( regLimit < 1 )
			return startLength;
		int length = 0;
		String offStr;
		int iComma = args.indexOf(',');	
		if ( iComma >= 0 ) 
		{
			length = utils.parseInt(args.substring(iComma + 1));
			offStr = args.substring(0,iComma);
		}
		else
		{
			offStr = args;
		}
	
		int start = utils.parseInt(offStr);
	
		if ( start < 1 )
		{
			abljem.log("getOffsetLength start index "+start+" out of bounds.");
			start = 1;
		}
	
		// Without a length, or with one that overruns the region, the range runs to the region
		// end. With regLimit 100, "10" gives start 9 and length 91, and "95,10" gives start 94 and
		// length 6.
		if ( iComma < 0 || start - 1 + length > regLimit )
			length = regLimit - start + 1;
	
		startLength[0] = start - 1;
		startLength[1] = length;
		return startLength;
	}
	/**
		Cut a substring from an argument.

		@param  arg   the value from which a substring is to be taken.
		@param  args  a 1-based start, optionally followed by a comma and a length.
	*/
	private String substringSpec(String arg, String args)
	{
		if ( arg == null || arg.equals(""))
			return "";
	
		int length = 0;
		String substr;
		int start, iComma;
		String startStr = args;
	
		substr = arg;
	
		iComma = args.indexOf(',');
	
		if ( iComma >= 0 )
		{
			length = utils.parseInt(args.substring(iComma + 1));
			startStr = args.substring(0,iComma);
		}
	
		start = utils.parseInt(startStr);
		if ( start < 1 )
		{
			abljem.log("getSubstr start index "+start+" out of bounds.");
			start = 1;
		}
		// "ABCDEF" with "2,3" gives "BCD". If the start is past the end, the computed length is
		// negative, substring throws, and the whole argument is returned.
		if ( iComma < 0 || start - 1 + length > arg.length() )
			length = arg.length() - start + 1;
	
		try
		{
			substr = arg.substring(start - 1, start - 1 + length);
		}
		catch (Exception e)
		{
			abljem.log("getSubstr invalid parameters: "+arg+"%"+args+":"+e);
		}
		return substr;
	}
	/**
		True if the character is a decimal digit.
	 */
	private boolean isDigit(char ch)
	{
		return Character.getType(ch) == Character.DECIMAL_DIGIT_NUMBER;
	} // isDigit()	

	/**
		Strip quotes or comments from value.

		@param  value    the string to be examined.
		@param  quoted   set to true if value was quoted.
		@return the string, unquoted and with any trailing comments removed.
	*/
	private String unquote(String value, StylerBoolean quoted)
	{
		int loc;
		char quote;
	
		if ( quoted != null )
			quoted.set( false);
		if ( value == null )
			return value;

		value =  value.trim();
		// A one-character value is returned trimmed but otherwise unchanged, even when it is a
		// quote.
		if ( value.length() > 1 )
		{
			quote = value.charAt(0);
			if ( quote != '"' && quote != '\'')
			{
				// Only unquoted values treat ';' as the start of a trailing comment.
				int i = value.indexOf(';');
				if (i >= 0)
				{
					value = value.substring(0, i).trim();
				}
			}
			else
			{
				loc = 1;
				// Inside quotes, a doubled quote stands for one quote, and the text ends at the
				// first single one. For example, 'it''s' ;x yields it's. If no closing quote is
				// found, the rest after the opening quote is kept.
				while (0 < (loc = value.indexOf(quote, loc)) )
				{
					if (loc < value.length() - 1 && value.charAt(loc + 1) == quote)
					{
						value = value.substring(0, loc).concat(value.substring(loc + 1));
					}
					else
					{
						value = value.substring(0, loc);
						break;
					}
				loc++;
				}
				if (value.length() > 0)
					value = value.substring(1);
				if ( quoted != null )
					quoted.set( true);
			}
		}
	
		return value;
	}
	/**
		If our value exists but is not quoted and its length implies it may
		be an orphan keycode, check it for validity.

		@param  value  the value.
		@param  msg    the context shown in the error message if value is not
		               a valid keycode.
		@return the value, or "ENT" if it was checked and found invalid.
	*/
	private String checkKey(String value, String msg)
	{
		int length = 0;
	
		if ( value == null)
			return value;
	
		length = value.length();
		if ( length > 7 )
		{
			String prefix = value.substring(0, 7).toUpperCase();
			if ( prefix.equals("LNKVAR:"))
				return value;
			else if ( prefix.equals("LNKURL:"))
				return value;
		}
		// Quoted values, and values whose fourth character is a space, are not treated as key
		// codes.
		if ( length > 0 && "'\"".indexOf(value.charAt(0)) >= 0 
			|| length > 3 && value.charAt(3) == ' ')
			return value;
		else
			return validateKeyCode(value, msg);
	}
	/**
		Check for a valid keycode string.

		@param  value  the value.
		@param  msg    the context shown in the error message if value is not
		               a valid keycode.
		@return the validated value, or "ENT" if it is not valid.
	*/
	private String validateKeyCode(String value, String msg)
	{
		if ( value == null)
			return value;

		// Accepts F01 to F24, MA1 to MA3 and the listed abbreviations, case-insensitively. Any
		// other value, including any length other than three, becomes "ENT".
		if (value.length() == 3 )
		{
			value = value.toUpperCase();
			switch (value.charAt(0))
			{
			case 'F': 
				if (isDigit(value.charAt(1)) && isDigit(value.charAt(2)))
				{
					int code = utils.parseInt(value.substring(1));
					if (code >= 1 && code <= 24)
						return value;
				}
				break;
			case 'M':
				if (value.charAt(1) == 'A' && isDigit(value.charAt(2)))
				{
					int code = utils.parseInt(value.substring(2));
					if (code >= 1 && code <= 3)
						return value;
				}
				break;
			default:
			for (int i = 0; i < keyAbbrevs.length; i++)
			{
				if (value.equals(keyAbbrevs[i]))
				{
					return value;
				}
			}
			break;

			} // switch
		} // if length
		if ( msg != null )
			abljem.log("Keycode \"" + value + "\" in \"" + msg + "\" not valid, set to ENT");
		return "ENT";
	}


} // E: Styler.java
