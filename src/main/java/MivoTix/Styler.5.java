package MivoTix;

import OblaTro.abljem;
import OblaTro.web_context;
import java.awt.Rectangle;
import java.net.URLEncoder;
import java.util.Vector;

public class Styler
{
   public boolean             active            = false;
   public jemQuadrantPanel[]  quadrantPanels;
   public String              caption;
   public String              suiteName;
   public String              styleName;
   public int                 maxScroll;
   public StylerField[]       fields;
   public Enhanced            enhanced;
   public Vector              entries;
   public Rectangle           bounds;
   public char                markChar;
   public byte[]              screenData        = new byte[Styler.bufferSize];
   public byte[]              attributes        = new byte[Styler.bufferSize];
   public int                 currentRow;
   public int                 colLimit;
   int                        rowCount;
   int                        columns;
   int                        rowOffset;
   int                        colOffset;
   int                        fieldStart;
   int                        colLimit2;
   private TipTarget          tipTarget;
   private int                tipIndex;
   private boolean[]          flags;
   private web_context        webContext;
   private String[]           names;
   private int                startIndex;
   private int                endIndex;

   /**
    * All three menu values are written only when item text and action are both non-null and
    * non-empty; a null tip is written as an empty string.
    */
   private boolean setMenuItem(int menuIndex, String attributeValue, String attributeValue1, String attributeValue2, int itemIndex)
   {
      if (attributeValue != null && attributeValue1 != null)
         if (!((attributeValue.length() == 0) || (attributeValue1.length() == 0)))
         {
            if (attributeValue2 == null) attributeValue2 = "";
            // attributeValue1 becomes the action and attributeValue the item text, not the other
            // way round.
            setValue("*menu["+menuIndex+"].itemact["+itemIndex+"]",attributeValue1);
            setValue("*menu["+menuIndex+"].item["+itemIndex+"]",attributeValue);
            setValue("*menu["+menuIndex+"].itemtip["+itemIndex+"]",attributeValue2);
            return true;
         }
      return false;
   }

   /**
    * With check set, key2 is URL-encoded in the link and key is not; otherwise a non-null button
    * wins over "F"+key, e.g. key "3" gives "F3".
    */
   private String buildKeyCommand(String key, String key2, boolean check, String button)
   {
      if (check)
      {
         return "LNKVAR:FKEY="+key+"&LABEL="+URLEncoder.encode(key2);
      }
      else
      {
         if (button != null) return button;
         return "F"+key;
      }
   }

   private String urlLabel(String s)
   {
      return s+" URL";
   }

   private boolean applyCheckboxes()
   {
      boolean           isValue;
      int               c1             = 1;
      int               c2             = 1;
      int               c3             = 1;
      int               c4             = 1;
      int               index;
      String            prefix;
      String            suffix;
      String            trueValue;
      String            falseValue;
      String            defaultValue;
      char              fieldLoc;
      char              textLoc;
      char              ch;
      char              ch5;
      char              ch7;
      int               index2;
      int               index4;
      int               index6;
      int               index8;
      int               suffixAttr;
      int               index11;
      int               start;
      int               pos;
      StringBuffer      sbFull;
      String            suffixSelector;

      suffixSelector = getValue("*SCREEN.SUITE");
      index             = 0;
      // Runs until an entry has an empty SUFFIX and a SUFFIXATR of 0; the break is the only way
      // out before index overflows.
      while (++index > 0)
      {
         prefix            = "*SUITE["+suffixSelector+"].CHECKBOX["+index+"].";
         suffix            = getValue(prefix+"SUFFIX");
         suffixAttr        = getIntOr(prefix+"SUFFIXATR",0);
         if (suffix.length() == 0 && suffixAttr == 0) break;
         if (checkConditionByKey(prefix))
         {
            ch                = getCharOr(prefix+"SUFFIXINC",'0');
            fieldLoc          = getCharOr(prefix+"FIELDLOC",'0');
            textLoc           = getCharOr(prefix+"TEXTLOC",fieldLoc);
            trueValue         = getNonEmpty(prefix+"TRUEVALUE");
            falseValue        = getNonEmpty(prefix+"FALSEVALUE");
            defaultValue      = getNonEmpty(prefix+"DEFAULT");
            // An entry missing TRUEVALUE, FALSEVALUE or a 0/1 DEFAULT is logged and skipped, and
            // scanning goes on with the next index.
            if (trueValue == null)
            {
               abljem.log(prefix+"TRUEVALUE"+" not set");
               continue;
            }
            if (falseValue == null)
            {
               abljem.log(prefix+"FALSEVALUE"+" not set");
               continue;
            }
            if (defaultValue == null)
            {
               abljem.log(prefix+"DEFAULT"+" not set");
               continue;
            }
            // Only the first character of DEFAULT is checked, so "1x" counts as 1.
            if ((defaultValue.charAt(0) != '0') && (defaultValue.charAt(0) != '1'))
            {
               abljem.log(prefix+"DEFAULT"+"="+defaultValue+" not 0 or 1");
               continue;
            }
            isValue           = defaultValue.charAt(0) == '1';
            ch7               = getCharOr(prefix+"SUFFIXUSE",'4');
            ch5               = getCharOr(prefix+"SUFFIXCASE",'0');
            index2            = getIntOr(prefix+"STARTROW",5);
            index4            = getIntOr(prefix+"STARTCOL",1);
            index6            = getIntOr(prefix+"ENDROW",96);
            index8            = getIntOr(prefix+"ENDCOL",999);
            sbFull            = new StringBuffer();
            if (ch7 == '0')
            {
               //  No suffix search - test the attribute at the start position
               pos               = (rowOffset+index2)*columns+(colOffset+index4);
               if (suffixAttr == attributes[pos])
               {
                  noteSuite(prefix);
                  addField(pos,trueValue,falseValue,isValue,textLoc);
               }
            }
            else
            {
               //   Looping though occurrences of suffix
               index11              = 0;
               pos                  = 0;
               while ((start=layoutSpan(pos,false,suffix,suffixAttr,'1',ch7,ch5,'0','0',index2,index4,index6,index8,sbFull,null,null)) >= 0)
               {
                  // noteSuite runs only for the first occurrence of each entry.
                  if (++index11 == 1) noteSuite(prefix);
                  if (addField( start,trueValue,falseValue,isValue,textLoc) != null)
                  {
                     //  Mark the suffix text
                     if (ch == '0') markRange(start,sbFull);
                  }
                  //  Read past occurrence
                  pos = start+sbFull.length()+1;
               }
            }
         }
      }
      return true;
   }

   /**
    * findField may return null; setFieldValues then leaves it alone, and the null return tells the
    * caller nothing was marked.
    */
   private StylerField addField(int loc, String trueValue, String falseValue, boolean isValue, char fieldChar)
   {
      StylerField sf;

      sf = findField(loc,fieldChar);
      setFieldValues(sf,trueValue,falseValue,isValue);
      return sf;
   }

   private void setFieldValues(StylerField sf, String trueValue, String falseValue, boolean isValue)
   {
      if (sf != null)
      {
         sf.trueValue   = trueValue;
         sf.falseValue  = falseValue;
         sf.flagged     = isValue;
      }
   }

   private void applyValueBasedCheckboxes()
   {
      int               c;
      int               index;
      String            prefix;
      String            trueValue;
      String            falseValue;
      int               begRow;
      int               begCol;
      int               endRow;
      int               endCol;
      int               count;
      StylerField       stylerField;
      String            suffixSelector;

      suffixSelector    = getValue("*SCREEN.SUITE");
      for (index=0;++index>0;)
      {
         prefix            = "*SUITE["+suffixSelector+"].VALUEBASED.CHECKBOX["+index+"].";
         trueValue         = getNonEmpty(prefix+"TRUEVALUE");
         falseValue        = getNonEmpty(prefix+"FALSEVALUE");
         // The first index lacking either value ends the loop, so entries after a gap are never
         // read.
         if (trueValue == null || falseValue == null) break;
         if (checkConditionByKey(prefix))
         {
            begRow         = getIntOr(prefix+"STARTROW",5);
            begCol         = getIntOr(prefix+"STARTCOL",1);
            endRow         = getIntOr(prefix+"ENDROW",96);
            endCol         = getIntOr(prefix+"ENDCOL",999);
            //  Rows above 50 and columns above 500 count back from the end
            if (begRow > 50)
               begRow      = fieldStart - (99-begRow);
            if (endRow > 50)
               endRow      = fieldStart - (99-endRow);
            if (begCol > 500)
               begCol      = colLimit2 - (999-begCol);
            if (endCol > 500)
               endCol      = colLimit2 - (999-endCol);
            //  Changes begRow,begCol,endRow,endCol to field row and col
            begRow            = begRow+rowOffset+1;
            begCol            = begCol+colOffset+1;
            endRow            = endRow+rowOffset+1;
            endCol            = endCol+colOffset+1;
            count             = 0;
            for (c=0;c<fields.length;c++)
            {
               stylerField        = fields[c];
               if (stylerField.matches(trueValue,falseValue))
               {
                  // Every matching field is reset to unflagged, and noteSuite runs only on the
                  // first match.
                  setFieldValues(stylerField,trueValue,falseValue,false);
                  if (++count == 1) noteSuite(prefix);
               }
            }
         }
      }
   }

   private boolean applyRadioButtons()
   {
      int               c;
      int               count              = 0;
      int               index;
      int               index2;
      int               index4;
      int               index6;
      int               index7;
      int               index8;
      int               index9;
      int               labelCount;
      int               rBound;
      int               encDefault         = 48;
      boolean           isLeft;
      boolean           isBoth;
      String            prefix;
      String            detectPrefix;
      String            suffixSelector;
      String            labelPrefix;
      String            label;
      int               fieldLenMax        = 0;
      String            labels[]           = null;
      char              textLoc            = '?';
      String[]          patterns;
      char[]            opTypes;
      char[]            opCases;
      String[]          encChars;
      String[]          suites;
      int               begRow             = 1;
      int               begCol             = 1;
      int               endRow             = 1;
      int               endCol             = 1;
      int               begRow2;
      int               begCol2;
      int               endRow2;
      int               endCol2;

      suffixSelector = getValue("*SCREEN.SUITE");
      for (index=0;++index>0;)
      {
         prefix            = "*SUITE["+suffixSelector+"].RADIOBUTTON.PATTERN["+index+"].";
         // The first pass only counts enabled patterns, stopping at the first empty PATTERN, so
         // the arrays can be sized exactly.
         if (getValue(prefix+"PATTERN").length() == 0) break;
         if (checkConditionByKey(prefix))
          ++count;
      }
      // No enabled pattern means no radio buttons and a false result.
      if (count < 1)
         return false;
      patterns = new String[count];
      opTypes = new char[count];
      opCases = new char[count];
      encChars = new String[count];
      suites = new String[count];

      index8 = 0;
      // The index<1000 bound caps this pass even if the enabled patterns are never all found
      // again.
      for (index=1;index8 < count && index<1000;index++)
      {
         prefix            = "*SUITE["+suffixSelector+"].RADIOBUTTON.PATTERN["+index+"].";
         if (checkConditionByKey(prefix))
         {
             suites[index8] = prefix;
             patterns[index8] = getValue(prefix+"PATTERN");
             opTypes[index8] = getCharOr(prefix+"OPTYPE",'0');
             opCases[index8] = getCharOr(prefix+"OPCASE",'0');
             encChars[index8] = getValueOr(prefix+"ENCCHRS","");
             index8++;
         }
      }
      // Fewer enabled patterns than the first pass counted ends radio-button setup with false,
      // since the arrays would hold empty slots.
      if(index8 < count)
      {
         abljem.log("Radio button pattern setup looped");
         return false;
      }

      prefix = null;
      for (index =1;index<1000;index++)
      {
         detectPrefix      = "*SUITE["+suffixSelector+"].RADIOBUTTON.DETECT["+index+"].";
         prefix = detectPrefix;
         // Index 1 is always examined even when empty; later indexes stop at the first one with
         // all four bounds empty.
         if ((getValue(detectPrefix+"STARTROW")+getValue(detectPrefix+"STARTCOL")+getValue(detectPrefix+"ENDROW")+getValue(detectPrefix+"ENDCOL")).length() == 0 && index > 1) break;
         if (checkConditionByKey(detectPrefix))
         {
            // A second enabled detect is logged and ends the loop, so only the first one's
            // settings apply.
            if (textLoc != '?')
            {
               abljem.log("Multiple Radio Button Detects enabled - only first one used");
               break;
            }
            textLoc           = getCharOr(detectPrefix+"TEXTLOC",'0');
            // With TEXTLOC '2' the field-length limit defaults to 1; otherwise 0, which turns the
            // limit off.
            fieldLenMax       = getIntOr(detectPrefix+"FIELDLENMAX",textLoc == '2' ? 1 : 0);
            begRow            = getIntOr(detectPrefix+"STARTROW",5);
            begCol            = getIntOr(detectPrefix+"STARTCOL",1);
            endRow            = getIntOr(detectPrefix+"ENDROW",96);
            endCol            = getIntOr(detectPrefix+"ENDCOL",999);
            //  Rows above 50 and columns above 500 count back from the end
            if (begRow > 50)
               begRow            = fieldStart - (99-begRow);
            if (endRow > 50)
               endRow            = fieldStart - (99-endRow);
            if (begCol > 500)
               begCol            = colLimit2 - (999-begCol);
            if (endCol > 500)
               endCol            = colLimit2 - (999-endCol);
            //  Read the TEXTLOCA labels
            if (textLoc == '2')
            {
               labelPrefix = detectPrefix+"TEXTLOCA[";
               labelCount = 1;
               while(getNonEmpty(labelPrefix+labelCount+"]") != null)
                  labelCount++;
               labelCount--;
               // TEXTLOC '2' with no TEXTLOCA[1] label returns true without setting up any
               // buttons.
               if(labelCount < 1)
                  return true;
               labels = new String[labelCount];
               for(index2 = 1; index2 <= labelCount; index2++)
                  labels[index2-1] = getValueOr(labelPrefix+index2+"]","");
            }
         }
      }
      //  Changes begRow,begCol,endRow,endCol to field row and col
      begRow2        = begRow+rowOffset+1;
      begCol2        = begCol+colOffset+1;
      endRow2        = endRow+rowOffset+1;
      endCol2        = endCol+colOffset+1;
      if (textLoc == '2')
         return setupRadioButtons(begRow,begCol,endRow,endCol,begRow2,begCol2,endRow2,endCol2,
                                  fieldLenMax,labels,patterns,opTypes,opCases, encChars,suites,prefix);
      StylerField       stylerPrev[];
      StylerField       stylerTemp[];
      StylerField       stylerPrev2;
      StylerField       stylerField;
      StylerField       field2;
      // Both arrays are indexed by field row, not by scan order.
      stylerTemp        = new StylerField[rowCount+1];
      stylerPrev        = new StylerField[rowCount+1];
      isBoth            = textLoc == '1';
      // When no detect was enabled, textLoc stays '?', the bounds stay 1, and neither left nor
      // both mode applies.
      isLeft            = textLoc == '0';

      //  Locate the rightmost field of each row in the range
      for (c=0;c<fields.length;c++)
      {
         field2         = fields[c];
         if (field2.row < begRow2 || field2.row > endRow2 || field2.col < begCol2 || field2.col > endCol2)
            continue;
         // A field row outside 0..rowCount makes the array index throw; the catch drops that field
         // rather than ending the scan.
         try
         {
            stylerField = stylerTemp[field2.row];
            if (stylerField == null || field2.col > stylerField.col) stylerTemp[field2.row] = field2;
         }
         catch (Throwable t2)
         {
         }
      }
      //  Locate the field immediately before that field in each row
      if (isBoth)
         for (rBound=0,index2=begRow2;index2<=endRow2;index2++)
         {
            stylerField       = stylerTemp[index2];
            if (stylerField == null) continue;
            for (c=0;c<fields.length;c++)
            {
               field2         = fields[c];
               if (field2.row == stylerField.row && field2.col < stylerField.col)
                  if ((stylerPrev2=stylerPrev[index2]) == null || field2.col > stylerPrev2.col)
                     stylerPrev[index2] = field2;
            }
         }

      if(fieldLenMax > 0)
      {
         for(index = begRow2; index <= endRow2; index++)
         {
            // Fields longer than fieldLenMax are removed from both the rightmost and
            // previous-field tables.
            if((stylerField = stylerTemp[index]) != null && stylerField.length > fieldLenMax)
               stylerTemp[index] = null;
            if((stylerField = stylerPrev[index]) != null && stylerField.length > fieldLenMax)
               stylerPrev[index] = null;
         }
      }

      // The bounds on index2 keep it inside stylerTemp, which has rowCount+1 slots.
      for (index2=begRow2;index2<endRow2&&index2>=0&&index2<=rowCount;index2++)
         if ((stylerField=stylerTemp[index2]) != null)
         {
            //  Skip fields of type 80
            if (stylerField.type == 80) continue;
            // Converts the field row back to the screen row used by layoutSpan.
            index9 = index2 - rowOffset - 1;
            index4         = index9;
            index6         = 1;
            index7         = 1;
            stylerPrev2    = stylerPrev[index2];
            if (isLeft)
            {
               // Text to the right of the field is scanned: from the field's screen column to
               // colLimit2.
               index6         = stylerField.col-colOffset-1+1;
               index7         = colLimit2;
            }
            if (isBoth)
            {
               // Text between the previous field's end (or begCol2 when there is none) and the
               // column before this field is scanned.
               index6         = stylerPrev2 == null ? begCol2 : stylerPrev2.col+stylerPrev2.length;
               index7         = stylerField.col-1;
            }
            // Linear buffer offset of the scan start; row 3, column 10 with 80 columns gives
            // 2*80+9 = 169.
            index8         = (index9-1)*columns+(index6-1);
            for (c=0;c<patterns.length;c++)
            {
               //  Only non-blank patterns are used
               if (patterns[c].length() == 0) continue;

               int spanAttr = 0;
               int spanUse = 78;
               int encFlag = 49;
               int encChar = 48;
               int found = 0;
               int firstPos = 0;
               int sPos;
               int scan;
               StringBuffer buf = new StringBuffer();
               StringBuffer buf1 = new StringBuffer();
               StringBuffer buf2 = new StringBuffer();
               // Enclosing characters only take effect with TEXTLOC '2', so here they are logged
               // and ignored.
               if( encChars[c].length() > 0 )
               {
                  abljem.log("Enclosing characters \""+encChars[c]+"\" ignored with TEXTLOC not '2'");
               }

               scan = 0;
               while ((sPos=layoutSpan(scan,encFlag==48,patterns[c],spanAttr,'1',(char) spanUse,opCases[c],opTypes[c],(char) encChar,index9,index6,index4,index7,buf,buf1,buf2)) >= 0)
               {
                  if(firstPos == 0)
                     firstPos = sPos;
                  found++;
                  scan = sPos+(buf.length()+1);
               }
               // A pattern found only once is not turned into an option set; the count pass
               // decides before any arrays are built.
               if(found > 1)
               {
                  stylerField.maxScroll = 0;
                  if(isBoth)
                  {
                     //  Save char offset associated with first position
                     stylerField.maxScroll -= stylerField.col-index6-(firstPos-index8);
                  }

                  stylerField.optionStarts = new int[found];
                  stylerField.optionEnds = new int[found];
                  stylerField.optionNames = new String[found];
                  stylerField.optionLabels = new String[found];
                  if(suites[c] != null)
                  {
                     noteSuite(suites[c]);
                     // Nulling the suite and detect prefixes makes each one reported by noteSuite
                     // at most once.
                     suites[c] = null;
                  }
                  if(prefix != null)
                  {
                     noteSuite(prefix);
                     prefix = null;
                  }
                  int enclosedFlag = 48;
                  int option = 0;
                  scan = 0;
                  while ((sPos=layoutSpan(scan,enclosedFlag==48,patterns[c],spanAttr,'1',(char) spanUse,opCases[c],opTypes[c],(char) encChar,index9,index6,index4,index7,buf,buf1,buf2)) >= 0)
                  {
                     if(option == 0)
                        stylerField.optionStarts[option] = 0;
                     else
                     {
                        // Each option's start is the previous start plus its label length plus
                        // four, so labels "Yes" then "No" start at 0 and 7.
                        stylerField.optionStarts[option] = stylerField.optionStarts[option-1]+2+stylerField.optionLabels[option-1].length()+2;
                     }
                     stylerField.optionNames[option] = buf1.toString();
                     label = buf2.toString();
                     // A trailing comma is cut from labels longer than one character, so a single
                     // "," is kept.
                     if(label.length() > 1 && label.charAt(label.length() - 1) == ',')
                        label = label.substring(0, label.length() - 1);
                     stylerField.optionLabels[option] = label;
                     option++;
                     scan = sPos+(buf.length()+1);
                  }
               }
            }
         }
      return true;
   }

}
