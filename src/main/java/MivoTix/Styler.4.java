package MivoTix;

import OblaTro.abljem;
import OblaTro.edge;
import OblaTro.utils;
import OblaTro.web_context;
import java.awt.Rectangle;
import java.util.Vector;

public class Styler {
  public edge edge;
  public Vector buttons;
  public char[] bodyMenuPositions;
  public String[] bodyMenuLabels;
  public String[] bodyMenuActions;
  public char caseFlag;
  public int columnCount, firstRow, currentRow, itemCount, colLimit, col;
  public byte[] attributes = new byte[Styler.screenSize];
  public byte[] screenData = new byte[Styler.screenSize];
  public jemQuadrantPanel[] quadrantPanels;
  private web_context webContext;
  public String caption, suiteName;
  private TipTarget tipTarget;
  private int tipIndex;
  public Rectangle bounds;
  public String styleName;
  private String[] labels;
  public Vector entries2;
  private boolean[] flags;

  private boolean buildMenus2() {

    char sortBody, labelUse, exactRowMatch, incExc, useHidden;
    char[] positions = new char[80];
    String[] oldLabels = new String[80];
    char[] labelCases = new char[80];
    String[] tabLabels = new String[80];
    char[] labelUses = new char[80];
    char[] exactCases = new char[80];
    String[] tabKeys = new String[80];
    String[] oldLabels2 = new String[500];
    String[] updLabels2 = new String[500];
    char[] exactCases2 = new char[500];
    String[] relabelKeys = new String[500];
    String[] menuKeys = new String[100];
    String[] menuOrigLabels = new String[100];
    String[] menuLabels = new String[100];
    String[] menuActions = new String[100];
    String[] sortBodyLabels = new String[100];
    String[] tips = new String[100];
    String[] fKeyDynDefns = new String[25];
    char[] itemPositions, matchEquals;
    String[] matchFKeys, matchLabels, itemLabels, actions, tips2;
    String suiteDict, locLabelDef, pattern, trimmedPattern, label, updLabel;
    String key, action, rowNumStr, pid, executable;
    StringBuffer grabbedKeyBf, grabbedLabelBf, grabbedDesBf;
    int menuCount = 0, n, relabelCount, sideItemCount, v, u;
    int rowNum, r, s, t, offsetCur, offset, limitRow, matchNo, matchCount;
    int start, end, pos, index;
    int patternAttribute0, patternF, patternYes, patternNo;
    int startRowVal, startColVal, endRowVal, endColVal;
    boolean isFound, isLocal, isTab;
    Vector sortOrder;

    // get menu body sort setting
    suiteDict = "*SUITE["
        + getValue("*SCREEN.SUITE") + "]";
    sortBody = getCharOr(suiteDict + ".SIDEBARMENU.SORTBODY", '0');

    // get menu names for function keys
    for (rowNum = 1; rowNum > 0; rowNum++) {
      isFound = false;
      locLabelDef = suiteDict + ".FKEY.DESCRIPTIONS[" + rowNum + "].";
      if (checkConditionByKey(locLabelDef)) {
        setConditionByKey(locLabelDef);
        for (n = 1; n <= 24; n++) {
          key = getVariable(locLabelDef + "F" + n);
          if (key != null) {
            isFound = true;
            if (key.trim().length() > 0) {
              fKeyDynDefns[n] = key;
            }
          }
        }
        if (!isFound) {
          break;
        }
      }
    }

    // get table of label matches - first tab descriptions
    for (rowNum = 1, n = 0; n < oldLabels.length; n++) {
      locLabelDef = suiteDict + ".FKEY.TAB[" + rowNum + "].";
      if (!checkConditionByKey(locLabelDef)) {
        n--;
      }
      else {
        positions[n] = 'T';
        oldLabels[n] = stripLeadingZero(locLabelDef +
                                        "FKEY");
        labelCases[n] = getCharOr(locLabelDef + "LABELCASE", '?');
        tabLabels[n] = getValue(locLabelDef + "LABEL");
        labelUses[n] = getCharOr(locLabelDef + "LABELUSE", '1');
        exactCases[n] = getCharOr(locLabelDef + "EXACTCASE",'0');
        tabKeys[n] = locLabelDef;
        if (oldLabels[n].length() == 0
            && labelCases[n] == '?'
            && tabLabels[n].length() == 0)
          break;
      }
      rowNum++;
    }

    // get table of label matches - next linked menu trees
    for (rowNum = 1; n < oldLabels.length; n++) {
      locLabelDef = suiteDict + ".FKEY.LINK[" +
          rowNum + "].";
      if (!checkConditionByKey(locLabelDef)) {
        n--;
      }
      else {
        positions[n] = 'L';
        oldLabels[n] = stripLeadingZero(locLabelDef +
                                        "FKEY");
        labelCases[n] = getCharOr(locLabelDef + "LABELCASE", '?');
        tabLabels[n] = getValue(locLabelDef + "LABEL");
        labelUses[n] = getCharOr(locLabelDef + "LABELUSE", '1');
        exactCases[n] = getCharOr(locLabelDef + "EXACTCASE", '0');
        tabKeys[n] = locLabelDef;
        if (oldLabels[n].length() == 0
            && labelCases[n] == '?'
            && tabLabels[n].length() == 0)
          break;
      }
      rowNum++;
    }

    // get table of relabels
    for (rowNum = 1, relabelCount = 0; relabelCount < oldLabels2.length; relabelCount++) {
      locLabelDef = suiteDict + ".FKEY.RELABEL[" +
          rowNum + "].";
      if (!checkConditionByKey(locLabelDef)) {
        relabelCount--;
      }
      else {
        oldLabels2[relabelCount] = getValue(locLabelDef +
                                 "OLDLABEL");
        updLabels2[relabelCount] = getValue(locLabelDef +
                                 "NEWLABEL");
        exactCases2[relabelCount] = getChar(locLabelDef +
                                 "EXACTCASE");
        relabelKeys[relabelCount] = locLabelDef;
        if (oldLabels2[relabelCount].length() == 0)
          break;
      }
      rowNum++;
    }

    // tab numbering continues after an existing first tab
    v = 1;
    if (getNonEmpty("*tabset[1].tab[1]") == null)
      v = 0;

    // get keys for label real text
    for (r = 1; r > 0; r++) {
      locLabelDef = suiteDict + ".FKEY.PATTERN[" +
          r + "].";
      pattern = getValue(locLabelDef + "PATTERN");
      if (pattern.length() == 0)
        break;

      if (!checkConditionByKey(locLabelDef))
        continue;
      action = getValueOrName(locLabelDef + "ACTION");
      patternAttribute0 = getIntOr(locLabelDef +
                                       "PATTERNATR", 0);
      patternF = (int) 'F';
      exactRowMatch = getCharOr(locLabelDef +
                                    "EXACTCASE",
                                    '0'); //'0' for no, '1' for yes
      incExc = getCharOr(locLabelDef +
                             "PATTERNINC", '0'); //'0' for excluding the pattern
      useHidden = getCharOr(locLabelDef +
                                 "USEHIDDEN", '1');
      patternYes = (int) '1';
      patternNo = (int) '0';
      startRowVal = getIntOr(locLabelDef +
                             "STARTROW", 1);
      startColVal = getIntOr(locLabelDef +
                             "STARTCOL", 1);
      endRowVal = getIntOr(locLabelDef +
                           "ENDROW", 2);
      endColVal = getIntOr(locLabelDef +
                           "ENDCOL", 999);
      trimmedPattern = pattern.trim();
      if (trimmedPattern.equals("??")
          && trimmedPattern.length() > 2
          && patternAttribute0 != 0) {
        abljem.logError(locLabelDef
            + "PATTERN" + "=\"" + pattern
            + "\" not allowed with attribute - use \"??\"");
        continue;
      }
      matchNo = 0;
      grabbedKeyBf = new StringBuffer();
      grabbedLabelBf = new StringBuffer();
      grabbedDesBf = new StringBuffer();
      matchCount = 0;
      // Each scan resumes past the grabbed key, or one column on when nothing was grabbed, so the
      // offset always moves forward. For example, a match at 40 with key "F3" resumes at 42, and
      // an empty key resumes at 41.
      for (offsetCur = 0;
           (offset = layoutSpan(offsetCur, incExc == '0',
                            pattern, patternAttribute0,
                            useHidden, (char)
                            patternF, exactRowMatch, (char)
                            patternYes, (char) patternNo, startRowVal,
                            startColVal, endRowVal, endColVal,
                            grabbedKeyBf, grabbedLabelBf, grabbedDesBf)) >= 0;
           offsetCur = offset + (grabbedKeyBf.length()
                                 + (grabbedKeyBf.length() == 0 ? 1 : 0))) {

        rowNumStr = grabbedLabelBf.toString();
        key = grabbedDesBf.toString();
        isTab = false;
        isLocal = false;
        // With no description, the trimmed key text is used, and a leading digit gets an "F"
        // prefix, so "3" becomes "F3".
        if (key.length() == 0) {
          key = grabbedKeyBf.toString().trim();
          if (key.length() == 0)
            continue;
          if (Character.isDigit(key.charAt(0)))
            key = "F" + key;
        }
        // Keeps the label from before relabelling and dynamic replacement; MATCHFKEY items compare
        // MATCHLABEL against it.
        updLabel = key;
        // The pattern's condition is set once, on its first match only.
        if (++matchCount == 1) {
          setConditionByKey(locLabelDef);
        }
        matchNo = matchCount;

        // evaluate link labels
        for (s = 0; s < n; s++) {
          // An entry is skipped when its FKEY is set and differs, or when LABELCASE is '1' and the
          // key is not all upper case.
          if ((oldLabels[s].length() > 0
               &&
               !oldLabels[s].equals(rowNumStr))
              || (labelCases[s] == '1'
                  && !key.equals(key.toUpperCase())))
            continue;
          labelUse = labelUses[s];
          if (tabKeys[s] != null) {
            // Each entry's condition is set at most once per call, and before its label check
            // runs.
            setConditionByKey(tabKeys[s]);
            tabKeys[s] = null;
          }
          // LABELUSE 1 compares the whole key, 2 compares its leading label.length() characters,
          // and 3 compares its trailing ones. For key "F3=Exit" and label "F3", use 2 compares
          // "F3" and use 3 compares "it". Any other LABELUSE value accepts the entry without a
          // label check.
          if ( (labelUse >= '1' && labelUse <= '3')) {

            // skip entries whose label does not match
            label = tabLabels[s];
            start = 0;
            end = key.length();
            if (labelUse == '2'
                && key.length() > label.length())
              end = label.length();
            if (labelUse == '3'
                && key.length() > label.length())
              start = key.length() -
                  label.length();
            if (exactCases[s] == '1') {
              if (!key.substring(start,
                                 end).equals(label))
                continue;
            }
            else if (!key.substring(start,
                                    end).equalsIgnoreCase(label))
              continue;
          }
          // Several entries can match one key, so isTab and isLocal accumulate.
          switch (positions[s]) {
            case 'L':
              isLocal = true;
              break;
            case 'T':
              isTab = true;
              break;
            default:
              break;
          }
        }
        // The first matching relabel wins; relabelling to an empty label drops the key below.
        for (t = 0; t < relabelCount; t++) {
          if (exactCases2[t] == '1') {
            if (!key.equals(oldLabels2[t]))
              continue;
          }
          else {
            if (!key.equalsIgnoreCase(oldLabels2[t]))
              continue;
          }
          if (relabelKeys[t] != null) {
            setConditionByKey(relabelKeys[t]);
            relabelKeys[t] = null;
          }

          // replace key label with updated label
          key = updLabels2[t];
          break;
        }
        if (key.length() == 0)
          continue;

        // replace function key descriptions with dynamic variables
        limitRow = utils.toInt(rowNumStr);
        // Applied after relabelling, so a dynamic definition for F1..F24 replaces any relabel.
        if (limitRow > 0 &&
            limitRow < fKeyDynDefns.length &&
            fKeyDynDefns[limitRow] != null)
          key = fKeyDynDefns[limitRow];

        // set tab set value
        if (isTab) {
          v++;
          setValue("*tabset[1].tab[" + v + "]",
                   key);
          executable = buildKeyCommand(rowNumStr,
                                      key, isLocal, action);
          setValue("*tabset[1].tabact[" + v +
                   "]", executable);
          if (isLocal)
            setValue("*tabset[1].tabtip[" +
                     v + "]", urlLabel(key));
        }

        // otherwise add to the menu lists
        else {
          menuKeys[menuCount] = rowNumStr;
          menuOrigLabels[menuCount] = updLabel;
          menuLabels[menuCount] = key;
          menuActions[menuCount] = buildKeyCommand(
              rowNumStr, key, isLocal, action);
          tips[menuCount] = isLocal ? urlLabel(key) : null;
          // menuCount stops at 99, so once the arrays are full, each later item overwrites the
          // last slot.
          if (menuCount < menuKeys.length - 1) {
            menuCount++;
          }
        }

        // if popup and neither tab nor local, set close action
        if (!isTab && !isLocal
            && getInt("*SCREEN.POPLVL") != 0) {

          // F12 is cancel
          if (rowNumStr.equals("12"))
            setValue("*SCREEN.CLOSEACT", "F12");

          // F3 is close
          if (rowNumStr.equals("3")
              && getNonEmpty("*SCREEN.CLOSEACT") ==
              null)
            setValue("*SCREEN.CLOSEACT", "F03");
        }
      }
      if (incExc == '0' && patternAttribute0 != 0 && matchNo > 0) {
        // rescan the pattern without the attribute
        for (offsetCur = 0;
             (offset = layoutSpan(offsetCur, incExc ==
                              '0', pattern, 0,
                              useHidden, (char) patternF,
                              exactRowMatch, (char) patternYes, (
                              char) patternNo, startRowVal,
                              startColVal, endRowVal, endColVal,
                              grabbedKeyBf, grabbedLabelBf,
                              grabbedDesBf)) >= 0;
             offsetCur = offset + (grabbedKeyBf.length()
                                   + (grabbedKeyBf.length() == 0 ? 1 : 0))) {
        }
      }
    }
    // A suite-level CLOSEACT overrides the one derived from the function keys.
    setValue("*SCREEN.CLOSEACT",
             getValueOr(suiteDict + ".CLOSEACT",
                        getValue("*SCREEN.CLOSEACT")));

    // get new menu items from sidebars
    itemPositions = new char[100];
    matchFKeys = new String[100];
    matchEquals = new char[100];
    matchLabels = new String[100];
    itemLabels = new String[100];
    actions = new String[100];
    tips2 = new String[100];
    // Stops at the first entry with neither POSITION nor MATCHFKEY. Unlike the earlier tables, a
    // failed condition still keeps its slot.
    for (s = 1, sideItemCount = 0; sideItemCount < itemPositions.length; sideItemCount++) {
      locLabelDef = suiteDict +
          ".SIDEBARMENU.ADDITEM[" + s + "].";
      itemPositions[sideItemCount] = getCharOr(locLabelDef +
                                 "POSITION", '?');
      matchFKeys[sideItemCount] = getNumberOrNull(locLabelDef +
                                   "MATCHFKEY");
      if (itemPositions[sideItemCount] == '?'
          && matchFKeys[sideItemCount] == null)
        break;

      if (checkConditionByKey(locLabelDef)) {

        // set default add item position to preserve label
        if (itemPositions[sideItemCount] == '?')
          itemPositions[sideItemCount] = '2';

        // set sub item add positions by attributes
        matchEquals[sideItemCount] = getCharOr(
            locLabelDef + "MATCHEQUAL",
            '0');
        matchLabels[sideItemCount] = getNonEmpty(locLabelDef +
            "MATCHLABEL");
        itemLabels[sideItemCount] = getNonEmpty(locLabelDef +
                                            "LABEL");
        actions[sideItemCount] = getValueOrName(locLabelDef +
                                        "ACTION");
        if (actions[sideItemCount] == null) {
          actions[sideItemCount] = getValueOrName(locLabelDef +
              "ACT");
        }
        tips2[sideItemCount] = getNonEmpty(locLabelDef +
            "TIP");
        setConditionByKey(locLabelDef);
      }
      s++;
    }

    // process sidebar match items against function key menu items
    for (p = 0; p < sideItemCount; p++) {
      // Position '0' marks an item already merged or dropped; this pass handles only MATCHEQUAL
      // '0' and '1'.
      if (itemPositions[p] == '0'
          || !(matchEquals[p] == '0' ||
               matchEquals[p] == '1'))
        continue;
      if (matchFKeys[p] != null) {
        // r ends equal to menuCount when no menu item has this key and, if given, this original
        // label.
        for (r = 0; r < menuCount; r++) {
          if (!menuKeys[r].equals(matchFKeys[p]))
            continue;
          if (matchLabels[p] != null) {
            if (!matchLabels[p].equalsIgnoreCase
                (menuOrigLabels[r]))
              continue;
          }
          break;
        }
        // MATCHEQUAL '1' requires a match, so an unmatched item is dropped.
        if (matchEquals[p] == '1' && r >= menuCount) {
          itemPositions[p] = '0';
          continue;
        }

        // save match label data for update
        key = matchFKeys[p];
        pid = actions[p];
        if (key != null && pid != null) {
          // A one-digit key is zero-padded, so "3" gives "F03" and "12" gives "F12". Only
          // three-character names whose action differs are recorded in entries2, as name followed
          // by action.
          executable = "F" + (key.length() == 1 ? "0" : "") + key;
          if ((executable.length() == 3)
              && !pid.equals(executable))
            entries2.addElement
                (executable + pid);
        }
        if (r < menuCount) {
          if (actions[p] == null)
            actions[p] = menuActions[r];
          if (itemLabels[p] == null)
            itemLabels[p] = menuLabels[r];
          if (tips2[p] == null)
            tips2[p] = tips[r];
          // Position '2' merges into the matched menu item in place instead of adding a new one.
          if (itemPositions[p] == '2') {
            itemPositions[p] = '0';
            menuLabels[r] = itemLabels[p];
            menuActions[r] = actions[p];
            tips[r] = tips2[p];
            continue;
          }
          // Other positions clear the matched item's label.
          menuLabels[r] = null;
        }
      }
      if (actions[p] == null) {
        // Defaults: action "ENT" without a key, otherwise "F" plus the unpadded key; the label
        // falls back to the action and the tip to "".
        actions[p] = matchFKeys[p] == null ? "ENT" :
            "F" + matchFKeys[p];
      }
      if (itemLabels[p] == null) {
        itemLabels[p] = actions[p];
      }
      if (tips2[p] == null)
        tips2[p] = "";
    }

    // process sidebar label match items against menu items
    for (r = 0; r < sideItemCount; r++) {
      // MATCHEQUAL '2' matches against current labels, that is, after relabelling.
      if (itemPositions[r] == '0' || matchEquals[r] != '2')
        continue;
      if (matchLabels[r] != null) {
        for (t = 0; t < menuCount; t++) {
          if (!matchLabels[r].equalsIgnoreCase
              (menuLabels[t]))
            continue;
          if (matchFKeys[r] != null) {
            if (!matchFKeys[r].equals(menuKeys[t]))
              continue;
          }
          break;
        }
        if (itemLabels[r] == null)
          itemLabels[r] = matchLabels[r];
        if (t < menuCount) {
          if (itemPositions[r] == '2') {
            menuLabels[t] = itemLabels[r];
            continue;
          }
          actions[r] = menuActions[t];
          tips2[r] = tips[t];
          menuLabels[t] = null;
        }
      }
      if (actions[r] == null) {
        actions[r] = matchFKeys[r] == null ? "ENT" :
            "F" + matchFKeys[r];
      }
      if (itemLabels[r] == null)
        itemLabels[r] = actions[r];
      if (tips2[r] == null)
        tips2[r] = "";
    }

    // sidebar items placed at the top of the menu
    u = 1;
    for (r = 0; r < sideItemCount; r++) {
      if (itemPositions[r] == '1'
          && setMenuItem(1, itemLabels[r],
                         actions[r],
                         tips2[r],
                         u)) {
        u++;
      }
    }

    // sidebar items appended to the body menu list
    for (r = 0; r < sideItemCount; r++) {
      if (itemPositions[r] == '2') {
        menuOrigLabels[menuCount] = matchLabels[r];
        menuLabels[menuCount] = itemLabels[r];
        menuActions[menuCount] = actions[r];
        tips[menuCount] = tips2[r];
        if (menuCount < menuKeys.length - 1) {
          menuCount++;
        }
      }
    }

    // order the body menu items, sorted by key if requested
    sortOrder = new Vector();
    for (t = 0; t < menuCount; t++) {
      key = menuActions[t];
      // Items without an action are left out of the menu.
      if (key != null) {
        // With SORTBODY '1', items are ordered by a zero-padded F-key name, and an item goes after
        // any equal name, so ties keep their original order. Actions such as "F3" or "F3 X" are
        // rewritten in place to "F03" or "F03 X".
        switch(sortBody) {
          case '1':
            if (key.startsWith("F") &&
                (key.length() < 3 ||
                 key.charAt(2) == ' ')) {
              key =
                  key.charAt(0) + "0" +
                  key.substring(1);
              menuActions[t] = key;
            }
            sortBodyLabels[t] = menuActions[t];
            if (!key.startsWith("F")) {
              pid = menuKeys[t];
              if (pid != null &&
                  pid.length() > 0) {
                sortBodyLabels[t] = "F" +
                    (pid.length() == 1 ? "0" : "") +
                    pid;
              }
              else {
                // An LNK action with no menu key sorts by its label's F-key prefix, so a label "F5
                // Links" sorts as "F05".
                if (key.startsWith("LNK")
                    && menuLabels[t].startsWith("F")) {
                  label = menuLabels[t];
                  if (label.length() > 3)
                    label = label.substring(0, 3);
                  if (label.length() > 2
                      && label.charAt(2) == ' ')
                    label = label.substring(0, 2);
                  if (label.length() == 2)
                    label = label.charAt(0) + "0" +
                        label.charAt(1);
                  sortBodyLabels[t] = label;
                }
              }
            }
            key = sortBodyLabels[t];
            for (pos = 0;
                 pos < sortOrder.size() &&
                 sortBodyLabels[( (Integer)
                 sortOrder.elementAt(pos)).
                 intValue()].
                 compareTo(key) <= 0;
                 pos++) {
            }
            break;
          default:
            pos = sortOrder.size();
            break;
        }
        sortOrder.insertElementAt(new Integer(t), pos);
      }
    }
    for (t = 0; t < sortOrder.size(); t++) {
      index = ( (Integer) sortOrder.elementAt(t)).intValue();
      if (setMenuItem(1, menuLabels[index],
                      menuActions[index],
                      tips[index],
                      u))
        u++;
    }
    for (r = 0; r < sideItemCount; r++) {
      if (itemPositions[r] == '3'
          && setMenuItem(1, itemLabels[r], actions[r],
                         tips2[r],
                         u)) {
        u++;
      }
    }

    // use quadrant 4 once menu items were added
    if (u > 1)
      setIntValue("*menu[1].quadrant", 4);

    // count body menu items
    for (r = 1, t = 0; r > 0;) {
      locLabelDef = suiteDict +
          ".BODYMENU.ADDITEM[" + r + "].";
      if (getNonEmpty(locLabelDef +
                      "POSITION") == null)
        break;
      r++;
      t++;
    }

    // set menu body onclick array
    if (t > 0) {
      bodyMenuPositions = new char[t];
      bodyMenuLabels = new String[t];
      bodyMenuActions = new String[t];
      // Entries whose condition fails leave null slots, so index r - 1 stays aligned with
      // ADDITEM[r].
      for (r = 1; r <= t; r++) {
        locLabelDef = suiteDict +
            ".BODYMENU.ADDITEM[" + r + "].";
        if (checkConditionByKey(locLabelDef)) {
          bodyMenuPositions[r - 1] = getCharOr(
              locLabelDef +
              "POSITION",
              '?');
          bodyMenuLabels[r - 1] = getNonEmpty(locLabelDef +
              "LABEL");
          bodyMenuActions[r - 1] = checkKey(
              getNonEmpty(
              locLabelDef + "ACTION"), locLabelDef +
              "ACTION");
          setConditionByKey(locLabelDef);
        }
      }
    }
    // u starts at 1 and never decreases, so this returns true.
    return u > 0;
  }
}
