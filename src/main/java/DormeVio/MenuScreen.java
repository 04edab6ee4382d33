/*
 * Runs the game's menus as a state machine kept entirely in static fields: menuState names the
 * current screen, rebuildMenu turns it into label, action and flag arrays, and paint draws
 * whichever view that state needs (a loading bar while transitioning, a message panel, a
 * selectable item list, an on-screen keyboard, a high-score table or a scrolling text page). Input
 * arrives through selectNext, selectPrevious, optionNext, optionPrevious, onSelect and handleBack,
 * which move selectedIndex and scrollOffset, change settings in LizardCanvas and MusicPlayer, or
 * set a new menuState. rebuildMenu only rebuilds when menuState differs from previousState, so it
 * has to run after each state change before paint reads the arrays it fills. loadLayout and
 * loadSprites must have run before any button is drawn, and fonts must be set before
 * computeLayout. High scores live in Storage.data from offset 330 as five 12-byte entries.
 */
package DormeVio;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has only static members, so there is exactly one menu at a time, and every method reads and
 * writes the same shared fields.
 */
final class MenuScreen {
   /**
    * These values are what menuState holds; setCooldown tests the range 0..9 plus STATE_IS, so
    * renumbering a state changes which button lights up.
    */
   private static final byte STATE_GAME = 0;
   private static final byte STATE_MAIN = 1;
   private static final byte STATE_CHECKPOINTS = 2;
   private static final byte STATE_OPTIONS = 3;
   private static final byte STATE_LEVELS = 4;
   private static final byte STATE_SLOTS = 5;
   private static final byte STATE_INTRODUCE = 6;
   private static final byte STATE_DIFFICULTY = 7;
   private static final byte STATE_HELP = 8;
   private static final byte STATE_WALKTHROUGH = 9;
   private static final byte STATE_EXIT = 10;
   private static final byte STATE_LOADGAME = 14;
   private static final byte STATE_CHEAT = 15;
   private static final byte STATE_MANAGESLOTS = 16;
   private static final byte STATE_HIDE = 17;
   private static final byte STATE_KEYBOARD = 18;
   private static final byte STATE_HSCORE = 19;
   private static final byte STATE_IS = 20;
   /**
    * fonts[0] is used everywhere; fonts[1] is checked for null and, when present, draws the larger
    * item labels.
    */
   static BitmapFont[] fonts;
   /**
    * Selects the entry of Level.messages shown in STATE_EXIT; in level 16 confirmSelection also
    * uses it as the step of a short script.
    */
   static byte mode;
   /**
    * Row index into the item arrays, or in STATE_KEYBOARD a grid cell from 0 to 29 laid out as row
    * * 6 + column.
    */
   static int selectedIndex;
   /**
    * Built by addItem and decoded by rebuildMenu into itemLabels, itemActions and itemFlags.
    */
   private static String encodedItems;
   /**
    * Press-highlight counters for the left button (0), the right button (1) and the scroll-page
    * button (2); setCooldown sets one to 2 and paint counts it down, so a press shows for two
    * frames.
    */
   private static byte[] cooldowns;
   /**
    * True only while startLevel runs; it keeps the level title off the loading screen.
    */
   private static boolean loading;
   /**
    * Seven-byte records: source x and y in the image, width, height, x and y draw offsets, then
    * the index into spriteImages, as read by drawLayoutSprite.
    */
   static byte[][] layout;
   /**
    * Six-byte records with the same first six fields as layout, all cut from spriteSheet.
    */
   static byte[][] spriteFrames;
   /**
    * Compared against three-character codes in onSelect when the cheat page is confirmed; entering
    * STATE_CHEAT resets it to "".
    */
   static String cheatInput;
   static boolean cheatsAllowed;
   static boolean showHints;
   /**
    * When set, the main menu offers the level list and that list shows all 17 levels instead of
    * the unlocked ones.
    */
   static boolean showExtras;
   static boolean showTimer;
   /**
    * True for the wrapped-text pages (STATE_LOADGAME, STATE_CHEAT), where rows are lines to scroll
    * rather than items to select, and itemActions and itemFlags stay null.
    */
   static boolean listMode;
   private static byte[] itemActions;
   /**
    * Set by rebuildMenu when it enters STATE_EXIT.
    */
   static boolean quitRequested;
   /**
    * Kept in step with LizardCanvas.idle: showMessage and startLevel set both, and
    * confirmSelection flips both together.
    */
   static boolean menuActive;
   static LizardCanvas canvas;
   static short rowHeight;
   /**
    * With frameX, frameY and frameWidth this records the rectangle of the last message or dialog
    * frame drawn.
    */
   static int panelHeight;
   /**
    * Drawn once on the loading screen and then set to null, so each loadSplash call shows it a
    * single time.
    */
   private static Image splashImage;
   /**
    * savedIndex and savedScroll hold the position from before an action left the menu; rebuildMenu
    * restores them only when restoreFlag is negative.
    */
   private static int savedIndex;
   private static int savedScroll;
   /**
    * While true, paint draws only the loading screen.
    */
   static boolean transitioning;
   /**
    * Text index shown in the title bar, with -1 for none; STATE_LEVELS and STATE_HIDE do not set
    * it, so they keep the title of the previous menu.
    */
   private static int titleId = 0;
   /**
    * Number of rows that fit in the list area, never more than itemCount.
    */
   static int visibleRows;
   private static short listCenterY;
   private static short listHeight;
   static int itemCount;
   /**
    * Starts at -1 so that the first rebuildMenu call always builds a menu.
    */
   static byte previousState;
   static byte menuState;
   /**
    * Starts at 0 and onSelect sets it to 1; either value makes rebuildMenu start at the top of the
    * new menu.
    */
   private static byte restoreFlag = 0;
   private static String[] itemLabels;
   static String nameInput;
   static int scrollOffset;
   /**
    * Vertical padding that centres text within a row of height rowHeight.
    */
   private static short textOffset;
   static Image spriteSheet;
   /**
    * Holds the "c0" and "c1" images; byte 6 of a layout record chooses between them.
    */
   private static Image[] spriteImages;
   /**
    * Y of the first visible row; the list is centred on y 320, so the down arrow is drawn at 640 -
    * listTop.
    */
   static short listTop;
   /**
    * Loading progress from 0 to 100; the value 101 makes paint black out only the bottom bar.
    */
   static byte fadeStep;
   static int lineHeight;
   private static byte[] itemFlags;
   static int frameWidth;
   static int frameX;
   static int frameY;
   static boolean backEnabled;

   static {
      listMode = false;
      transitioning = false;
      // -1 matches no state, so the first rebuildMenu runs its switch.
      previousState = -1;
      menuState = STATE_GAME;
      mode = 0;
      savedIndex = 0;
      scrollOffset = 0;
      savedScroll = 0;
      cooldowns = new byte[]{0, 0, 0};
      quitRequested = false;
      nameInput = "";
      frameX = 0;
      frameY = 0;
      frameWidth = 0;
      panelHeight = 0;
   }

   /**
    * Switches to the message panel: mode picks the text in Level.messages, and raising idle and
    * menuActive hands the screen from the level to the menu until confirmSelection lowers them.
    */
   static void showMessage(byte newMode) {
      menuState = STATE_EXIT;
      LizardCanvas.idle = true;
      menuActive = true;
      mode = newMode;
      scrollOffset = 0;
   }

   // Each item is stored as three chars: text index, action, flag.
   private static void addItem(int textIndex, int action, int flag) {
      encodedItems += (char)textIndex;
      encodedItems += (char)action;
      encodedItems += (char)flag;
      ++itemCount;
   }

   /**
    * Leaves a level for the main menu: the level is unloaded with the loading-screen flags raised
    * and the small font is loaded. If LizardCanvas.levelLoaded still holds afterwards, level 0 is
    * started. The menu ends in STATE_MAIN with menu music playing.
    */
   static final void startLevel() {
      loading = true;
      menuActive = true;
      LizardCanvas.idle = true;
      LizardCanvas.timeTrial = false;
      transitioning = true;
      fadeStep = 0;
      Level.unloadLevel();
      LizardCanvas.loadSmallFont();
      if (LizardCanvas.levelLoaded) {
         Level.startLevel(0);
      }

      menuState = STATE_MAIN;
      transitioning = false;
      LizardCanvas.stopSounds();
      LizardCanvas.playMenuMusic();
      loading = false;
   }

   /**
    * Does nothing unless menuState changed since the last build, so calling it every frame is
    * cheap; a new build first resets or restores the selection, then encodes the state's items,
    * then lays out and decodes them.
    */
   static final void rebuildMenu() {
      if (previousState != menuState) {
         previousState = menuState;
         byte state = menuState;
         // onSelect sets restoreFlag to 1 and it starts at 0, so the usual path is the else
         // branch, which opens every menu at its top row.
         if (restoreFlag < 0) {
            selectedIndex = savedIndex;
            scrollOffset = savedScroll;
         } else {
            selectedIndex = 0;
            scrollOffset = 0;
         }

         // Old arrays are dropped before the switch so that list-mode states keep itemFlags and
         // itemActions null, which optionNext and optionPrevious test for.
         itemLabels = null;
         itemActions = null;
         itemFlags = null;
         itemCount = 0;
         encodedItems = "";
         listMode = false;
         switch(state) {
         // Flags -1 and -2 turn sound off or on in onSelect, after which action 0 opens the main
         // menu.
         case STATE_GAME:
            titleId = 15;
            addItem(0, 0, -1);
            addItem(1, 0, -2);
            break;
         case STATE_MAIN:
            titleId = 14;
            addItem(2, 1, 0);
            if (LizardCanvas.autoAdvance) {
               addItem(4, 20, 0);
            }

            if (LizardCanvas.unlockedLevels > 0) {
               // Flag 120 marks "continue", which onSelect resolves by loading the saved state;
               // the item appears only after a level has been unlocked.
               addItem(3, 9, 120);
            }

            if (LizardCanvas.unlockedLevels > 0 || showExtras) {
               addItem(6, 7, 0);
            }

            addItem(27, 18, 0);
            addItem(28, 19, 0);
            addItem(7, 2, 0);
            addItem(8, 4, 0);
            addItem(9, 5, 0);
            addItem(10, 14, 0);
            break;
         case STATE_CHECKPOINTS:
            titleId = -1;
            addItem(3, 6, 0);
            addItem(24, 17, 0);
            addItem(16, 0, 1);
            addItem(41, 0, 4);
            addItem(50, 0, 6);
            addItem(25, 12, 0);
            addItem(10, 13, 0);
            break;
         case STATE_OPTIONS:
            titleId = 7;
            addItem(16, 0, 1);
            addItem(17, 0, 2);
            addItem(50, 0, 6);
            addItem(44, 0, 3);
            addItem(41, 0, 4);
            addItem(42, 15, 0);
            addItem(23, 0, 0);
            break;
         case STATE_LEVELS:
            if (showExtras) {
               // Text indices skip ten after the tenth level, so level index 9 uses text 40 and
               // index 10 uses text 51; paint derives the loading title from gameMode with the
               // same split.
               for(int level = 0; level < 17; ++level) {
                  if (level < 10) {
                     // Flags run 100 + level; onSelect ignores that value and starts level
                     // selectedIndex + 1, so these rows must stay first and in order.
                     addItem(level + 31, 9, level + 100);
                  } else {
                     addItem(level + 31 + 10, 9, level + 100);
                  }
               }
            } else {
               int unlocked;
               // At most 15 levels are listed unless showExtras is set.
               if ((unlocked = LizardCanvas.unlockedLevels) > 15) {
                  unlocked = 15;
               }

               for(int level = 0; level < unlocked; ++level) {
                  if (level < 10) {
                     addItem(level + 31, 9, level + 100);
                  } else {
                     addItem(level + 31 + 10, 9, level + 100);
                  }
               }
            }

            addItem(23, 0, 0);
            break;
         case STATE_SLOTS:
            titleId = 22;
            // Flags 10..12 become Ai.difficulty 0..2 when onSelect starts a new game from this
            // menu.
            addItem(19, 9, 10);
            addItem(20, 9, 11);
            addItem(21, 9, 12);
            addItem(23, 0, 0);
            break;
         case STATE_INTRODUCE:
            titleId = 47;
            addItem(0, 3, 0);
            addItem(1, 10, 0);
            break;
         case STATE_DIFFICULTY:
            titleId = 47;
            addItem(0, 3, 0);
            addItem(1, 11, 0);
            break;
         case STATE_HELP:
            titleId = 47;
            addItem(0, 0, 0);
            addItem(1, 11, 0);
            break;
         case STATE_WALKTHROUGH:
            titleId = 43;
            addItem(0, 2, 0);
            addItem(1, 16, 0);
            break;
         case STATE_EXIT:
            quitRequested = true;
            return;
         case STATE_LOADGAME:
            titleId = 8;
            // The text resource is word-wrapped to 309 pixels, and each wrapped line becomes one
            // row.
            itemCount = (itemLabels = loadLabels("he")).length;
            listMode = true;
            break;
         case STATE_CHEAT:
            titleId = 9;
            itemCount = (itemLabels = loadLabels("ab")).length;
            listMode = true;
            break;
         case STATE_MANAGESLOTS:
            titleId = 48;
            addItem(23, 2, 0);
            break;
         case STATE_HIDE:
            // Actions 101..103 open message modes 1, 2 and 4 through showMessage.
            addItem(58, 101, 0);
            addItem(59, 102, 0);
            addItem(60, 103, 0);
            Level.refresh();
            break;
         case STATE_HSCORE:
            titleId = 28;
            break;
         default:
            break;
         }

         // Must follow the switch, because visibleRows is capped by the itemCount just built.
         computeLayout();
         if (!listMode) {
            // Each item takes three chars, so pos steps by 3 while row steps by 1.
            int length = itemCount * 3;
            int row = 0;
            String[] texts = LizardCanvas.texts;
            itemLabels = new String[itemCount];
            itemActions = new byte[itemCount];
            itemFlags = new byte[itemCount];

            for(int pos = 0; pos < length; pos += 3) {
               itemLabels[row] = texts[encodedItems.charAt(pos)];
               itemActions[row] = (byte)encodedItems.charAt(pos + 1);
               itemFlags[row] = (byte)encodedItems.charAt(pos + 2);
               ++row;
            }
         }

         // Whenever every item fits, scrollOffset + visibleRows equals itemCount, so this also
         // resets the position of short menus; the slot menu then opens on its middle item.
         if (savedIndex >= itemCount || scrollOffset + visibleRows >= itemCount) {
            selectedIndex = 0;
            scrollOffset = 0;
            if (state == STATE_SLOTS) {
               selectedIndex = 1;
            }
         }

      }
   }

   static void paint(Graphics g) {
      // Counting down here, once per frame, is what ends a button's pressed look.
      for(int i = 0; i < 3; ++i) {
         if (cooldowns[i] > 0) {
            --cooldowns[i];
         }
      }

      // Loading screen: a title band and a bar of spaced segments along y 624.
      if (transitioning) {
         g.setColor(0);
         g.fillRect(0, 0, 360, 640);
         // At 101 only the bottom bar is cleared, which leaves the rest of the screen as it was.
         if (fadeStep == 101) {
            g.setColor(0);
            g.fillRect(0, 610, 360, 30);
            return;
         }

         if (splashImage != null) {
            g.setColor(0);
            g.fillRect(0, 0, 360, 640);
            g.drawImage(splashImage, (360 - splashImage.getWidth()) >> 1, (640 - splashImage.getHeight()) >> 1, 20);
            splashImage = null;
         }

         // Centres sprite 7 vertically in the 30-pixel bottom bar that starts at y 610.
         int barY = 610 + ((30 - layout[7][3]) >> 1);
         // The 270-pixel bar holds segments as wide as sprite 7 and only even segments are drawn;
         // for a width of 10, there are 27 segments, fadeStep 50 fills 13, and 7 sprites are
         // drawn.
         int segments = 270 / layout[7][2];
         g.setColor(8216655);
         g.fillRect(45, 624, 270, 1);
         int filled = segments * fadeStep / 100;
         if (!loading && LizardCanvas.gameMode != 0) {
            // gameMode 3 gives text 33 and gameMode 11 gives text 51, the same texts the level
            // list uses for level indices 2 and 10.
            String title = LizardCanvas.texts[LizardCanvas.gameMode <= 10 ? 30 + LizardCanvas.gameMode : 40 + LizardCanvas.gameMode];
            if (LizardCanvas.timeTrial) {
               title = LizardCanvas.texts[27];
            }

            int titleY = (640 - fonts[0].getHeight()) >> 1;
            g.setColor(0);
            g.fillRect(0, titleY - 2, 360, fonts[0].getHeight() + 4);
            g.setColor(16777215);
            g.fillRect(0, titleY - 2, 360, 1);
            g.fillRect(0, titleY + fonts[0].getHeight() + 2, 360, 1);
            fonts[0].drawString(g, title, (360 - fonts[0].stringWidth(title)) >> 1, titleY);
         }

         for(int segment = 0; segment < filled; ++segment) {
            if ((segment & 1) == 0) {
               drawLayoutSprite(g, 7, 45 + segment * layout[7][2], barY);
            }
         }

         return;
      }

      // Message panel: the lines of Level.messages[mode] sit centred in a frame, and if they are
      // taller than 160 pixels they scroll with a thumb on the right.
      if (menuState == STATE_EXIT) {
         LizardCanvas.drawBars(g, false);
         paintButtons(g, false);
         String[] lines = Level.messages[mode];
         int count = lines.length;
         int height = count * lineHeight;
         int top = (640 - height) >> 1;
         int thumbHeight = 0;
         int thumbY = 0;
         boolean scrolling = false;
         // For example, with lineHeight 20 and 12 lines, 240 exceeds 160, so 8 lines show, top
         // becomes 240 and scrollOffset is capped at 4.
         if (height > 160) {
            scrolling = true;
            count = 160 / lineHeight;
            height = count * lineHeight;
            top = (640 - height) >> 1;
            // selectNext increments scrollOffset without a limit in this state; the clamp here
            // keeps the last page full.
            if (scrollOffset + count >= lines.length) {
               scrollOffset = lines.length - count;
            }

            thumbHeight = count * height / lines.length;
            // The divisor is positive: the text is taller than 160 while count * lineHeight is at
            // most 160, so lines.length exceeds count.
            thumbY = top + scrollOffset * (height - thumbHeight) / (lines.length - count);
         }

         int barShift = 0;
         if (scrolling) {
            barShift += 10;
         }

         int frameColor = 8216655;
         // In level 16 the frame is red for modes 0, 3 and 5 and green for the others.
         if (LizardCanvas.gameMode == 16) {
            if (mode != 0 && mode != 3 && mode != 5) {
               frameColor = 65280;
            } else {
               frameColor = 16711680;
            }
         }

         g.setColor(frameColor);
         g.drawRect(42, top - 2 - 1, 276, height + 6 + 2);
         frameX = 42;
         frameY = top - 2 - 1;
         frameWidth = 276;
         panelHeight = height + 6 + 2;
         g.setColor(0);
         g.fillRect(43, top - 2, 275, height + 4 + 2 + 1);
         if (scrolling) {
            g.setColor(frameColor);
            g.fillRect(315 + (barShift >> 1) - 1 + 1, top - 2 - 1, 8, height + 6 + 2 + 1);
         }

         g.setColor(0);
         // Without scrolling, thumbHeight stays 0 and this fill draws nothing.
         g.fillRect(315 + (barShift >> 1) + 1, thumbY, 6, thumbHeight);
         if (!scrolling) {
            for(int line = 0; line < count; ++line) {
               fonts[0].drawString(g, lines[line], (360 - fonts[0].stringWidth(lines[line])) >> 1, top);
               top += lineHeight;
            }
         } else {
            for(int line = scrollOffset; line < count + scrollOffset; ++line) {
               fonts[0].drawString(g, lines[line], (360 - fonts[0].stringWidth(lines[line])) >> 1, top);
               top += lineHeight;
            }
         }

         LizardCanvas.drawLetterbox(g);
         return;
      }

      if (!listMode) {
         boolean leftAligned = false;
         BitmapFont font;
         // computeLayout picks its font by the same rule, and the row heights only match if both
         // keep it.
         if (fonts[1] != null && menuState != STATE_CHECKPOINTS && menuState != STATE_INTRODUCE && menuState != STATE_DIFFICULTY) {
            font = fonts[1];
         } else {
            leftAligned = true;
            font = fonts[0];
         }

         paintTitleBar(g);
         boolean pressed = cooldowns[0] != 0;
         // Left button and its icon, centred in the bottom bar.
         int buttonY = 640 - ((30 + layout[0][3]) >> 1);
         drawLayoutSprite(g, pressed ? 1 : 0, 0, buttonY);
         drawLayoutSprite(g, 6, 0 + layout[0][2], buttonY + (layout[0][3] >> 1) - (layout[6][3] >> 1));
         if (menuState == STATE_KEYBOARD) {
            paintKeyboard(g);
            return;
         }

         if (menuState == STATE_HSCORE) {
            paintHighScores(g);
            return;
         }

         // While the page button's cooldown runs it replaces the right button, drawn pressed.
         if (cooldowns[2] == 0) {
            paintButtons(g, cooldowns[1] != 0);
         } else {
            paintNavButtons(g, true);
         }

         // These states mark the selected row with a coloured band drawn under its text.
         if (menuState == STATE_CHECKPOINTS || menuState == STATE_INTRODUCE || menuState == STATE_DIFFICULTY || menuState == STATE_HIDE) {
            g.setColor(13002497);
            g.fillRect(0, listTop + (selectedIndex - scrollOffset) * rowHeight, 360, rowHeight);
         }

         for(int row = scrollOffset; row < visibleRows + scrollOffset; ++row) {
            String label = itemLabels[row];
            // A flag from 1 to 6 appends the setting's current value to the label; other flags,
            // such as -1, 10..12 and 100+, leave the label as it is.
            if (itemFlags[row] != 0) {
               switch(itemFlags[row]) {
               case 1:
                  if (MusicPlayer.musicVol != 0 && LizardCanvas.soundOn) {
                     label = label + " " + (MusicPlayer.musicVol + "%");
                  } else {
                     label = label + " " + LizardCanvas.texts[12];
                  }
                  break;
               case 2:
                  if (LizardCanvas.vibrationOn) {
                     label = label + " " + LizardCanvas.texts[11];
                  } else {
                     label = label + " " + LizardCanvas.texts[12];
                  }
                  break;
               case 3:
                  if (!LizardCanvas.smoothTurning) {
                     label = label + " " + LizardCanvas.texts[45];
                  } else {
                     label = label + " " + LizardCanvas.texts[46];
                  }
                  break;
               case 4:
                  label = label + " " + LizardCanvas.stepSize;
                  break;
               case 5:
                  if (LizardCanvas.hintsOn) {
                     label = label + " " + LizardCanvas.texts[11];
                  } else {
                     label = label + " " + LizardCanvas.texts[12];
                  }
                  break;
               case 6:
                  if (LizardCanvas.sfxEnabled) {
                     label = label + " " + LizardCanvas.texts[11];
                  } else {
                     label = label + " " + LizardCanvas.texts[12];
                  }
                  break;
               default:
                  break;
               }
            }

            // Scanlines darken the selected row before its text is drawn on top.
            if (row == selectedIndex) {
               paintScanlines(g, listTop + (selectedIndex - scrollOffset) * rowHeight);
            }

            int x;
            // Menus set in fonts[1] are centred; the others start at x 25.
            if (!leftAligned) {
               x = (360 - font.stringWidth(label)) >> 1;
            } else {
               x = 25;
            }

            font.drawString(g, label, x, listTop + (row - scrollOffset) * rowHeight + textOffset);
         }

         int arrowX = LizardCanvas.centerX - 4;
         // White triangles show that rows are hidden above or below.
         if (scrollOffset > 0) {
            g.setColor(16777215);
            g.fillTriangle(arrowX, listTop, arrowX + 8, listTop, arrowX + 4, listTop - 8);
         }

         if (visibleRows + scrollOffset < itemCount) {
            g.setColor(16777215);
            g.fillTriangle(arrowX, 640 - listTop, arrowX + 8, 640 - listTop, arrowX + 4, 640 - listTop + 8);
         }

         return;
      }

      paintScrollList(g);
   }

   // On-screen keyboard: 5 rows of 6 characters starting at 'a'.
   private static void paintKeyboard(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 360, 30);
      g.fillRect(0, 610, 360, 30);
      g.setColor(10027008);
      g.fillRect(0, 30, 360, 580);
      drawLayoutSprite(g, 0, 360 - layout[0][2], 640 - ((30 + layout[0][3]) >> 1));
      BitmapFont font = fonts[0];
      char letter = 'a';
      // The cells are two font heights apart, and the grid of 5 rows is centred vertically on
      // LizardCanvas.centerY.
      int step = font.getHeight() << 1;
      int gridTop = LizardCanvas.centerY - ((step * 5) >> 1);

      for(int row = 0; row < 5; ++row) {
         for(int col = 0; col < 6; ++col) {
            char shown = letter;
            // The 30 cells run from 'a' to '~'; the last four, '{', '|', '}' and '~', are shown as
            // '_', '(', ')' and the delete glyph, matching what onSelect types for cells 26..29.
            if (letter == '~') {
               shown = '\u0082';
            }

            if (letter == '{') {
               shown = '_';
            }

            if (letter == '|') {
               shown = '(';
            }

            if (letter == '}') {
               shown = ')';
            }

            // baseY is the baseline of the cell; box holds the glyph's source x and y, width,
            // height, x offset and baseline offset.
            int baseY = gridTop + step * row + step;
            int baseX = 45 + col * 45;
            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipWidth = g.getClipWidth();
            int clipHeight = g.getClipHeight();
            int glyph;
            // An index past the glyph table falls back to glyph 0.
            if ((glyph = font.glyphIndex(shown)) >= font.glyphs.length) {
               glyph = 0;
            }

            short[] box = font.glyphs[glyph];
            int drawX = baseX + box[4];
            int drawY = baseY - (box[5] + box[3]);
            int width = box[2];
            int height = box[3];
            int visibleX = drawX;
            int visibleY = drawY;
            // The glyph rectangle is cut to the current clip by hand, drawn through that smaller
            // clip, and the original clip is restored afterwards.
            if (visibleX < clipX) {
               width -= clipX - visibleX;
               visibleX = clipX;
            }

            if (visibleY < clipY) {
               height -= clipY - visibleY;
               visibleY = clipY;
            }

            if (visibleX + width > clipX + clipWidth) {
               width = clipX + clipWidth - visibleX;
            }

            if (visibleY + height > clipY + clipHeight) {
               height = clipY + clipHeight - visibleY;
            }

            if (width > 0 && height > 0) {
               g.setClip(visibleX, visibleY, width, height);
               g.drawImage(font.image, drawX - box[0], drawY - box[1], 20);
            }

            g.setClip(clipX, clipY, clipWidth, clipHeight);
            font.charWidth(shown);
            ++letter;
         }
      }

      g.setColor(65280);
      // The cursor character only sets the width of the underline; cells 26..29 use the same
      // substitutes as the grid.
      char cursor = (char)(1040 + selectedIndex);
      if (selectedIndex == 29) {
         cursor = '\u0082';
      }

      if (selectedIndex == 26) {
         cursor = '_';
      }

      if (selectedIndex == 27) {
         cursor = '(';
      }

      if (selectedIndex == 28) {
         cursor = ')';
      }

      g.setColor(16777215);
      // Underlines the selected cell at its baseline; cell 13, for example, is column 1 and row 2,
      // so x is 90.
      g.fillRect(45 + 45 * (selectedIndex % 6), gridTop + step * (selectedIndex / 6) + step, font.charWidth(cursor), 2);
      font.drawString(g, nameInput, (360 - font.stringWidth(nameInput)) >> 1, gridTop - step - 1);
   }

   /**
    * Blacks out every other pixel line across the row, starting at y.
    */
   private static void paintScanlines(Graphics g, int y) {
      g.setColor(0);

      for(int line = 0; line < rowHeight; ++line) {
         if ((line & 1) == 0) {
            g.drawLine(0, y, 360, y);
         }

         ++y;
      }

   }

   /**
    * The right button is sprite 2, or 3 when pressed, with icon sprite 6 placed to its left.
    */
   static final void paintButtons(Graphics g, boolean pressed) {
      int y = 640 - ((30 + layout[2][3]) >> 1);
      int x = 360 - layout[2][2];
      drawLayoutSprite(g, pressed ? 3 : 2, x, y);
      drawLayoutSprite(g, 6, x - layout[6][2], y + (layout[0][3] >> 1) - (layout[6][3] >> 1));
   }

   /**
    * The open level dialogue: the page of Dialog's lines in a framed panel above the bottom bar,
    * and the button that turns the page. The frame rectangle is stored like the message panel's.
    */
   static void drawDialog(Graphics g, boolean pressed) {
      paintButtons(g, pressed);
      String[] lines = Dialog.lines;
      // Without dialogue lines, or with Dialog.line out of range, only the button is drawn.
      if (lines == null || Dialog.line < 0 || Dialog.line >= lines.length) {
         return;
      }

      // Shows at most Dialog.PAGE lines, starting at Dialog.line.
      int count = lines.length - Dialog.line;
      if (count > Dialog.PAGE) {
         count = Dialog.PAGE;
      }

      int height = count * lineHeight;
      // The panel grows upward from y 598, so its bottom stays just above the bottom bar at 610.
      int top = 598 - height;
      frameX = 42;
      frameY = top - 3;
      frameWidth = 276;
      panelHeight = height + 8;
      g.setColor(8216655);
      g.drawRect(frameX, frameY, frameWidth, panelHeight);
      g.setColor(0);
      g.fillRect(43, top - 2, 275, height + 7);

      for(int line = Dialog.line; line < Dialog.line + count; ++line) {
         fonts[0].drawString(g, lines[line], (360 - fonts[0].stringWidth(lines[line])) >> 1, top);
         top += lineHeight;
      }
   }

   /**
    * Draws a wrapped-text page in fonts[0] with a red scroll thumb and arrows on the right edge.
    * Every other line of the area between the bars is painted black, so what was drawn before
    * shows through.
    */
   private static void paintScrollList(Graphics g) {
      g.setColor(0);

      for(int line = 0; line < 580; line += 2) {
         g.fillRect(0, line + 30, 360, 1);
      }

      paintTitleBar(g);
      paintNavButtons(g, cooldowns[2] != 0);

      for(int row = scrollOffset; row < visibleRows + scrollOffset; ++row) {
         // Lines starting with '|' are drawn centered without the marker.
         if (itemLabels[row].length() > 0 && itemLabels[row].charAt(0) == '|') {
            fonts[0].drawSubstring(g, itemLabels[row], 1, itemLabels[row].length() - 1, (360 - fonts[0].stringWidth(itemLabels[row])) >> 1, listTop + (row - scrollOffset) * rowHeight + textOffset);
         } else {
            fonts[0].drawString(g, itemLabels[row], 25, listTop + (row - scrollOffset) * rowHeight + textOffset);
         }
      }

      int trackHeight = visibleRows * rowHeight;
      int hiddenRows = itemCount - visibleRows;
      // itemCount is a divisor here, and so is hiddenRows unless the whole text fits, when the
      // thumb fills the track.
      int thumbHeight = visibleRows * trackHeight / itemCount;
      // For 10 visible rows of 20 pixels out of 40, the track is 200 and the thumb 50; at
      // scrollOffset 15 the thumb starts at listTop + 15 * 150 / 30 = listTop + 75.
      int thumbY = listTop + (hiddenRows == 0 ? 0 : scrollOffset * (trackHeight - thumbHeight) / hiddenRows);
      g.setColor(16711680);
      g.fillRect(342, thumbY, 12, thumbHeight);
      g.setColor(0);
      g.drawRect(342, thumbY, 12, thumbHeight);
      g.setColor(16711680);
      int upY = listTop - 9;
      int upEnd = upY + 4;
      int halfWidth = 0;
      g.setColor(16711680);

      // The up arrow is drawn one line at a time, with the half-width growing from 0 to 3, and
      // then a stem below it.
      for(int line = upY; line < upEnd; ++line) {
         g.drawLine(346 - halfWidth, upY, halfWidth + 346, upY);
         ++halfWidth;
         ++upY;
      }

      g.fillRect(346 - halfWidth, upY, 9, 4);
      int downY = 640 - listTop + 3;
      g.setColor(16711680);
      g.fillRect(342, downY, 9, 4);
      int downHalf = 3;
      int arrowTop = downY + 4;

      // The down arrow is a stem, then four lines whose half-width shrinks from 3 to 0.
      for(int arrowBottom = arrowTop + 8 - 1; arrowBottom >= arrowTop; ++arrowTop, --arrowBottom) {
         g.drawLine(346 - downHalf, arrowTop, downHalf + 346, arrowTop);
         --downHalf;
      }

   }

   /**
    * The clip limits drawing to the frame's rectangle of spriteSheet; afterwards it is reset to
    * the full 360 by 640 screen, not to the caller's clip.
    */
   public static final void drawSprite(Graphics g, int frame, int x, int y) {
      x += spriteFrames[frame][4];
      y += spriteFrames[frame][5];
      g.setClip(x, y, spriteFrames[frame][2], spriteFrames[frame][3]);
      g.drawImage(spriteSheet, x - spriteFrames[frame][0], y - spriteFrames[frame][1], 20);
      g.setClip(0, 0, 360, 640);
   }

   /**
    * Black strip across the top 30 pixels, with the title centred; titleId below 0 leaves it
    * blank.
    */
   private static void paintTitleBar(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 360, 30);
      if (titleId < 0) {
         return;
      }

      fonts[0].drawString(g, LizardCanvas.texts[titleId], (360 - fonts[0].stringWidth(LizardCanvas.texts[titleId])) >> 1, (30 - fonts[0].getHeight()) >> 1);
   }

   private static void paintHighScores(Graphics g) {
      // Only the left button and its icon are drawn; the right button is left out on this screen.
      drawLayoutSprite(g, 6, layout[0][2], 640 - ((30 + layout[0][3]) >> 1) + (layout[0][3] >> 1) - (layout[6][3] >> 1));
      drawLayoutSprite(g, 0, 0, 640 - ((30 + layout[0][3]) >> 1));
      // Rows are 1.5 font heights apart, and the five rows are centred vertically on the screen.
      int rowStep = fonts[0].getHeight() + (fonts[0].getHeight() >> 1);
      int top = (640 - rowStep * 5) >> 1;
      int padding = (rowStep - fonts[0].getHeight()) >> 1;

      // Each entry holds 10 name bytes followed by minutes and seconds.
      for(int entry = 0; entry < 5; ++entry) {
         String name = "";
         int code;

         // A name ends at its first zero byte or after 10 bytes.
         for(int pos = 0; pos < 10 && (code = Storage.data[330 + entry * 12 + pos]) != 0; ++pos) {
            if (code < 0) {
               code += 256;
            }

            // This undoes saveHighScore's shift: a stored byte of -48 reads as 208 and becomes
            // character 1056, the character that saveHighScore reduced to 208.
            if (code >= 192) {
               code += 848;
            }

            name = name + (char)code;
         }

         int minutes = Storage.data[330 + entry * 12 + 10] & 255;
         int seconds = Storage.data[330 + entry * 12 + 11] & 255;
         // Both fields get two digits, so 7 minutes 5 seconds prints as "07:05".
         String time = (minutes > 9 ? String.valueOf(minutes) : "0" + minutes) + ':' + (seconds > 9 ? String.valueOf(seconds) : "0" + seconds);
         fonts[0].drawString(g, name, 25, top + padding + entry * rowStep);
         fonts[0].drawString(g, time, 360 - fonts[0].stringWidth(time) - 25 - 1, top + padding + entry * rowStep);
      }

   }

   /**
    * Like drawSprite, but the image comes from spriteImages through byte 6 of the record.
    */
   public static final void drawLayoutSprite(Graphics g, int sprite, int x, int y) {
      x += layout[sprite][4];
      y += layout[sprite][5];
      g.setClip(x, y, layout[sprite][2], layout[sprite][3]);
      g.drawImage(spriteImages[layout[sprite][6]], x - layout[sprite][0], y - layout[sprite][1], 20);
      g.setClip(0, 0, 360, 640);
   }

   /**
    * Page button, sprite 4 or pressed sprite 5, with icon 6 to its left.
    */
   private static void paintNavButtons(Graphics g, boolean pressed) {
      int y = 640 - ((30 + layout[4][3]) >> 1);
      int x = 360 - layout[4][2];
      drawLayoutSprite(g, pressed ? 5 : 4, x, y);
      drawLayoutSprite(g, 6, x - layout[6][2], y + (layout[0][3] >> 1) - (layout[6][3] >> 1));
   }

   static void onSelect() {
      // Any selection makes the next rebuilt menu open at its top row.
      restoreFlag = 1;
      if (menuState == STATE_HSCORE) {
         setCooldown((byte)0);
         menuState = STATE_MAIN;
         return;
      }

      if (menuState == STATE_KEYBOARD) {
         // Cell 29 deletes the last character; nothing happens when the name is empty.
         if (selectedIndex == 29) {
            if (nameInput.length() != 0 && nameInput != "") {
               nameInput = nameInput.substring(0, nameInput.length() - 1);
            }

            return;
         }

         // Names are capped at 10 characters, the size of a high-score name field.
         if (nameInput.length() > 9) {
            return;
         }

         // Cells 0..25 type 'a'..'z', and cells 26..28 type space, '(' and ')'.
         char typed = (char)(97 + selectedIndex);
         if (selectedIndex == 26) {
            typed = ' ';
         }

         if (selectedIndex == 27) {
            typed = '(';
         }

         if (selectedIndex == 28) {
            typed = ')';
         }

         nameInput += typed;
         return;
      }

      setCooldown((byte)0);
      // Confirming a text page leaves it through handleBack; on the cheat page, the first three
      // characters of cheatInput can first flip one of three flags.
      if (listMode) {
         if (cheatsAllowed && menuState == STATE_CHEAT && cheatInput != null && cheatInput != "") {
            if (cheatInput.charAt(0) == '#' && cheatInput.charAt(1) == '2' && cheatInput.charAt(2) == '5') {
               showExtras = !showExtras;
            }

            if (cheatInput.charAt(0) == '#' && cheatInput.charAt(1) == '7' && cheatInput.charAt(2) == '5') {
               showHints = !showHints;
            }

            if (cheatInput.charAt(0) == '#' && cheatInput.charAt(1) == '8' && cheatInput.charAt(2) == '5') {
               showTimer = !showTimer;
            }
         }

         handleBack();
         return;
      }

      if (menuState == STATE_EXIT) {
         confirmSelection();
         return;
      }

      // Flags 1..6 change a setting in place and keep the menu open; flags -1..-3 act and then
      // fall through to the item's action.
      if (itemFlags[selectedIndex] != 0 && itemActions[selectedIndex] != 10) {
         switch(itemFlags[selectedIndex]) {
         case -3:
            LizardCanvas.running = false;
            break;
         case -2:
            LizardCanvas.soundOn = true;
            LizardCanvas.playMenuMusic();
            break;
         case -1:
            LizardCanvas.soundOn = false;
            MusicPlayer.musicVol = 0;
            break;
         // Uses optionNext, so each press raises the volume by 10 and goes from 100 to off.
         case 1:
            optionNext();
            return;
         case 2:
            if (LizardCanvas.vibrationOn = !LizardCanvas.vibrationOn) {
               LizardCanvas.vibrate();
            }

            return;
         case 3:
            LizardCanvas.smoothTurning = !LizardCanvas.smoothTurning;
            return;
         case 4:
            // The step size wraps from maxStepSize back to 0.
            if (++LizardCanvas.stepSize > LizardCanvas.maxStepSize) {
               LizardCanvas.stepSize = 0;
            }

            return;
         case 5:
            LizardCanvas.hintsOn = !LizardCanvas.hintsOn;
            return;
         case 6:
            LizardCanvas.sfxEnabled = !LizardCanvas.sfxEnabled;
            return;
         default:
            break;
         }
      }

      // Records where the menu was, for rebuildMenu to restore when restoreFlag is negative.
      savedIndex = selectedIndex;
      savedScroll = scrollOffset;
      switch(itemActions[selectedIndex]) {
      case 0:
         menuState = STATE_MAIN;
         return;
      case 1:
         menuState = STATE_SLOTS;
         return;
      case 2:
         menuState = STATE_OPTIONS;
         return;
      case 3:
         menuState = STATE_CHECKPOINTS;
         return;
      case 4:
         menuState = STATE_LOADGAME;
         return;
      case 5:
         menuState = STATE_CHEAT;
         cheatInput = "";
         return;
      case 6:
         confirmSelection();
         return;
      case 7:
         menuState = STATE_LEVELS;
         return;
      // Starts a game: any loaded level is unloaded first, the flag then decides the level and
      // difficulty, and finally the level starts and the menu hands the screen back.
      case 9: {
         LizardCanvas.timeTrial = false;
         if (LizardCanvas.levelLoaded) {
            transitioning = true;
            fadeStep = 0;
            Level.unloadLevel();
            transitioning = false;
         }

         // Slot items keep this 1, so a new game in any slot begins at level 1.
         int level = 1;
         // Flag 120 continues, 100+ picks a level, 10..12 picks a save slot.
         if (itemFlags[selectedIndex] == 120) {
            Level.loadState(false, false);
            level = LizardCanvas.gameMode;
         }

         if (itemFlags[selectedIndex] >= 100 && itemFlags[selectedIndex] != 120) {
            // Level rows start at index 0, so row n is level n + 1.
            LizardCanvas.gameMode = (byte)(level = selectedIndex + 1);
            Level.loadState(true, false);
         }

         if (itemFlags[selectedIndex] <= 12 && itemFlags[selectedIndex] >= 10) {
            Ai.difficulty = (byte)(itemFlags[selectedIndex] - 10);
            Level.resetWeapons();
         }

         // With autoAdvance on and a level past the first chosen, the app quits through Sound.quit
         // instead of starting the level.
         if (LizardCanvas.autoAdvance && LizardCanvas.gameMode > 1) {
            LizardCanvas.canSelect = false;
            Sound.quit();
            return;
         }

         LizardCanvas.gameMode = (byte)level;
         transitioning = true;
         fadeStep = 0;
         LizardCanvas.releaseSmallFont();
         Level.startLevel(level);
         transitioning = false;
         menuState = STATE_CHECKPOINTS;
         LizardCanvas.idle = false;
         menuActive = false;
         return;
      }
      case 10:
         startLevel();
         return;
      case 11:
         LizardCanvas.running = false;
         return;
      case 12:
         menuState = STATE_INTRODUCE;
         return;
      case 13:
         menuState = STATE_DIFFICULTY;
         return;
      case 14:
         menuState = STATE_HELP;
         return;
      case 15:
         menuState = STATE_WALKTHROUGH;
         return;
      case 16:
         menuState = STATE_MANAGESLOTS;

         // Zeroes all of Storage.data and writes it out, which also empties the high-score table
         // at offset 330.
         for(int i = 0; i < Storage.data.length; ++i) {
            Storage.data[i] = 0;
         }

         Storage.dirty = true;
         Storage.flushData();
         return;
      case 17:
         // Restarts the current level and returns to play.
         transitioning = true;
         fadeStep = 0;
         Level.reloadLevel(LizardCanvas.gameMode);
         transitioning = false;
         LizardCanvas.idle = false;
         menuActive = false;
         return;
      case 18:
         // Time trial: weapons are reset and level 1 starts at difficulty 1, with timeTrial
         // replacing the title on the loading screen.
         Level.resetWeapons();
         LizardCanvas.timeTrial = true;
         Ai.difficulty = 1;
         transitioning = true;
         fadeStep = 0;
         LizardCanvas.releaseSmallFont();
         Level.startLevel(1);
         transitioning = false;
         menuState = STATE_CHECKPOINTS;
         LizardCanvas.idle = false;
         menuActive = false;
         return;
      case 19:
         menuState = STATE_HSCORE;
         return;
      case 20:
         LizardCanvas.canSelect = false;
         Sound.quit();
         return;
      case 101:
         showMessage((byte)1);
         return;
      case 102:
         showMessage((byte)2);
         return;
      case 103:
         showMessage((byte)4);
         break;
      default:
         break;
      }
   }

   /**
    * Closes the current message or pause state: a shown level message returns straight to play,
    * level 16 runs its mode script, STATE_EXIT opens the dialogue, and STATE_CHECKPOINTS flips
    * between menu and play.
    */
   private static void confirmSelection() {
      if (Level.messageShown) {
         menuState = STATE_CHECKPOINTS;
         Level.messageShown = false;
         LizardCanvas.idle = false;
         menuActive = false;
         return;
      }

      // Level 16 uses the message mode as a small script: modes 2 and 4 restart the level and
      // go on to 3 and 5, and mode 3 completes the level.
      if (LizardCanvas.gameMode == 16) {
         switch(mode) {
         case 1:
            Level.messageShown = false;
            mode = 0;
            return;
         case 2:
            mode = 3;
            LizardCanvas.restoring = true;
            Level.reloadLevel(LizardCanvas.gameMode);
            Level.refresh();
            return;
         case 3:
            Level.completeLevel();
            Level.leaveLevel();
            // Modes 3 and 6 leave the level and then continue to the state checks below.
            break;
         case 4:
            mode = 5;
            LizardCanvas.restoring = true;
            Level.reloadLevel(LizardCanvas.gameMode);
            Level.refresh();
            return;
         case 6:
            Level.leaveLevel();
            break;
         default:
            break;
         }
      }

      if (menuState == STATE_EXIT) {
         // In level 17, closing the message leaves the level instead of opening the dialogue.
         if (LizardCanvas.gameMode == 17) {
            Level.leaveLevel();
            return;
         }

         Dialog.visible = true;
         menuState = STATE_CHECKPOINTS;
      }

      // After showMessage has raised idle and menuActive, the flip lowers both, so play resumes
      // with the dialogue showing.
      if (menuState == STATE_CHECKPOINTS) {
         LizardCanvas.idle = !LizardCanvas.idle;
         menuActive = !menuActive;
         Level.refresh();
      }
   }

   /**
    * Ranks LizardCanvas.finishMillis against the five stored times; an entry counts as beaten when
    * its time is lower, so the table keeps the largest times first. With store false it only
    * reports whether the time qualifies. With store true it inserts the time and returns false.
    */
   static boolean saveHighScore(boolean store) {
      int totalSeconds;
      // For example, 125000 ms gives 125 seconds, which is 2 minutes and 5 seconds.
      int minutes = (totalSeconds = LizardCanvas.finishMillis / 1000) / 60;
      int seconds = totalSeconds % 60;

      for(int entry = 0; entry < 5; ++entry) {
         // Empty entries read as 0:00, so any positive time beats them, and a time of 0 never
         // qualifies.
         if ((Storage.data[330 + entry * 12 + 10] & 255) * 60 + (Storage.data[330 + entry * 12 + 11] & 255) < totalSeconds) {
            if (!store) {
               return true;
            }

            // Entries from the insertion point down move one place lower, and the fifth entry is
            // dropped.
            for(int moved = 4; moved > entry; --moved) {
               for(int pos = 0; pos < 12; ++pos) {
                  Storage.data[330 + moved * 12 + pos] = Storage.data[330 + (moved - 1) * 12 + pos];
               }
            }

            for(int pos = 0; pos < 12; ++pos) {
               Storage.data[330 + entry * 12 + pos] = 0;
            }

            int length;
            if ((length = nameInput.length()) > 10) {
               length = 10;
            }

            for(int pos = 0; pos < length; ++pos) {
               int code;
               // Characters at 848 or above are lowered by 848 to fit one byte; paintHighScores
               // adds it back.
               if ((code = nameInput.charAt(pos)) >= 848) {
                  code -= 848;
               }

               Storage.data[330 + entry * 12 + pos] = (byte)code;
            }

            Storage.data[330 + entry * 12 + 10] = (byte)minutes;
            Storage.data[330 + entry * 12 + 11] = (byte)seconds;
            Storage.dirty = true;
            Storage.flushData();
            return false;
         }
      }

      return false;
   }

   /**
    * Back key: the keyboard saves the score and shows the table, an open dialogue advances, and
    * otherwise the right button lights and confirmSelection runs before the state steps back.
    */
   static void handleBack() {
      if (menuState == STATE_KEYBOARD) {
         menuState = STATE_HSCORE;
         saveHighScore(true);
         return;
      }

      if (Dialog.visible) {
         Dialog.next();
         return;
      }

      setCooldown((byte)1);
      if (LizardCanvas.gameMode == 17) {
         confirmSelection();
         return;
      }

      // Runs in every state, but it only changes anything for a shown message, level 16,
      // STATE_EXIT or STATE_CHECKPOINTS, where it resumes or pauses play.
      confirmSelection();
      switch(menuState) {
      case STATE_GAME:
      case STATE_OPTIONS:
      case STATE_LEVELS:
      case STATE_SLOTS:
      case STATE_HELP:
      case STATE_LOADGAME:
      case STATE_CHEAT:
         menuState = STATE_MAIN;
         return;
      case STATE_MAIN:
         // Back on the main menu opens STATE_HELP, whose second item stops LizardCanvas.running.
         menuState = STATE_HELP;
         break;
      case STATE_INTRODUCE:
      case STATE_DIFFICULTY:
         menuState = STATE_CHECKPOINTS;
         return;
      default:
         break;
      }
   }

   public static final void loadSprites() {
      spriteImages = new Image[2];

      // An image that fails to load leaves a null entry and no error.
      for(int i = 0; i < 2; ++i) {
         try {
            spriteImages[i] = Storage.loadImage("c" + i);
         } catch (Exception e) {
         }
      }

   }

   // Layout records are 7 bytes each.
   public static final void loadLayout() {
      byte[] bytes = Storage.instance.readResource("cc", -1);
      // Any bytes left after the last full 7-byte record are ignored.
      int count = bytes.length / 7;
      layout = new byte[count][7];

      for(int record = 0; record < count; ++record) {
         int base = record * 7;
         for(int pos = 0; pos < 7; ++pos) {
            layout[record][pos] = bytes[base + pos];
         }
      }

   }

   // Sprite frame records are 6 bytes each.
   public static final void loadFrames() {
      // Loads only once; a failure leaves both fields null, so a later call tries again.
      if (spriteFrames == null && spriteSheet == null) {
         try {
            byte[] bytes = Storage.instance.readResource("ccc", -1);
            int count = bytes.length / 6;
            spriteFrames = new byte[count][6];

            for(int record = 0; record < count; ++record) {
               int base = record * 6;
               for(int pos = 0; pos < 6; ++pos) {
                  spriteFrames[record][pos] = bytes[base + pos];
               }
            }

            spriteSheet = Storage.loadImage("ccu");
         } catch (Exception e) {
            spriteSheet = null;
            spriteFrames = null;
         }
      }

   }

   static final void loadSplash() {
      try {
         splashImage = Storage.loadImage("il0");
      } catch (Exception e) {
      }

   }

   /**
    * Fits rows of the chosen font into a 490-pixel band centred on y 320. With a font height of
    * 20, a menu row is 60, 490 / 60 gives 8 rows, and five items put listTop at 320 - 150 = 170.
    */
   static final void computeLayout() {
      if (!listMode) {
         BitmapFont font;
         if (fonts[1] != null && menuState != STATE_CHECKPOINTS && menuState != STATE_INTRODUCE && menuState != STATE_DIFFICULTY) {
            font = fonts[1];
         }
         else {
            font = fonts[0];
         }

         listCenterY = 320;
         listHeight = 490;
         rowHeight = (short)(font.getHeight() + 40);
         textOffset = (short)((rowHeight - font.getHeight()) >> 1);
         visibleRows = listHeight / rowHeight;
         if (visibleRows > itemCount) {
            visibleRows = itemCount;
         }

         listTop = (short)(listCenterY - ((visibleRows * rowHeight) >> 1));
      } else {
         listCenterY = 320;
         listHeight = 490;
         // Text pages use tight rows, seven pixels taller than fonts[0].
         rowHeight = (short)(fonts[0].getHeight() + 7);
         textOffset = (short)((rowHeight - fonts[0].getHeight()) >> 1);
         visibleRows = listHeight / rowHeight;
         if (visibleRows > itemCount) {
            visibleRows = itemCount;
         }

         listTop = (short)(listCenterY - ((visibleRows * rowHeight) >> 1));
      }
   }

   // Key repeat throttle: first press passes, then waits before repeating.
   private static boolean canRepeat() {
      // Starting from 0, the first call passes and sets 13, the next three count down to 10 and
      // fail, and from then on every call passes while the step stays at 10.
      if (LizardCanvas.repeatStep <= 0) {
         LizardCanvas.repeatStep = 13;
         return true;
      } else if (LizardCanvas.repeatStep != 10) {
         --LizardCanvas.repeatStep;
         return false;
      } else {
         return true;
      }
   }

   static final void selectNext() {
      if (canRepeat()) {
         if (menuState == STATE_KEYBOARD) {
            // Moves down one keyboard row, or stays put if that would go past cell 29.
            selectedIndex += 6;
            if (selectedIndex > 29) {
               selectedIndex -= 6;
            }

         } else if (menuState == STATE_EXIT) {
            // No upper limit here; paint clamps the value to the last page.
            ++scrollOffset;
         } else {
            if (!listMode) {
               ++selectedIndex;
               if (selectedIndex >= itemCount) {
                  // Going past the last item wraps to the top of the list.
                  selectedIndex = 0;
                  scrollOffset = 0;
               }

               if (selectedIndex >= visibleRows + scrollOffset) {
                  ++scrollOffset;
               }
            } else if (visibleRows < itemCount && visibleRows + scrollOffset < itemCount) {
               ++scrollOffset;
            }

         }
      }
   }

   static final void optionPrevious() {
      // Left and right bypass canRepeat; in the keyboard they move one cell and stop at the ends.
      if (menuState == STATE_KEYBOARD) {
         --selectedIndex;
         if (selectedIndex < 0) {
            selectedIndex = 0;
         }

      } else {
         if (itemFlags != null && itemFlags.length != 0) {
            if (itemFlags[selectedIndex] == 1) {
               // Volume steps down by 10, and reaching 0 turns sound off; pressing again at 0
               // jumps to full volume with sound on.
               if (MusicPlayer.musicVol != 0) {
                  MusicPlayer.musicVol -= 10;
                  if (MusicPlayer.musicVol == 0) {
                     LizardCanvas.soundOn = false;
                     LizardCanvas.stopSounds();
                  }

                  MusicPlayer.refreshVolume();
               } else {
                  LizardCanvas.soundOn = true;
                  LizardCanvas.playMenuMusic();
                  MusicPlayer.musicVol = 100;
                  MusicPlayer.refreshVolume();
               }
            }

            if (itemFlags[selectedIndex] == 2) {
               LizardCanvas.vibrationOn = !LizardCanvas.vibrationOn;
            }

            if (itemFlags[selectedIndex] == 3) {
               LizardCanvas.smoothTurning = !LizardCanvas.smoothTurning;
            }

            if (itemFlags[selectedIndex] == 4) {
               --LizardCanvas.stepSize;
               // The step size wraps from 0 to maxStepSize.
               if (LizardCanvas.stepSize < 0) {
                  LizardCanvas.stepSize = LizardCanvas.maxStepSize;
               }
            }

         }
      }
   }

   static final void optionNext() {
      if (menuState == STATE_KEYBOARD) {
         ++selectedIndex;
         if (selectedIndex > 29) {
            selectedIndex = 29;
         }

      } else {
         if (itemFlags != null && itemFlags.length != 0) {
            if (itemFlags[selectedIndex] == 1) {
               // Volume steps up by 10, and the first step from 0 turns sound on; at 100 the next
               // press turns sound off.
               if (MusicPlayer.musicVol != 100) {
                  MusicPlayer.musicVol += 10;
                  if (MusicPlayer.musicVol == 10) {
                     LizardCanvas.soundOn = true;
                     LizardCanvas.playMenuMusic();
                  }

                  MusicPlayer.refreshVolume();
               } else {
                  LizardCanvas.soundOn = false;
                  MusicPlayer.musicVol = 0;
                  MusicPlayer.refreshVolume();
                  LizardCanvas.stopSounds();
               }
            }

            if (itemFlags[selectedIndex] == 2) {
               LizardCanvas.vibrationOn = !LizardCanvas.vibrationOn;
            }

            if (itemFlags[selectedIndex] == 3) {
               LizardCanvas.smoothTurning = !LizardCanvas.smoothTurning;
            }

            if (itemFlags[selectedIndex] == 4) {
               ++LizardCanvas.stepSize;
               if (LizardCanvas.stepSize > LizardCanvas.maxStepSize) {
                  LizardCanvas.stepSize = 0;
               }
            }

         }
      }
   }

   static final void selectPrevious() {
      if (canRepeat()) {
         if (menuState == STATE_KEYBOARD) {
            selectedIndex -= 6;
            if (selectedIndex < 0) {
               selectedIndex += 6;
            }

         } else if (menuState == STATE_EXIT) {
            if (scrollOffset > 0) {
               --scrollOffset;
            }

         } else {
            if (!listMode) {
               --selectedIndex;
               if (selectedIndex < 0) {
                  // Going above the first item wraps to the last and scrolls so that the final
                  // page fills the list.
                  selectedIndex = itemCount - 1;
                  scrollOffset = itemCount - visibleRows;
               }

               if (selectedIndex < scrollOffset) {
                  --scrollOffset;
               }
            } else if (scrollOffset > 0) {
               --scrollOffset;
            }

         }
      }
   }

   /**
    * Lights one button for two frames, with no effect in STATE_CHECKPOINTS; the two text pages
    * light the page button (index 2) instead of, or as well as, the one asked for.
    */
   private static void setCooldown(byte index) {
      if (menuState != STATE_CHECKPOINTS) {
         if (menuState >= 0 && menuState <= 9 || menuState == STATE_IS) {
            cooldowns[index] = 2;
         }

         switch(menuState) {
         case STATE_LOADGAME:
            cooldowns[2] = 2;
            return;
         case STATE_CHEAT:
            cooldowns[2] = 2;
            break;
         default:
            break;
         }

      }
   }

   /**
    * Wraps a text resource in fonts[0] to a 309-pixel width, giving one string per line.
    */
   private static final String[] loadLabels(String name) {
      String text = Storage.instance.getText(name);
      return Storage.wrapText(text, fonts[0], 309, true);
   }
}
