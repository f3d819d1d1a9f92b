package MivoTix;

import OblaTro.abljem;
import OblaTro.utils;
import java.util.Vector;

public class Styler{
public boolean active=false;


public jemQuadrantPanel quadrantPanels[];
public String caption;
public String styleName;
public StylerField fields[];
/**
The original screen data.
*/

public byte screenData[]=new byte[screenSize];

/**
The original attributes data.
*/

public byte attributes[]=new byte[screenSize];

private String labels[];
private int columnNo;
private int lineLength;
private int fieldTotal;

int rowCount;
int columns;
int rowOffset;
int colOffset;
int endRow;
int endOffset;




/**
This procedure sets up radio buttons for the panel.
<p>
Indicator text is first located on the screen, then each location string is used to find runs of indicators
beside the fields that can hold a button.  A field with at least two indicators becomes a radio button field.
@param fieldGapAbove Search bound passed to the span search.
@param fieldGapLeft Search bound passed to the span search.
@param fieldRowGap Search bound passed to the span search.
@param fieldColGap Search bound passed to the span search.
@param fieldWidth Not used here.
@param minCol The leftmost column in which blanks beside an indicator are claimed.
@param fieldGapRight Not used here.
@param maxCol The rightmost column in which blanks beside an indicator are claimed.
@param minFieldLen The longest field that can hold a button, or 0 for any length.
@param locInd Location strings made of the digits 1-9 (keypad positions) around the field.
@param buttonInds The indicator text searched for on the screen, one entry per indicator set.
@param nextBytes Per indicator set, a character passed to the span search.
@param prevBytes Per indicator set, a character passed to the span search.
@param minorSeparators Per indicator set: the first character is a separator allowed just before an indicator, the second is trimmed from the end of the label.
@param localActions Per indicator set, an action that is run once when one of its buttons is set up.
@param actionText An action that is run once when the first button is set up.
@return false if the styler isn't active or the scan looped, else true.
*/


private boolean setupRadioButtons(
	int fieldGapAbove
	,int fieldGapLeft
	,int fieldRowGap
	,int fieldColGap
	,int fieldWidth
	,int minCol
	,int fieldGapRight
	,int maxCol
	,int minFieldLen
	,String locInd[]
	,String buttonInds[]
	,char nextBytes[]
	,char prevBytes[]
	,String minorSeparators[]
	,String[] localActions
	,String actionText

){
/**
The base for numbering the found indicators; position values from here up index them.
 */
final int buttonBase=10;

	final int buttonTemp=1;	// An indicator that this byte is part of a likely or possible hit.
	final int buttonBlank=2;	// A blank next to an indicator.
final int buttonMinSep=3;	// A separator just before an indicator.

	final int possNone=-1;	// The later positions of a field.
	final int possAll=-2;	// The first position of a field that is too long to hold a button.


	// Each slot holds 0 when unclaimed, 1-3 for the marker kinds above, buttonBase plus an index
	// into runs for a found indicator, -1 or -2 for field positions, or -(field index)-buttonBase
	// for the first position of a field that can hold a button.
	int posArray[]=new int[screenData.length];	// One slot per screen position.  Convenience array.

	Vector<StringBuffer> values=new Vector<StringBuffer>();
	Vector<StringBuffer> minorBuffers=new Vector<StringBuffer>();
	Vector<StringBuffer> runs=new Vector<StringBuffer>();
	Vector<Integer> locIndices=new Vector<Integer>();


	if(locInd==null)return(true);	// Nothing to do.
	if(!active)return(false);

	int bCount=0;
	for(int j=0; j<fields.length; j++){
			StylerField aField=fields[j];

			// Only fields short enough can hold a button.
			int posValue=possAll;
			if(minFieldLen==0 || aField.length<=minFieldLen){
				// Field 3 is stored as -13 and decoded at the field lookup below as -10-(-13)=3,
				// so every candidate is at most -buttonBase.
				posValue=(-j-buttonBase);
				bCount++;
			}

		    posArray[aField.offset]=posValue;	// First field entry can be a button.
			for(int k=1, lim=aField.length; k<lim; k++){
			    posArray[aField.offset+k]=possNone;
			}
	}
	if(bCount==0)return(true);
	if(buttonInds==null)return(true);	// Nothing to do.

	int locLen=buttonInds.length;
	for(int l=0; l<locLen; l++){
		String curInd=buttonInds[l];
		if(curInd.length()==0)continue;
		// Convenience variables:
		int curCols=0;
		char ifFalse='N';
		char prevByte=prevBytes[l];
		boolean locRight=false;
		char nextByte=nextBytes[l];
		char firstByte='1';
		StringBuffer run=new StringBuffer();
		StringBuffer value=new StringBuffer();
		StringBuffer minor=new StringBuffer();
		char sepChar='\0';
		char trimChar='\0';
		String separators=minorSeparators[l];
		if(separators.length()>0)sepChar=separators.charAt(0);
		if(separators.length()>1)trimChar=separators.charAt(1);

		int startInd=0;
		int rc;
		while((rc=layoutSpanWithSeparator(startInd, locRight, curInd, curCols, firstByte, ifFalse, prevByte, nextByte, '0', sepChar, fieldGapAbove, fieldGapLeft, fieldRowGap, fieldColGap, run, value, minor))>=0){
			int bufferEnd=rc+run.length();
			// One-based column of the run start; with 80 columns, rc 165 gives 165-160+1=6.
			int bufStartCol=rc-rc/columns*columns+1;

			int curCol=bufStartCol+run.length();

			// Only runs whose positions are all still unclaimed are used.
			int j=rc;
			while(j<bufferEnd && posArray[j]==0)j++;
			if(j>=bufferEnd){
				// A single-character label is never trimmed, so it cannot become empty.
				if(minor.length()>1 && minor.charAt(minor.length()-1)==trimChar)minor.setLength(minor.length()-1);
				runs.addElement(run);
				values.addElement(value);
				minorBuffers.addElement(minor);
				locIndices.addElement(new Integer(l));

				int sepAdj=0;
				// The column check keeps the separator at or right of minCol.
				if(bufStartCol>minCol && screenData[rc-1]==(byte)sepChar && posArray[rc-1]==0){
					sepAdj=1;
					posArray[rc-1]=buttonMinSep;
				}

				// The first kept run is stored as 10, the second as 11, and so on.
				posArray[rc]=buttonBase+runs.size()-1;
				for(int k=rc+1; k<bufferEnd; k++)posArray[k]=buttonTemp;

				// Look for spaces to the left
				int m=bufStartCol-1-sepAdj;
				for(int n=rc-1-sepAdj; m>=minCol && screenData[n]==32 && posArray[n]==0; n--,m--)posArray[n]=buttonBlank;

				// And to the right ...
				m=curCol;
				for(int n=bufferEnd; m<=maxCol && screenData[n]==32 && posArray[n]==0; n++,m++)posArray[n]=buttonBlank;

				run=new StringBuffer();
				value=new StringBuffer();
				minor=new StringBuffer();
			}
			// A kept run has just been replaced by an empty buffer, so the search resumes one past
			// rc; a rejected run is skipped whole.
			startInd=rc+(run.length()+1);
		}
	}

	if(runs.size()==0)return(true);

	// Now, we need to find the radio buttons beside the fields.
	if(locInd==null)return(true);
	for(int l2=0, lim2=locInd.length; l2<lim2; l2++){
		String currentLoc=locInd[l2];
		int actLen=currentLoc==null?0:currentLoc.length();

		// 100 marks a digit absent from the location string; indexOf results are far below it.
		int actMinLine=100;
		int actMaxLine=100;
		int actMinCol=100;
		int actMaxCol=100;
		if(currentLoc==null)continue;
		if(actLen==0)continue;
		int actNums[]=new int[10];
		for(int j=1; j<=9; j++){
			int aPos=currentLoc.indexOf((char)('0'+j));
			actNums[j]=0;
			if(aPos<0){
				aPos=100;
			}
			actNums[j]=aPos;
		}

		// Digits 1, 4 and 7 place buttons left of the field, 3, 6 and 9 right of it; 1-3 look at
		// the line above, 7-9 at the line below.
		if(actNums[1]<actMinCol)actMinCol=actNums[1];
		if(actNums[4]<actMinCol)actMinCol=actNums[4];
		if(actNums[7]<actMinCol)actMinCol=actNums[7];

		if(actNums[3]<actMaxCol)actMaxCol=actNums[3];
		if(actNums[6]<actMaxCol)actMaxCol=actNums[6];
		if(actNums[9]<actMaxCol)actMaxCol=actNums[9];

		if(actNums[1]<actMinLine)actMinLine=actNums[1];
		if(actNums[2]<actMinLine)actMinLine=actNums[2];
		if(actNums[3]<actMinLine)actMinLine=actNums[3];

		if(actNums[7]<actMaxLine)actMaxLine=actNums[7];
		if(actNums[8]<actMaxLine)actMaxLine=actNums[8];
		if(actNums[9]<actMaxLine)actMaxLine=actNums[9];

		// Columns and rows are scanned upward or downward depending on which digit group comes
		// first; the end value itself is never visited.
		int b=actMinCol<actMaxCol?1:columns;
		int r=actMinLine<actMaxLine?1:rowCount;
		int eb=b==1?columns:1;
		int er=r==1?rowCount:1;
		int sb=b==1?1:-1;
		int sr=r==1?1:-1;


		int splitStart=63;	// 'L' for buttons to the left of the field, 'R' for buttons to the right.
		if(actMinCol!=100)splitStart=76;
		if(actMaxCol!=100)splitStart=82;

		// This returns from the whole method, so later location strings are not processed.
		if(actMinCol!=100 && actMaxCol!=100){
			abljem.logMessage(new StringBuffer("Radio button location array \"").append(currentLoc).append("\" ignored - mixes left and right locations").toString());
			return(true);
		}

		int explCounter=0;
		for(int j=b; j!=eb; j+=sb){
			int runColCount=j-1;

			for(int q=r; q!=er; q+=sr){
				int runRowCount=q-1;

				explCounter++;
				// The count covers every cell visited for one location string; 24 rows by 80
				// columns gives 23*79=1817 visits.
				if(explCounter>5000){
					abljem.logMessage("PRB scan looped");
					return(false);
				}

				// Skip the edges of the screen area.
				if(runRowCount<=rowOffset)continue;
				if(runRowCount>=endRow)continue;
				if(runColCount<=colOffset)continue;
				if(runColCount>=endOffset)continue;

				// Zero-based row and column give the screen offset, as in the button loop further
				// down.
				int actStart=runRowCount * columns + runColCount;
				// Only the first position of a field that can hold a button is of interest.
				if(posArray[actStart]>-buttonBase)continue;
				StylerField aField=fields[-buttonBase-posArray[actStart]];
				int fieldEnd=actStart+aField.length-1;
				int lastCol=aField.col-1+aField.length-1;

				int actNumChk=0;	// Number of indicators found.
				int scanStart=0;
				int buttonCol=0;	// Column of the first indicator on each line.
				int runEnd=0;
				int runLimit=0;
				int minLine=0;
				int maxLine=0;

				if(splitStart==76){scanStart=0;runEnd=aField.col;runLimit=0;}
				if(splitStart==82){scanStart=aField.col+aField.length;runEnd=scanStart;runLimit=columns;}

				for(int ccc=0; ccc<actLen; ccc++){
					char ch=currentLoc.charAt(ccc);
					int firstHit=0;
					int rowOff=0;
					// A step of rowCount+1 takes the line out of range at once, so only one line
					// is scanned; rowOff -1 or 1 keeps moving up or down until a line has no hit.
					int rowStep=rowCount+1;	// Only the field's own line, unless a row offset is given.
					switch(ch){
						case '1':
							splitStart=76;
							rowOff=-1;
							break;
						case '3':
							splitStart=82;
							rowOff=-1;
							break;
						case '4':
							splitStart=76;
							rowOff=0;
							break;
						case '6':
							splitStart=82;
							rowOff=0;
							break;
						case '7':
							splitStart=76;
							rowOff=1;
							break;
						case '9':
							splitStart=82;
							rowOff=1;
							break;
						default:
							abljem.logMessage(new StringBuffer("Radio button location \"").append(ch).append("\" ignored - not supported").toString());
							break;
					}
					if(rowOff!=0)rowStep=rowOff;
					if(ccc==0){
						minLine=aField.row+rowOff;
						maxLine=minLine;
					}

					if(splitStart==82){
						// Scan to the right, line by line.
						int line=aField.row+rowOff;
						while(line>=1 && line<=rowCount){
							int hitCol=0;
							int hits=0;
							int startCol=rowOff==0?scanStart:aField.col;
							int col=startCol;
							// The field offset plus the column distance plus whole lines for
							// rowOff.
							int pos=aField.offset+startCol-aField.col+rowOff*columns;
							while(col<=columns && col<=runLimit){
								int cell=posArray[pos];
								if(cell<=0){
									if(buttonCol!=0 && cell<0 && col<=runEnd)hitCol=0;
									break;
								}
								if(col<scanStart && cell!=buttonBlank || cell==buttonTemp && hitCol==0)break;
								if(cell>=buttonBase)hits++;
								if(cell>=buttonBase && hitCol==0)hitCol=col;
								if(cell!=buttonBlank && col>runEnd)runEnd=col;
								col++;
								pos++;
							}
							// Every line must have its first indicator in the same column as the
							// first line, so the buttons stay in one column.
							if(hitCol==0 || buttonCol!=0 && buttonCol!=hitCol)break;
							actNumChk+=hits;
							if(buttonCol==0)buttonCol=hitCol;
							if(firstHit==0)firstHit=hitCol;
							// Later lines may not extend past where this line stopped.
							if(col<=runLimit)runLimit=col-1;
							if(runEnd>runLimit)runEnd=runLimit;
							if(line<minLine)minLine=line;
							if(line>maxLine)maxLine=line;
							line+=rowStep;
							rowOff+=rowStep;
						}
					}
					if(splitStart==76){
						// Scan to the left, line by line.
						int line=aField.row+rowOff;
						while(line>=1 && line<=rowCount){
							int hitCol=0;
							int hits=0;
							int startCol=rowOff==0?aField.col-1:lastCol;
							int col=startCol;
							int pos=aField.offset+startCol-aField.col+rowOff*columns;
							while(col>=1 && col>=buttonCol){
								int cell=posArray[pos];
								if(cell<=0){
									if(buttonCol!=0 && cell<0 && col>=buttonCol)hitCol=0;
									break;
								}
								if(cell>=buttonBase && col>=aField.col)break;
								if(cell>=buttonBase)hits++;
								if(cell>=buttonBase)hitCol=col;
								col--;
								pos--;
							}
							if(hitCol==0 || buttonCol!=0 && buttonCol!=hitCol)break;
							actNumChk+=hits;
							if(buttonCol==0)buttonCol=hitCol;
							if(firstHit==0)firstHit=hitCol;
							if(line<minLine)minLine=line;
							if(line>maxLine)maxLine=line;
							line+=rowStep;
							rowOff+=rowStep;
						}
					}
					// Any location digit without a hit drops the whole match for this field.
					if(firstHit==0){
						actNumChk=0;
						buttonCol=0;
						break;
					}
				}

				// Two or more indicators are needed for a radio button field.
				if(buttonCol!=0 && actNumChk>=2){
					int ccc=aField.offset;
					// Clearing the field's slots stops later location strings from matching this
					// field again.
					for(int cccLim=aField.length; cccLim>0; cccLim--){
						posArray[ccc]=0;
						ccc++;
					}

					markScreenRange(aField.offset-1, aField.offset+aField.length);

					aField.radio=true;

					// Set up the actual buttons.
					int bNum=0;
					int total=actNumChk;
					aField.buttonCols=new int[total];
					aField.buttonRows=new int[total];
					aField.buttonValues=new String[total];
					aField.buttonLabels=new String[total];

					int colLookup=0;
					if(splitStart==82)colLookup=buttonCol-aField.col;

					for(int r2=minLine; r2<=maxLine; r2++){
						for(int c2=buttonCol; c2<runEnd; c2++){
							int cc2=(r2-1)*columns+(c2-1);
							int slot=posArray[cc2];
							if(slot>=buttonBase){
								// Extra indicators push bNum past total only so the count can be
								// logged below.
								if(bNum>=total){
									bNum++;
									break;
								}
								int idx=slot-buttonBase;
								int cc3=cc2;
								// A separator claimed just before the indicator is blanked
								// together with it.
								if(cc3>1 && posArray[cc3-1]==buttonMinSep){
									cc3--;
									posArray[cc3]=buttonTemp;
								}
								posArray[cc2]=buttonTemp;
								// Blank out the indicator on the screen.
								for(int k=cc3; k<posArray.length && posArray[k]==buttonTemp; k++){
									posArray[k]=0;
									screenData[k]=-96;
									attributes[k]=0;
								}

								// Right-side buttons are relative to the first button column, so
								// the first is 0; left-side ones are relative to the field column,
								// e.g. 10-20=-10.
								aField.buttonCols[bNum]=c2-aField.col-colLookup;
								aField.buttonRows[bNum]=r2-aField.row;
								aField.buttonValues[bNum]=values.elementAt(idx).toString();
								String label=minorBuffers.elementAt(idx).toString();
								// A single-character label keeps its comma.
								if(label.length()>1 && label.charAt(label.length()-1)==',')label=label.substring(0,label.length()-1);
								aField.buttonLabels[bNum]=label;
								bNum++;
								if(locIndices.elementAt(idx)!=null){
									int locIndex=locIndices.elementAt(idx);
									// Each action is run only once.
									if(localActions[locIndex]!=null){
										// Nulling the entry changes the caller's array, so each
										// action runs at most once for the whole call, not once
										// per field.
										setConditionByKey(localActions[locIndex]);
										localActions[locIndex]=null;
									}
								}
								if(actionText!=null){
									setConditionByKey(actionText);
									actionText=null;
								}
							}
						}
					}
					// The button arrays are cut to the number actually set up, so their lengths
					// always match.
					if(bNum<total){
						abljem.logMessage(new StringBuffer("Set up only ").append(bNum).append(" radio buttons, expecting ").append(total).toString());
						total=bNum;
						aField.buttonCols=utils.resizeInts(aField.buttonCols, total);
						aField.buttonRows=utils.resizeInts(aField.buttonRows, total);
						aField.buttonValues=utils.resizeStrings(aField.buttonValues, total);
						aField.buttonLabels=utils.resizeStrings(aField.buttonLabels, total);
					}
					if(bNum>total){
						abljem.logMessage(new StringBuffer("Set up only ").append(total).append(" radio buttons, found ").append(bNum).toString());
					}
				}
			}	// Each line
		}	// Each column
	}	// Each location array
	return(true);
	}
}
