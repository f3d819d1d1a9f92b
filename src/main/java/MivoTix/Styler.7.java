package MivoTix;

import OblaTro.abljem;
import OblaTro.edge;
import OblaTro.utils;
import OblaTro.var_hash;
import OblaTro.web_context;
import java.net.URLEncoder;
import java.util.Vector;

public class Styler {
	public boolean active = false;
	public String caption, suiteName, styleName;
	public int count, currentRow, col, cursorIndex, colLimit;
	public boolean cursorReset;
	public EmuRangeVector ranges;
	public jemQuadrantPanel[] quadrantPanels;
	public edge edge;
	public StylerField[] fields;
	public byte[] screenData = new byte[Styler.bufferSize2], attributes = new byte[Styler.bufferSize2];
	public Vector entries, buttons;
	public char caseFlag;
	protected char flagChar;
	private StyleTarget styleTarget;
	private TipTarget tipTarget;
	private int styleMode;
	private boolean[] styleOptions;
	private web_context webContext;	
	private var_hash varHash;
	private var_hash variables;
	private var_hash cacheHash;
	private int styleState;
	int rowCount, columns, rowOffset, colOffset, fieldStart, colLimit2;
	
	private int bufferSize;

	private boolean scrapeComboBoxes(){

		String suiteName = getValue("*SCREEN.SUITE");
		int index = 0;
		
		// Stops at the first entry whose four coordinates add up to zero.
		while (++index > 0) {
			
			String occamLine = "*SUITE[" + suiteName + "].COMBOBOX.DETECT[" + index + "].";
			
			if ((getInt(occamLine + "STARTROW") + getInt(occamLine + "STARTCOL")
					+ getInt(occamLine + "ENDROW") + getInt(occamLine + "ENDCOL") ) == 0) break;

			if (checkConditionByKey(occamLine)) {
				
				char textloc = getCharOr(occamLine + "TEXTLOC", '0');    //0=right, 1=left
				String sepChrs = getValueOr(occamLine + "SEPCHRS", ",");
				int len = sepChrs.length();
				char startParent = '\0';
				char endParent = '\0';
				String encChrs = getValueOr(occamLine + "ENCCHRS", "");
				if (encChrs.length() > 0) startParent = encChrs.charAt(0);
				if (encChrs.length() > 1) endParent = encChrs.charAt(1);
				char reqBrk = getCharOr(occamLine + "RQRENCCHRS", '0');
				char minOpt = getCharOr(occamLine + "MINOPT", '0');
				
				int rowStart = getIntOr(occamLine + "STARTROW", 5);
				int colStart = getIntOr(occamLine + "STARTCOL", 1);
				int rowEnd = getIntOr(occamLine + "ENDROW", 96);
				int colEnd = getIntOr(occamLine + "ENDCOL", 999);
								
				// Values above 50 count back from fieldStart, so 99 gives fieldStart and 96 gives
				// fieldStart - 3. Columns above 500 count back from colLimit2 in the same way: 999
				// with colLimit2 80 gives 80.
				if (rowStart > 50) rowStart = fieldStart - (99 - rowStart);
				if (rowEnd  > 50) rowEnd = fieldStart - (99 - rowEnd);
				if (colStart > 500) colStart = colLimit2 - (999 - colStart);
				if (colEnd > 500) colEnd = colLimit2 - (999 - colEnd);
				
				// Turns screen-relative positions into 1-based rows and columns that include the
				// offsets.
				rowStart += rowOffset + 1;
				colStart += colOffset + 1;
				rowEnd   += rowOffset + 1;
				colEnd   += colOffset + 1;
				
				StylerField firstField[] = new StylerField[rowCount + 1];  // nb ignore index zero
				StylerField lastField[] = new StylerField[rowCount + 1];   // nb ignore index zero
				
				boolean haveLeft = textloc == '1';
				boolean haveRight = textloc == '0';
				if (haveLeft == false && haveRight == false) haveRight = true;

				// rightmost field on each row within the nominated area
				for(int i=0;i < fields.length;i++) {
					StylerField field = fields[i];
					if (field.row >= rowStart && field.row <= rowEnd && field.col >= colStart && field.col <= colEnd) {
						try {
							StylerField prevField = firstField[field.row];
							if (prevField == null || field.col > prevField.col) {
								firstField[field.row] = field;
							}
						} catch (Throwable t) { ;}
					}
				}
				// lastField keeps the nearest field to the left of that rightmost field, marking
				// where left-hand text begins.
				if (haveLeft) {  // we are also interested in the previous field on the row
					for(int row = rowStart;row < rowEnd;row++) {
						StylerField field = firstField[row];
						if (field != null) {
							for(int i=0;i < fields.length;i++) {
								StylerField prevField = fields[i];
								if (prevField.row == field.row && prevField.col < field.col) {
									StylerField lastPrev = lastField[row];
									if (lastPrev == null || prevField.col > lastPrev.col) {
										lastField[row] = prevField;
									}
								}
							}
						}
					}
				}
				int comboCount = 0;
				// rowEnd itself is excluded, and rows outside 0..rowCount are never indexed.
				for(int row = rowStart;row < rowEnd && row >= 0 && row <= rowCount;row++) {
					StylerField field = firstField[row];
					if (field != null && field.type != 'P' ) {
						int screenRow = row - rowOffset - 1 ;
						int screenRowEnd = screenRow;
						int textCol = 1;
						int textColEnd = 1;
						StylerField prevField = lastField[row];
						int startIndex = 0;
						int endIndex = 0;
						int encStart = 0;
						int encEnd = 0;
						if (haveRight) {
							textCol = field.col - colOffset - 1 + 1;
							textColEnd = colLimit2;
							// Buffer span from just after the field to the end of its row. With 80
							// columns, row 3 and a field at col 10 of length 5, this is 174 to
							// 240.
							startIndex = ((row-1) * columns) + (field.col -1 + field.length);
							endIndex   = ((row-1) * columns + columns);
							// Only the first opening bracket after the field is used, paired with
							// the first closing bracket after it.
							for(int i=startIndex;i<endIndex;i++) {
								if (screenData[i] == startParent) {
									for(int j=i+1;j<endIndex;j++) {
										if (screenData[j] == endParent) {
											encStart = i; encEnd = j + 1;
											break;
										}
									}
									break;
								}
							}
						}
						if (haveLeft) {
							if (prevField == null) {
								textCol = colStart;
							}
							else {
								textCol = prevField.col + prevField.length;
							}
							textColEnd = field.col - 1;
							startIndex = ((row-1) * columns) + textCol;
							endIndex = ((row-1) * columns + field.col - 1);
							for(int i=endIndex-1;i>startIndex;i--) {
								if (screenData[i] == endParent) {
									for(int j=i-1;j>startIndex;j--) {
										if (screenData[j] == startParent) {
											encStart = j; encEnd = i + 1;
											break;
										}
									}
									break;
								}
							}
						}
						// With RQRENCCHRS '1', rows without a bracket pair are skipped. A bracket
						// at buffer offset 0 counts as absent.
						if (reqBrk == '1' && (encStart <= 0 || encEnd <= 0)) continue;
						if (encStart > 0 && encEnd > 0) {
							textCol += encStart - startIndex;
							textColEnd -= endIndex - encEnd;
							startIndex = encStart;
							endIndex = encEnd;
						}
						// Leading blanks are skipped. A row whose text is all blank is left alone.
						while(startIndex < endIndex && screenData[startIndex] == ' ') { startIndex++; textCol++; }
						if (startIndex >= endIndex) continue;
						byte ifsSeperatorChrs;
						// One SEPCHRS character is used as given. With several, the one earliest
						// in SEPCHRS that occurs in the text wins. If none occurs, the row is
						// skipped.
						switch(len) {
							case 0:
								ifsSeperatorChrs = ',';
								break;
							case 1:
								ifsSeperatorChrs = (byte) sepChrs.charAt(0);
								break;
							default:
								{
									int j = len;
									for(int i=startIndex;i<endIndex;i++) {
										int k = sepChrs.indexOf((char) screenData[i]);
										if (k >= 0 && k < j) {
											j = k;
										}
									}
									if (j != len) {
										ifsSeperatorChrs = (byte) sepChrs.charAt(j);
										break;
									}
									continue;
								}
						}
						// If the text starts with the opening bracket, that bracket becomes the
						// leading separator. Otherwise the byte just before the text is
						// overwritten, so the first option is also preceded by a separator.
						boolean flagYes = startParent != '\0' && screenData[startIndex] == startParent;
						if (!flagYes) {
							startIndex --;
						}
						// original bytes that get replaced by separators, so they can be put back
						byte[] charArray = new byte[endIndex - startIndex];
						charArray[0] = screenData[startIndex];
						screenData[startIndex] = ifsSeperatorChrs;
						for(int i=startIndex+1;i<endIndex;i++) {
							byte j = screenData[i];
							if (flagYes && j == endParent) {
								charArray[i-startIndex] = j;
								screenData[i] = 32;
								endIndex = i + 1;
								break;
							}
							if (j == ifsSeperatorChrs) {
								charArray[i-startIndex] = j;
								screenData[i] = ifsSeperatorChrs;
							}
						}
						String sepText = String.valueOf((char) ifsSeperatorChrs);
						StringBuffer matchBuffer = new StringBuffer();
						StringBuffer infoBuffer = new StringBuffer();
						StringBuffer optionBuffer = new StringBuffer();
						int optionCount = 0;
						boolean truncated = false;
						int pos;
						// First pass only counts options. Each search resumes just past the
						// previous match.
						for(int i = 0; (pos = layout(i, false, sepText, 0, '1', 'N', '0', '0', '0', screenRow, textCol, screenRowEnd, textColEnd, matchBuffer, infoBuffer, optionBuffer)) >= 0; i = pos + matchBuffer.length()) {
							String option = optionBuffer.toString();
							truncated = option.length() > 3 && option.substring(option.length() - 3).equals("...");
							optionCount++;
						}
						// Restore when there are fewer than two options. Exactly two are kept only
						// if the last option ends in "..." or MINOPT is '1'. Three or more are
						// always kept.
						if (optionCount <= 2 && (optionCount != 2 || !truncated && minOpt != '1')) {
							// too few options: put the original characters back
							for(int i=startIndex;i<endIndex;i++) {
								byte j = charArray[i-startIndex];
								if (j != 0) {
									screenData[i] = j;
								}
							}
						}
						else {
							// The DETECT condition is set once, on the first combo found for this
							// entry.
							if (++comboCount == 1) {
								setConditionByKey(occamLine);
							}
							// Sized from the counting pass, but blank options are dropped, so
							// trailing entries can stay null.
							field.options = new String[optionCount];
							int optionIndex = 0;
							for(int i = 0; (pos = layout(i, true, sepText, 0, '1', 'N', '0', '0', '0', screenRow, textCol, screenRowEnd, textColEnd, matchBuffer, infoBuffer, optionBuffer)) >= 0; i = pos + matchBuffer.length()) {
								String option = optionBuffer.toString();
								int optionLen = option.length();
								if (optionLen > 3 && option.substring(optionLen - 3).equals("...")) {
									option = option.substring(0, optionLen - 3);
								}
								option = option.trim();
								if (option.length() > 0) {
									field.options[optionIndex] = option;
									optionIndex++;
								}
							}
							// When the list was bracketed, moves the text between the field and
							// the bracket right by up to two bytes. This leaves the two bytes
							// starting one past the field's end blank.
							if (haveRight && encStart > 0 && encEnd > 0) {
								// shift the text between the field and the bracketed list to the right
								int shift = 0;
								int fieldEnd = field.offset + field.length;
								fieldEnd++;
								if (screenData[fieldEnd] != 32) {
									shift = 2;
								}
								else {
									fieldEnd++;
									if (screenData[fieldEnd] != 32) {
										shift = 1;
									}
								}
								if (shift > 0) {
									int from = encStart - 1;
									int to = from + shift;
									for(; from >= fieldEnd; from--) {
										screenData[to] = screenData[from];
										screenData[from] = 32;
										to--;
									}
								}
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * Any Exception from scrapeLinks is logged and reported as false, so the caller carries on.
	 */
	private boolean scrapeLinksSafely(){
		try {
			return scrapeLinks();
		} catch(Exception e) {
			abljem.log("scrape_links failed");
			e.printStackTrace();
			return false;
		}
	}
	
	private boolean scrapeLinks(){
		String suiteName = getValue("*SCREEN.SUITE");
		int index = 0;

		// links with no DETECT condition (ie manually specified location/value)
		if (active) {
			while (++index > 0) {
				String pth = "*SUITE[" + suiteName + "].LINK.FIELD[" + index + "].";
				String parmName = getNonEmpty(pth + "NAME");
				if (parmName == null) break;
				if (checkConditionByKey(pth)) {
					char lnkVarSource = getCharOr(pth + "SOURCE", '0');
					if (lnkVarSource == '0') {				
						String tempData = getNonEmpty(pth + "VALUE");
						styleTarget.setVariable(parmName, tempData);
						setConditionByKey(pth);
						continue;
					}
					else if (lnkVarSource == '1') {
						int rowStart = getIntOr(pth + "VALROW", 0);
						int colStart = getIntOr(pth + "VALCOL", 0);
						int textLen = getIntOr(pth + "VALLEN", 0);
						if (rowStart > 50) rowStart = fieldStart - (99 - rowStart);
						if (colStart > 500) colStart = colLimit2 - (999 - colStart);
						rowStart += rowOffset + 1;
						colStart += colOffset + 1;
						// Positions off the screen skip the entry without setting its condition.
						if (rowStart < 1 || rowStart > rowCount) continue;
						if (colStart < 1 || colStart > columns) continue;
						if (textLen < 1) continue;
						int j = (rowStart -1) * columns + (colStart - 1);
						// The condition is set before the field lookup, so it holds even when the
						// value comes from an input field.
						setConditionByKey(pth);
						// If the position lies in an input field, the field carries the variable
						// instead. Each field can carry only one variable.
						StylerField field = fieldAt(j);
						if (field != null) {
							if (field.urlVariable != null) {
								abljem.log(pth + " attempt to use field at " + field.row + "," + field.col + " for URL variable " + parmName + " ignored, already being used for " + field.urlVariable);
								continue;
							}
							field.urlVariable = parmName;
							if (field.row != rowStart || field.col != colStart || field.length != textLen) {
								abljem.log(pth + " screen row=" + rowStart + " col=" + colStart + " len=" + textLen + " treated as input field at " + field.row + "," + field.col + " len=" + field.length);
							}
							continue;
						}
						// Clamps the length so the read stops at the end of the buffer.
						if (screenData.length <= (j + textLen))
							textLen = screenData.length - j;
						// The hibyte argument 0 maps each byte to a char with a zero high byte.
						String tempData = utils.cleanText(new String(screenData, 0, j, textLen));
						styleTarget.setVariable(parmName, tempData);
					}
				}
			}
		}
		// generic link detection
		
		index = 0;
		while (++index > 0) {			
			String pth = "*SUITE[" + suiteName + "].LINK.DETECT[" + index + "].";
			String text = getValue(pth + "TEXT");
			// DSPATR defaults to 0 when TEXT is set and -1 otherwise, so the loop ends at the
			// first entry with neither.
			int DSPATR = getIntOr(pth + "DSPATR", text.length() > 0 ? 0: -1);
			char textUse = getCharOr(pth + "TEXTUSE", '4');
			if (DSPATR == -1) break;
			
			if (DSPATR == 0 && text.length() == 0) {
				continue;   // no attribute-less link can be specified unless text also specified
			}
			if (checkConditionByKey(pth)) {
				char textCase = getCharOr(pth + "TEXTCASE", '0');
				char incSwitch = getCharOr(pth + "TEXTINC", '0');
				char usehidden = getCharOr(pth + "USEHIDDEN", '1');
				char inputloca = getCharOr(pth + "INPUTLOCA", '0');
				int INPUTMAX = getIntOr(pth + "INPUTMAX", 0);
				int INPUTMIN = getIntOr(pth + "INPUTMIN", 0);
				
				String INPUTHSM = getNonEmpty(pth + "INPUTHSM");
				String INPUTDFT = getValue(pth + "INPUTDFT");
				char buttonRel = getCharOr(pth + "BUTTONREL", '0');
				char buttonLOCA = getCharOr(pth + "BUTTONLOCA", '0');
				
				String BUTTONREFNAM = getNonEmpty(pth + "BUTTONREFNAM");
				char buttonTextLink = getCharOr(pth + "TEXTLINK", buttonRel == '0' ? '1' : '0');
				int EXDATA1DSPATR = getIntOr(pth + "DATA[1].DSPATR", 0);
				char dataLOCA = getCharOr(pth + "DATA[1].LOC", '0');
				String dataName = getValueOr(pth + "DATA[1].NAME", "DATA1");

				int rowStart = getIntOr(pth + "STARTROW", 5);
				int colStart = getIntOr(pth + "STARTCOL", 1);
				int rowEnd = getIntOr(pth + "ENDROW", 96);
				int colEnd = getIntOr(pth + "ENDCOL", 999);
				
				if (rowStart > 50) rowStart = fieldStart - (99 - rowStart);
				if (rowEnd  > 50) rowEnd = fieldStart - (99 - rowEnd);
				if (colStart > 500) colStart = colLimit2 - (999 - colStart);
				if (colEnd > 500) colEnd = colLimit2 - (999 - colEnd);

				if (buttonRel == '0') {
					int count = 0;
					for (int row=rowStart;row <= rowEnd;row++) {		         
						int j = (row + rowOffset) * columns + (colStart + colOffset);
						int textLen = j + colEnd - colStart;
						for (int i = j;i < textLen;i++) {     
							if (attributes[i] == DSPATR && screenData[i] != 32) {
								int nextIndex = i;
								int runLen = 1;
								for (; i <= textLen && attributes[i] == DSPATR; i++) {
									runLen++;
								}	            
								// The condition is set only on the first link addLink accepts.
								if (addLink(nextIndex, runLen, EXDATA1DSPATR, dataLOCA, dataName, inputloca, INPUTMAX, INPUTMIN, INPUTHSM, INPUTDFT, buttonTextLink, buttonRel, buttonLOCA, BUTTONREFNAM) && ++count == 1) {
									setConditionByKey(pth);
								}
							}
						}
					}
					continue;
				}				
				StringBuffer text2 = new StringBuffer();
				int count = 0;
				int j;
				for(int i = 0; (j = layout(i, incSwitch == '0', text, DSPATR, usehidden, textUse, textCase, '0', '0', rowStart, colStart, rowEnd, colEnd, text2, null, null)) >= 0; i = j + text2.length()) {
					if (addLink(j, text2.length(), EXDATA1DSPATR, dataLOCA, dataName, inputloca, INPUTMAX, INPUTMIN, INPUTHSM, INPUTDFT, buttonTextLink, buttonRel, buttonLOCA, BUTTONREFNAM) && ++count == 1) {
						setConditionByKey(pth);
					}
				}
			}
		}

		index = 0;
		while (++index > 0) {
			String pth = "*SUITE[" + suiteName + "].LINK.AUTOLINK[" + index + "].";
			// Ends at the first entry with no TRIGGER. Trigger '0' gives "*OD", no SBMKEY gives
			// "*OS", and otherwise the validated key code is used.
			char trigger = getCharOr(pth + "TRIGGER", '?');
			if (trigger == '?') break;
			if (checkConditionByKey(pth)) {
				String sbmKey = getValueOr(pth + "SBMKEY", "").trim();
				String tempStr = getValueOr(pth + "NAME", "AUTO");
				String tempData = getValueOr(pth + "VALUE", "");
				String str;
				if (trigger == '0') {
					str = "*OD";
				}
				else if (sbmKey.length() == 0) {
					str = "*OS";
				}
				else {
					str = validateKeyCode(sbmKey, pth + "SBMKEY");
				}
				// The value is URL-encoded with the platform default encoding.
				str += "LNKVAR:" + tempStr + "=" + URLEncoder.encode(tempData);
				entries.addElement(str);
			}
		}

		return true;
	}
	
}
