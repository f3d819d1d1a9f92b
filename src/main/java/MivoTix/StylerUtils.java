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
	    int c, int end, byte[] bText, byte[] bAttr, int k, char c_mode) {
	// The first non-zero attribute in the range becomes the fill attribute that trimSpaces may
	// clear around the range.
	byte b_fillChar = 0;
	if (c < 0) {
	    return;
	    }
	// The end is exclusive and is cut back to the text length. k is the line length that
	// trimSpaces divides by, so it must not be 0.
	if (end > bText.length) {
	    end = bText.length;
	    }
	for (int i=c; i<end; i++) {
	    if (b_fillChar == 0) {
		b_fillChar = bAttr[i];
		}
	    bText[i] = (byte) ' ';
	    bAttr[i] = 0;
	    }
	trimSpaces(bText, bAttr, c, end, k, b_fillChar, c_mode);
	}

    // Find a location in the text
    static int findBoundedIndex(
	    int i_index, 
	    int ci_sc, int ci_sl, int ci_ec, int ci_el,
	    int  i_width, int iHeight, 
	    byte []bText, byte []bAttr, 
	    int i_leftWrapPos, int i_lowerWrapPos,
            int  i_leftLimit,  int i_topLimit,
	    int  i_rightLimit, int i_bottomLimit) {
	// Wrap end-relative positions
	if (ci_sc>50) ci_sc = i_leftWrapPos     - (99 - ci_sc);
	// Column 99 stands for i_leftWrapPos and 98 for one before it. Lines above 500 count back the
	// same way from 999 and i_lowerWrapPos.
	if (ci_ec>50) ci_ec = i_leftWrapPos     - (99 - ci_ec);
	if (ci_sl>500) ci_sl = i_lowerWrapPos   - (999 - ci_sl);
	if (ci_el>500) ci_el = i_lowerWrapPos   - (999 - ci_el);

	if (ci_ec < ci_sc) ci_ec = ci_sc;
	if (ci_el < ci_sl) ci_el = ci_sl;
        int i_rightFirst = - i_leftLimit;
	int i_rightLast  = i_width  - i_leftLimit;
        int i_topFirst   = - i_topLimit;
	int i_topLast    = iHeight - i_topLimit;
	// Unlike findPattern, a start outside the text gives -1 instead of being clamped.
	if (ci_sc > i_rightLast) return -1;
	if (ci_ec > i_rightLast) ci_ec = i_rightLast;
	if (ci_sl > i_topLast) return -1;
	if (ci_el > i_topLast) ci_el = i_topLast;
	if (ci_sc < i_rightFirst) return -1;
	if (ci_ec < i_rightFirst) ;
	if (ci_sl < i_topFirst) return -1;
	if (ci_el < i_topFirst) ci_el = i_topFirst;

	// Find position for start of field.
	// This is the same as in findPattern
	int i_firstIndex = iHeight * (ci_sc + i_leftLimit) + 
			(ci_sl + i_topLimit);
	// Text is stored column by column, iHeight bytes per column. With iHeight 25 and both limits
	// 0, column 2 line 3 starts at 53, and lines 3 to 5 end before 56. Only the start column is
	// covered.
	int i_lastIndex  = i_firstIndex + (ci_el - ci_sl)+ 1;
	if (i_index < i_firstIndex) return i_firstIndex;
	if (i_index < i_lastIndex) return i_index;
	return -1;     
	}

    // Find the first occurrence of a pattern within a region of text.
    // Returns the index of the match, or -1 if there is none.
    static int findPattern(
	     // 1 Search at or after this index
             int i_index, 
	     // 2 If true, blank out the matched text and clear its attributes
    	     boolean c_deleteLine, 
             // 3 The pattern.  In 'F' and 'N' modes '?' is a wildcard.
    	     String s_pattern, 
	     // 4 If not 0, matched text must carry this attribute
             int i_byteJustWild,
	     // 5 If '0', positions whose attribute has the three low bits set are skipped
	     char c_allowMasked,
	     // 6 Search mode: '0' none, 'F', 'N', or '1'..'4' for word boundary rules
	     char c_mode,
	     // 7 If '0', case is ignored
             char c_case,
	     // 8-9 Character classes a wildcard may match
	     char c_wildMid, char c_wildFirst,
	     // 10 Extra character allowed before a leading wildcard
             char cDecChar, 
	     // 11-14 Start and end column and line of the region.  Columns
	     //       above 50 and lines above 500 count back from the wrap positions.
             int ci_sc, int ci_sl, int ci_ec, int ci_el,
	     // 15 Receives the matched text, if not null
             StringBuffer s_mainExpression, 
	     // 16 Receives the characters matched by the wildcards, if not null
             StringBuffer s_extraChars, 
	     // 17 In 'N' mode receives the whole word around the match, if not null
	     StringBuffer s_fullName,
	     // 18-19 Dimensions of the text; iHeight is the distance between columns
             int i_width, 
             int iHeight,  
	     // 20-21 Text and attributes
             byte []bText,
             byte []bAttr,
	     // 22-23 Wrap positions for end-relative columns and lines
             int i_leftWrapPos, int i_lowerWrapPos,
	     // 24-25 Offsets of the left and top edges of the text area
             int i_leftLimit, int i_topLimit,
	     // 26-27 Right and bottom limits of the text area (not used here)
             int i_rightLimit, int i_bottomLimit,
	     // 28 Field spans; in 'F' mode the first wildcard may not lie inside one
             StylerField [] field,
	     // 29 Mode handed on to trimSpaces when text is blanked
             char tabDelimChar
			) {

	// Set only for the 'F' "??" case. The match must then be followed by a blank, and the added
	// leading blank is dropped from the result.
	boolean bo_addWrapSpace = false;

	// Reset the output buffers
	if (s_mainExpression != null) {
	    s_mainExpression.setLength(0);
	    }
	if (s_extraChars != null) {
	    s_extraChars.setLength(0);
	    }
	if (s_fullName != null) {
	    s_fullName.setLength(0);
	    }

	// If the style is none, return without finding any patterns at all
	if (c_mode=='0') {
	    // The outputs are emptied first, so every -1 return leaves them empty.
	    return -1;
	    }

	//  For a NULL pattern, return with NULL strings.
	if (s_pattern == null)
	    return -1;

	// Special case for 'F' style and "??" search string.
	// Treat it as " ??" instead.
	if ((c_mode=='F') && s_pattern.equals("??")) {
	    s_pattern = " ??";
	    bo_addWrapSpace = true;
	    }

	// Convert the pattern to an array of bytes
	int i_byteCount = s_pattern.length();
        if( i_byteCount < 1) return -1;
	byte []bExp = new byte[i_byteCount];
	// This getBytes form keeps only the low eight bits of each char.
	s_pattern.getBytes(0, i_byteCount, bExp, 0);

	// Convert pattern to uppercase if case is to be ignored
	if (c_case=='0') {
	    for (int i_byte=0; i_byte<i_byteCount; i_byte++) {
		bExp[i_byte] = upperCaseMap[toUnsigned(bExp[i_byte])];
		}
	    }

	// Decide what kind of text is to be matched.
	boolean bo_wildMode = (c_mode=='F') || (c_mode=='N');
	// A pattern that starts with '?' is searched by its literal part. The leading wildcards are
	// then matched backwards from the place found.
	boolean bo_justWild = bo_wildMode && (s_pattern.charAt(0)=='?');
	// A pattern of a single "?" matches a single character
	boolean bo_onePatternByte = bo_justWild && (i_byteCount==1);
	if (bo_onePatternByte) {
	    c_wildMid = '2';
	    c_wildFirst = '1';
	    }
	if (c_mode=='F') {
	    // matchesCharClass receives c_wildMid as its first class, so in 'F' mode wildcards match
	    // digits only.
	    c_wildMid = '1';
	    }

	// Find the positions of the first and second '?'
        int i_byteMid = s_pattern.indexOf('?');
	int i_secondWildIndex = ((i_byteMid>=0) && ((i_byteMid+1)<i_byteCount))?
		s_pattern.indexOf('?', i_byteMid+1) : -1;
	if (! bo_wildMode) {
	    // Wildcards are only recognized in 'F' and 'N' modes
	    i_byteMid = -1;
	    i_secondWildIndex = -1;
	    }

	// The first pattern position that has to match literally
	int i_fixedStart = bo_justWild? Math.max(i_byteMid, i_secondWildIndex) + 1 : 0;
	// A pattern made only of wildcards, such as "??" in 'N' mode, has no literal part and never
	// matches. A lone "?" is the exception.
	if ((i_fixedStart >= i_byteCount) && ! bo_onePatternByte)
	    return -1;

	// Wrap end-relative positions
	if (ci_sc>50) ci_sc = i_leftWrapPos     - (99 - ci_sc);
	if (ci_ec>50) ci_ec = i_leftWrapPos     - (99 - ci_ec);
	if (ci_sl>500) ci_sl = i_lowerWrapPos   - (999 - ci_sl);
	if (ci_el>500) ci_el = i_lowerWrapPos   - (999 - ci_el);

	if (ci_ec < ci_sc) ci_ec = ci_sc;
	if (ci_el < ci_sl) ci_el = ci_sl;

	// Keep the region inside the text
	int i_rightFirst = - i_leftLimit;
	int i_rightLast  = i_width  - i_leftLimit;
        int i_topFirst   = - i_topLimit;
	int i_topLast    = iHeight - i_topLimit;
	// Out-of-range bounds are clamped to the text area here, not rejected.
	if (ci_sc > i_rightLast) ci_sc = i_rightLast;
	if (ci_ec > i_rightLast) ci_ec = i_rightLast;
	if (ci_sl > i_topLast) ci_sl = i_topLast;
	if (ci_el > i_topLast) ci_el = i_topLast;
	if (ci_sc < i_rightFirst) ci_sc = i_rightFirst;
	if (ci_ec < i_rightFirst) ci_ec = i_rightFirst;
	if (ci_sl < i_topFirst) ci_sl = i_topFirst;
	if (ci_el < i_topFirst) ci_el = i_topFirst;

	// Find position for start of field (first char to read).
	// This is the same as in findBoundedIndex
	int i_firstIndex = iHeight * (ci_sc + i_leftLimit) + 
			(ci_sl + i_topLimit);
	int i_lastIndex  = i_firstIndex + (ci_el - ci_sl)+ 1;
	int i_columnsLeft = ci_ec - ci_sc + 1;

	// Search one column of the region at a time
	while (i_columnsLeft > 0) {
	    if (i_lastIndex < i_firstIndex) i_lastIndex = i_firstIndex;
	    // This check also covers the reads at i_lastIndex, one past the column, when testing for a
	    // trailing blank.
	    if (i_lastIndex >= bText.length) return -1;

	    search:
	    for (int i_pos = (i_firstIndex < i_index)? i_index : i_firstIndex; i_pos < i_lastIndex; i_pos++) {
		byte bt_curPat = bText[i_pos];
		if ((c_allowMasked == '0') && ((bAttr[i_pos] & 7) == 7)) {
		    continue;
		    }
		if (! bo_onePatternByte && (c_case == '0')) {
		    bt_curPat = upperCaseMap[toUnsigned(bt_curPat)];
		    }
		int i_matchLength = 0;
		byte bt_firstWild = 0;
		byte bt_secondWild = 0;

		if (bo_onePatternByte) {
		    // A lone "?" matches one character that is not an upper-case letter, with upper-case
		    // letters on both sides inside the column. For example, the 'b' in "AbC".
		    if (upperLetterFlags[toUnsigned(bt_curPat)] ||
			    ((i_pos > i_firstIndex) && ! upperLetterFlags[toUnsigned(bText[i_pos-1])]) ||
			    ((i_pos < i_lastIndex-1) && ! upperLetterFlags[toUnsigned(bText[i_pos+1])])) {
			continue;
			}
		    bt_firstWild = bt_curPat;
		    i_matchLength = 1;
		    }
		else {
		    int i_firstAttr = i_byteJustWild;
		    int i_patPos = i_fixedStart;
		    if (bo_addWrapSpace && (i_patPos == 0)) {
			// The added leading blank need not carry i_byteJustWild.
			i_firstAttr = 0;
			}
		    if ((bt_curPat == bExp[i_patPos]) && ((i_firstAttr == 0) || (i_firstAttr == bAttr[i_pos]))) {
			int i_textPos = i_pos + 1;
			i_patPos++;

			// Match the rest of the pattern
			while ((i_textPos < i_lastIndex) && (i_patPos < i_byteCount)) {
			    byte bt_text = bText[i_textPos];
			    if (i_patPos == i_byteMid) {
				// First wildcard
				if (((i_byteJustWild == 0) || (i_byteJustWild == bAttr[i_textPos])) &&
					((c_mode != 'F') || ! inFieldSpan(i_textPos, field))) {
				    // In 'F' mode a blank in place of the first digit is read as '0', so " 7"
				    // gives 07.
				    if ((bt_text == ' ') && (c_mode == 'F')) {
					bt_firstWild = '0';
					i_textPos++;
					i_patPos++;
					continue;
					}
				    if (matchesCharClass(bt_text, c_wildMid, c_wildFirst)) {
					bt_firstWild = bt_text;
					i_textPos++;
					i_patPos++;
					continue;
					}
				    }
				break;
				}
			    if (i_patPos == i_secondWildIndex) {
				// Second wildcard
				if (matchesCharClass(bt_text, c_wildMid, c_wildFirst)) {
				    if ((i_byteJustWild != 0) && (i_byteJustWild != bAttr[i_textPos])) {
					break;
					}
				    bt_secondWild = bt_text;
				    // In 'F' mode skip a following "/n" or "/nn"
				    if ((c_mode == 'F') && (i_textPos < i_lastIndex-3) && (bText[i_textPos+1] == '/') &&
					    digitFlags[toUnsigned(bText[i_textPos+2])]) {
					// For example, "12/3" or "12/31" matches the two wildcards as 1 and 2, and the
					// date suffix is stepped over.
					i_textPos += 2;
					if ((i_textPos < i_lastIndex-2) && digitFlags[toUnsigned(bText[i_textPos+1])]) {
					    i_textPos++;
					    }
					byte bt_afterDigits = bText[i_textPos];
					}
				    i_textPos++;
				    i_patPos++;
				    continue;
				    }
				if ((c_mode == 'F') && (i_textPos < i_lastIndex-2) && (bt_text == '/') &&
					digitFlags[toUnsigned(bText[i_textPos+1])]) {
				    if ((i_byteJustWild != 0) && (i_byteJustWild != bAttr[i_textPos])) {
					break;
					}
				    i_textPos += 2;
				    if ((i_textPos < i_lastIndex-2) && digitFlags[toUnsigned(bText[i_textPos])]) {
					i_textPos++;
					}
				    bt_text = bText[i_textPos];
				    }
				if (++i_patPos >= i_byteCount) {
				    break;
				    }
				}
			    if (c_case == '0') {
				bt_text = upperCaseMap[toUnsigned(bt_text)];
				}
			    if ((bt_text == bExp[i_patPos]) && ((i_byteJustWild == 0) || (i_byteJustWild == bAttr[i_textPos]))) {
				i_textPos++;
				i_patPos++;
				continue;
				}
			    break;
			    }

			// A match of the padded "??" must be followed by a blank.
			if (bo_addWrapSpace && (i_patPos == i_byteCount) && (bText[i_textPos] != ' ')) {
			    continue search;
			    }
			if (i_patPos >= i_byteCount) {
			    i_matchLength = i_textPos - i_pos;
			    // The leading wildcards match the characters before the fixed part
			    int i_wildStart = i_pos;
			    if (bo_justWild) {
				// A match length of 0 marks the place as rejected. The loop then goes on to the
				// next position.
				if (i_pos == i_firstIndex) {
				    i_matchLength = 0;
				    }
				else if (! matchesCharClass(bText[i_pos-1], c_wildMid, c_wildFirst)) {
				    i_matchLength = 0;
				    }
				else if ((i_secondWildIndex == 1) && (i_pos-2 >= i_firstIndex) &&
					matchesCharClass(bText[i_pos-2], c_wildMid, c_wildFirst)) {
				    bt_firstWild = bText[i_pos-2];
				    bt_secondWild = bText[i_pos-1];
				    i_wildStart = i_pos - 2;
				    i_matchLength += 2;
				    }
				else {
				    bt_firstWild = bText[i_pos-1];
				    i_wildStart = i_pos - 1;
				    i_matchLength++;
				    }
				// The leading wildcards must follow a blank, a comma or cDecChar. Otherwise the
				// place is rejected.
				if ((i_wildStart > i_firstIndex) && (bText[i_wildStart-1] != ' ') &&
					(bText[i_wildStart-1] != ',') && (bText[i_wildStart-1] != (byte) cDecChar)) {
				    i_wildStart = i_pos;
				    i_matchLength = 0;
				    }
				}
			    // A single digit is moved to second place behind '0' so that one switch checks
			    // both forms. Accepted values are 01 to 09, 10 to 19 and 20 to 24. For example,
			    // "25" and "0" fail.
			    if ((c_mode == 'F') && (i_byteMid >= 0)) {
				// The wildcards must form a number from 1 to 24
				if (bt_secondWild == 0) {
				    bt_secondWild = bt_firstWild;
				    bt_firstWild = '0';
				    }
				switch (bt_firstWild) {
				case '0':
				    if ((bt_secondWild >= '1') && (bt_secondWild <= '9')) break;
				    i_matchLength = 0;
				    break;
				case '1':
				    if ((bt_secondWild >= '0') && (bt_secondWild <= '9')) break;
				    i_matchLength = 0;
				    break;
				case '2':
				    if ((bt_secondWild >= '0') && (bt_secondWild <= '4')) break;
				    i_matchLength = 0;
				    break;
				default:
				    i_matchLength = 0;
				    break;
				    }
				// A single-digit match is put back as one wildcard character.
				if (bt_firstWild == '0') {
				    bt_firstWild = bt_secondWild;
				    bt_secondWild = 0;
				    }
				}
			    // Only a kept match starts at its wildcards; a rejected place is passed over, so
			    // the search never comes back to it.
			    if (i_matchLength != 0) {
				i_pos = i_wildStart;
				}
			    }
			// Modes '1' and '3' need a blank after the match
			if (((c_mode == '1') || (c_mode == '3')) && ((i_textPos < i_lastIndex) || (ci_el < iHeight)) &&
				(bText[i_textPos] != ' ')) {
			    i_matchLength = 0;
			    }
			// Modes '1' and '2' need a blank before the match
			if (((c_mode == '1') || (c_mode == '2')) && ((i_pos > i_firstIndex) || (ci_sl > 1)) &&
				(bText[i_pos-1] != ' ')) {
			    i_matchLength = 0;
			    }
			}
		    }

		if (i_matchLength != 0) {
		    // Modes '3' and '4' extend the match to the left up to a double blank
		    if ((c_mode == '3') || (c_mode == '4')) {
			// A single blank does not stop the extension. For example, "ab c" is taken in whole,
			// while two blanks end it.
			while ((i_pos > i_firstIndex) &&
				(((i_pos-1 >= i_firstIndex) && (bText[i_pos-1] != ' ')) ||
				 ((i_pos-2 >= i_firstIndex) && (bText[i_pos-2] != ' ')))) {
			    i_pos--;
			    i_matchLength++;
			    }
			}
		    // Modes '2' and '4' extend the match to the right up to a double blank
		    if ((c_mode == '2') || (c_mode == '4')) {
			int i_end = i_pos + i_matchLength - 1;
			while ((i_end < i_lastIndex-1) &&
				(((i_end+1 < i_lastIndex) && (bText[i_end+1] != ' ')) ||
				 ((i_end+2 < i_lastIndex) && (bText[i_end+2] != ' ')))) {
			    i_end++;
			    i_matchLength++;
			    }
			}
		    // Mode 'N' takes in the rest of the word to the left
		    if ((c_mode == 'N') && (bo_onePatternByte || (bExp[0] == '('))) {
			// The word part found here goes into s_fullName now. Text beyond the pattern match is
			// added during the copy below.
			int i_origStart = i_pos;
			while ((i_pos > i_firstIndex) && (bText[i_pos-1] != ' ')) {
			    i_pos--;
			    i_matchLength++;
			    }
			if (s_fullName != null) {
			    for (int i_byte = i_pos; i_byte < i_origStart; i_byte++) {
				s_fullName.append(toChar(bText[i_byte]));
				}
			    if (bt_firstWild != 0) {
				s_fullName.append(toChar(bt_firstWild));
				}
			    if (bt_secondWild != 0) {
				s_fullName.append(toChar(bt_secondWild));
				}
			    }
			}
		    // Drop the leading space that was added to the pattern
		    if (bo_addWrapSpace) {
			// After the blank is dropped, the match starts one byte later and is one byte shorter.
			if (c_deleteLine && (i_matchLength == 2) && (i_pos > 0) && (bText[i_pos-1] == ' ')) {
			    bAttr[i_pos-1] = 0;
			    }
			if (c_deleteLine) {
			    bAttr[i_pos] = 0;
			    }
			i_pos++;
			i_matchLength--;
			// Turning off wildcard mode stops the padded "??" match from being stretched to the
			// next match.
			bo_wildMode = false;
			}
		    int i_matchEnd = i_pos + i_matchLength;
		    // In wildcard modes the match runs up to the next match or a double blank
		    if (bo_wildMode) {
			// This search starts at the end of the current match, never blanks text and allows
			// masked positions. The current match then runs up to the next one, or up to a double
			// blank if that comes first.
			int i_nextMatch = findPattern(i_pos + i_matchLength, false, s_pattern, i_byteJustWild, '1',
				c_mode, c_case, c_wildMid, c_wildFirst, cDecChar, ci_sc, ci_sl, i_pos / iHeight + 1, ci_el,
				null, null, null, i_width, iHeight, bText, bAttr, i_leftWrapPos, i_lowerWrapPos,
				i_leftLimit, i_topLimit, i_rightLimit, i_bottomLimit, field, tabDelimChar);
			if (i_nextMatch < 0) {
			    i_nextMatch = i_lastIndex;
			    }
			for (int i_byte = i_pos + i_matchLength; i_byte < i_nextMatch; i_byte++) {
			    if ((bText[i_byte] == ' ') && (bText[i_byte-1] == ' ')) {
				i_nextMatch = i_byte;
				break;
				}
			    }
			if (i_nextMatch > i_pos + i_matchLength) {
			    i_matchLength = i_nextMatch - i_pos;
			    }
			// Trailing blanks are trimmed, but at least one byte is kept.
			for (; (i_matchLength > 1) && (bText[i_pos + i_matchLength - 1] == ' '); i_matchLength--) {}
			}

		    // Copy out the match and blank it if requested
		    byte bt_fillAttr = 0;
		    int i_copied = 0;
		    for (int i_byte = i_pos; (i_byte < i_lastIndex) && (i_copied < i_matchLength); i_byte++, i_copied++) {
			if (s_mainExpression != null) {
			    s_mainExpression.append(toChar(bText[i_byte]));
			    }
			if ((s_fullName != null) && (i_byte >= i_matchEnd)) {
			    s_fullName.append(toChar(bText[i_byte]));
			    }
			if (c_deleteLine) {
			    if (bt_fillAttr == 0) {
				bt_fillAttr = bAttr[i_byte];
				}
			    bText[i_byte] = (byte) ' ';
			    bAttr[i_byte] = 0;
			    }
			}
		    if (c_deleteLine) {
			// iHeight serves as the line length. Trimming happens only when tabDelimChar is '1'.
			trimSpaces(bText, bAttr, i_pos, i_pos + i_matchLength, iHeight, bt_fillAttr, tabDelimChar);
			}

		    // Append the wild characters
		    if (s_extraChars != null) {
			if (bt_firstWild != 0) {
			    s_extraChars.append(toChar(bt_firstWild));
			    }
			if (bt_secondWild != 0) {
			    s_extraChars.append(toChar(bt_secondWild));
			    }
			}
		    return i_pos;
		    }
		}

	    // Go on with the next column
	    i_columnsLeft--;
	    // The next column starts iHeight bytes further on.
	    i_firstIndex += iHeight;
	    i_lastIndex += iHeight;
	    }
	return -1;
	}

    // Clear the attributes of the blank characters around a blanked range
    // that carry no attribute or the attribute of the blanked text.
    private static void trimSpaces(
		byte[] bText, byte[] bAttr, 
		int c, int end, int k, int b_fillChar,
		char c_formatCommand) {
 
	// Only trim when requested.

	if (b_fillChar == 0) return;
	// A fill attribute of 0 or equal to the blank code leaves the attributes alone.
	if (b_fillChar == ' ') return;
	if (c_formatCommand!= '1') return;

	// Start of the line that holds the range, and start of the next line
	int i_lineIndex = (c  / k)       * k;
	// Trimming stays inside the line that holds c. With c 53 and k 25, the line covers 50 up to
	// 75.
	int i_nextLineIndex = i_lineIndex+ k;

	// Skip blanks to the left of the range
	int new_bounds = c-1;
	// Only blanks whose attribute is 0 or the fill attribute are taken in. Any other blank or
	// attribute stops the walk.
	while (((new_bounds) >= i_lineIndex) && (bText[new_bounds]==' ') &&
		((bAttr[new_bounds]==0)  || (bAttr[new_bounds]==b_fillChar))) {
	    new_bounds--;
	    }

	// Skip blanks to the right of the range
	int right_bounds = end;
	// right_bounds ends one past the last blank taken in.
	while ((right_bounds < i_nextLineIndex) &&
	    	(bText[right_bounds]==' ')   && 
	   		  ((bAttr[right_bounds]==0) || (bAttr[right_bounds]==b_fillChar))) 
		    right_bounds++;

	// Keep the character that stopped the walk: a non-blank, a blank with another attribute or
	// the previous line's last one
	new_bounds++;
	if (new_bounds < 0) 
	    new_bounds = 0;

	// Clear the attributes of the blanks before the range
    int iPointer=0;
	// The blanked range itself was already cleared by the caller. Only the blanks around it are
	// handled here.
	for (iPointer = new_bounds; iPointer < c; iPointer++) 
	    bAttr[iPointer]= 0;

	// Clear the attributes of the blanks after the range
    for (iPointer = end; iPointer < right_bounds; iPointer++) 
	    bAttr[iPointer] = 0;
 
	return;
	}
    /**
     * A blank never matches. c_first '1' needs a digit, '2' a letter and '3' either; c_mid '1'
     * needs a capital or digit and '2' a lower-case letter or digit. Any other value leaves that
     * test out, and both tests must pass.
     */
    private static boolean matchesCharClass(byte bt_char, char c_first, char c_mid) {
	    int i_unsigned = toUnsigned(bt_char);
	    if ((bt_char == ' ')                     )  return(false);
	    switch (c_first) {
		case ('1'):
		    if (! digitFlags[i_unsigned]) return(false);
		    break;
		case ('2'):
		    if (! letterFlags[i_unsigned]) return(false);
		    break;
		case ('3'):   
		    if ((! letterFlags[i_unsigned]) && (! digitFlags[i_unsigned])) return(false);
		    break;
		default:
		    break;
		} // SwitchFirst

	    switch (c_mid) {
		case ('1'):
		    if (! capitalLetterFlags[i_unsigned]) return(false);
		    break;
		case ('2'):
		    if          (! lowerCaseFlags[i_unsigned]) return(false);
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
        private static boolean inFieldSpan(int i_index, StylerField[] arrayPositions) {
        StylerField fieldSpan;
	    
	    for (int i=0; i< arrayPositions.length; i++) {
		fieldSpan = arrayPositions[i];
		if (fieldSpan.content != null)
		    if ((i_index >= fieldSpan.offset) &&
			(i_index <= fieldSpan.end)) return(true);
                }
	    return(false);
	    }       // inFieldSpan

	}
