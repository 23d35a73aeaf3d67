/*
 * Runs a small game shell on a Nokia FullCanvas. A game thread loop latches keys, dispatches
 * soft-key commands and switches screens through a history stack. It then ticks and repaints the
 * current screen, services queued sound requests and waits out the rest of an 80 ms frame. Screens
 * are negative ids handled by switch statements in enterScreen, tickScreen, drawScreen, exitScreen
 * and handleCommand; here they cover a start menu, a two-option dialog, a scrolling text page and
 * a stop state. Page text goes through a two-pass layout that splits tagged text into items and
 * then into lines for drawScrollText, while static fields carry state between the key callbacks,
 * paint and the loop, and resources come from packed files read through openResource and the
 * DataInputStream helpers.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Serves as both the canvas and the Runnable of its game thread; instance and midlet are static so
 * the static helpers can reach them.
 */
public class GameCanvas extends FullCanvas implements Runnable {
   /**
    * Bit mask of keys currently down, kept by the key callbacks: 1 to 512 are digits 0 to 9, 1024
    * star, 2048 pound, and 4096, 8192, 16384, 32768 and 65536 are up, left, right, down and fire.
    */
   public static int keysHeld = 0;
   /**
    * Snapshot of keysHeld taken by latchKeys each frame; keysOlder keeps the snapshot before it,
    * so the pair yields per-frame press and release edges.
    */
   public static int keysPrev = 0;
   public static int keysOlder = 0;
   /**
    * Set only at the end of a completed layoutText; drawScrollText draws nothing until then.
    */
   private boolean layoutReady;
   /**
    * One row per layout item: [0] text position, [1] kind (0 break, 1 word, 2 tag), [2] length in
    * characters, and for tags [3] style kind and [4] its argument.
    */
   private int[][] layoutItems;
   /**
    * One row per line: [0] start position, [1] end position, [2] height in pixels, [3] 1 for an
    * empty line made by a break, and [4] to [7] the widths of the segments separated by alignment
    * tags.
    */
   private int[][] layoutLines;
   private String text;
   private BitmapFont[] fonts;
   /**
    * Table sizes; resetState zeroes them so the next layoutText starts at 200 items and 50 lines,
    * and addItem and addLine double them when full.
    */
   private int itemCapacity;
   private int lineCapacity;
   private int itemCount;
   private int lineCount;
   private int scanPos;
   /**
    * Index of the top visible line; scrollUp and scrollDown move it and drawScrollText starts
    * drawing from it.
    */
   private int firstLine;
   /**
    * Set by drawScrollText when lines remain below the box and read by scrollDown, so scrolling
    * down needs at least one draw first.
    */
   private boolean moreBelow;
   private int halfLineHeight;
   private int alignMode;
   private int textColor;
   private int fontIndex;
   /**
    * cmdIndex is the item index of the current style tag while drawing, and cmdScan the item index
    * where findNextStyle resumes its search.
    */
   private int cmdIndex;
   private int cmdScan;
   /**
    * Earliest time in ms at which scrollUp or scrollDown acts again; -1 lets the first scroll act
    * at once.
    */
   private long nextTickMillis;
   private int tokenType;
   private int tokenArg;
   private int pauseTicks;
   /**
    * Count of alignment segments passed on the current line; 4 + tabCount is the column used in a
    * line row, both in layout and in drawing.
    */
   private int tabCount;
   /**
    * Horizontal advance and minimum line height given to style kind 4 items; layoutText resets
    * both to 0.
    */
   public int tabOffset;
   public int tabExtent;
   public int markerColor;
   public boolean scrollChanged;
   public int wrapWidth;
   public int boxHeight;
   /**
    * soundCommand holds a pending 7 (mute), 8 (unmute) or 9 (stop); soundRequest 1 asks
    * processSoundRequest to play soundRequestId, with soundLoop choosing repetition.
    */
   public static int soundCommand;
   public static int soundRequest;
   public static int soundRequestId;
   public static boolean soundLoop;
   /**
    * Id and loop flag of the sound last started; they survive muting so unmuting can restart the
    * same sound.
    */
   public static int soundCurrentId;
   public static boolean soundLooping;
   public static boolean soundDisabled;
   public static boolean soundActive;
   public static Sound sound;
   /**
    * Command picked by a soft key and consumed by handleCommand on the game thread; it stays set
    * while the current screen does not handle it.
    */
   public static Command selectedCommand;
   public static Displayable pendingScreen;
   public static StealthMidlet midlet;
   public static GameCanvas instance;
   public static int[] menuItems = new int[16];
   public static int menuCount;
   public static int menuSelection;
   /**
    * Shared scratch buffer for dialog options and page text; each user clears it with setLength(0)
    * first.
    */
   public static StringBuffer textBuffer = new StringBuffer();
   public static long nowMillis;
   /**
    * needRedraw asks paint to redraw the soft-key bar; repaintNext becomes repaintAll on the next
    * paint (redraw everything), and redrawRequested becomes repaintContent (redraw only the
    * changing parts).
    */
   public static boolean needRedraw;
   public static boolean repaintAll;
   public static boolean repaintContent;
   public static boolean repaintNext;
   public static boolean redrawRequested;
   public static Graphics screenGraphics;
   public static int menuIndex;
   /**
    * Set by the start menu's left soft key; tickScreen then treats it like a fire press.
    */
   public static boolean inputWaiting;
   public static BitmapFont smallFont;
   private int[] menuOrder;
   private String[] menuLabels;
   private int[] menuKeys;
   private String[][] menuTexts;
   private String[][] dialogTexts;
   public static String[] texts;
   /**
    * Canvas width, height above the soft-key bar, and the centred view of at most 128 by 128 at
    * offsetX, offsetY that screens draw into.
    */
   public static int canvasWidth;
   public static int screenHeight;
   public static int viewWidth;
   public static int viewHeight;
   public static int offsetX;
   public static int offsetY;
   /**
    * Stack of clip rectangles as x, y, width, height; resetClip leaves one entry covering the area
    * above the soft-key bar.
    */
   private static int[][] clipRects;
   private static int clipIndex;
   public static boolean hidden;
   /**
    * reloadPending asks the loop to stop sound, clear keys and call cleanup once; while it is set
    * hideNotify does not mark the canvas hidden.
    */
   public boolean reloadPending;
   public boolean suspended;
   public boolean running;
   // reference time and the 60-day span outside of which the key sequence is ignored
   private static final long TIME_REF = 1123258678000L;
   private static final long TIME_EXPIRE = 5184000000L;
   /**
    * Start times of the current and previous frame, kept by throttleFrame.
    */
   private static long frameStartMillis;
   private static long lastFrameMillis;
   /**
    * Screen to switch to at the start of the next loop pass, or -1 when none is pending.
    */
   public static int nextScreen;
   public static int previousState;
   public static boolean pauseRequested;
   public static long currentTime;
   public static long lastUpdateTime;
   public static int currentScreen;
   public static int stateTicks;
   /**
    * Ms since the last goToState, advanced by 80 each frame.
    */
   public static int elapsedMillis;
   /**
    * Screen history: index 0 is never written, and entries 1 to historyDepth hold visited screens,
    * at most 15.
    */
   public static int[] screenStack;
   public static int historyDepth;
   /**
    * Set by goBack and goToState so the next paint blanks the whole canvas before the new screen
    * is entered.
    */
   public static boolean clearPending;
   /**
    * Screen that handleBack opens when the dialog's second option is confirmed.
    */
   public int returnScreen;
   public BitmapFont dialogFont;
   public BitmapFont headerFont;
   /**
    * The Command objects behind setSoftKey: slot 0 for the left key, slot 1 for the right.
    */
   private Command[] softKeys;
   public static BitmapFont defaultFont;
   /**
    * Commands shown on the soft-key bar, [0] left and [1] right, filled by addCommand according to
    * command type.
    */
   public static Command[] softKeyCommands = new Command[3];
   /**
    * Stream the read helpers pull from; the constructor points it at /arrays.st.
    */
   public static DataInputStream dataStream;
   /**
    * Offset and size of the last entry that openResource read from a packed file header.
    */
   public static int resourceOffset;
   public static int resourceSize;
   /**
    * Key codes to press in order; loaded as the last array of /arrays.st.
    */
   private static int[] cheatSequence;
   private int cheatIndex;
   /**
    * Set by run when the clock lies outside the allowed window; it stops checkCheat from running.
    */
   private boolean expired;
   /**
    * Set when the sequence completes; paint then fills the canvas white for one frame.
    */
   private boolean cheatFlash;
   public static boolean cheatActive;

   /**
    * Clears all three masks so no press or release edge carries over.
    */
   public static final void clearKeys() {
      keysHeld = 0;
      keysPrev = 0;
      keysOlder = 0;
   }

   // soft keys select commands, digits and game actions set key bits
   public final void onKeyDown(int key) {
      // Codes -6 and 6 select the left command and -7 and 7 the right one, setting no key bit;
      // codes that are not key constants go to getGameAction, and actions other than the five
      // handled ones are ignored.
      switch(key) {
      case -7:
      case 7:
         selectRightCommand();
         return;
      case -6:
      case 6:
         selectLeftCommand();
         return;
      case KEY_POUND:
         setKeyBit(2048);
         return;
      case KEY_STAR:
         setKeyBit(1024);
         return;
      case KEY_NUM0:
         setKeyBit(1);
         return;
      case KEY_NUM1:
         setKeyBit(2);
         return;
      case KEY_NUM2:
         setKeyBit(4);
         return;
      case KEY_NUM3:
         setKeyBit(8);
         return;
      case KEY_NUM4:
         setKeyBit(16);
         return;
      case KEY_NUM5:
         setKeyBit(32);
         return;
      case KEY_NUM6:
         setKeyBit(64);
         return;
      case KEY_NUM7:
         setKeyBit(128);
         return;
      case KEY_NUM8:
         setKeyBit(256);
         return;
      case KEY_NUM9:
         setKeyBit(512);
         return;
      default:
         try {
            // getGameAction throws for codes with no action; the trace is printed and the key
            // ignored.
            switch(this.getGameAction(key)) {
            case UP:
               setKeyBit(4096);
               break;
            case LEFT:
               setKeyBit(8192);
               break;
            case 3:
            case 4:
            case 7:
            default:
               return;
            case RIGHT:
               setKeyBit(16384);
               break;
            case DOWN:
               setKeyBit(32768);
               break;
            case FIRE:
               setKeyBit(65536);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Clears the bit that onKeyDown set for the same code; soft keys set no bit, so their release
    * does nothing here.
    */
   public final void onKeyUp(int key) {
      switch(key) {
      case KEY_POUND:
         clearKeyBit(2048);
         return;
      case KEY_STAR:
         clearKeyBit(1024);
         return;
      case KEY_NUM0:
         clearKeyBit(1);
         return;
      case KEY_NUM1:
         clearKeyBit(2);
         return;
      case KEY_NUM2:
         clearKeyBit(4);
         return;
      case KEY_NUM3:
         clearKeyBit(8);
         return;
      case KEY_NUM4:
         clearKeyBit(16);
         return;
      case KEY_NUM5:
         clearKeyBit(32);
         return;
      case KEY_NUM6:
         clearKeyBit(64);
         return;
      case KEY_NUM7:
         clearKeyBit(128);
         return;
      case KEY_NUM8:
         clearKeyBit(256);
         return;
      case KEY_NUM9:
         clearKeyBit(512);
         return;
      default:
         try {
            switch(this.getGameAction(key)) {
            case UP:
               clearKeyBit(4096);
               break;
            case LEFT:
               clearKeyBit(8192);
               break;
            case 3:
            case 4:
            case 7:
            default:
               return;
            case RIGHT:
               clearKeyBit(16384);
               break;
            case DOWN:
               clearKeyBit(32768);
               break;
            case FIRE:
               clearKeyBit(65536);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

      }
   }

   public static final void setKeyBit(int key) {
      keysHeld |= key;
   }

   public static final void clearKeyBit(int key) {
      keysHeld &= ~key;
   }

   /**
    * Called once per frame before the command and screen logic, so every check in that frame sees
    * one snapshot even if callbacks change keysHeld meanwhile. Example: fire held for three frames
    * makes isKeyPressed true on the first only and isKeyHeld true on all three.
    */
   public final void latchKeys() {
      keysOlder = keysPrev;
      keysPrev = keysHeld;
   }

   /**
    * True only on the first latched frame where any bit of the mask is down; a mask such as 65568
    * covers both fire and 5.
    */
   public static final boolean isKeyPressed(int key) {
      return (keysPrev & ~keysOlder & key) != 0;
   }

   /**
    * True on the first latched frame after a bit of the mask went up.
    */
   public static final boolean isKeyReleased(int key) {
      return (~keysPrev & keysOlder & key) != 0;
   }

   public static final boolean isKeyHeld(int key) {
      return (keysPrev & key) != 0;
   }

   /**
    * Returns the layout tables to their first sizes and allows an immediate scroll; the
    * constructor calls it once.
    */
   private void resetState() {
      this.layoutReady = false;
      this.itemCapacity = 0;
      this.lineCapacity = 0;
      this.nextTickMillis = -1L;
   }

   /**
    * Lays out with one font, so any <fN> tag in the text must use index 0.
    */
   public final void setScrollText(String string, BitmapFont font, int width, int height) {
      BitmapFont[] internalFonts = new BitmapFont[1];
      internalFonts[0] = font;
      this.layoutText(string, internalFonts, width, height);
   }

   // splits the text into items (breaks, words, <..> tags) and then into lines that fit the box
   public final void layoutText(String text, BitmapFont[] fonts, int boxWidth, int boxHeight) {
      // Old tables are dropped first; after the first call the capacities keep the size earlier
      // layouts grew to.
      this.clearLayout();
      if(this.itemCapacity == 0 && this.lineCapacity == 0) {
         this.itemCapacity = 200;
         this.lineCapacity = 50;
      }

      this.boxHeight = boxHeight;
      this.wrapWidth = boxWidth;
      this.fonts = fonts;
      this.scrollChanged = true;
      this.layoutItems = new int[this.itemCapacity][5];
      this.layoutLines = new int[this.lineCapacity][8];
      this.itemCount = 0;
      this.lineCount = 0;
      this.cmdIndex = 0;
      this.tabOffset = 0;
      this.tabExtent = 0;
      this.fontIndex = 0;
      this.pauseTicks = 0;
      this.tokenType = 0;
      this.tokenArg = 0;
      this.tabCount = 0;
      this.scanPos = 0;
      this.firstLine = 0;
      this.moreBelow = false;
      // Colour of the scroll arrows, as 0xRRGGBB red.
      this.markerColor = 16711680;
      // Half the base font height, used as arrow size and as the margin above and below the lines.
      this.halfLineHeight = fonts[0].getHeight() / 2;
      this.text = text;
      int length = this.text.length();
      int wordLen = 0;
      boolean inWord = false;
      this.scanPos = 0;

      // First pass: each character either ends the current word, opens a break or tag item, or
      // extends a word. scanPos is left on the last character consumed because the increment at
      // the loop's end moves past it.
      while(this.scanPos < length) {
         char ch;
         if((ch = this.text.charAt(this.scanPos)) == '\n') {
            if(inWord) {
               inWord = false;
               this.endItem(wordLen);
               wordLen = 0;
            }

            // A line feed is a break item of length 1 and never joins a word.
            if(!this.addItem(this.scanPos, 0)) {
               return;
            }

            this.endItem(1);
         } else if(ch == '<') {
            if(inWord) {
               inWord = false;
               this.endItem(wordLen);
            }

            if(!this.addItem(this.scanPos, 2)) {
               return;
            }

            char tag;
            int tagSize;
            // For "<ac>" scanPos now sits on 'a', and the next read takes the alignment letter.
            if((tag = this.text.charAt(++this.scanPos)) == 'a') {
               // <al>, <ar>, <ac>: alignment
               char tabAlign = this.text.charAt(++this.scanPos);
               this.tokenType = 2;
               if(tabAlign == 'l') {
                  // The alignment values equal Graphics.LEFT (4), RIGHT (8) and HCENTER (1).
                  this.tokenArg = 4;
               } else if(tabAlign == 'r') {
                  this.tokenArg = 8;
               } else if(tabAlign == 'c') {
                  this.tokenArg = 1;
               }

               this.setItemStyle(this.tokenType, this.tokenArg);
               tagSize = 4;
            } else if(tag == 'w') {
               // <wl>: wrap by letters, otherwise by words
               char wrapMode = this.text.charAt(++this.scanPos);
               this.tokenType = 5;
               if(wrapMode == 'l') {
                  this.tokenArg = 0;
               } else {
                  this.tokenArg = 1;
               }

               this.setItemStyle(this.tokenType, this.tokenArg);
               tagSize = 4;
            } else if(tag != 'c' && tag != 'f' && tag != 'd') {
               tagSize = 2;

               while(this.text.charAt(this.scanPos) != '>') {
                  ++this.scanPos;
                  ++tagSize;
               }

               // Steps back one so the shared increment below lands on '>' as in the other tag
               // branches.
               --this.scanPos;
               this.setItemStyle(6, 0);
            } else {
               // <cRRGGBB> colour in hex, <fN> font, <dN> delay
               if(tag == 'c') {
                  this.tokenType = 1;
               } else if(tag == 'd') {
                  this.tokenType = 4;
               } else {
                  this.tokenType = 3;
               }

               ++this.scanPos;
               int digits;
               for(digits = 0; this.text.charAt(this.scanPos + digits) != '>'; ++digits) {
               }

               // Colour digits are read as hexadecimal and the others as decimal. For example
               // "<c00FF00>" has 6 digits, giving argument 65280 and tag size 9, and "<d5>" gives
               // 5 with size 4.
               this.tokenArg = Integer.parseInt(this.text.substring(this.scanPos, this.scanPos + digits), tag == 'c'?16:10);
               this.scanPos += digits - 1;
               this.setItemStyle(this.tokenType, this.tokenArg);
               tagSize = digits + 3;
            }

            // Moves onto '>'; the loop increment then steps past the tag. The stored size covers
            // the whole tag so drawing can skip its characters.
            ++this.scanPos;
            this.endItem(tagSize);
            // A word cut by a tag was closed above, so text after the tag starts a new word item.
            wordLen = 0;
         } else if(ch <= ' ' && (ch != ' ' || this.scanPos == 0 || this.text.charAt(this.scanPos - 1) != ' ')) {
            if(wordLen > 0) {
               inWord = false;
               if(ch == ' ') {
                  ++wordLen;
               }

               this.endItem(wordLen);
               wordLen = 0;
            }
         } else if(ch == '\\' && this.scanPos + 1 < length && this.text.charAt(this.scanPos + 1) == 'n') {
            if(inWord) {
               inWord = false;
               this.endItem(wordLen);
               wordLen = 0;
            }

            if(!this.addItem(this.scanPos, 0)) {
               return;
            }

            this.endItem(2);
            ++this.scanPos;
         } else if(inWord) {
            ++wordLen;
         } else {
            inWord = true;
            wordLen = 1;
            // A new word item records its start only; endItem fills in its length when the word
            // closes.
            if(!this.addItem(this.scanPos, 1)) {
               return;
            }
         }

         ++this.scanPos;
      }

      // Text that ends inside a word closes that word here.
      if(inWord) {
         this.endItem(wordLen);
      }

      // Second pass: walks the items while tracking the width and height of the line being built,
      // closing it at breaks and where the next word would not fit.
      boolean wholeWords = true;
      int wordWidth = 0;
      this.layoutLines[this.lineCount][0] = 0;
      this.layoutLines[this.lineCount][3] = 0;
      int lineWidth = 0;
      int lineHeight = this.fonts[0].getHeight();
      boolean hasControl = false;

      int k;
      for(k = 0; k < this.itemCount; ++k) {
         int type = this.layoutItems[k][1];
         int itemPos = this.layoutItems[k][0];
         int itemWidth = this.layoutItems[k][2];
         // Tag items only change layout state: kind 5 switches word or letter wrapping, kind 2
         // closes an alignment segment, and kind 3 changes the font and can raise the line height;
         // other kinds only set hasControl.
         if(type == 2) {
            int itemArg = this.layoutItems[k][3];
            int value = this.layoutItems[k][4];
            if(itemArg == 5) {
               wholeWords = value == 1;
            } else if(itemArg == 4) {
               // Kind 4 items advance the line by tabOffset and may raise its height to tabExtent.
               // drawScrollText applies the same offset.
               lineWidth += this.tabOffset;
               lineHeight = this.tabExtent > lineHeight?this.tabExtent:lineHeight;
            } else if(itemArg == 2) {
               // The new segment's width is the line width so far minus the earlier segments; tags
               // at widths 30 and 70 store 30 and then 40.
               int delta = lineWidth;

               for(int l = 0; l < this.tabCount; ++l) {
                  delta -= this.layoutLines[this.lineCount][4 + l];
               }

               this.layoutLines[this.lineCount][4 + this.tabCount] = delta;
               ++this.tabCount;
            } else if(itemArg == 3) {
               this.fontIndex = value;
               lineHeight = this.fonts[this.fontIndex].getHeight() > lineHeight?this.fonts[this.fontIndex].getHeight():lineHeight;
            }

            // Marks that the line holds a tag, so a following break makes a normal line rather
            // than an empty flagged one.
            hasControl = true;
         } else {
            if(type == 1) {
               // Word width uses the font active at this point of the text.
               wordWidth = this.fonts[this.fontIndex].getSubstringWidth(this.text, itemPos, this.layoutItems[k][2]);
            }

            if(type == 0) {
               // A break with nothing before it on the line makes an empty line flagged 1, one
               // fonts[0] line high. drawScrollText draws no text for such a line.
               if(lineWidth <= 0 && !hasControl) {
                  this.layoutLines[this.lineCount][0] = itemPos;
                  if(!this.addLine(1, 0, this.fonts[0].getHeight(), itemPos + itemWidth, itemPos + itemWidth)) {
                     return;
                  }
               } else if(!this.addLine(0, lineWidth, lineHeight, this.layoutItems[k - 1][0] + this.layoutItems[k - 1][2], itemPos + itemWidth)) {
                  return;
               }

               hasControl = false;
               lineWidth = 0;
               // The next line starts at the current font's height and may grow through font tags.
               lineHeight = this.fonts[this.fontIndex].getHeight();
            } else if(!wholeWords && lineWidth + wordWidth >= this.wrapWidth - 2 || wordWidth >= this.wrapWidth - 2) {
               // break the word between letters
               for(int charIdx = 0; charIdx < itemWidth; ++charIdx) {
                  int charWidth = this.fonts[this.fontIndex].getSubstringWidth(this.text, itemPos + charIdx, 1);
                  if(lineWidth + charWidth > this.wrapWidth - 2) {
                     if(!this.addLine(0, lineWidth, lineHeight, itemPos + charIdx, itemPos + charIdx)) {
                        return;
                     }

                     hasControl = false;
                     lineWidth = charWidth;
                     lineHeight = this.fonts[this.fontIndex].getHeight();
                  } else {
                     lineWidth += charWidth;
                  }
               }
            } else if(lineWidth + this.fonts[this.fontIndex].getSubstringWidth(this.text, itemPos, itemWidth) < this.wrapWidth - 2) {
               lineWidth += wordWidth;
            } else {
               // Otherwise the line closes before this word and the word opens the next line.
               if(!this.addLine(0, lineWidth, lineHeight, itemPos, itemPos)) {
                  return;
               }

               lineWidth = this.fonts[this.fontIndex].getSubstringWidth(this.text, itemPos, itemWidth);
               hasControl = false;
               lineHeight = this.fonts[this.fontIndex].getHeight();
            }
         }
      }

      // Closes the last line in the same way as addLine, ending at the end of the last item.
      this.layoutLines[this.lineCount][3] = 0;
      int delta = lineWidth;

      for(int l = 0; l < this.tabCount; ++l) {
         delta -= this.layoutLines[this.lineCount][4 + l];
      }

      this.layoutLines[this.lineCount][4 + this.tabCount] = delta;
      this.layoutLines[this.lineCount][2] = lineHeight;
      this.layoutLines[this.lineCount++][1] = this.layoutItems[k - 1][0] + this.layoutItems[k - 1][2];
      this.layoutReady = true;
   }

   /**
    * Opens a row for an item starting at pos; the caller closes it with endItem. A full table
    * doubles, so the 201st item grows it from 200 to 400 rows. It always returns true.
    */
   private boolean addItem(int pos, int type) {
      if(this.itemCount == this.itemCapacity) {
         this.itemCapacity *= 2;
         int[][] items = new int[this.itemCapacity][5];

         for(int line = 0; line < this.itemCount; ++line) {
            for(int i = 0; i < 5; ++i) {
               items[line][i] = this.layoutItems[line][i];
            }
         }

         this.layoutItems = null;
         System.gc();
         this.layoutItems = items;
      }

      this.layoutItems[this.itemCount][0] = pos;
      this.layoutItems[this.itemCount][1] = type;
      return true;
   }

   /**
    * Writes the style kind and argument into the open item, which addItem has created and endItem
    * has not yet closed.
    */
   private void setItemStyle(int itemType, int itemArg) {
      this.layoutItems[this.itemCount][3] = itemType;
      this.layoutItems[this.itemCount][4] = itemArg;
   }

   /**
    * Stores the open item's length and advances itemCount, which closes it.
    */
   private void endItem(int item) {
      this.layoutItems[this.itemCount++][2] = item;
   }

   /**
    * Closes the current line with its flag, width, height and end position, then opens the next
    * one at textPos. The last segment width is the width minus segments recorded by alignment
    * tags, so width 90 after one segment of 30 stores 60 in column 5.
    */
   private boolean addLine(int wordWrap, int width, int height, int delim, int textPos) {
      this.layoutLines[this.lineCount][3] = wordWrap;
      int delta = width;

      for(int i = 0; i < this.tabCount; ++i) {
         delta -= this.layoutLines[this.lineCount][4 + i];
      }

      this.layoutLines[this.lineCount][4 + this.tabCount] = delta;
      this.layoutLines[this.lineCount][2] = height;
      this.layoutLines[this.lineCount++][1] = delim;
      // The table grows after the increment, so row lineCount always exists for the line being
      // built.
      if(this.lineCount == this.lineCapacity) {
         this.lineCapacity *= 2;
         int[][] lines = new int[this.lineCapacity][8];

         for(int line = 0; line < this.lineCount; ++line) {
            for(int pos = 0; pos < 8; ++pos) {
               lines[line][pos] = this.layoutLines[line][pos];
            }
         }

         this.layoutLines = null;
         System.gc();
         this.layoutLines = lines;
      }

      this.layoutLines[this.lineCount][0] = textPos;
      this.tabCount = 0;
      return true;
   }

   /**
    * Drops the layout so drawScrollText draws nothing until layoutText runs again.
    */
   public final void clearLayout() {
      this.layoutItems = null;
      this.layoutLines = null;
      this.fonts = null;
      this.layoutReady = false;
   }

   /**
    * Draws the lines that fit from firstLine on, inside a wrapWidth by boxHeight box at left, top,
    * with arrows when lines lie above or below. Style state is rebuilt from the start of the text
    * on every call.
    */
   public final void drawScrollText(Graphics g, int left, int top) {
      if(!this.layoutReady) {
         return;
      }

      this.fontIndex = 0;
      // Each draw starts white, with font 0 and left alignment; the replay below then brings in
      // earlier tags.
      this.textColor = 16777215;
      this.fonts[this.fontIndex].color = this.textColor;
      int stylePos = 0;
      this.alignMode = 4;
      this.cmdScan = 0;
      this.cmdIndex = -1;

      // apply the styles set before the first visible line
      boolean hasStyle;
      for(hasStyle = this.findNextStyle(); hasStyle && this.layoutItems[this.cmdIndex][0] < this.layoutLines[this.firstLine][0]; hasStyle = this.findNextStyle()) {
         this.applyStyleCommand();
      }

      if(this.firstLine != 0) {
         // Up arrow centred in the top margin when lines lie above.
         this.drawArrow(g, left + this.wrapWidth / 2, top + 1, 2, this.halfLineHeight, this.markerColor);
      }

      // Text height left after a margin of one half line plus 2 pixels at the top and the bottom;
      // boxHeight 100 with halfLineHeight 4 leaves 84.
      int remaining = this.boxHeight - (this.halfLineHeight << 1) - 4;
      int x = left + 1;
      int y = top + this.halfLineHeight + 2;
      int lineHeight = this.layoutLines[this.firstLine][2];
      int row = 0;

      // A line is drawn only if it fits whole in the height left.
      while(remaining >= lineHeight) {
         if(this.firstLine + row == this.lineCount) {
            break;
         }

         int lineStart = this.layoutLines[this.firstLine + row][0];
         int lineEnd = this.layoutLines[this.firstLine + row][1];

         if(this.cmdIndex > -1) {
            stylePos = this.layoutItems[this.cmdIndex][0];
         }

         // Each line starts at its first segment; alignment tags met while drawing move tabCount
         // on to the next segment's width.
         this.tabCount = 0;
         if(this.alignMode == 1) {
            // Centred text starts at the box midpoint minus half the segment width: wrapWidth 126
            // and a 40-pixel segment give 43 before left is added.
            x = this.wrapWidth / 2 - this.layoutLines[this.firstLine + row][4 + this.tabCount] / 2;
         } else if(this.alignMode == 8) {
            x = this.wrapWidth - 1 - this.layoutLines[this.firstLine + row][4 + this.tabCount];
         } else if(this.alignMode == 4) {
            x = 1;
         }

         x += left;
         // The line holds the next style tag, so it is drawn in pieces: text up to each tag, then
         // the tag is applied and its characters skipped.
         if(hasStyle && stylePos < lineEnd && stylePos >= lineStart) {
            int sPos = lineStart;

            while(sPos < lineEnd) {
               if(lineEnd > sPos && stylePos < sPos || stylePos > sPos) {
                  int end = lineEnd;
                  if(stylePos < lineEnd && stylePos > sPos) {
                     end = stylePos;
                  }

                  this.fonts[this.fontIndex].drawText(g, this.text, sPos, end - sPos, x, y, 20);
                  x += this.fonts[this.fontIndex].getSubstringWidth(this.text, sPos, end - sPos);
                  sPos = end;
                  continue;
               }

               this.applyStyleCommand();
               // A kind 4 tag advances x by tabOffset as the layout pass did, and an alignment tag
               // recomputes x for the next segment.
               if(this.layoutItems[this.cmdIndex][3] == 4) {
                  x += this.tabOffset;
               } else if(this.layoutItems[this.cmdIndex][3] == 2) {
                  if(this.alignMode == 1) {
                     x = this.wrapWidth / 2 - this.layoutLines[this.firstLine + row][4 + this.tabCount] / 2;
                  } else if(this.alignMode == 8) {
                     x = this.wrapWidth - 1 - this.layoutLines[this.firstLine + row][4 + this.tabCount];
                  } else if(this.alignMode == 4) {
                     x = 1;
                  }

                  x += left;
               }

               // Skips the tag's characters and finds the next tag, which may lie on a later line.
               sPos = stylePos + this.layoutItems[this.cmdIndex][2];
               hasStyle = this.findNextStyle();
               stylePos = this.layoutItems[this.cmdIndex][0];
            }
         } else if(this.layoutLines[this.firstLine + row][3] == 0) {
            this.fonts[this.fontIndex].drawText(g, this.text, lineStart, lineEnd - lineStart, x, y, 20);
         }

         remaining -= lineHeight;
         y += lineHeight;
         if(this.firstLine + row + 1 < this.lineCount) {
            lineHeight = this.layoutLines[this.firstLine + row + 1][2];
         }

         ++row;
      }

      // Records whether lines were left undrawn; scrollDown reads it.
      if(this.firstLine + row == this.lineCount) {
         this.moreBelow = false;
      } else {
         this.moreBelow = true;
      }

      if(this.moreBelow) {
         this.drawArrow(g, left + this.wrapWidth / 2, top + this.boxHeight - (this.halfLineHeight * 2 + 2) + this.halfLineHeight, 0, this.halfLineHeight, this.markerColor);
      }

      // Tells drawScreen the box is current until the next scroll or layout.
      this.scrollChanged = false;
   }

   /**
    * Applies the tag at cmdIndex: alignment also moves to the next segment, colour recolours the
    * current font, a font switch carries the current colour to the new font, and a delay is stored
    * in pauseTicks.
    */
   private void applyStyleCommand() {
      int type = this.layoutItems[this.cmdIndex][3];
      int arg = this.layoutItems[this.cmdIndex][4];
      if(type == 2) {
         this.alignMode = arg;
         ++this.tabCount;
      } else if(type == 1) {
         this.textColor = arg;
         this.fonts[this.fontIndex].color = this.textColor;
      } else if(type == 3) {
         this.fontIndex = arg;
         this.fonts[this.fontIndex].color = this.textColor;
      } else if(type == 4) {
         this.pauseTicks = arg;
      }

   }

   /**
    * Moves cmdIndex to the next tag item at or after cmdScan and returns true, or returns false
    * and leaves cmdIndex on the last tag found.
    */
   private boolean findNextStyle() {
      if(this.cmdIndex >= this.itemCount) {
         return false;
      } else {
         for(int i = this.cmdScan; i < this.itemCount; ++i) {
            if(this.layoutItems[i][1] == 2) {
               this.cmdIndex = i;
               this.cmdScan = this.cmdIndex + 1;
               return true;
            }
         }

         return false;
      }
   }

   // dir: 0 down, 1 left, 2 up, 3 right
   public final void drawArrow(Graphics g, int x, int y, int dir, int size, int color) {
      g.setColor(color);
      if(dir == 0) {
         y -= size;
      } else if(dir == 1) {
         x -= size;
         size /= 2;
      } else if(dir == 3) {
         x += size;
         size /= 2;
      }

      for(int f = 0; f <= size; ++f) {
         if(dir == 0) {
            g.drawLine(x - size + f, y + size + f, x + size - f, y + size + f);
         } else if(dir == 2) {
            g.drawLine(x - size + f, y + size - f, x + size - f, y + size - f);
         } else if(dir == 1) {
            g.drawLine(x + f, y + size / 2 + f, x + f, y + size / 2 - f);
         } else if(dir == 3) {
            g.drawLine(x - f, y + size / 2 + f, x - f, y + size / 2 - f);
         }
      }

   }

   /**
    * Moves up one line at most every 200 ms while the key is held; at the top it still sets
    * scrollChanged so the box redraws.
    */
   public final void scrollUp() {
      if(this.nextTickMillis <= nowMillis) {
         if(this.firstLine > 0) {
            --this.firstLine;
         }

         this.scrollChanged = true;
         this.nextTickMillis = nowMillis + 200L;
      }

   }

   /**
    * Same timing for moving down, which moves only while drawScrollText reported lines below.
    */
   public final void scrollDown() {
      if(this.nextTickMillis <= nowMillis) {
         if(this.moreBelow) {
            ++this.firstLine;
         }

         this.scrollChanged = true;
         this.nextTickMillis = nowMillis + 200L;
      }

   }

   /**
    * Clears every queued and current sound id and flag; a playing Sound is not stopped here.
    */
   private static void resetSoundState() {
      soundRequest = 0;
      soundCommand = 0;
      soundRequestId = -1;
      soundLoop = false;
      soundCurrentId = -1;
      soundLooping = false;
      soundActive = false;
   }

   /**
    * Queues a play request; only the latest request before the next processSoundRequest takes
    * effect.
    */
   public static final void requestSound(int id, boolean loop) {
      soundRequest = 1;
      soundRequestId = id;
      soundLoop = loop;
   }

   public static final void setMuted(boolean muted) {
      if(muted) {
         soundCommand = 7;
      } else {
         soundCommand = 8;
      }

   }

   public static final void requestSoundStop() {
      soundCommand = 9;
   }

   /**
    * Runs once per frame on the game thread. A pending command is handled alone and returns early,
    * so a play request made in the same frame waits until the next one.
    */
   public static final void processSoundRequest() {
      if(soundCommand == 7) {
         setSoundMuted(true);
         soundCommand = 0;
         return;
      }

      if(soundCommand == 8) {
         setSoundMuted(false);
         soundCommand = 0;
         return;
      }

      if(soundCommand == 9) {
         stopSound();
         resetSoundState();
         soundCommand = 0;
         return;
      }

      switch(soundRequest) {
      case 1:
         if(soundActive) {
            // the same looping sound keeps playing
            if(soundRequestId == soundCurrentId && soundLooping) {
               break;
            }

            // A different sound, or one not looping, is stopped before the new one starts.
            stopSound();
         }

         // playSound copies the request's id and loop flag into the current ones.
         playSound(true);
         soundActive = true;
         break;
      case 5:
         stopSound();
         soundActive = false;
         break;
      default:
         break;
      }

      // The request is cleared in every case, so other values are dropped.
      soundRequest = 0;
      soundRequestId = -1;
   }

   /**
    * Ignores its argument and only clears the sound state.
    */
   public static final void resetSoundOnStart(String[] strings) {
      resetSoundState();
   }

   /**
    * Loads entry soundCurrentId from snd.wad and plays it. With isNew false it replays the last
    * sound with its recorded loop flag, as setSoundMuted does. While muted nothing is loaded, but
    * the ids are still recorded.
    */
   private static void playSound(boolean isNew) {
      try {
         if(isNew) {
            soundCurrentId = soundRequestId;
            soundLooping = soundLoop;
         }

         if(!soundDisabled) {
            InputStream stream = openResource("snd.wad", soundCurrentId);
            DataInputStream data = new DataInputStream(stream);
            // little-endian length prefix
            byte[] soundData = new byte[(stream.read() & 255) | (stream.read() & 255) << 8 | (stream.read() & 255) << 16 | (stream.read() & 255) << 24];
            readFully(data, soundData, soundData.length);
            stream.close();
            sound = new Sound(soundData, 1);
            // A looping sound gets a play count of 0, a one-shot sound 1.
            sound.play(soundLooping?0:1);
            System.gc();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Stops and drops the current Sound; with none present it does nothing.
    */
   public static final void stopSound() {
      if(sound != null) {
         try {
            sound.stop();
            sound = null;
            System.gc();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * Unmuting restarts the last sound only if one has played since resetSoundState set
    * soundCurrentId to -1.
    */
   private static void setSoundMuted(boolean muted) {
      soundDisabled = muted;
      if(soundDisabled) {
         stopSound();
      } else if(soundCurrentId != -1) {
         playSound(false);
      }

   }

   /**
    * Moves the selection on a new press of either mask and wraps at both ends: up at 0 with
    * menuCount 3 gives 2. Any move requests a content repaint.
    */
   public final void navigateMenu(int upMask, int downMask) {
      if(isKeyPressed(upMask)) {
         if(menuSelection > 0) {
            --menuSelection;
         } else {
            menuSelection = menuCount - 1;
         }

         redrawRequested = true;
      } else if(isKeyPressed(downMask)) {
         if(menuSelection < menuCount - 1) {
            ++menuSelection;
         } else {
            menuSelection = 0;
         }

         redrawRequested = true;
      }

   }

   // stores the data if the store is empty, otherwise reads the stored record into it
   public static final void loadRecord(byte[] data, int size) {
      try {
         // Opens or creates the store "r"; data must hold the whole record, as getRecord copies it
         // in at offset 0.
         RecordStore store = RecordStore.openRecordStore("r", true);
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, size);
         } else {
            store.getRecord(1, data, 0);
         }

         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public static final void saveRecord(byte[] data, int size) {
      try {
         RecordStore store = RecordStore.openRecordStore("r", true);
         // This needs the record written by loadRecord and overwrites record 1 in place.
         store.setRecord(1, data, 0, size);
         store.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Sets up shared tables, screen history, fonts, keys and screen metrics, and registers itself
    * as instance.
    */
   public GameCanvas(StealthMidlet midletParent) {
      instance = this;

      try {
         // The tables are read in the order they appear in /arrays.st; a failed read is ignored
         // and leaves the remaining tables null.
         dataStream = new DataInputStream(this.getClass().getResourceAsStream("/arrays.st"));
         this.menuOrder = readIntArray();
         this.menuLabels = readStringArray();
         this.menuKeys = readIntArray();
         this.menuTexts = readStringTables();
         this.dialogTexts = readStringTables();
         cheatSequence = readIntArray();
      } catch (Exception e) {
      }

      clipRects = new int[16][4];
      screenStack = new int[16];
      nextScreen = 0;
      // run replaces this pending screen with -2 before its loop starts.
      currentScreen = -1;
      this.running = true;
      this.softKeys = new Command[2];
      repaintAll = true;
      repaintContent = true;
      needRedraw = true;
      this.resetState();
      // The default font must exist before layoutCanvas, which takes the soft-key bar height from
      // it.
      initDefaultFont();
      midlet = midletParent;
      clearKeys();
      // Font used by the start menu, with shadowColor set and setOffset(1, 1).
      smallFont = new BitmapFont(0, 0, 8);
      smallFont.shadowColor = 3355443;
      smallFont.setOffset(1, 1);
      this.layoutCanvas();
      historyDepth = 0;
      clearPending = false;
   }

   /**
    * Runs through repaint and serviceRepaints from the loop. With clearPending set it only blanks
    * the canvas; otherwise it turns the queued flags into this frame's repaintAll and
    * repaintContent, draws the screen in view coordinates, then the soft-key bar.
    */
   public final void paint(Graphics g) {
      if(clearPending) {
         g.setClip(0, 0, this.getWidth(), this.getHeight());
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
         clearPending = false;
      } else {
         repaintAll = repaintNext;
         repaintNext = false;
         repaintContent = redrawRequested;
         redrawRequested = false;
         if(g != null) {
            screenGraphics = g;
            // The screen draws with its origin at the view's top-left corner; the translation is
            // undone afterwards by subtracting whatever translation is current.
            g.translate(offsetX, offsetY);
            this.drawScreen(screenGraphics, g);
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            // The bar below screenHeight is redrawn only on a full repaint or after the soft keys
            // changed; the left label sits 2 pixels from the left edge and the right label 2
            // pixels from the right edge.
            if(repaintAll || needRedraw) {
               g.setClip(0, 0, this.getWidth(), this.getHeight());
               g.setColor(4386);
               g.fillRect(0, screenHeight, this.getWidth(), this.getHeight() - screenHeight);
               if(softKeyCommands[0] != null) {
                  defaultFont.drawText(g, softKeyCommands[0].getLabel(), 2, screenHeight, 20);
               }

               if(softKeyCommands[1] != null) {
                  int width = defaultFont.getStringWidth(softKeyCommands[1].getLabel());
                  defaultFont.drawText(g, softKeyCommands[1].getLabel(), this.getWidth() - width - 2, screenHeight, 20);
               }

               needRedraw = false;
            }

            repaintAll = false;
            repaintContent = false;
            // The flash covers the finished frame, and the next paint redraws everything.
            if(this.cheatFlash) {
               g.setColor(255, 255, 255);
               g.fillRect(0, 0, this.getWidth(), this.getHeight());
               this.cheatFlash = false;
               repaintNext = true;
               redrawRequested = false;
            }

         }
      }
   }

   /**
    * The sequence check sees each raw key code before it becomes a key bit.
    */
   public final void keyPressed(int keyCode) {
      if(!this.expired) {
         this.checkCheat(keyCode);
      }

      this.onKeyDown(keyCode);
   }

   public final void keyReleased(int keyCode) {
      this.onKeyUp(keyCode);
   }

   /**
    * Reads 110 strings from entry id of l.wad into texts, one per line-feed-terminated line,
    * through a 2048-byte buffer; bytes are decoded with the platform default encoding.
    */
   public final void loadStrings(int id) {
      try {
         InputStream stream = openResource("l.wad", id);
         texts = new String[110];
         byte[] buf = new byte[2048];

         for(int i = 0; i < 110; ++i) {
            int len = 0;
            byte nextByte = (byte)(stream.read() & 255);

            while(nextByte != 10) {
               buf[len] = nextByte;
               nextByte = (byte)(stream.read() & 255);
               ++len;
            }

            // the byte before the line feed is dropped
            texts[i] = new String(buf, 0, len - 1);
         }

         stream.close();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Resets the clip stack to the area above the soft-key bar, and sets that clip on g when given.
    */
   public static final void resetClip(Graphics g) {
      clipIndex = 0;
      clipRects[clipIndex][0] = 0;
      clipRects[clipIndex][1] = 0;
      clipRects[clipIndex][2] = canvasWidth;
      clipRects[clipIndex][3] = screenHeight;
      if(g != null) {
         g.setClip(0, 0, canvasWidth, screenHeight);
      }

   }

   /**
    * The soft-key bar takes one default font height at the bottom and the view is centred in the
    * rest; a full repaint is then queued.
    */
   public void layoutCanvas() {
      canvasWidth = this.getWidth();
      screenHeight = this.getHeight() - defaultFont.getHeight();
      viewWidth = canvasWidth > 128?128:canvasWidth;
      viewHeight = screenHeight > 128?128:screenHeight;
      // The view is at most 128 by 128 and centred: a width of 176 gives viewWidth 128 and
      // offsetX 24.
      offsetX = canvasWidth - viewWidth >> 1;
      offsetY = screenHeight - viewHeight >> 1;
      resetClip(null);
      repaintNext = true;
   }

   /**
    * Only recorded here; the game loop reacts on its next pass.
    */
   public final void hideNotify() {
      if(!this.reloadPending) {
         hidden = true;
      }

   }

   public final void showNotify() {
      this.suspended = false;
   }

   /**
    * Spins until 80 ms have passed since the previous frame began: a frame that took 30 ms waits
    * about 50 more, and one over 80 ms does not wait.
    */
   private synchronized void throttleFrame() {
      lastFrameMillis = frameStartMillis;
      frameStartMillis = System.currentTimeMillis();
      long elapsed = frameStartMillis - lastFrameMillis;
      long remainingMs = 80L - elapsed;
      if(remainingMs > 0L) {
         while(System.currentTimeMillis() - frameStartMillis < remainingMs) {
         }
      }

      // The next frame is counted from here, once this one has had its 80 ms.
      frameStartMillis = System.currentTimeMillis();

   }

   public final void startThread() {
      Thread thread = new Thread(this);
      thread.start();
   }

   /**
    * Game thread body: converts the menu order, opens the start menu, checks the clock window,
    * then loops until screen -9 clears running and finally ends the midlet.
    */
   public final void run() {
      // turn each entry's bit flag into the index of the matching menu key
      for(int i = 0; i < this.menuOrder.length; ++i) {
         int bits = 0;

         // Counts shifts until the value is zero: 8 (binary 1000) gives 4 and so bit index 3; an
         // entry of 0 gives -1.
         for(int k = this.menuOrder[i]; k > 0; k >>= 1) {
            ++bits;
         }

         this.menuOrder[i] = bits - 1;

         // The bit index is replaced by the position of the same value in menuKeys, and stays as
         // it is when nothing matches.
         for(int j = 0; j < this.menuKeys.length; ++j) {
            if(this.menuOrder[i] == this.menuKeys[j]) {
               this.menuOrder[i] = j;
               break;
            }
         }
      }

      goToState(-2);
      long now;
      // A clock earlier than the reference time also counts as outside the window.
      if((now = System.currentTimeMillis()) <= TIME_REF || now - TIME_REF > TIME_EXPIRE) {
         this.expired = true;
      }

      lastFrameMillis = frameStartMillis = System.currentTimeMillis();

      while(this.running) {
         this.latchKeys();
         this.handleCommand();
         // While a clear is pending the loop only repaints, which blanks the canvas and clears the
         // flag, skipping the switch, tick, sound and throttle; the switch happens on the next
         // pass.
         if(clearPending) {
            this.repaint();
            this.serviceRepaints();
            continue;
         }

         // exitScreen runs while currentScreen still names the old screen, then enterScreen for
         // the new one, and a full repaint is queued.
         if(nextScreen != -1) {
            this.exitScreen();
            currentScreen = nextScreen;
            nextScreen = -1;
            this.enterScreen();
            repaintNext = true;
            redrawRequested = false;
         }

         this.tickScreen();
         // Keys are cleared on both sides of cleanup so nothing held during the reload reads as a
         // press afterwards.
         if(this.reloadPending) {
            clearKeys();
            stopSound();
            this.cleanup();
            clearKeys();
            repaintNext = true;
            this.reloadPending = false;
         }

         // Losing visibility stops sound and marks the canvas suspended until showNotify.
         if(hidden) {
            stopSound();
            this.suspended = true;
            this.cleanup();
            clearKeys();
            repaintNext = true;
            hidden = false;
         }

         this.repaint();
         this.serviceRepaints();
         processSoundRequest();
         this.throttleFrame();
         // This advances by the nominal 80 ms frame, not by measured time. goToState resets it.
         elapsedMillis += 80;
      }

      // The loop ends only when running is false, so this ends the midlet.
      if(!this.running) {
         midlet.notifyDestroyed();
      }

   }

   /**
    * In the dialog, option 0 goes back to the screen before it and option 1 opens returnScreen
    * with history cleared; from the start menu returnScreen is -9, which stops the loop.
    */
   public final void handleBack() {
      if(menuSelection == 0) {
         goBack();
      } else {
         setState(this.returnScreen, true);
      }

   }

   public static final void clearHistory() {
      historyDepth = 0;
   }

   /**
    * Records screenId unless 15 entries are held, and always schedules it; index 0 stays unused.
    */
   public static final void pushScreen(int screenId) {
      if(historyDepth < 15) {
         ++historyDepth;
         screenStack[historyDepth] = screenId;
      }

      nextScreen = screenId;
   }

   /**
    * Returns to the previous entry while keeping at least one: stack[1] = -2 and stack[2] = -8 at
    * depth 2 go back to -2 at depth 1.
    */
   public static final void goBack() {
      if(historyDepth > 1) {
         --historyDepth;
      }

      nextScreen = screenStack[historyDepth];
      clearPending = true;
      // menuCount stays -1 until the next screen's enterScreen sets it.
      menuCount = -1;
   }

   /**
    * Schedules screenId as a new history entry, resets elapsed time and queues a clear.
    */
   public static final void goToState(int screenId) {
      elapsedMillis = 0;
      pushScreen(screenId);
      clearPending = true;
      menuCount = -1;
   }

   public static final void setState(int screenId, boolean clearHistory) {
      if(clearHistory) {
         clearHistory();
      }

      goToState(screenId);
   }

   /**
    * Prepares the screen that just became current; returns true only for -3 and -2.
    */
   public boolean enterScreen() {
      boolean handled = false;
      stateTicks = 0;
      switch(currentScreen) {
      case -8:
         menuCount = 2;
         // The dialog opens on option 1, so column 3 is used here; drawScreen rebuilds the text
         // from menuSelection on later content repaints.
         menuSelection = 1;
         this.dialogFont.color = 16777215;
         textBuffer.setLength(0);
         if(menuSelection == 0) {
            textBuffer.append("< ").append(this.dialogTexts[menuIndex][2]).append(" >");
         } else {
            textBuffer.append("< ").append(this.dialogTexts[menuIndex][3]).append(" >");
         }

         this.setSoftKeys(this.dialogTexts[menuIndex][0], " ");
         break;
      case -3:
         textBuffer.setLength(0);
         // The page's own tags: <ac> centres, and <wl> and <ww> switch to letter wrapping and back
         // so the long unbroken line can wrap.
         textBuffer.append("<ac>= ");
         textBuffer.append("Stealth");
         textBuffer.append(" =\n");
         textBuffer.append("v").append(9).append(".").append(0).append(".").append(1).append("\n\n");
         textBuffer.append("(c) 2005 Northwind Studios Ltd. All Rights Reserved.\n\n(c) 2005 Bluebird Media Ltd. All Rights Reserved.");
         textBuffer.append("\n\n");
         textBuffer.append("<wl>www.bluebirdmedia.example<ww>\n\n");
         textBuffer.append("= ");
         textBuffer.append(texts[17]);
         textBuffer.append(" =\n");
         // prepareText is an empty hook here; a subclass can extend the buffer before layout.
         this.prepareText(textBuffer);
         // The box is viewWidth - 2 wide and screenHeight minus 1.25 header heights tall: an
         // 8-pixel header font leaves screenHeight - 10.
         this.setScrollText(textBuffer.toString(), this.headerFont, viewWidth - 2, screenHeight - (this.headerFont.getHeight() + this.headerFont.getHeight() / 4));
         this.setSoftKey(1, texts[29]);
         this.setSoftKey(2, " ");
         handled = true;
         break;
      case -2:
         // The start menu shows one row per label with the first highlighted.
         menuCount = this.menuLabels.length;
         menuSelection = 0;
         this.setSoftKey(2, this.menuTexts[0][0]);
         this.setSoftKey(1, this.menuTexts[0][1]);
         handled = true;
         break;
      default:
         break;
      }

      return handled;
   }

   public void prepareText(StringBuffer buffer) {
   }

   /**
    * Per-frame logic for the current screen. It sets nowMillis first, which the scroll timers
    * compare against, and returns true for -8, -3 and -2.
    */
   public boolean tickScreen() {
      boolean handled = false;
      nowMillis = System.currentTimeMillis();
      switch(currentScreen) {
      case -9:
         // run's loop ends after this pass.
         this.running = false;
         break;
      case -8:
         // Left or 4 and right or 6 move between the two options; fire or 5 confirms.
         this.navigateMenu(8208, 16448);
         if(isKeyPressed(65568)) {
            this.handleBack();
         }

         handled = true;
         break;
      case -7:
      case -6:
      case -5:
      case -4:
      default:
         break;
      case -3:
         // Up or 2 and down or 8 held scroll the page; fire or 5 leaves it.
         if(isKeyHeld(4100)) {
            this.scrollUp();
         } else if(isKeyHeld(33024)) {
            this.scrollDown();
         }

         // A content repaint request also redraws the text box.
         this.scrollChanged = this.scrollChanged || redrawRequested;
         if(isKeyPressed(65568)) {
            goBack();
         }

         handled = true;
         break;
      case -2:
         // Fire, 5 or the left soft key loads the strings for the chosen entry and opens screen 0;
         // menuOrder already holds converted indexes.
         if(isKeyPressed(65568) || inputWaiting) {
            this.loadStrings(this.menuOrder[menuIndex]);
            goToState(0);
            this.setSoftKeys(" ", " ");
         } else {
            this.navigateMenu(4100, 33024);
            // The soft-key labels follow the menuTexts row of the highlighted entry.
            if(menuIndex != menuSelection) {
               menuIndex = menuSelection;
               this.setSoftKey(2, this.menuTexts[this.menuOrder[menuIndex]][0]);
               this.setSoftKey(1, this.menuTexts[this.menuOrder[menuIndex]][1]);
            }
         }

         handled = true;
      }

      return handled;
   }

   /**
    * Tear-down for the screen being left; the page drops its layout. Returns true for -3 and -2.
    */
   public boolean exitScreen() {
      boolean handled = false;
      switch(currentScreen) {
      case -3:
         this.clearLayout();
         this.setSoftKeys(" ", " ");
         handled = true;
         break;
      case -2:
         System.gc();
         this.setSoftKeys(" ", " ");
         handled = true;
      }

      return handled;
   }

   /**
    * Draws currentScreen into g in view coordinates; g2 is not used by the cases here. A full
    * repaint redraws everything, a content repaint only the changing parts.
    */
   public boolean drawScreen(Graphics g, Graphics g2) {
      boolean handled = false;
      switch(currentScreen) {
      case -8:
         // The dialog's three lines are centred in the screen, with the option on the third:
         // screenHeight 160, a 10-pixel font and offsetY 16 give startY 49 and y 69.
         int startY = (screenHeight - this.dialogFont.getHeight() * 3) / 2 - offsetY;
         int y = startY + this.dialogFont.getHeight() * 2;
         if(repaintAll) {
            g.setColor(0);
            g.fillRect(0, 0, this.getWidth(), this.getHeight());
            this.dialogFont.drawCentered(g, viewWidth, startY, this.dialogTexts[menuIndex][1], 0);
         } else if(repaintContent) {
            textBuffer.setLength(0);
            if(menuSelection == 0) {
               textBuffer.append("< ").append(this.dialogTexts[menuIndex][2]).append(" >");
            } else {
               textBuffer.append("< ").append(this.dialogTexts[menuIndex][3]).append(" >");
            }

            g.setColor(0);
            g.fillRect(0, y, viewWidth, this.dialogFont.getHeight());
         }

         // The option is drawn each pass from textBuffer, filled by enterScreen or by the branch
         // above.
         this.dialogFont.drawCentered(g, viewWidth, y, textBuffer.toString(), 0);
         handled = true;
         break;
      case -7:
      case -6:
      case -5:
      case -4:
      default:
         break;
      case -3:
         // The header sits a quarter font height below the screen top, 2 pixels for an 8-pixel
         // font, and the text box starts right under it.
         int headerY = (this.headerFont.getHeight() >> 2) - offsetY;
         if(repaintAll) {
            textBuffer.setLength(0);
            textBuffer.append("= ").append(texts[16].toUpperCase()).append(" =");
            g.setColor(0);
            g.fillRect(0, headerY, viewWidth, this.headerFont.getHeight());
            this.headerFont.drawCentered(g, viewWidth, headerY, textBuffer.toString(), 20);
         }

         if(repaintAll || this.scrollChanged) {
            g.setColor(0);
            g.fillRect(1, headerY + this.headerFont.getHeight(), this.wrapWidth, this.boxHeight);
            this.drawScrollText(g, 1, headerY + this.headerFont.getHeight());
         }

         handled = true;
         break;
      case -2:
         g.setColor(0);
         // Clears the whole area above the bar, undoing the view translation.
         g.fillRect(-offsetX, -offsetY, canvasWidth, screenHeight);
         int fontHeight = smallFont.getHeight() + 1;
         // Rows are centred in the screen: 4 labels with a 9-pixel row and screenHeight 160 start
         // at 62 before offsetY is removed.
         int firstY = (screenHeight - this.menuLabels.length * fontHeight >> 1) - offsetY;

         for(int i = 0; i < this.menuOrder.length; ++i) {
            // Row i shows label menuOrder[i]; the highlighted row is white with asterisks round
            // it, the rest grey.
            smallFont.color = menuIndex == i?16777215:7829367;
            String label = this.menuLabels[this.menuOrder[i]];
            if(menuIndex == i) {
               label = "* " + label + " *";
            }

            smallFont.drawText(g, label, (viewWidth - smallFont.getStringWidth(label)) / 2, firstY + fontHeight * i, 0);
         }

         handled = true;
      }

      return handled;
   }

   /**
    * Handles the pending soft-key command for the current screen on the game thread. Labels are
    * compared with == against the strings given to setSoftKey, so only those same String objects
    * match. The command is cleared only when the screen handles it, and with none pending the
    * method returns true.
    */
   public boolean handleCommand() {
      boolean handled = false;
      if(selectedCommand != null) {
         Command cmd = selectedCommand;
         switch(currentScreen) {
         case -8:
            if(cmd.getLabel() == this.dialogTexts[menuIndex][0]) {
               this.handleBack();
            }

            handled = true;
            break;
         case -3:
            if(cmd.getLabel() == texts[29]) {
               goBack();
            }

            handled = true;
            break;
         case -2:
            // The left soft key shows column 1 of the entry's menuTexts row and the right key
            // column 0.
            if(cmd.getLabel() == this.menuTexts[this.menuOrder[menuIndex]][1]) {
               inputWaiting = true;
            } else if(cmd.getLabel() == this.menuTexts[this.menuOrder[menuIndex]][0]) {
               // The right key opens the dialog; its second option leads to -9.
               this.returnScreen = -9;
               goToState(-8);
            }

            handled = true;
         }

         if(handled) {
            selectedCommand = null;
            pendingScreen = null;
         }
      } else {
         handled = true;
      }

      return handled;
   }

   public final void setSoftKeys(String left, String right) {
      this.setSoftKey(1, left);
      this.setSoftKey(2, right);
   }

   /**
    * keyId 1 is the left key (Command.OK) and 2 the right key (Command.CANCEL). A new Command
    * replaces the old one only when the label differs, so an unchanged label causes no redraw.
    */
   public final void setSoftKey(int keyId, String label) {
      --keyId;
      if(this.softKeys[keyId] == null || !this.softKeys[keyId].getLabel().equals(label)) {
         if(this.softKeys[keyId] != null) {
            this.removeCommand(this.softKeys[keyId]);
         }

         this.softKeys[keyId] = new Command(label, keyId == 0?Command.OK:Command.CANCEL, 1);
         this.addCommand(this.softKeys[keyId]);
      }

   }

   public static final void initDefaultFont() {
      defaultFont = new BitmapFont(0, 0, 8);
      defaultFont.color = 16777215;
   }

   /**
    * needRedraw is set even for a null command.
    */
   public final void addCommand(Command cmd) {
      if(cmd != null) {
         // Commands are kept here and drawn by paint, not handed to the platform.
         switch(cmd.getCommandType()) {
         case Command.SCREEN:
         case Command.OK:
         case Command.ITEM:
            softKeyCommands[0] = cmd;
            break;
         case Command.BACK:
         case Command.CANCEL:
         case Command.HELP:
         case Command.STOP:
         case Command.EXIT:
            softKeyCommands[1] = cmd;
         }
      }

      needRedraw = true;
   }

   /**
    * Clears only the slot that holds this exact object.
    */
   public final void removeCommand(Command cmd) {
      if(cmd == softKeyCommands[0]) {
         softKeyCommands[0] = null;
      } else if(cmd == softKeyCommands[1]) {
         softKeyCommands[1] = null;
      }

      needRedraw = true;
   }

   /**
    * handleCommand picks the selection up on the next frame.
    */
   public static final void selectLeftCommand() {
      selectedCommand = softKeyCommands[0];
      pendingScreen = null;
   }

   public static final void selectRightCommand() {
      selectedCommand = softKeyCommands[1];
      pendingScreen = null;
   }

   public void cleanup() {
   }

   /**
    * Table readers take a one-byte count; the array readers below take a two-byte count, both
    * big-endian as DataInputStream reads them.
    */
   public static final byte[][] readByteArrays() throws Exception {
      byte[][] byteArray = new byte[dataStream.readByte()][];

      for(int i = 0; i < byteArray.length; ++i) {
         byteArray[i] = readByteArray();
      }

      return byteArray;
   }

   public static final int[][] readIntMatrix() throws Exception {
      int[][] intArray = new int[dataStream.readByte()][];

      for(int i = 0; i < intArray.length; ++i) {
         intArray[i] = readIntArray();
      }

      return intArray;
   }

   public static final String[][] readStringTables() throws Exception {
      String[][] stringArray = new String[dataStream.readByte()][];

      for(int i = 0; i < stringArray.length; ++i) {
         stringArray[i] = readStringArray();
      }

      return stringArray;
   }

   public static final byte[] readByteArray() throws Exception {
      byte[] byteArray = new byte[dataStream.readShort()];

      for(int i = 0; i < byteArray.length; ++i) {
         byteArray[i] = dataStream.readByte();
      }

      return byteArray;
   }

   public static final int[] readIntArray() throws Exception {
      int[] intArray = new int[dataStream.readShort()];

      for(int i = 0; i < intArray.length; ++i) {
         intArray[i] = dataStream.readInt();
      }

      return intArray;
   }

   public static final short[] readShortArray() throws Exception {
      short[] shortArray = new short[dataStream.readShort()];

      for(int i = 0; i < shortArray.length; ++i) {
         shortArray[i] = dataStream.readShort();
      }

      return shortArray;
   }

   /**
    * Strings are stored in DataInputStream's modified UTF-8 form.
    */
   public static final String[] readStringArray() throws Exception {
      String[] stringArray = new String[dataStream.readShort()];

      for(int i = 0; i < stringArray.length; ++i) {
         stringArray[i] = dataStream.readUTF();
      }

      return stringArray;
   }

   // big-endian block count followed by blocks of 8 bytes
   public static final byte[] readStream(InputStream inputStream) {
      byte[] data = null;

      try {
         DataInputStream stream = new DataInputStream(inputStream);
         // Bytes 1 and 2 give 258 blocks, so 2064 bytes. The stream is closed afterwards, and the
         // result is null if reading fails before the buffer exists.
         int len = ((stream.read() << 8) + stream.read()) * 8;
         data = new byte[len];
         readFully(stream, data, data.length);
         stream.close();
         System.gc();
      } catch (Exception e) {
         e.printStackTrace();
      }

      return data;
   }

   /**
    * Reads until len bytes are in buffer or the stream ends; a short stream leaves the rest of
    * buffer untouched, and exceptions are printed and swallowed.
    */
   public static final void readFully(InputStream inputStream, byte[] buffer, int len) {
      try {
         int offset = 0;

         int bytesRead;
         do {
            bytesRead = inputStream.read(buffer, offset, len - offset);
            offset += bytesRead;
         } while(bytesRead != -1 && offset < len);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // opens a packed resource file and skips to the start of entry resId
   public static final InputStream openResource(String name, int resId) {
      try {
         InputStream stream = instance.getClass().getResourceAsStream("/" + name);
         // Header: a 4-byte big-endian entry count, then for each entry a 4-byte offset and a
         // 4-byte size; offsets count from the end of the header.
         int numResources = (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
         resourceOffset = -1;
         resourceSize = -1;

         // Reads header pairs up to resId, keeping the last, so resourceOffset and resourceSize
         // describe entry resId.
         for(int i = 0; i <= resId; ++i) {
            resourceOffset = (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
            resourceSize = (stream.read() & 255) << 24 | (stream.read() & 255) << 16 | (stream.read() & 255) << 8 | stream.read() & 255;
         }

         // Skips the rest of the header plus the offset: 3 entries, resId 0 and offset 100 skip
         // 100 + 16 = 116 bytes. skip may move fewer bytes, hence the loop. The method returns
         // null if anything fails.
         for(int skip = resourceOffset + (numResources - resId - 1) * 2 * 4; skip > 0; skip -= (int)stream.skip(skip)) {
         }

         return stream;
      } catch (Exception e) {
         e.printStackTrace();
         return null;
      }
   }

   /**
    * Steps through cheatSequence one key at a time; a wrong key restarts from the beginning
    * without testing itself as the first key. Completing the sequence toggles cheatActive and
    * flashes the screen.
    */
   private void checkCheat(int keyCode) {
      if(!this.expired) {
         if(cheatSequence[this.cheatIndex] == keyCode) {
            if(this.cheatIndex == cheatSequence.length - 1) {
               cheatActive = !cheatActive;
               this.cheatFlash = true;
               this.cheatIndex = 0;
            } else {
               ++this.cheatIndex;
            }
         } else {
            this.cheatIndex = 0;
         }

      }
   }
}
