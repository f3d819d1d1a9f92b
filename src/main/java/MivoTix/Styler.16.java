package MivoTix;

import OblaTro.abljem;
import OblaTro.edge;
import OblaTro.utils;
import OblaTro.web_context;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Rectangle;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

public class Styler {

  // Inner classes

  class StylerCondition {
    String name;
    int index;

    char mode;
    String searchText;
    char searchOp;
    int searchLimit;
    char searchFlag;
    int searchStart, searchEnd, searchMin, searchMax;

    char negated;

    StylerBoolean patternValue;
    Vector subConditions;

    boolean debug = false;

    public StylerBoolean value;

    private boolean evaluating = false;
    private boolean inProgress = false;
    public String label = "";

    StylerCondition(int modelIndex, String modelName) {
      index = modelIndex;
      name = (modelName == null) ? "" : modelName;
      value = new StylerBoolean();
      subConditions = new Vector();
      patternValue = null;

      label = "Condition " + name + " (index=" + index + ")";
      if (debug)
        abljem.log(label + " defined");
    }

    boolean isEvaluating() {
      return evaluating;
    }

    boolean evaluate(String dependant) {
      resolve(dependant);
      return value.result();
    }

    // Settles the value from patterns, sub-conditions or a screen search; a condition
    // that is reached again while it is being resolved is a circular dependency.
    StylerBoolean resolve(String dependant) {
      if (debug)
        abljem.log(label + " used in " + dependant);

      // This check sits outside the try, so it leaves inProgress to the outer call that set it.
      // That outer call's catch then stores false and throws again. A cycle therefore makes every
      // condition along the chain false and fails all the way up.
      if (inProgress)
        throw new StylerConditionException(label + " depends on itself");

      boolean wanted;
      try {
        inProgress = true;

        // A settled value is returned as it stands, so each condition is worked out once and then
        // reused by later callers.
        if (value.isSet()) {
          if (debug)
            abljem.log(label + " is " + value.get());
          return value;
        }

        evaluating = true;
        if (debug)
          abljem.log(label + " being evaluated");

        // The condition is an OR aimed at 'wanted', which is false when negated is '1'. The first
        // source that agrees with 'wanted' ends the search. If none agrees, the result is !wanted.
        wanted = (negated != '1');
        // The value is set to 'wanted' before the sources are tried, so each early return below
        // hands back 'wanted'.
        value.set(wanted);

        if (patternValue != null) {
          boolean b = patternValue.get();
          if (debug)
            abljem.log(label + " from patterns is " + b);

          if (b == wanted) {
            if (debug)
              abljem.log(label + " value set to " + value.get());
            return value;
          }
        }

        Enumeration s = subConditions.elements();
        while (s.hasMoreElements()) {
          // Each entry's index points into conditions. Its get() gives the polarity to test: false
          // means the sub-condition counts when it evaluates false.
          StylerBoolean condition = (StylerBoolean) s.nextElement();

          StylerCondition innerCondition = (StylerCondition) conditions.elementAt(condition.index);

          boolean b = innerCondition.evaluate(label);
          if (debug)
            abljem.log(label + " sub" + innerCondition.label + " is " + b + (condition.get() ? "" : " (want false)"));

          if (!condition.get())
            b = !b;

          if (b == wanted) {
            if (debug)
              abljem.log(label + " value set to " + value.get());
            return value;
          }
        }

        // Mode '1' searches the whole screen body. Mode '2' searches only within the field bounds
        // (fieldStart through endOffset). Any other mode skips the search.
        switch (mode) {
          case '1':
            boolean found = StylerUtils.findPattern(0, false, searchText, searchLimit, '1', searchOp, searchFlag, '0', '0', ' ', searchStart, searchEnd, searchMin, searchMax, null, null, null, rowCount, columns, bodyBytes, bodyMarks, rowCount, columns, -1, -1, rowCount, columns, fields, flagChar) >= 0;
            if (debug)
              abljem.log(label + " before popup search text " + (found ? "" : "not ") + "found");
            if (found == wanted) {
              if (debug)
                abljem.log(label + " value set to " + value.get());
              return value;
            }
            break;
          case '2':
            found = StylerUtils.findPattern(0, false, searchText, searchLimit, '1', searchOp, searchFlag, '0', '0', ' ', searchStart, searchEnd, searchMin, searchMax, null, null, null, rowCount, columns, bodyBytes, bodyMarks, fieldStart, colLimit2, rowOffset, colOffset, endRow, endOffset, fields, flagChar) >= 0;
            if (debug)
              abljem.log(label + " after popup search text " + (found ? "" : "not ") + "found");
            if (found == wanted) {
              if (debug)
                abljem.log(label + " value set to " + value.get());
              return value;
            }
            break;
        }
      } catch (Throwable ex) {
        if (ex instanceof StylerBooleanException || ex instanceof StylerConditionException)
          abljem.log(ex.getMessage());
        else
          ex.printStackTrace();

        // False is stored before the exception goes up, so a failed evaluation is never left at
        // 'wanted'.
        value.set(false);
        throw new StylerConditionException(label + " evaluation failed, set false");
      } finally {
        inProgress = false;
      }

      value.set(!wanted);
      if (debug)
        abljem.log(label + " value set to " + value.get());
      return value;
    }
  }

  class StylerConditionException extends RuntimeException {
    StylerConditionException(String error) {
      super(error);
    }
  }

  // Public fields

  public boolean active = false;

  public jemQuadrantPanel[] quadrantPanels;

  public String caption;
  public String styleName;
  public CommandStatusPanel statusPanel;
  public edge edge;
  public int itemCount;
  public StylerField[] fields;
  public Enhanced enhanced;
  public Vector entries;
  public EmuRangeVector ranges;

  public Vector buttons;

  public Rectangle bounds;
  public String[] bodyMenuActions;
  public byte[] screenData = new byte[Styler.bufferSize2];
  public byte[] attributes = new byte[Styler.bufferSize2];

  // Protected fields

  protected char flagChar;

  // Package-private fields

  int rowCount;
  int columns;

  StylerConditionVector conditions;

  byte[] bodyBytes;
  byte[] bodyMarks;

  int rowOffset, colOffset;
  int endRow, endOffset;
  int fieldStart, colLimit2;

  // Private fields

  private int bufferSize;

  private TipTarget tipTarget;
  private int tipIndex;

  private web_context webContext;
  private String[] labels;

  private int maxMenuLength = 20;

  private static MediaTracker mediaTracker;

  // Private methods

  private void waitForPanels() {
    // One deadline covers every panel load and the final image wait. With maxMenuLength 20 that is
    // 20 * 1000 = 20000 ms in total.
    long endTime = System.currentTimeMillis() + maxMenuLength * 1000;

    for (int y = 0; y < quadrantPanels.length; y++) {
      jemQuadrantPanel panel = quadrantPanels[y];

      // A panel is loaded only from the slot that matches its quadrantIndex, so a panel held in
      // more than one slot is loaded once.
      if (panel == null || panel.quadrantIndex != y)
        continue;

      long time = (endTime - System.currentTimeMillis());
      if (time < 0)
        time = 0;

      panel.loadImages(time);
      panel.resize(panel.getPreferredSize());
    }

    if (endTime - System.currentTimeMillis() < 0) {
      long time = 0;
    }

    long time = endTime - System.currentTimeMillis();
    if (time < 0)
      time = 0;

    waitForImages(time);
  }

  /**
   * Returns true when there is no tracker, and false if the wait is interrupted.
   */
  public static boolean waitForImages(long maxWaitMillis) {
    boolean allLoaded = true;
    if (mediaTracker != null) {
      try {
        allLoaded = mediaTracker.waitForAll(maxWaitMillis);
      } catch (InterruptedException e) {
        allLoaded = false;
      }
    }
    return allLoaded;
  }


  private Image loadImage(URL url) {
    if (url == null)
      return null;

    Image image = null;

    if (webContext == null) {
      abljem.log("getImage but webctx null");
      return null;
    }

    try {
      image = webContext.getImage(url);
    } catch (Throwable ex) {
      abljem.log("Image " + url + " failed: " + ex);
    }

    return image;
  }

  private URL buildUrl(String relativeUrl) {
    if (relativeUrl == null || relativeUrl.equals("") || webContext == null)
      return null;

    return resolveRelative(webContext.getBaseUrl(), relativeUrl);
  }

  private URL resolveRelative(URL baseUrl, String relativeUrl) {
    URL url = null;
    try {
      url = new URL(baseUrl, relativeUrl);
    } catch (Throwable t) {
      abljem.log("Relative URL " + baseUrl + "+" + relativeUrl + " failed: " + t);
    }

    return url;
  }

  // Returns the end of the text starting at startOffset, trailing blanks removed; the text stops at a
  // run of stopSpaceCount blanks, at a change of field mark (if separateFields) or at a mark with all low bits set.
  private static int findSegmentEnd(byte[] bytes, byte[] marks, int startOffset, int searchEnd, int stopSpaceCount, boolean separateFields) {
    int segmentEnd = searchEnd;
    int markIndex = 0;
    byte currentMark;
    int spaceRun = 0;

    for (int i = startOffset; i < searchEnd; i++) {
      byte charByte = bytes[i];
      currentMark = marks[i];

      // The blank-run rule is checked before the mark rules at the same position.
      if (stopSpaceCount > 0) {
        if (charByte == (byte) ' ')
          spaceRun++;
        else
          spaceRun = 0;

        if (spaceRun == stopSpaceCount) {
          segmentEnd = i;
          break;
        }
      }

      if (separateFields) {
        // The first nonzero mark fixes the field. A later, different nonzero mark ends the text.
        // Zero marks never end it.
        if (markIndex == 0 && currentMark != 0)
          markIndex = currentMark;

        if (markIndex != 0 && currentMark != 0 && markIndex != currentMark) {
          segmentEnd = i;
          break;
        }
      }

      if ((currentMark & 7) == 7) {
        segmentEnd = i;
        break;
      }

    }

    // Trimming never goes below startOffset + 1, so one leading byte is kept even when it is
    // blank. An empty range gives startOffset.
    while (--segmentEnd > startOffset && bytes[segmentEnd] == ' ')
      ;
    segmentEnd++;

    return segmentEnd;
  }

  /**
   * length is used as the exclusive end index, not as a count from startOffset. Specs other than
   * '1' to '4' leave the buffer unchanged.
   */
  private static void changeByteCase(byte[] buffer, int startOffset, int length, char spec) {
    switch (spec) {
      case '1':
        for (int i = startOffset; i < length; i++) {
          buffer[i] = (byte) Character.toUpperCase((char) buffer[i]);
        }
        break;
      case '2':
        for (int i = startOffset; i < length; i++) {
          buffer[i] = (byte) Character.toLowerCase((char) buffer[i]);
        }
        break;
      case '3':
        // This writes buffer[startOffset] even when the range is empty.
        buffer[startOffset] = (byte) Character.toUpperCase((char) buffer[startOffset]);
        for (int i = startOffset + 1; i < length; i++) {
          buffer[i] = (byte) Character.toLowerCase((char) buffer[i]);
        }
        break;
      case '4':  // Title Case
        boolean isFirstChar = true;
        for (int i = startOffset; i < length; i++) {
          if (isFirstChar)
            buffer[i] = (byte) Character.toUpperCase((char) buffer[i]);
          else
            buffer[i] = (byte) Character.toLowerCase((char) buffer[i]);
          // Only a blank starts a new word. "jean-luc" becomes "Jean-luc".
          isFirstChar = (buffer[i] == ' ');
        }
        break;
    }
  }

  private static String changeCase(String input, char spec) {
    if (input == null)
      return null;

    switch (spec) {
      case '1':
        return input.toUpperCase();
      case '2':
        return input.toLowerCase();
      case '3':
        // A one-character string is simply uppercased, and an empty one is returned as is.
        switch (input.length()) {
          case 0:
            return input;
          case 1:
            return input.toUpperCase();
          default:
            char firstChar = input.charAt(0);
            String remainder = input.substring(1);

            return String.valueOf(Character.toUpperCase(firstChar)) + remainder.toLowerCase();
        }
      case '4':  // Title Case
        boolean isFirstChar = true;
        char[] chars = input.toCharArray();
        for (int i = 0; i < chars.length; i++) {
          if (isFirstChar)
            chars[i] = Character.toUpperCase(chars[i]);
          else
            chars[i] = Character.toLowerCase(chars[i]);
          // Example: "hELLO wORLD" becomes "Hello World".
          isFirstChar = (chars[i] == ' ');
        }
        return new String(chars);
    }

    return input;
  }

  private int measureSpan(int startRow, int startCol, int searchDistance, int limitRow, int limitOffset) {
    return StylerUtils.findBoundedIndex(startRow, startCol, searchDistance, limitRow, limitOffset, rowCount, columns, screenData, attributes, fieldStart, colLimit2, rowOffset, colOffset, endRow, endOffset);
  }

  private int layoutSpan(int searchStart, boolean searchForward, String mandatoryText, int startRow, char stopRule1, char stopRule2, char stopRule3, char stopRule4, char gapRule, int startRuleValue, int endRuleValue, int adjustment1, int adjustment2, StringBuffer capturedText, StringBuffer before, StringBuffer after) {
    return StylerUtils.findPattern(
      searchStart, searchForward, mandatoryText, startRow,
      stopRule1, stopRule2, stopRule3, stopRule4, gapRule,
      ' ',
      startRuleValue, endRuleValue, adjustment1, adjustment2,
      capturedText, before, after,
      rowCount, columns,
      screenData, attributes,
      fieldStart, colLimit2, rowOffset, colOffset, endRow, endOffset,
      fields, flagChar);
  }

  private int layoutSpanWithSeparator(int searchStart, boolean searchForward, String mandatoryText, int startRow, char stopRule1, char stopRule2, char stopRule3, char stopRule4, char gapRule, char separatorRule, int startRuleValue, int endRuleValue, int adjustment1, int adjustment2, StringBuffer capturedText, StringBuffer before, StringBuffer after) {
    return StylerUtils.findPattern(
      searchStart, searchForward, mandatoryText, startRow,
      stopRule1, stopRule2, stopRule3, stopRule4, gapRule,
      separatorRule,
      startRuleValue, endRuleValue, adjustment1, adjustment2,
      capturedText, before, after,
      rowCount, columns,
      screenData, attributes,
      fieldStart, colLimit2, rowOffset, colOffset, endRow, endOffset,
      fields, flagChar);
  }

  private void markRange(int searchStart, StringBuffer text) {
    if (text == null)
      return;

    // Blanks the span the captured text covered, starting at searchStart. A null text leaves the
    // screen unchanged.
    StylerUtils.blankRange(searchStart, searchStart + text.length(), screenData, attributes, columns, flagChar);
  }

  private void setConditionByKey(String keydot) {
    if (keydot == null) {
      abljem.log("keydotSetCondition null ignored");
      return;
    }

    // The key is suffixed here, so the log below strips "SETCND" again to show the caller's key.
    keydot += "SETCND";
    int conditionIndex = getInt(keydot);
    // Zero means no condition is named. Slot 0 is never set, so valid indexes run from 1 to size -
    // 1.
    if (conditionIndex == 0)
      return;

    if (conditionIndex < 1 || conditionIndex >= conditions.size()) {
      abljem.log(keydot + "=" + conditionIndex + " index not valid, ignored");
      return;
    }

    try {
      StylerCondition c = (StylerCondition) conditions.elementAt(conditionIndex);
      StylerBoolean pattern = c.patternValue;
      // A condition that is already evaluated keeps its value. Only the pattern flag changes,
      // which affects later resolutions that have not been settled.
      if (c.isEvaluating()) {
        abljem.log("Condition " + c.name + " left " + c.value.get() + ", already used before attempted set by " + keydot + "=" + conditionIndex);
      }
      if (pattern != null) {
        if (c.debug)
          abljem.log(c.label + " pattern match set from " + keydot.substring(0, keydot.length() - "SETCND".length()));
        // Marks the pattern source true. On the next resolve that agrees with a non-negated
        // condition.
        pattern.set(true);
      } else
        abljem.log("Condition " + c.name + " cannot be set from patterns, attempted by " + keydot + "=" + conditionIndex);

    } catch (Throwable ex) {
      if (ex instanceof StylerConditionException)
        abljem.log(ex.getMessage());
      else
        ex.printStackTrace();
      abljem.log(keydot + "=" + conditionIndex + " setting failed");
    }
  }

  private boolean checkConditionByKey(String keydot) {
    if (keydot == null) {
      abljem.log("keydotConditionOk null treated as true");
      return true;
    }

    // Reads <key>IF.INDEX and <key>IF.TRUEFALSE, with the expected result defaulting to true.
    String keydotIf = keydot + "IF.";
    String indexKey = keydotIf + "INDEX";
    int conditionIndex = getInt(indexKey);
    String trueFalseKey = keydotIf + "TRUEFALSE";
    boolean wanted = getBoolean(trueFalseKey, true);

    return evaluateConditionIndex(conditionIndex, wanted, keydot, indexKey);
  }

  private boolean evaluateConditionName(String formattedName, boolean wantedValue, String dependant, String keydot) {
    if (formattedName == null || formattedName.length() < 1) {
      abljem.log(dependant + " No condition, treated as condition not met");
      return false;
    }

    char firstChar = formattedName.charAt(0);
    // A leading digit means the name is taken as an index. Otherwise the first case-insensitive
    // name match is used, and that search includes slot 0.
    if (firstChar >= '0' && firstChar <= '9') {
      int conditionIndex = utils.parseInt(formattedName);

      return evaluateConditionIndex(conditionIndex, wantedValue, dependant, keydot);
    }

    for (int i = 0; i < conditions.size(); i++) {
      StylerCondition c = (StylerCondition) conditions.elementAt(i);

      if (c.name.equalsIgnoreCase(formattedName))
        return evaluateConditionIndex(i, wantedValue, dependant, keydot);
    }

    abljem.log(dependant + " No condition named \"" + formattedName + "\" found, treated as condition not met");
    return false;
  }

  private boolean evaluateConditionIndex(int conditionIndex, boolean wantedValue, String dependant, String keydot) {
    boolean met;

    // Index 0 means no condition applies and counts as met, without evaluating anything.
    if (conditionIndex == 0) {
      return true;
    }

    if (conditionIndex < 1 || conditionIndex >= conditions.size()) {
      abljem.log(keydot + "=" + conditionIndex + " index not valid, treated as condition not met");
      return false;
    }

    try {
      met = (((StylerCondition) conditions.elementAt(conditionIndex)).evaluate(dependant) == wantedValue);
    } catch (Throwable t) {
      if (t instanceof StylerConditionException)
        abljem.log(t.getMessage());
      else
        t.printStackTrace();
      abljem.log(keydot + "=" + conditionIndex + " evaluation failed, treated as condition not met");
      met = false;
    }
    return met;
  }

  class StylerConditionVector extends Vector {
    public void addCondition(StylerCondition a) {
      super.addElement(a);
    }
  }
}
