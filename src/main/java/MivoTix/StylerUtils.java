package MivoTix;

/**
* Search and blanking helpers for the text and attribute buffers of the styler.
*/

class StylerUtils {
    
    /**
     * Each table is indexed by a byte taken as unsigned (0 to 255) and filled from the Character
     * rules for the char with that code.
     */
    private static byte[] upperCaseMap         = new byte[256];
    private static boolean[] capitalLetterFlags = new boolean[256];
    private static boolean[] lowerCaseFlags     = new boolean[256];
    private static boolean[] letterFlags        = new boolean[256];
    private static boolean[] digitFlags         = new boolean[256];
    private static boolean[] upperLetterFlags   = new boolean[256];

    static {
	// Fill in the lookup tables for the 256 byte values
	for (int i = 0; i < 256; i++) {
	    char ch = (char) i;
	    char upperCaseCh = Character.toUpperCase(ch);
	    boolean isLetter = Character.isLetter(ch);
	    boolean isDigit  = Character.isDigit(ch);
	    upperCaseMap[i] = (byte) upperCaseCh;
	    // Digits count as both capital and lower case, so a digit passes either case test in
	    // matchesCharClass.
	    capitalLetterFlags[i] = ((isLetter && (ch==upperCaseCh)) || isDigit );
	    lowerCaseFlags[i]     = ((isLetter && (ch!=upperCaseCh)) || isDigit );
	    letterFlags[i]        = isLetter;
	    digitFlags[i]         = isDigit;
	    upperLetterFlags[i]   = (isLetter && (ch==upperCaseCh));
	    }
	}

    // Convert a byte to a char.  Negative values are taken as unsigned.
    static char toChar(byte b) {
	return( (char) ((b>=0)?b:b+256));
	}

    // Convert a byte to an unsigned int from 0 to 255.
    static int toUnsigned(byte b) {
	// For example -1 gives 255 and -128 gives 128.
	return((b<0)?b+256:b);
	}

    // Replace  a range of text with blanks
    static void blankRange(
	    int start, int end, byte[] text, byte[] attrs, int columns, char removeBlankAttrs) {
	// The first non-zero attribute in the range becomes the fill attribute that trimSpaces may
	// clear around the range.
	byte fillAttr = 0;
	if (start < 0) {
	    return;
	    }
	// The end is exclusive and is cut back to the text length. columns is the row length that
	// trimSpaces divides by, so it must not be 0.
	if (end > text.length) {
	    end = text.length;
	    }
	for (int i=start; i<end; i++) {
	    if (fillAttr == 0) {
		fillAttr = attrs[i];
		}
	    text[i] = ' ';
	    attrs[i] = 0;
	    }
	trimSpaces(text, attrs, start, end, columns, fillAttr, removeBlankAttrs);
	}

    // Find a location in the text
    static int findBoundedIndex(
	    int fromIndex, 
	    int startRow, int startCol, int endRow, int endCol,
	    int  rows, int columns, 
	    byte []text, byte []attrs, 
	    int popupRows, int popupColumns,
            int  rowOffset,  int colOffset,
	    int  bottomLimit, int rightLimit) {
	// Wrap end-relative positions
	if (startRow>50) startRow = popupRows     - (99 - startRow);
	// Row 99 stands for popupRows and 98 for one before it. Columns above 500 count back the
	// same way from 999 and popupColumns.
	if (endRow>50) endRow = popupRows     - (99 - endRow);
	if (startCol>500) startCol = popupColumns   - (999 - startCol);
	if (endCol>500) endCol = popupColumns   - (999 - endCol);

	if (endRow < startRow) endRow = startRow;
	if (endCol < startCol) endCol = startCol;
        int firstRow = - rowOffset;
	int lastRow  = rows  - rowOffset;
        int firstCol = - colOffset;
	int lastCol  = columns - colOffset;
	// Unlike findPattern, a start outside the text gives -1 instead of being clamped.
	if (startRow > lastRow) return -1;
	if (endRow > lastRow) endRow = lastRow;
	if (startCol > lastCol) return -1;
	if (endCol > lastCol) endCol = lastCol;
	if (startRow < firstRow) return -1;
	if (endRow < firstRow) ;
	if (startCol < firstCol) return -1;
	if (endCol < firstCol) endCol = firstCol;

	// Find position for start of field.
	// This is the same as in findPattern
	int firstIndex = columns * (startRow + rowOffset) + 
			(startCol + colOffset);
	// Text is stored row by row, columns bytes per row. With columns 25 and both offsets
	// 0, row 2 column 3 starts at 53, and columns 3 to 5 end before 56. Only the start row is
	// covered.
	int endIndex  = firstIndex + (endCol - startCol)+ 1;
	if (fromIndex < firstIndex) return firstIndex;
	if (fromIndex < endIndex) return fromIndex;
	return -1;     
	}

    // Find the first occurrence of a pattern within a region of text.
    // Returns the index of the match, or -1 if there is none.
    static int findPattern(
	     // 1 Search at or after this index
             int fromIndex, 
	     // 2 If true, blank out the matched text and clear its attributes
    	     boolean blankMatch, 
             // 3 The pattern.  In 'F' and 'N' modes '?' is a wildcard.
    	     String pattern, 
	     // 4 If not 0, matched text must carry this attribute
             int attribute,
	     // 5 If '0', positions whose attribute has the three low bits set are skipped
	     char allowMasked,
	     // 6 Search mode: '0' none, 'F', 'N', or '1'..'4' for word boundary rules
	     char mode,
	     // 7 If '0', case is ignored
             char matchCase,
	     // 8-9 Character classes a wildcard may match
	     char wildKind, char wildCase,
	     // 10 Extra character allowed before a leading wildcard
             char separator, 
	     // 11-14 Start row and column, end row and column of the region.  Rows
	     //       above 50 and columns above 500 count back from the popup size.
             int startRow, int startCol, int endRow, int endCol,
	     // 15 Receives the matched text, if not null
             StringBuffer matchText, 
	     // 16 Receives the characters matched by the wildcards, if not null
             StringBuffer wildChars, 
	     // 17 In 'N' mode receives the whole word around the match, if not null
	     StringBuffer fullWord,
	     // 18-19 Dimensions of the text; columns is the distance between rows
             int rows, 
             int columns,  
	     // 20-21 Text and attributes
             byte []text,
             byte []attrs,
	     // 22-23 Popup size for end-relative rows and columns
             int popupRows, int popupColumns,
	     // 24-25 Offsets of the top and left edges of the text area
             int rowOffset, int colOffset,
	     // 26-27 Bottom and right limits of the text area (not used here)
             int bottomLimit, int rightLimit,
	     // 28 Field spans; in 'F' mode the first wildcard may not lie inside one
             StylerField [] fields,
	     // 29 Mode handed on to trimSpaces when text is blanked
             char removeBlankAttrs
			) {

	// Set only for the 'F' "??" case. The match must then be followed by a blank, and the added
	// leading blank is dropped from the result.
	boolean leadingBlankAdded = false;

	// Reset the output buffers
	if (matchText != null) {
	    matchText.setLength(0);
	    }
	if (wildChars != null) {
	    wildChars.setLength(0);
	    }
	if (fullWord != null) {
	    fullWord.setLength(0);
	    }

	// If the style is none, return without finding any patterns at all
	if (mode=='0') {
	    // The outputs are emptied first, so every -1 return leaves them empty.
	    return -1;
	    }

	//  For a NULL pattern, return with NULL strings.
	if (pattern == null)
	    return -1;

	// Special case for 'F' style and "??" search string.
	// Treat it as " ??" instead.
	if ((mode=='F') && pattern.equals("??")) {
	    pattern = " ??";
	    leadingBlankAdded = true;
	    }

	// Convert the pattern to an array of bytes
	int patternLength = pattern.length();
        if( patternLength < 1) return -1;
	byte []patternBytes = new byte[patternLength];
	// This getBytes form keeps only the low eight bits of each char.
	pattern.getBytes(0, patternLength, patternBytes, 0);

	// Convert pattern to uppercase if case is to be ignored
	if (matchCase=='0') {
	    for (int i=0; i<patternLength; i++) {
		patternBytes[i] = upperCaseMap[toUnsigned(patternBytes[i])];
		}
	    }

	// Decide what kind of text is to be matched.
	boolean wildMode = (mode=='F') || (mode=='N');
	// A pattern that starts with '?' is searched by its literal part. The leading wildcards are
	// then matched backwards from the place found.
	boolean leadingWild = wildMode && (pattern.charAt(0)=='?');
	// A pattern of a single "?" matches a single character
	boolean singleWild = leadingWild && (patternLength==1);
	if (singleWild) {
	    wildKind = '2';
	    wildCase = '1';
	    }
	if (mode=='F') {
	    // matchesCharClass receives wildKind as its kind class, so in 'F' mode wildcards match
	    // digits only.
	    wildKind = '1';
	    }

	// Find the positions of the first and second '?'
        int firstWildIndex = pattern.indexOf('?');
	int secondWildIndex = ((firstWildIndex>=0) && ((firstWildIndex+1)<patternLength))?
		pattern.indexOf('?', firstWildIndex+1) : -1;
	if (! wildMode) {
	    // Wildcards are only recognized in 'F' and 'N' modes
	    firstWildIndex = -1;
	    secondWildIndex = -1;
	    }

	// The first pattern position that has to match literally
	int fixedStart = leadingWild? Math.max(firstWildIndex, secondWildIndex) + 1 : 0;
	// A pattern made only of wildcards, such as "??" in 'N' mode, has no literal part and never
	// matches. A lone "?" is the exception.
	if ((fixedStart >= patternLength) && ! singleWild)
	    return -1;

	// Wrap end-relative positions
	if (startRow>50) startRow = popupRows     - (99 - startRow);
	if (endRow>50) endRow = popupRows     - (99 - endRow);
	if (startCol>500) startCol = popupColumns   - (999 - startCol);
	if (endCol>500) endCol = popupColumns   - (999 - endCol);

	if (endRow < startRow) endRow = startRow;
	if (endCol < startCol) endCol = startCol;

	// Keep the region inside the text
	int firstRow = - rowOffset;
	int lastRow  = rows  - rowOffset;
        int firstCol = - colOffset;
	int lastCol  = columns - colOffset;
	// Out-of-range bounds are clamped to the text area here, not rejected.
	if (startRow > lastRow) startRow = lastRow;
	if (endRow > lastRow) endRow = lastRow;
	if (startCol > lastCol) startCol = lastCol;
	if (endCol > lastCol) endCol = lastCol;
	if (startRow < firstRow) startRow = firstRow;
	if (endRow < firstRow) endRow = firstRow;
	if (startCol < firstCol) startCol = firstCol;
	if (endCol < firstCol) endCol = firstCol;

	// Find position for start of field (first char to read).
	// This is the same as in findBoundedIndex
	int firstIndex = columns * (startRow + rowOffset) + 
			(startCol + colOffset);
	int endIndex  = firstIndex + (endCol - startCol)+ 1;
	int rowsLeft = endRow - startRow + 1;

	// Search one row of the region at a time
	while (rowsLeft > 0) {
	    if (endIndex < firstIndex) endIndex = firstIndex;
	    // This check also covers the reads at endIndex, one past the row, when testing for a
	    // trailing blank.
	    if (endIndex >= text.length) return -1;

	    search:
	    for (int pos = (firstIndex < fromIndex)? fromIndex : firstIndex; pos < endIndex; pos++) {
		byte startByte = text[pos];
		if ((allowMasked == '0') && ((attrs[pos] & 7) == 7)) {
		    continue;
		    }
		if (! singleWild && (matchCase == '0')) {
		    startByte = upperCaseMap[toUnsigned(startByte)];
		    }
		int matchLength = 0;
		byte firstWild = 0;
		byte secondWild = 0;

		if (singleWild) {
		    // A lone "?" matches one character that is not an upper-case letter, with upper-case
		    // letters on both sides inside the row. For example, the 'b' in "AbC".
		    if (upperLetterFlags[toUnsigned(startByte)] ||
			    ((pos > firstIndex) && ! upperLetterFlags[toUnsigned(text[pos-1])]) ||
			    ((pos < endIndex-1) && ! upperLetterFlags[toUnsigned(text[pos+1])])) {
			continue;
			}
		    firstWild = startByte;
		    matchLength = 1;
		    }
		else {
		    int firstAttr = attribute;
		    int patPos = fixedStart;
		    if (leadingBlankAdded && (patPos == 0)) {
			// The added leading blank need not carry attribute.
			firstAttr = 0;
			}
		    if ((startByte == patternBytes[patPos]) && ((firstAttr == 0) || (firstAttr == attrs[pos]))) {
			int textPos = pos + 1;
			patPos++;

			// Match the rest of the pattern
			while ((textPos < endIndex) && (patPos < patternLength)) {
			    byte textByte = text[textPos];
			    if (patPos == firstWildIndex) {
				// First wildcard
				if (((attribute == 0) || (attribute == attrs[textPos])) &&
					((mode != 'F') || ! inFieldSpan(textPos, fields))) {
				    // In 'F' mode a blank in place of the first digit is read as '0', so " 7"
				    // gives 07.
				    if ((textByte == ' ') && (mode == 'F')) {
					firstWild = '0';
					textPos++;
					patPos++;
					continue;
					}
				    if (matchesCharClass(textByte, wildKind, wildCase)) {
					firstWild = textByte;
					textPos++;
					patPos++;
					continue;
					}
				    }
				break;
				}
			    if (patPos == secondWildIndex) {
				// Second wildcard
				if (matchesCharClass(textByte, wildKind, wildCase)) {
				    if ((attribute != 0) && (attribute != attrs[textPos])) {
					break;
					}
				    secondWild = textByte;
				    // In 'F' mode skip a following "/n" or "/nn"
				    if ((mode == 'F') && (textPos < endIndex-3) && (text[textPos+1] == '/') &&
					    digitFlags[toUnsigned(text[textPos+2])]) {
					// For example, "12/3" or "12/31" matches the two wildcards as 1 and 2, and the
					// date suffix is stepped over.
					textPos += 2;
					if ((textPos < endIndex-2) && digitFlags[toUnsigned(text[textPos+1])]) {
					    textPos++;
					    }
					byte afterDigits = text[textPos];
					}
				    textPos++;
				    patPos++;
				    continue;
				    }
				if ((mode == 'F') && (textPos < endIndex-2) && (textByte == '/') &&
					digitFlags[toUnsigned(text[textPos+1])]) {
				    if ((attribute != 0) && (attribute != attrs[textPos])) {
					break;
					}
				    textPos += 2;
				    if ((textPos < endIndex-2) && digitFlags[toUnsigned(text[textPos])]) {
					textPos++;
					}
				    textByte = text[textPos];
				    }
				if (++patPos >= patternLength) {
				    break;
				    }
				}
			    if (matchCase == '0') {
				textByte = upperCaseMap[toUnsigned(textByte)];
				}
			    if ((textByte == patternBytes[patPos]) && ((attribute == 0) || (attribute == attrs[textPos]))) {
				textPos++;
				patPos++;
				continue;
				}
			    break;
			    }

			// A match of the padded "??" must be followed by a blank.
			if (leadingBlankAdded && (patPos == patternLength) && (text[textPos] != ' ')) {
			    continue search;
			    }
			if (patPos >= patternLength) {
			    matchLength = textPos - pos;
			    // The leading wildcards match the characters before the fixed part
			    int wildStart = pos;
			    if (leadingWild) {
				// A match length of 0 marks the place as rejected. The loop then goes on to the
				// next position.
				if (pos == firstIndex) {
				    matchLength = 0;
				    }
				else if (! matchesCharClass(text[pos-1], wildKind, wildCase)) {
				    matchLength = 0;
				    }
				else if ((secondWildIndex == 1) && (pos-2 >= firstIndex) &&
					matchesCharClass(text[pos-2], wildKind, wildCase)) {
				    firstWild = text[pos-2];
				    secondWild = text[pos-1];
				    wildStart = pos - 2;
				    matchLength += 2;
				    }
				else {
				    firstWild = text[pos-1];
				    wildStart = pos - 1;
				    matchLength++;
				    }
				// The leading wildcards must follow a blank, a comma or separator. Otherwise the
				// place is rejected.
				if ((wildStart > firstIndex) && (text[wildStart-1] != ' ') &&
					(text[wildStart-1] != ',') && (text[wildStart-1] != (byte) separator)) {
				    wildStart = pos;
				    matchLength = 0;
				    }
				}
			    // A single digit is moved to second place behind '0' so that one switch checks
			    // both forms. Accepted values are 01 to 09, 10 to 19 and 20 to 24. For example,
			    // "25" and "0" fail.
			    if ((mode == 'F') && (firstWildIndex >= 0)) {
				// The wildcards must form a number from 1 to 24
				if (secondWild == 0) {
				    secondWild = firstWild;
				    firstWild = '0';
				    }
				switch (firstWild) {
				case '0':
				    if ((secondWild >= '1') && (secondWild <= '9')) break;
				    matchLength = 0;
				    break;
				case '1':
				    if ((secondWild >= '0') && (secondWild <= '9')) break;
				    matchLength = 0;
				    break;
				case '2':
				    if ((secondWild >= '0') && (secondWild <= '4')) break;
				    matchLength = 0;
				    break;
				default:
				    matchLength = 0;
				    break;
				    }
				// A single-digit match is put back as one wildcard character.
				if (firstWild == '0') {
				    firstWild = secondWild;
				    secondWild = 0;
				    }
				}
			    // Only a kept match starts at its wildcards; a rejected place is passed over, so
			    // the search never comes back to it.
			    if (matchLength != 0) {
				pos = wildStart;
				}
			    }
			// Modes '1' and '3' need a blank after the match
			if (((mode == '1') || (mode == '3')) && ((textPos < endIndex) || (endCol < columns)) &&
				(text[textPos] != ' ')) {
			    matchLength = 0;
			    }
			// Modes '1' and '2' need a blank before the match
			if (((mode == '1') || (mode == '2')) && ((pos > firstIndex) || (startCol > 1)) &&
				(text[pos-1] != ' ')) {
			    matchLength = 0;
			    }
			}
		    }

		if (matchLength != 0) {
		    // Modes '3' and '4' extend the match to the left up to a double blank
		    if ((mode == '3') || (mode == '4')) {
			// A single blank does not stop the extension. For example, "ab c" is taken in whole,
			// while two blanks end it.
			while ((pos > firstIndex) &&
				(((pos-1 >= firstIndex) && (text[pos-1] != ' ')) ||
				 ((pos-2 >= firstIndex) && (text[pos-2] != ' ')))) {
			    pos--;
			    matchLength++;
			    }
			}
		    // Modes '2' and '4' extend the match to the right up to a double blank
		    if ((mode == '2') || (mode == '4')) {
			int end = pos + matchLength - 1;
			while ((end < endIndex-1) &&
				(((end+1 < endIndex) && (text[end+1] != ' ')) ||
				 ((end+2 < endIndex) && (text[end+2] != ' ')))) {
			    end++;
			    matchLength++;
			    }
			}
		    // Mode 'N' takes in the rest of the word to the left
		    if ((mode == 'N') && (singleWild || (patternBytes[0] == '('))) {
			// The word part found here goes into fullWord now. Text beyond the pattern match is
			// added during the copy below.
			int matchStart = pos;
			while ((pos > firstIndex) && (text[pos-1] != ' ')) {
			    pos--;
			    matchLength++;
			    }
			if (fullWord != null) {
			    for (int i = pos; i < matchStart; i++) {
				fullWord.append(toChar(text[i]));
				}
			    if (firstWild != 0) {
				fullWord.append(toChar(firstWild));
				}
			    if (secondWild != 0) {
				fullWord.append(toChar(secondWild));
				}
			    }
			}
		    // Drop the leading space that was added to the pattern
		    if (leadingBlankAdded) {
			// After the blank is dropped, the match starts one byte later and is one byte shorter.
			if (blankMatch && (matchLength == 2) && (pos > 0) && (text[pos-1] == ' ')) {
			    attrs[pos-1] = 0;
			    }
			if (blankMatch) {
			    attrs[pos] = 0;
			    }
			pos++;
			matchLength--;
			// Turning off wildcard mode stops the padded "??" match from being stretched to the
			// next match.
			wildMode = false;
			}
		    int matchEnd = pos + matchLength;
		    // In wildcard modes the match runs up to the next match or a double blank
		    if (wildMode) {
			// This search starts at the end of the current match, never blanks text and allows
			// masked positions. The current match then runs up to the next one, or up to a double
			// blank if that comes first.
			int nextMatch = findPattern(pos + matchLength, false, pattern, attribute, '1',
				mode, matchCase, wildKind, wildCase, separator, startRow, startCol, pos / columns + 1, endCol,
				null, null, null, rows, columns, text, attrs, popupRows, popupColumns,
				rowOffset, colOffset, bottomLimit, rightLimit, fields, removeBlankAttrs);
			if (nextMatch < 0) {
			    nextMatch = endIndex;
			    }
			for (int i = pos + matchLength; i < nextMatch; i++) {
			    if ((text[i] == ' ') && (text[i-1] == ' ')) {
				nextMatch = i;
				break;
				}
			    }
			if (nextMatch > pos + matchLength) {
			    matchLength = nextMatch - pos;
			    }
			// Trailing blanks are trimmed, but at least one byte is kept.
			for (; (matchLength > 1) && (text[pos + matchLength - 1] == ' '); matchLength--) {}
			}

		    // Copy out the match and blank it if requested
		    byte fillAttr = 0;
		    int copied = 0;
		    for (int i = pos; (i < endIndex) && (copied < matchLength); i++, copied++) {
			if (matchText != null) {
			    matchText.append(toChar(text[i]));
			    }
			if ((fullWord != null) && (i >= matchEnd)) {
			    fullWord.append(toChar(text[i]));
			    }
			if (blankMatch) {
			    if (fillAttr == 0) {
				fillAttr = attrs[i];
				}
			    text[i] = ' ';
			    attrs[i] = 0;
			    }
			}
		    if (blankMatch) {
			// columns serves as the row length. Trimming happens only when removeBlankAttrs is '1'.
			trimSpaces(text, attrs, pos, pos + matchLength, columns, fillAttr, removeBlankAttrs);
			}

		    // Append the wild characters
		    if (wildChars != null) {
			if (firstWild != 0) {
			    wildChars.append(toChar(firstWild));
			    }
			if (secondWild != 0) {
			    wildChars.append(toChar(secondWild));
			    }
			}
		    return pos;
		    }
		}

	    // Go on with the next row
	    rowsLeft--;
	    // The next row starts columns bytes further on.
	    firstIndex += columns;
	    endIndex += columns;
	    }
	return -1;
	}

    // Clear the attributes of the blank characters around a blanked range
    // that carry no attribute or the attribute of the blanked text.
    private static void trimSpaces(
		byte[] text, byte[] attrs, 
		int start, int end, int columns, int fillAttr,
		char removeBlankAttrs) {
 
	// Only trim when requested.

	if (fillAttr == 0) return;
	// A fill attribute of 0 or equal to the blank code leaves the attributes alone.
	if (fillAttr == ' ') return;
	if (removeBlankAttrs!= '1') return;

	// Start of the row that holds the range, and start of the next row
	int rowStart = (start  / columns)       * columns;
	// Trimming stays inside the row that holds start. With start 53 and columns 25, the row covers
	// 50 up to 75.
	int nextRowStart = rowStart+ columns;

	// Skip blanks to the left of the range
	int left = start-1;
	// Only blanks whose attribute is 0 or the fill attribute are taken in. Any other blank or
	// attribute stops the walk.
	while (((left) >= rowStart) && (text[left]==' ') &&
		((attrs[left]==0)  || (attrs[left]==fillAttr))) {
	    left--;
	    }

	// Skip blanks to the right of the range
	int right = end;
	// right ends one past the last blank taken in.
	while ((right < nextRowStart) &&
	    	(text[right]==' ')   && 
	   		  ((attrs[right]==0) || (attrs[right]==fillAttr))) 
		    right++;

	// Keep the character that stopped the walk: a non-blank, a blank with another attribute or
	// the previous row's last one
	left++;
	if (left < 0) 
	    left = 0;

	// Clear the attributes of the blanks before the range
    int i=0;
	// The blanked range itself was already cleared by the caller. Only the blanks around it are
	// handled here.
	for (i = left; i < start; i++) 
	    attrs[i]= 0;

	// Clear the attributes of the blanks after the range
    for (i = end; i < right; i++) 
	    attrs[i] = 0;
 
	return;
	}
    /**
     * A blank never matches. kindClass '1' needs a digit, '2' a letter and '3' either; caseClass
     * '1' needs a capital or digit and '2' a lower-case letter or digit. Any other value leaves that
     * test out, and both tests must pass.
     */
    private static boolean matchesCharClass(byte textByte, char kindClass, char caseClass) {
	    int code = toUnsigned(textByte);
	    if ((textByte == ' ')                     )  return(false);
	    switch (kindClass) {
		case ('1'):
		    if (! digitFlags[code]) return(false);
		    break;
		case ('2'):
		    if (! letterFlags[code]) return(false);
		    break;
		case ('3'):   
		    if ((! letterFlags[code]) && (! digitFlags[code])) return(false);
		    break;
		default:
		    break;
		} // SwitchKind

	    switch (caseClass) {
		case ('1'):
		    if (! capitalLetterFlags[code]) return(false);
		    break;
		case ('2'):
		    if          (! lowerCaseFlags[code]) return(false);
		    break;
		default:
		    break;
	    }

	return (true);
	}

        /**
         * Spans include both ends, and spans with null content are ignored. The array and its
         * elements must not be null.
         */
        private static boolean inFieldSpan(int position, StylerField[] fields) {
        StylerField field;
	    
	    for (int i=0; i< fields.length; i++) {
		field = fields[i];
		if (field.content != null)
		    if ((position >= field.offset) &&
			(position <= field.end)) return(true);
                }
	    return(false);
	    }       // inFieldSpan

	}
