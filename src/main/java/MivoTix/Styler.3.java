package MivoTix;

import OblaTro.abljem;
import OblaTro.var_hash;
import OblaTro.web_context;
import java.awt.Event;
import java.util.Vector;

public class Styler
{
	public boolean active=false;
	public jemQuadrantPanel[] quadrantPanels;
	public String caption;
	public String suiteName;
	public String styleName;
	public int columnCount;
	public CommandStatusPanel statusPanel;
	public int lineCount;
	public int columns2;
	public StylerField[] fields;

	public EmuRangeVector ranges;
	public Vector buttons;
	public EmuMenuOption[] menuOptions;
	public char caseFlag;
	public byte[] screenData = new byte[bufferSize2];
	public byte[] attributes = new byte[bufferSize2];
	public int currentRow;
	public int colLimit;

	int rowCount;
	int columns;
	int rowOffset;
	int colOffset;
	int fieldStart;
	int colLimit2;

	private TipTarget tipTarget;
	private int tipIndex;
	private boolean[] flags;
	private web_context webContext;
	private var_hash varHash;
	private String[] labels;

	// Scans the given screen area line by line for menu options and registers each one as a range
	private boolean addMenuOptions(char delim,char caseStyle,int itemAct,int options,boolean caseSens,String seps,int maxLen,int minLen,int maxLead,int minLead,int maxTrail,int minTrail,int top,int left,int bottom,int right)
	{
		Vector v = new Vector();
		int p,q,u;

		if (seps.length()==0) seps=" ";

		// Rows above 50 and columns above 500 count back from fieldStart and colLimit2: top 97
		// becomes fieldStart-2, and right 998 becomes colLimit2-1.
		if (top>50) top=fieldStart-(99-top);
		if (bottom>50) bottom=fieldStart-(99-bottom);
		if (left>500) left=colLimit2-(999-left);
		if (right>500) right=colLimit2-(999-right);

		int top2=top+rowOffset;
		int bottom2=bottom+rowOffset;
		int left2=left+colOffset;
		int right2=right+colOffset;

		if(top2<1) top2=1;
		if(bottom2<1) bottom2=1;
		if(top2>rowCount) top2=rowCount;
		if(bottom2>rowCount) bottom2=rowCount;
		if(left2>columns) left2=columns;
		if(right2>columns) right2=columns;
		// An empty area returns false before menuOptions is rebuilt, so the array from the
		// previous call stays.
		if (top2>bottom2)
		{
			return false;
		}
		if (left2>right2)
		{
			return false;
		}
		for (int y=top2;y<=bottom2;y++)
		{
			// With columns 80, y 2, left2 1 and right2 80, y1 is 81 and y2 is 161.
			int y1=(y-1)*columns+left2;
			int y2=y1+right2-left2+1;
			p=y1;
			int b=0; while ((p<y2)&&(b<=maxLead)&&(screenData[p]==32)) { b++;p++;}
			if ((b>=minLead)&&(b<=maxLead))
			{
				int p0=p,t=0;
				// A separator ends the text only when the low three bits of its attribute are not
				// all set. Counting stops at maxLen+1, so overlong text fails the next test.
				while ((p<y2)&&(t<=maxLen)&&((seps.indexOf((char)screenData[p])<0)||((attributes[p]& 7) == 7))) {t++;p++;}
				if ((t>=minLen)&&(t<=maxLen))
				{
					String optionText="";
					q=p;
					if (screenData[q]!=32) q++;
					int g=0;
					while ((q<y2)&&(screenData[q]==32)) { g++;q++; }
					if ((g>=minTrail)&&(g<=maxTrail))
					{
						u=q;
						if (u<y2) u=findSegmentEnd(screenData,attributes,u,y2,options,caseSens);
						if ((u>q)&&(t>=1))
						{
							// This constructor turns each screen byte into one char with a zero
							// high byte.
							optionText=new String(screenData,0,p0,t);
							if (delim=='0')
							{
								int tailEnd=p;
								// A blank after the text whose attribute differs from the cell
								// before it is left out of the marked range.
								if ((screenData[p]==32)&&(attributes[p]!=attributes[p-1])) tailEnd=p-1;
								markScreenRange(p0,tailEnd);
								// With delimiter '0' the option is indexed at its segment, not at
								// its text.
								p0=q;
							}
							EmuMenuOption option=new EmuMenuOption(columns);
							option.setIndex(p0);
							option.label=optionText;
							option.flags=q;
							option.count=itemAct;
							EmuRange range=new EmuRange();
							range.type='M';
							range.row=(q/columns)+1;
							range.column=(q%columns)+1;
							range.offset=q;
							range.length=u-q;
							range.event=new Event(this,Event.ACTION_EVENT,new StyleEventArg("'"+option.label+"'"+" ENT"));
							range.target=option;
							ranges.addIfNoOverlap(range);
							// The option is collected whatever addIfNoOverlap does with its range.
							v.addElement(option);
							{
								// The segment's attributes are cleared to 0 and its bytes recased,
								// so later scans of this area see the changed screen.
								for (int pInt=q;pInt<u;pInt++)
								{
									attributes[pInt]=0;
								}
								changeByteCase(screenData,q,u,caseStyle);
							}
						}
					}
				}
			}
		}
		// The array holds only this call's options; an area with none yields an empty array.
		menuOptions=new EmuMenuOption[v.size()];
		for (int n=0;n<menuOptions.length;n++)
		{
			menuOptions[n]=(EmuMenuOption)v.elementAt(n);
		}
		return true;
	}

	private void loadSubfileMenus()
	{
		int multipleCount=getInt("*SUBFILE.MULTIPLE.COUNT");


		if (multipleCount>=2)
		{
			for(int i=1;i<=multipleCount;i++)
			{
				// A subfile with no options of its own takes the items of the one before it.
				if (loadSubfileOptions(i)==false) copyMenuItems(i);
			}
		} else
		{
			loadSubfileOptions(0);
		}
	}

	private void copyMenuItems(int subfileCount)
	{
		// copies the menu items of the previous subfile,
		// if no items are found for the new one.
		if ((subfileCount-1)<1) return;
		String key="*menu["+menuNumberForSubfile(subfileCount)+"]."; // Key for this menu
		String priorKey="*menu["+menuNumberForSubfile(subfileCount-1)+"]."; // Key for previous menu
		int thisItem=0; // Number of the current item being processed
		boolean itemFound; // True when a menu item is located
		do // For all the menu items in the previous menu
		{
			itemFound=false; // Presume no item is found
			thisItem++; // Go to next item number
			String priorItemText=priorKey+"item["+(thisItem)+"]"; // Key for prior item description
			String priorItemAction=priorKey+"itemact["+(thisItem)+"]"; // Key for prior item action
			priorItemText=getNonEmpty(priorItemText); // Get item description if present
			priorItemAction=getNonEmpty(priorItemAction); // Get item action if present
			if (priorItemText!=null) // If description and action both found
				if (priorItemAction!=null) // .. then the item exists for the prior menu
				{
					itemFound=true; // Remember item is found
					String thisItemText=key+"item["+(thisItem)+"]"; // Key for current item description
					String thisItemAction=key+"itemact["+(thisItem)+"]"; // Key for current item action
					setValue(thisItemText,priorItemText); // Copy prior desc into this item's desc
					setValue(thisItemAction,priorItemAction); // Store the item action
				} // Go around again only if an item was found for us
		} while(itemFound);
		// thisItem ends one past the last copied item because the failing probe is counted too;
		// two copied items leave it at 3.
		if (thisItem>1) // If any menu items were generated, set the menu quadrant size
		{
			setQuadrantSize(key+"quadrant",5);
		}
	}

	private boolean loadSubfileOptions(int subfileCount)
	{
		int itemCount=0;

		int menuNumber=menuNumberForSubfile(subfileCount); // Get menu number to which we're adding options
		int[] subfileInfo=readSubfileKeys(subfileCount); // Get subfile info

		int subfileTop=subfileInfo[0]; // Value of subfile top row
		// Values below 1 are kept as they are; only real rows lose the row offset.
		int top2=subfileTop-(subfileTop<1?0:rowOffset); // Subfile top row without the row offset
		int firstRow=subfileInfo[1]; // Row from which the subfile rows are counted
		int firstRow2=firstRow-(firstRow<1?0:rowOffset); // The same row without the row offset
		int rows=subfileInfo[3]; // Number of rows in the subfile

		String key="*menu["+menuNumber+"]."; // Key for this menu in properties

		Vector vDescs=new Vector(),vActs=new Vector(),vAuths=new Vector(); // Vectors receive collected options
		int auto=0;
		int detect=1;

		int optPresent=-1;
		String[] rlLabel1=new String[500]; // Array to store old labels to be replaced
		String[] rlLabel2=new String[500]; // Array to store new labels for replacements
		char[] rlCase=new char[500]; // Array to store case flags for replacements
		String[] rlKeys=new String[500]; // Array to store keys for compliance report
		int top=1;
		int left=1;
		int bottom=1;
		int right=1;

		String suite=getValue("*SCREEN.SUITE"); // Get the suite name
		while(optPresent<0)
		{
			String test="*SUITE["+suite+"].SUBFILEOPT.DETECT["+(detect++)+"].";
			String text=getValue(test+"PREFIX");
			int attr=getIntOr(test+"PREFIXATR",0);
			char useText=getCharOr(test+"PREFIXUSE",'1');
			// An empty PREFIX ends the DETECT list only when PREFIXUSE is '1'.
			if ((text.length()==0)&&(useText=='1')) break;
			if (checkConditionByKey(test))
			{
				char useCaps=getCharOr(test+"PREFIXCASE",'0');
				char noRange=getCharOr(test+"PREFIXINC" ,'0');
				top=getIntOr(test+"STARTROW",2); if (top>50) top=fieldStart-(99-top);
				left=getIntOr(test+"STARTCOL",1); if (left>500) left=colLimit2-(999-left);
				bottom=getIntOr(test+"ENDROW",18); if (bottom>50) bottom=fieldStart-(99-bottom);
				right=getIntOr(test+"ENDCOL",999); if (right>500) right=colLimit2-(999-right);
				if (subfileCount>0) // If processing somewhere past the first subfile
				{
					// Past the first subfile, the scan starts below the subfile top row and ends
					// at the last subfile row.
					if (top<=top2) top=top2+1; // If the start includes the subfile header, exclude it
					if (bottom>=firstRow2+rows) bottom=firstRow2+rows-1; // Trim end row if need be
				}
				if (useText=='0')
				{
					// PREFIXUSE '0' takes the start position directly: rowOffset 0, top 2, columns
					// 80, colOffset 0 and left 1 give 161.
					optPresent=(rowOffset+top)*columns+(colOffset+left);
				} else
				{
					optPresent=layoutSpan(0,noRange=='0',text,attr,'1',useText,useCaps,'0','0',top,left,bottom,right,null,null,null);
				}
				if (optPresent>=0)
				{ 
					setConditionByKey(test);
				}
			}
		}
		int relabel=1;
		int replacementCount;
		for(replacementCount=0;replacementCount<rlLabel1.length;replacementCount++,relabel++)
		{
			String test="*SUITE["+suite+"].SUBFILEOPT.RELABEL["+relabel+"].";
			if (checkConditionByKey(test)==false)
			{
				// A failed condition skips the RELABEL entry without using a slot. An empty
				// OLDLABEL ends the list, is not counted, and does so only when its condition
				// holds.
				replacementCount--;
				continue;
			}
			rlLabel1[replacementCount]=getValue(test+"OLDLABEL");
			rlLabel2[replacementCount]=getValue(test+"NEWLABEL");
			rlCase[replacementCount]=getChar(test+"EXACTCASE");
			rlKeys[replacementCount]=test;
			if (rlLabel1[replacementCount].length()==0) break;
		}
		boolean addToListOfStaticEntries=false;
		boolean fakeStaticEntries=false;
		loop:
		for(detect=1;detect>0;detect++)
		{
			if (active==false) break loop;
			String test="*SUITE["+suite+"].SUBFILEOPT.ADDLIST["+detect+"].";
			if (getNonEmpty(test+"ITEM[1].LABEL")==null) break loop;
			if (checkConditionByKey(test))
			{
				int addRow=getIntOr(test+"SFLNBR",0);
				// An entry applies to its own subfile number; SFLNBR 0 or 1 matches both subfile 0
				// and subfile 1.
				if ((addRow==subfileCount)||((addRow<=1)&&(subfileCount<=1)))
				{
					char removeScreen=getCharOr(test+"RMVSCR" ,'0');
					// RMVSCR '1' stores every list item first and no screen items; '2' flags the
					// item so addUnflaggedListItems skips it.
					if (removeScreen=='1') fakeStaticEntries=true;
					Boolean checkType=Boolean.FALSE;
					if (removeScreen=='2') checkType=Boolean.TRUE;
					setConditionByKey(test);
					for (int item=1;item>0;item++)
					{
						String test2=test+"ITEM["+item+"].";
						String label=getValue(test2+"LABEL");
						if (label.length()==0)
						{
							// An empty LABEL ends the whole ADDLIST scan, so only the first
							// matching ADDLIST entry contributes items.
							break loop;
						}
						String action=getValue(test2+"ACTION");
						vDescs.addElement(label);
						vActs.addElement(action);
						vAuths.addElement(checkType);
					}
				}
			}
		}
		addToListOfStaticEntries=vDescs.size()>0;
		// Without an option prefix on screen, only the list items are stored.
		if (optPresent<0)
		{
			if (addToListOfStaticEntries)
			{
				itemCount=addAllListItems(vDescs,vActs,vAuths,key,itemCount);
				addToListOfStaticEntries=false;
			}
			if (itemCount>0) setQuadrantSize(key+"quadrant",5);
			return itemCount>0;
		}
		if ((fakeStaticEntries)&&(addToListOfStaticEntries))
		{
			itemCount=addAllListItems(vDescs,vActs,vAuths,key,itemCount);
			addToListOfStaticEntries=false;
		}
		for(detect=1;detect>0;detect++)
		{
			String test="*SUITE["+suite+"].SUBFILEOPT.PATTERN["+detect+"].";
			String text=getValue(test+"PATTERN");
			if (text.length()==0) break;
			if (checkConditionByKey(test))
			{
				int attr=0;
				char useText='N';
				char haveText='0';
				char noRange=getCharOr(test+"PATTERNINC",'0');
				char useCaps=getCharOr(test+"OPTYPE",'0');
				char itemAct=getCharOr(test+"OPCASE",'0');
				int items=0;
				int nextStart=optPresent;
				StringBuffer match=new StringBuffer(),act=new StringBuffer(),desc=new StringBuffer();

				while((nextStart=layoutSpan(nextStart,noRange=='0',text,attr,'1',useText,haveText,useCaps,itemAct,top,left,bottom,right,match,act,desc))>=0)
				{
					String descS=desc.toString();
					String actS=act.toString();

					if (items==0) // Getting first item?
					{
						setConditionByKey(test); // The pattern matched at least once
					}
					items++;
					// The next search starts one cell past the end of this match.
					nextStart += match.length()+1;
					int r;
					// EXACTCASE '1' needs an exact match; any other value ignores case. The first
					// matching rule wins.
					for (r=0;r<replacementCount;r++) if (rlCase[r]=='1') { if (descS.equals(rlLabel1[r])) break;} else { if (descS.equalsIgnoreCase(rlLabel1[r])) break;}
					if (r<replacementCount)
					{
						setConditionByKey(rlKeys[r]);
						descS=rlLabel2[r];
					}
					// A label relabelled to empty drops the item.
					if (descS.length()==0) continue;
					if (fakeStaticEntries == false)
					{
						// List items not flagged by RMVSCR '2' go in just before the first stored
						// screen item. Flagged items are only added by addAllListItems: when no
						// option prefix is found, when RMVSCR is '1', or when no screen item was
						// stored.
						if (addToListOfStaticEntries)
						{
							itemCount=addUnflaggedListItems(vDescs,vActs,vAuths,key,itemCount);
							addToListOfStaticEntries=false;
						}
						itemCount++;
						setValue(key+"item["+itemCount+"]",descS);
						// Actions use the same quoted ENT form as menu range events.
						setValue(key+"itemact["+itemCount+"]","'"+actS+"' ENT");
					}
				}
			}
		}
		if (addToListOfStaticEntries)
		{
			itemCount=addAllListItems(vDescs,vActs,vAuths,key,itemCount);
			addToListOfStaticEntries=false;
		}
		if (itemCount>0) setQuadrantSize(key+"quadrant",5);
		return itemCount>0;
	}

	private int addAllListItems(Vector colItems,Vector colActs,Vector colAuths,String key,int thisItem)
	{
		return addListItems(colItems,colActs,colAuths,key,thisItem,true);
	}

	private int addUnflaggedListItems(Vector colItems,Vector colActs,Vector colAuths,String key,int thisItem)
	{
		return addListItems(colItems,colActs,colAuths,key,thisItem,false);
	}

	private int addListItems(Vector colItems,Vector colActs,Vector colAuths,String key,int thisItem,boolean addAnyway)
	{
		try
		{
			int length=colItems.size();
			for(int vectorIndex=0;vectorIndex<length;vectorIndex++)
			{
				// colAuths must hold Boolean values; true leaves an item out unless addAnyway is
				// set.
				if((addAnyway)||(((Boolean)colAuths.elementAt(vectorIndex)).booleanValue()==false))
				{
					thisItem++;
					String thisItemText=key+"item["+(thisItem)+"]"; // Key for current item description
					String thisItemAction=key+"itemact["+(thisItem)+"]"; // Key for current item action
					setValue(thisItemText,(String)colItems.elementAt(vectorIndex)); // Copy string from list
					setValue(thisItemAction,(String)colActs.elementAt(vectorIndex)); // Copy string from list
				}
			}
		}
		catch(Throwable bang)
		{
			abljem.log("Addlist failed: "+bang.toString());
			bang.printStackTrace();
		}
		return thisItem;

	}
	/** Loads field prompts per config settings */

	private boolean loadFieldPrompts()
	{
		int numberOfPrompts=0; // Number of prompts recognized

		int r0=1;
		int c0a=1;
		int r1a=1;
		int c1a=1;
		String suite=getValue("*SCREEN.SUITE"); // Get the suite name
		loop:
		for (int i=0; ++i>0;)
		{
			String entryKey="*SUITE["+suite+"].FIELDPROMPT["+i+"].";
			String text     =getValue(entryKey+"TEXT");
			int textAttr =getIntOr(entryKey+"TEXTATR",0);
			int fieldAttr=getIntOr(entryKey+"FIELDATR",0);
			if ((text.length()==0)&&(textAttr==0)&&(fieldAttr==0)) break; // Quit when we run out of keys
			if (checkConditionByKey(entryKey)==false) continue loop;      // Ignore the prompt if it doesn't apply
			char textLocation=getCharOr(entryKey+"TEXTLOC",'0'); // Location of the text
			String procedureToRun=getNonEmpty(entryKey+"ACTION"); // Action for the prompt
			if (procedureToRun==null) { abljem.log("No action for "+entryKey+" - ignored"); continue; }

			char buttonLocation=getCharOr(entryKey+"BUTTONLOC",'0'); // Location of the button
			String buttonText=getValueOr(entryKey+"BUTTONTEXT","..."); // Button text
			char matchStyle=getCharOr(entryKey+"TEXTUSE",'1');     // Type of text matching
			char capsFlag=getCharOr(entryKey+"TEXTCASE",'0');      // Case match required flag
			char linearFlag=getCharOr(entryKey+"TEXTINC",'0');     // '0' marks the matched text
			char updateFlag='0';
			char relativeFlag='0';
			int top=getIntOr(entryKey+"STARTROW",5);     // First row to include in scan
			int left=getIntOr(entryKey+"STARTCOL",1);    // First column to include
			int bottom=getIntOr(entryKey+"ENDROW",96);   // Last  row to include in scan
			int right=getIntOr(entryKey+"ENDCOL",999);   // Last column to include in scan

			StringBuffer outPos=new StringBuffer();

			// With only FIELDATR set, every field with that attribute gets the prompt at position
			// 0 with length 0, so textEnd is -1.
			if ((text.length()==0)&&(textAttr==0)&&(fieldAttr!=0))
			{
				for (int fieldIndex=0;fieldIndex<fields.length;fieldIndex++)
				{
					if (fields[fieldIndex].attribute==fieldAttr)
					{
						if (++numberOfPrompts==1) setConditionByKey(entryKey);
						configureField(fields[fieldIndex],0,0,procedureToRun,buttonLocation,buttonText);
					}
				}
				continue; // next prompt
			}

			// Counting restarts for each text entry, so its condition is set on its first marked
			// match.
			numberOfPrompts=0;
			int searchStart=0;
			int p=0;
			while ((p=layoutSpan(searchStart,false,text,textAttr,'1',matchStyle,capsFlag,updateFlag,relativeFlag,top,left,bottom,right,outPos,null,null))>=0)
			{
				boolean marked=markFieldText(p,outPos.length(),textLocation,procedureToRun,buttonLocation,buttonText,fieldAttr);
				if (marked)
				{
					if (++numberOfPrompts==1) setConditionByKey(entryKey);
					if (linearFlag=='0') markRange(p,outPos);
				}
				searchStart=p+outPos.length()+1;
			}
		}
		return true;
	}

	private boolean markFieldText(int position,int textLength,char textLocation,String action,char buttonLocation,String buttonText,int fieldAttr)
	{
		StylerField f=findField(position,textLocation);
		if (f==null) return false;

		// fieldAttr 0 accepts a field of any attribute.
		if (fieldAttr!=0)
		{
			if (f.attribute!=fieldAttr) return false;
		}

		return configureField(f,position,textLength,action,buttonLocation,buttonText);
	}

	private boolean configureField(StylerField f,int position,int textLength,String action,char buttonLocation,String buttonText)
	{
		if (f==null) return false;
		// Only '0' puts the button on the left; any other value puts it on the right.
		f.buttonSide=((buttonLocation=='0')?'L':'R');
		f.buttonText=buttonText;
		f.action=action;
		f.textStart=position;
		// Position 10 and length 4 give textEnd 13.
		f.textEnd=position+textLength-1;
		return true;
	}

	private StylerField findField(int position,char textLocation)
	{
		// TEXTLOC '1' takes the next field after the text; any other value takes the one before
		// it.
		return findFieldNearest(position,textLocation=='1',0,0);
	}

	private StylerField findFieldInRange(int position,char textLocation,int maxLength,int minLength)
	{
		return findFieldNearest(position,textLocation=='6',maxLength,minLength);
	}

	private StylerField findFieldNearest(int position,boolean findHigher,int maxLength,int minLength)
	{
		StylerField lower=null;
		StylerField higher=null;
		for (int field=0;field<fields.length;field++)
		{
			// Only offsets strictly below or above the position count, so a field starting at the
			// position itself is never chosen. On equal offsets the earlier array entry is kept.
			if (fields[field].offset <position) if ((lower ==null)||(lower.offset <fields[field].offset)) lower=fields[field];
			if (fields[field].offset >position) if ((higher==null)||(higher.offset>fields[field].offset)) higher=fields[field];
		}

		StylerField has=findHigher?higher:lower;

		// The chosen field must lie on the row given by position/columns, else null is returned.
		if ((has==null)||(has.row!=(position/columns))) return null;

		// A limit of 0 disables that length check.
		if ((maxLength>0)&&(has.length >maxLength)) return null;
		if ((minLength>0)&&(has.length <minLength)) return null;

		return has;
	}

}
