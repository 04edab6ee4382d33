/*
 * Runs the menu and info screens of a game on a fixed 360x640 canvas, keyed by
 * MainCanvas.screenState. The constructor copies the row labels, resets the shared cursor, scroll
 * and typing state, and computes the row layout for the current state. Static input handlers then
 * move the cursor, change values or switch screenState. paint is called each frame and draws the
 * layout for the state it is given: plain row lists, a scrolling text list, the option screen with
 * costs and coins, an address entry grid, connection and download screens, and a framed text page.
 * Nearly all fields are static and shared with MainCanvas and the game object, so they keep their
 * values between views until the next constructor resets them. Row layout is computed only in the
 * constructor, so it matches the screenState in effect when the view was built.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds little state of its own. labels, textX, font, textLines and introRow belong to the
 * instance, and the static fields act as one shared set that the static handlers and paint read
 * and write.
 */
final class GameView {
    /**
     * Index of the row that is sliding in during the intro animation. Rows before it are drawn at
     * full width and rows after it show only their end icon.
     */
    byte introRow;
    /**
     * The constructor's copy of the row texts. In state 13 it is replaced by the wrapped lines of
     * a text record. A text that starts with '|' is drawn centred, with the bar removed.
     */
    String[] labels;
    /**
     * Direction of the slide in state 4. selectNext sets it true so the new option rises from
     * below, and selectPrevious sets it false so the new option drops in from above.
     */
    static boolean moving = false;
    /**
     * Current x of each row's text. paint moves it by fadeStep per frame toward the centred
     * position for the selected row, and back toward labelX for the other rows.
     */
    short[] textX;
    /**
     * Ticks per revealed character in the typewriter text. A finished line waits charStep << 3
     * ticks and the end of the text waits charStep << 6 ticks, so with the constructor's value of
     * 1 that is 8 and 64 ticks.
     */
    static int charStep = 0;
    /**
     * Number of characters of lines[lineIndex] already shown by drawTextPanel. It returns to 0 at
     * the start of each line.
     */
    static int charIndex = 0;
    /**
     * Line that drawTextPanel is typing now. It equals lines.length once the whole text is out,
     * and the next tick resets it to 0.
     */
    static int lineIndex = 0;
    /**
     * Option id shown before the last change in state 4. paint draws it sliding out while the new
     * option slides in.
     */
    static short lastOption = 0;
    /**
     * Pixel scroll of the text list in states 10, 11 and 18. It starts at -listSpan, which places
     * the first line listSpan pixels below listY, at the lower edge of the visible span, so the
     * text scrolls up into view.
     */
    static int scrollPos = 0;
    /**
     * Target scroll speed, kept in 1..7 by incrementValue and decrementValue. scrollVelocity moves
     * one step toward it each frame.
     */
    static byte speedLevel = 2;
    /**
     * Index of the top row on screen. In the scroll states paint derives it from scrollPos, and in
     * the list and text states the cursor handlers move it so the cursor stays visible.
     */
    static int firstVisible = 0;
    /**
     * Game object shared by every view. The constructor sets it, and the static handlers
     * dereference it, so they rely on a view having been built first.
     */
    static MainCanvas game;
    /**
     * Extra bar length for each row. The selected row gets cellPad, and the other rows shrink by
     * fadeStep per frame down to 0, which gives a short highlight tail.
     */
    static byte[] flashTimers;
    /**
     * Static, though the constructor assigns it through this. It is set to 225: each intro frame
     * adds that many pixels to a row's width, and the state 13 frame grows by half of it.
     */
    static int animSpeed;
    /**
     * Pixels per frame that text positions and flash tails move. The constructor sets it to 22.
     */
    static int fadeStep;
    /**
     * Selected row. In state 4 it is the slot 0..2, or rowCount - 1 for the closing label row. In
     * state 23 it is a key: 0..15 for the characters, 16 and 17 for the two buttons.
     */
    static int cursor = 0;
    /**
     * Selected bottom button in state 4, in the range 0..2. In handleAction, 0 opens state 7, 1
     * buys, sells or swaps the shown option, and 2 returns to state 3.
     */
    static int column = 1;
    FontRenderer font;
    /**
     * In state 4, the index of the shown option within the slot's optionIds row. The scroll states
     * reuse it to hold the y of the scroll thumb.
     */
    static int itemIndex2;
    /**
     * Number of rows that can be selected. It is one less than the label count in states 8, 9 and
     * 15, and in state 13 it equals the number of wrapped lines.
     */
    static int rowCount;
    /**
     * True while an entry animation runs. handleAction and most of the cursor handling do nothing
     * while it is set, and paint clears it when the animation ends.
     */
    static boolean animating;
    /**
     * Current scroll speed in pixels per frame. Key presses nudge it by 2, and paint eases it
     * toward speedLevel and clamps it to -6..10.
     */
    static int scrollVelocity;
    /**
     * Frame or pixel counter for the running animation. It counts frames in states 4 and 24, the
     * frame width in state 13, and the growing row width in the intro.
     */
    static int animFrame;
    static int stepCounter;
    /**
     * Rows drawn at one time. The constructor caps it at 4 for the list states and derives it from
     * the space available for the text states.
     */
    static int visibleRows;
    /**
     * Vertical pixels left for rows once the header, the footer and one row pitch are taken off.
     */
    static int availableSpace;
    /**
     * Top y of the first list row, centred on y 320. State 4 paint overwrites it.
     */
    static int listTop;
    /**
     * Top y of the scrolling text window in states 10, 11 and 18.
     */
    static int listY;
    static int rowHeight;
    /**
     * First wrapped line shown in the text panel. It grows once the panel is full, so the typing
     * line stays in the last slot.
     */
    static int scrollRow;
    /**
     * Vertical distance between rows. It is itemSpan for list screens and fontHeight + 2 for the
     * scrolling text.
     */
    static int rowPitch;
    /**
     * Height of the scroll thumb icon, taken from metrics[6][3].
     */
    static int thumbHeight;
    /**
     * Row height used for text, equal to the font height.
     */
    static int lineHeight;
    /**
     * Half the pixel height of the visible rows, used to centre the list on y 320.
     */
    static int halfListHeight;
    /**
     * Height of the list window. Scrolling text starts listSpan pixels down and restarts there
     * after running past the end.
     */
    static int listSpan;
    /**
     * Height of the row bar icon, taken from metrics[0][3]. The bar fill is drawn 10 pixels
     * shorter than this, inside two pairs of edge lines.
     */
    static int itemHeight;
    /**
     * Wrapped text records for state 4, loaded from table "t6". The row is chosen by option id,
     * and row 10 holds the text shown when an option cannot be afforded.
     */
    String[][] textLines;
    /**
     * Half of itemHeight. It is subtracted from a row's centre y to place the bar icon.
     */
    static int itemHalf;
    static int labelX;
    /**
     * One eighth of itemHeight. itemSpan adds it three times on a wide layout and once otherwise.
     */
    static int padding;
    static int rowWidth;
    /**
     * Length of a row bar before its end icon. It is rowWidth minus cellPad, so 270 - cellPad.
     */
    static int trackWidth;
    static int centerY;
    static int itemSpan;
    static int centerX;
    /**
     * Worked from centerX = 180 as 180 - 90 - cellPad - 22, which is 68 - cellPad.
     */
    static int hintY;
    /**
     * Extra bar length given to the selected row, taken from metrics[0][2]. It is also added to
     * the target x of the selected row's text.
     */
    static int cellPad;

    /**
     * Sets up a view for the current MainCanvas.screenState. It copies the labels, decides whether
     * the entry animation runs, computes the row pitch, the number of visible rows and the
     * vertical placement, loads and wraps text tables for states 4 and 13, and resets the shared
     * cursor, scroll and typing state. Build it after setting screenState, because every layout
     * decision here reads that value.
     */
    public GameView(MainCanvas game, String[] labels) {
        this.labels = new String[labels.length];
        rowCount = labels.length;
        flashTimers = new byte[rowCount];
        textX = new short[rowCount];
        // Copies each label into a new array, so the view can later replace or reorder its own
        // array without touching the caller's.
        for (int i = 0; i < rowCount; i++) this.labels[i] = new String(labels[i]);
        GameView.game = game;
        this.font = GameView.game.font;
        this.animSpeed = 225;
        this.fadeStep = 22;
        moving = false;
        animating = true;
        // The entry animation stays on for states 0..3 and for states 13, 14, 15, 16, 17, 19 and
        // 24. The next check turns it back on for state 7.
        if (MainCanvas.screenState >= 4 && MainCanvas.screenState != 13 && MainCanvas.screenState != 14 && MainCanvas.screenState != 15 && MainCanvas.screenState != 16 && MainCanvas.screenState != 17 && MainCanvas.screenState != 19 && MainCanvas.screenState != 24) {
            animating = false;
        }

        if (MainCanvas.screenState == 7) {
            animating = true;
        }

        // These three states show one fewer row than there are labels. paint draws labels[2] as a
        // caption above the list in the same three states.
        if (MainCanvas.screenState == 8 || MainCanvas.screenState == 9 || MainCanvas.screenState == 15) {
            rowCount--;
        }

        animFrame = 0;
        this.introRow = 0;
        labelX = 27;
        rowHeight = 64;
        itemHeight = MainCanvas.metrics[0][3];
        cellPad = MainCanvas.metrics[0][2];
        itemHalf = itemHeight >> 1;
        padding = itemHeight >> 3;
        // Example: an itemHeight of 48 gives a padding of 6, so itemSpan is 48 + 18 = 66 on a wide
        // layout and 48 + 6 = 54 otherwise.
        itemSpan = itemHeight + padding * (MainCanvas.wideLayout ? 3 : 1);
        firstVisible = 0;
        lineHeight = this.font.fontHeight();
        visibleRows = rowCount;
        // States 10, 11 and 18 scroll plain text, so their pitch comes from the font rather than
        // from the row bar icon.
        if (MainCanvas.screenState != 10 && MainCanvas.screenState != 11 && MainCanvas.screenState != 18) {
            rowPitch = itemSpan;
            // The space left for rows is the screen height minus one row and two font heights.
            // Example: a rowPitch of 54 and a font height of 16 give 640 - 54 - 32 = 554.
            availableSpace = 640 - rowPitch - (this.font.fontHeight() << 1);
            halfListHeight = rowPitch * rowCount >> 1;
        } else {
            rowPitch = this.font.fontHeight() + 2;
            // Takes off one and a half header heights (metrics[2][3]), one row pitch, half of
            // metrics[3][3] and 6 pixels. Example: a header of 40, a pitch of 18 and a
            // metrics[3][3] of 30 give 640 - (40 + 20 + 18 + 15 + 6) = 541.
            availableSpace = 640 - (MainCanvas.metrics[2][3] + (MainCanvas.metrics[2][3] >> 1) + rowPitch + (MainCanvas.metrics[3][3] >> 1) + 6);
            halfListHeight = rowPitch * rowCount;
        }

        if (MainCanvas.screenState != 10 && MainCanvas.screenState != 11 && MainCanvas.screenState != 18) {
            // Example: 554 / 54 gives 10 rows, which is capped to 4. With only 3 labels the count
            // drops to 3, and listSpan becomes 3 * 54 = 162 instead of the full space.
            visibleRows = availableSpace / rowPitch;
            if (visibleRows > 4) {
                visibleRows = 4;
            }

            if (visibleRows > rowCount) {
                visibleRows = rowCount;
                listSpan = visibleRows * rowPitch;
            } else {
                listSpan = availableSpace;
            }

            // Recomputed from the final row count so that listTop centres the rows on y 320.
            // Example: 4 rows at 54 give 108, so listTop is 212.
            halfListHeight = rowPitch * visibleRows >> 1;
        } else {
            visibleRows = availableSpace / rowPitch;
            listSpan = availableSpace;
            halfListHeight = rowPitch * visibleRows >> 1;
        }

        centerX = 180;
        centerY = 320;
        rowWidth = 270;
        listTop = centerY - halfListHeight;
        // State 9 shows all its rows, even where the space check gave fewer.
        if (MainCanvas.screenState == 9) {
            visibleRows = rowCount;
        }

        // Places the scrolling text window below the header and centres the unused space. Example:
        // a header of 40, 541 of space and 30 rows of 18 give 40 + ((40 + 541 - 540) >> 1) = 60.
        listY = MainCanvas.metrics[2][3] + (MainCanvas.metrics[2][3] + availableSpace - visibleRows * rowPitch >> 1);
        hintY = centerX - (centerX >> 1) - cellPad - (centerX >> 3);
        trackWidth = rowWidth - cellPad;
        int j;
        String result;
        if (MainCanvas.screenState == 4) {
            animFrame = 0;
            // Each record of table "t6" is joined into one string, with '\r' between its entries
            // and none after the last. It is then wrapped to 352 pixels and stored back into the
            // same slot of textLines.
            textLines = ResourceHub.texts.loadTable("t6");

            for(int i = 0; i < textLines.length; ++i) {
                result = "";

                for(j = 0; j < textLines[i].length; ++j) {
                    if (j != textLines[i].length - 1) {
                        result = result + textLines[i][j] + '\r';
                    } else {
                        result = result + textLines[i][j];
                    }
                }

                textLines[i] = ResourceHub.texts.wrapText(result, this.font, 352, true);
            }
        }

        if (MainCanvas.screenState == 13) {
            lineHeight = this.font.fontHeight();
            result = "";
            // Only the record selected by game.stage is used. It is joined the same way as in
            // state 4, wrapped to 288 pixels, and it replaces the labels, so each wrapped line
            // becomes a row.
            textLines = ResourceHub.texts.loadTable("t8");

            for(j = 0; j < textLines[game.stage].length; ++j) {
                if (j != textLines[game.stage].length - 1) {
                    result = result + textLines[game.stage][j] + '\r';
                } else {
                    result = result + textLines[game.stage][j];
                }
            }

            this.labels = ResourceHub.texts.wrapText(result, this.font, 288, true);
            // The text frame is about 180 pixels tall and each line takes lineHeight + 1. Example:
            // a lineHeight of 16 gives 180 / 17 = 10 lines, fewer if the text is shorter.
            visibleRows = 180 / (lineHeight + 1);
            if (visibleRows > this.labels.length) {
                visibleRows = this.labels.length;
            }

            rowCount = this.labels.length;
        }

        // stepCounter starts at 1, so the first drawTextPanel call reveals a character at once.
        charStep = 1;
        charIndex = 0;
        scrollRow = 0;
        stepCounter = 1;
        lineIndex = 0;

        // Starts the scroll one window below its first line. See scrollPos.
        scrollPos = -listSpan;
        MainCanvas.shakeY = 0;
        MainCanvas.shakeX = 0;
        cursor = 0;
        // In state 7 the selection starts on the second row.
        if (MainCanvas.screenState == 7) {
            cursor = 1;
        }
        column = 1;
        firstVisible = 0;
        itemIndex2 = 0;
    }

    /**
     * Draws the top bar with icon 2 centred when bar is 1, then the bottom bar with icon 3 centred
     * on its top edge. It also draws soft-key labels from game.uiLabels: a left one when left is
     * set, and a right one unless the state hides it.
     */
    private final void drawBottomBar(Graphics g, byte bar, boolean left, byte state) { if(bar == 1)
        {
            g.setColor(6712929);
            g.fillRect(0, 0, 360, MainCanvas.metrics[2][3]);
            g.setColor(13024935);
            g.drawLine(0, MainCanvas.metrics[2][3] - 1, 360, MainCanvas.metrics[2][3] - 1);
            g.setColor(0);
            g.drawLine(0, MainCanvas.metrics[2][3], 360, MainCanvas.metrics[2][3]);
            game.drawIcon(g, 2, centerX - (MainCanvas.metrics[2][2] >> 1), MainCanvas.metrics[2][3] >> 1);
        }
        g.setColor(6712929);
        // The bottom bar is fontHeight + 6 pixels tall and runs to the bottom edge. The two lines
        // drawn next form its top border.
        g.fillRect(0, 640 - font.fontHeight() - 6, 360, font.fontHeight() + 6);
        g.setColor(0);
        g.drawLine(0, 640 - font.fontHeight() - 6, 360, 640 - font.fontHeight() - 6);
        g.setColor(13024935);
        g.drawLine(0, 640 - font.fontHeight() - 5, 360, 640 - font.fontHeight() - 5);
        game.drawIcon(g, 3, centerX - (MainCanvas.metrics[3][2] >> 1), 640 - font.fontHeight() - 6 - (MainCanvas.metrics[3][3] >> 1));
        int endIdx = 1;
        int leftIdx = 0;
        // Index 7 stands for no right label: in states 0, 3, 14 and 15 the right button is not
        // drawn. The other states use uiLabels[1].
        if(state == 15 || state == 14 || state == 0 || state == 3)
            endIdx = 7;
        // In state 22 the left label is uiLabels[8] once an address is known, and uiLabels[12]
        // before that.
        if(state == 22)
            if(NetworkState.address != null)
                leftIdx = 8;
            else
                leftIdx = 12;
        if(left)
        {
            g.drawRect(0, 640 - font.fontHeight() - 5, game.font.stringWidth(game.uiLabels[leftIdx]) + 3, font.fontHeight() + 4);
            g.setColor(0);
            g.drawRect(0, 640 - font.fontHeight() - 4, game.font.stringWidth(game.uiLabels[leftIdx]) + 2, font.fontHeight() + 3);
            g.setColor(2293760);
            g.fillRect(1, 640 - font.fontHeight() - 3, game.font.stringWidth(game.uiLabels[leftIdx]) + 1, font.fontHeight() + 2);
            // The text top is 640 - fontHeight / 2 - (fontHeight + 6) / 2. Example: a font of 16
            // gives 640 - 8 - 11 = 621, the top of the filled box drawn just before.
            font.drawString(g, game.uiLabels[leftIdx], 2, 640 - (font.fontHeight() >> 1) - (font.fontHeight() + 2 + 4 >> 1), 20);
        }
        if(endIdx != 7)
        {
            g.setColor(13024935);
            // The right button is right-aligned: its box starts at 360 minus the label width minus
            // 2, and each inner layer moves in by one pixel.
            g.drawRect(360 - game.font.stringWidth(game.uiLabels[endIdx]) - 2, 640 - font.fontHeight() - 5, game.font.stringWidth(game.uiLabels[endIdx]) + 2, font.fontHeight() + 4);
            g.setColor(0);
            g.drawRect(360 - game.font.stringWidth(game.uiLabels[endIdx]) - 1, 640 - font.fontHeight() - 4, game.font.stringWidth(game.uiLabels[endIdx]) + 1, font.fontHeight() + 3);
            g.setColor(2293760);
            g.fillRect(360 - game.font.stringWidth(game.uiLabels[endIdx]), 640 - font.fontHeight() - 3, game.font.stringWidth(game.uiLabels[endIdx]), font.fontHeight() + 2);
            font.drawString(g, game.uiLabels[endIdx], 360 - game.font.stringWidth(game.uiLabels[endIdx]) + 1, 640 - (font.fontHeight() >> 1) - (font.fontHeight() + 2 + 4 >> 1), 20);
        }
    }

    /**
     * Draws a filled triangle from size horizontal lines, centred on midX. Unmirrored, line i
     * spans midX - i to midX + i, so it widens downward and points up. Mirrored, it narrows
     * downward and points down. Example: a size of 3 gives widths 1, 3, 5 or 5, 3, 1.
     */
    private static void drawArrow(Graphics g, int midX, int topY, int size, boolean mirrored) {
        if(!mirrored)
        {
            for(int i = 0; i < size; i++)
                g.drawLine(midX + i, topY + i, midX - i, topY + i);

        } else
        {
            for(int i = 0; i < size; i++)
                g.drawLine(midX + (i - size + 1), topY + i, midX - (i - size + 1), topY + i);

        }
    }

    /**
     * Handles the select key for the current screenState and cursor, mostly by setting a new
     * screenState or toggling a setting. It does nothing while an entry animation runs. Every
     * branch leads to the final return, so break, break label0 and return all simply end the
     * method.
     */
    static void handleAction() {
        if(animating)
            return;
        moving = true;
        int i;
        label0:
        switch(MainCanvas.screenState)
        {
        // Menu of eight rows: 0 opens state 8, 1 the network screen, 2 starts or resumes play, 3
        // opens state 12, 4 state 2, 5 state 10, 6 state 11, and 7 toggles game.muted.
        case 0: // '\0'
            switch(cursor)
            {
            case 0: // '\0'
                MainCanvas.screenState = 8;
                return;

            case 1: // '\001'
                // Goes to state 20 if a session object exists and to state 25 if not, and sets
                // busy in both cases.
                if(game.session != null)
                    MainCanvas.screenState = 20;
                else
                    MainCanvas.screenState = 25;
                MainCanvas.busy = true;
                return;

            case 2: // '\002'
                // In phase 1 the option screen comes first, and nextScreen 35 is stored. Otherwise
                // busy is cleared and the game is made active.
                if(game.phase == 1)
                {
                    MainCanvas.screenState = 4;
                    game.nextScreen = 35;
                    return;
                }
                MainCanvas.busy = false;
                game.setActive(true);
                return;

            case 3: // '\003'
                MainCanvas.screenState = 12;
                return;

            case 4: // '\004'
                MainCanvas.screenState = 2;
                return;

            case 5: // '\005'
                MainCanvas.screenState = 10;
                return;

            case 6: // '\006'
                MainCanvas.screenState = 11;
                return;

            case 7: // '\007'
                game.muted = !game.muted;
                return;
            }
            break;

        case 13: // '\r'
            // The outcome depends on game.stage rather than on the cursor. Stages 12 and 15..18,
            // and any stage not listed, clear the held flags and return to state 1.
            switch(game.stage)
            {
            case 0: // '\0'
                // While paused, select calls betOne and counts the call in game.count, and the
                // screen stays in state 13.
                if(MainCanvas.paused)
                {
                    game.betOne();
                    game.count++;
                    return;
                }
                game.settle();
                game.reset();
                return;

            case 1: // '\001'
            case 13: // '\r'
                if(MainCanvas.paused)
                {
                    game.betOne();
                    game.count++;
                    return;
                }
                game.settle();
                // Advances the level, pays game.levelBonus and keeps bestLevel at the highest
                // level reached.
                MainCanvas.level = (byte)(MainCanvas.level + 1);
                game.coins += game.levelBonus;
                game.setLevel(MainCanvas.level);
                if(MainCanvas.bestLevel < MainCanvas.level)
                    MainCanvas.bestLevel = MainCanvas.level;
                // Below level 10 the play session stops, every chosen slot is emptied to -1, and
                // the option screen opens with phase 1. From level 10 on, the view goes to state
                // 11 with level 0 and bestLevel 9.
                if(MainCanvas.level < 10)
                {
                    game.setActive(false);
                    for(int level = 0; level < MainCanvas.chosen.length; level++)
                        MainCanvas.chosen[level] = -1;

                    MainCanvas.screenState = 4;
                    game.phase = 1;
                    game.nextScreen = 35;
                } else
                {
                    game.setActive(false);
                    MainCanvas.refreshScreen();
                    MainCanvas.screenState = 11;
                    MainCanvas.level = 0;
                    MainCanvas.bestLevel = 9;
                }
                game.refreshCoins();
                return;

            case 12: // '\f'
                MainCanvas.leftHeld = false;
                MainCanvas.rightHeld = false;
                MainCanvas.screenState = 1;
                return;

            case 14: // '\016'
                game.settle();
                game.reset();
                return;

            case 15: // '\017'
                MainCanvas.leftHeld = false;
                MainCanvas.rightHeld = false;
                MainCanvas.screenState = 1;
                return;

            case 16: // '\020'
                MainCanvas.leftHeld = false;
                MainCanvas.rightHeld = false;
                MainCanvas.screenState = 1;
                return;

            case 17: // '\021'
                MainCanvas.leftHeld = false;
                MainCanvas.rightHeld = false;
                MainCanvas.screenState = 1;
                return;

            case 18: // '\022'
                MainCanvas.leftHeld = false;
                MainCanvas.rightHeld = false;
                MainCanvas.screenState = 1;
                return;
            }
            MainCanvas.leftHeld = false;
            MainCanvas.rightHeld = false;
            MainCanvas.screenState = 1;
            return;

        case 31: // '\037'
            // The last language entry returns to state 3. Any other entry requests serverBase +
            // "?l=" + that language code from Downloader and opens the progress screen, state 32.
            if(cursor == MainCanvas.langs.length - 1)
                MainCanvas.screenState = 3;
            else
            {
                Downloader.loader.load((new StringBuffer()).append(MainCanvas.serverBase).append("?l=").append(MainCanvas.langs[cursor]).toString());
                MainCanvas.screenState = 32;
            }
            return;

        case 32: // ' '
            // Select is ignored until the download thread has finished. After that it moves on to
            // state 33.
            if(Downloader.worker.isAlive())
                return;
            MainCanvas.screenState = 33;
            return;

        case 33: // '!'
            switch(cursor)
            {
            case 0: // '\0'
                // Sets level 5, marks the game ready and starts play.
                MainCanvas.level = 5;
                MainCanvas.ready = true;
                MainCanvas.busy = false;
                game.setActive(true);
                return;

            case 1: // '\001'
                return;

            case 2: // '\002'
                MainCanvas.screenState = 3;
                // Downloader.levels is set to null before returning to state 3.
                Downloader.levels = null;
                return;

            case 3: // '\003'
                MainCanvas.screenState = 3;
                return;
            }
            break;

        case 2: // '\002'
            switch(cursor)
            {
            case 0: // '\0'
                // Turning music on also calls playMusic. Turning it off only clears the flag here.
                MainCanvas.musicOn = !MainCanvas.musicOn;
                if(MainCanvas.musicOn)
                    MainCanvas.playMusic();
                return;

            case 1: // '\001'
                MainCanvas.vibrateOn = !MainCanvas.vibrateOn;
                return;

            case 2: // '\002'
                // Row 2 steps the counter, the same as the right key does.
                incrementValue();
                return;

            case 3: // '\003'
                MainCanvas.screenState = 3;
                return;
            }
            break;

        case 3: // '\003'
            switch(cursor)
            {
            case 0: // '\0'
                MainCanvas.screenState = 4;
                game.nextScreen = 35;
                game.prepareRound();
                return;

            case 1: // '\001'
                if(game.session != null)
                    MainCanvas.screenState = 20;
                else
                    MainCanvas.screenState = 25;
                MainCanvas.busy = true;
                return;

            case 2: // '\002'
                MainCanvas.screenState = 12;
                return;

            case 3: // '\003'
                MainCanvas.screenState = 2;
                return;

            case 4: // '\004'
                MainCanvas.screenState = 10;
                return;

            case 5: // '\005'
                MainCanvas.screenState = 11;
                return;

            case 6: // '\006'
                game.muted = !game.muted;
                return;
            }
            break;

        case 23: // '\027'
            // Hex address entry. Keys 0..15 append one character, 16 deletes the last one, and 17
            // confirms. A null address is first replaced with an empty string, so the length
            // checks below can run.
            if(NetworkState.address == null)
                NetworkState.address = "";
            if(cursor == 17)
            {
                // The typed text is prefixed with the Bluetooth L2CAP URL scheme. The dialog is
                // then closed and the session starts with index 0.
                NetworkState.address = (new StringBuffer()).append("btl2cap://").append(NetworkState.address).toString();
                NetworkState.connecting = false;
                game.session.index = 0;
                game.setActive(true);
                Dialog.visible = false;
                return;
            }
            if(cursor > 9)
            {
                if(cursor == 16)
                {
                    if(NetworkState.address.length() > 0)
                        NetworkState.address = NetworkState.address.substring(0, NetworkState.address.length() - 1);
                } else
                if(cursor != 17)
                {
                    // From 18 characters on, input is ignored. When exactly 12 characters are
                    // present a ':' is inserted first. Typing gives lengths 1..12, then ':' plus a
                    // character gives 14, then 15..18, so the result has 12 characters, a colon
                    // and 5 more.
                    if(NetworkState.address.length() > 17)
                        return;
                    if(NetworkState.address.length() == 12)
                        NetworkState.address = (new StringBuffer()).append(NetworkState.address).append(":").toString();
                    // Keys 10..15 become 'A'..'F' through 65 + (cursor - 10). Key 10 gives 'A' and
                    // key 15 gives 'F'.
                    NetworkState.address = (new StringBuffer()).append(NetworkState.address).append((char)((cursor - 10) + 65)).toString();
                }
            } else
            {
                if(NetworkState.address.length() > 17)
                    return;
                if(NetworkState.address.length() == 12)
                    NetworkState.address = (new StringBuffer()).append(NetworkState.address).append(":").toString();
                // Keys 0..9 become '0'..'9' through 48 + cursor.
                NetworkState.address = (new StringBuffer()).append(NetworkState.address).append((char)(cursor + 48)).toString();
            }
            return;

        case 20: // '\024'
            switch(cursor)
            {
            case 0: // '\0'
                MainCanvas.screenState = 21;
                break label0;

            case 1: // '\001'
                // Starts a connection only when none is linked. It opens the dialog 4 pixels plus
                // a line height above y 320, clears the old message and address, marks the session
                // active and linked, and calls connect.
                if(!NetworkState.linked)
                {
                    MainCanvas.screenState = 22;
                    Dialog.visible = true;
                    Dialog.panelX = 320 - lineHeight - 4;
                    game.session.message = null;
                    NetworkState.address = null;
                    game.session.active = true;
                    NetworkState.linked = true;
                    game.session.connect();
                    break label0;
                }
                break;

            case 2: // '\002'
                MainCanvas.screenState = 23;
                break label0;

            case 3: // '\003'
                MainCanvas.screenState = 3;
                MainCanvas.busy = false;
                break;
            }
            break;

        case 22: // '\026'
            // Once an address has arrived, select starts play with session index 0. Before that,
            // it starts a connection if none is linked, with the dialog panel at 320.
            if(NetworkState.address != null)
            {
                NetworkState.connecting = false;
                game.session.index = 0;
                game.setActive(true);
                return;
            }
            if(!NetworkState.linked)
            {
                Dialog.visible = true;
                Dialog.panelX = 320;
                game.session.message = null;
                NetworkState.address = null;
                game.session.active = true;
                NetworkState.linked = true;
                game.session.connect();
            }
            return;

        case 21: // '\025'
            switch(cursor)
            {
            case 0: // '\0'
                // Row 0 starts play as the connecting side, but only when no connection is linked.
                if(!NetworkState.linked)
                {
                    NetworkState.connecting = true;
                    game.setActive(true);
                    break label0;
                }
                break;

            case 1: // '\001'
                // The timer steps by 5 and wraps from past 120 back to 5. Example: 120 + 5 = 125
                // becomes 5.
                MainCanvas.timer += 5;
                if(MainCanvas.timer > 120)
                {
                    MainCanvas.timer = 5;
                    break label0;
                }
                break;

            case 2: // '\002'
                // Ignored while paused. cycle runs 1..9 and wraps from 10 back to 1.
                if(!MainCanvas.paused)
                {
                    MainCanvas.cycle++;
                    if(MainCanvas.cycle >= 10)
                        MainCanvas.cycle = 1;
                    break label0;
                }
                break;

            case 3: // '\003'
                MainCanvas.screenState = 20;
                break;
            }
            break;

        case 1: // '\001'
            switch(cursor)
            {
            case 0: // '\0'
                // Row 0 clears both held flags when button 0 is not pressed or the game is busy.
                // In any other case it does nothing.
                if(!MainCanvas.buttons[0].pressed || MainCanvas.busy)
                {
                    MainCanvas.leftHeld = false;
                    MainCanvas.rightHeld = false;
                    break label0;
                }
                break;

            case 1: // '\001'
                // Resets the game unless busy. Row 1 is also skipped by the cursor while busy.
                if(!MainCanvas.busy)
                {
                    game.reset();
                    break label0;
                }
                break;

            case 2: // '\002'
                incrementValue();
                break label0;

            case 3: // '\003'
                // Closes the dialog, stops play and refreshes the screen.
                Dialog.visible = false;
                game.setActive(false);
                MainCanvas.refreshScreen();
                break label0;

            case 4: // '\004'
                MainCanvas.screenState = 9;
                break;
            }
            break;

        case 19: // '\023'
            // Same as state 0 with one extra row: 4 calls game.showInfo, and the rows after it
            // move down by one.
            switch(cursor)
            {
            case 0: // '\0'
                MainCanvas.screenState = 8;
                break label0;

            case 1: // '\001'
                if(game.session != null)
                    MainCanvas.screenState = 20;
                else
                    MainCanvas.screenState = 25;
                MainCanvas.busy = true;
                break label0;

            case 2: // '\002'
                if(game.phase == 1)
                {
                    MainCanvas.screenState = 4;
                    game.nextScreen = 35;
                    break label0;
                }
                MainCanvas.busy = false;
                game.setActive(true);
                break label0;

            case 3: // '\003'
                MainCanvas.screenState = 12;
                break label0;

            case 4: // '\004'
                game.showInfo();
                break label0;

            case 5: // '\005'
                MainCanvas.screenState = 2;
                break label0;

            case 6: // '\006'
                MainCanvas.screenState = 10;
                break label0;

            case 7: // '\007'
                MainCanvas.screenState = 11;
                break label0;

            case 8: // '\b'
                game.muted = !game.muted;
                break;
            }
            break;

        case 15: // '\017'
            // Row 0 turns hints on and refreshes the screen. Any other row turns them off, zeroes
            // the counter and clears state. Both return to state 3.
            if(cursor == 0)
            {
                MainCanvas.hintOn = true;
                MainCanvas.refreshScreen();
            } else
            {
                MainCanvas.hintOn = false;
                CounterPanel.counter = 0;
                MainCanvas.clearState();
            }
            MainCanvas.screenState = 3;
            return;

        case 16: // '\020'
            // Same rows as state 3, except that row 3 shows info and the rows after it move down
            // by one.
            switch(cursor)
            {
            case 0: // '\0'
                MainCanvas.screenState = 4;
                game.nextScreen = 35;
                game.prepareRound();
                break label0;

            case 1: // '\001'
                if(game.session != null)
                    MainCanvas.screenState = 20;
                else
                    MainCanvas.screenState = 25;
                MainCanvas.busy = true;
                break label0;

            case 2: // '\002'
                MainCanvas.screenState = 12;
                break label0;

            case 3: // '\003'
                game.showInfo();
                break label0;

            case 4: // '\004'
                MainCanvas.screenState = 2;
                break label0;

            case 5: // '\005'
                MainCanvas.screenState = 10;
                break label0;

            case 6: // '\006'
                MainCanvas.screenState = 11;
                break label0;

            case 7: // '\007'
                game.muted = !game.muted;
                break;
            }
            break;

        case 17: // '\021'
            switch(cursor)
            {
            case 0: // '\0'
                MainCanvas.screenState = 4;
                game.nextScreen = 35;
                game.prepareRound();
                break label0;

            case 1: // '\001'
                if(game.session != null)
                    MainCanvas.screenState = 20;
                else
                    MainCanvas.screenState = 25;
                MainCanvas.busy = true;
                break label0;

            case 2: // '\002'
                // Row 2 calls betOne here, where the similar menus open state 12 or show info.
                game.betOne();
                break label0;

            case 3: // '\003'
                MainCanvas.screenState = 2;
                break label0;

            case 4: // '\004'
                MainCanvas.screenState = 10;
                break label0;

            case 5: // '\005'
                MainCanvas.screenState = 11;
                break label0;

            case 6: // '\006'
                game.muted = !game.muted;
                break;
            }
            break;

        case 18: // '\022'
            // Any select leaves state 18 for state 3.
            MainCanvas.screenState = 3;
            return;

        case 12: // '\f'
            // The last row returns to state 3. Any other row picks level cursor + 1 and starts it.
            // When bestLevel is 1 and level is 0, the option screen opens first.
            if(cursor == rowCount - 1)
            {
                MainCanvas.screenState = 3;
                return;
            }
            MainCanvas.busy = false;
            if(MainCanvas.bestLevel == 1 && MainCanvas.level == 0)
            {
                MainCanvas.screenState = 4;
                game.nextScreen = 35;
                game.prepareRound();
            } else
            {
                MainCanvas.level = (byte)(cursor + 1);
                // showLevel is skipped once cheatB is set.
                if(!MainCanvas.cheatB)
                    game.showLevel(MainCanvas.level);
                game.setActive(true);
            }
            return;

        case 4: // '\004'
            // Resets the typewriter first, so whatever screen follows starts typing from the
            // beginning.
            charIndex = 0;
            scrollRow = 0;
            stepCounter = 1;
            lineIndex = 0;
            // When the game is locked, any select goes to state 7 with nextScreen 77, whichever
            // button is selected.
            if(game.locked)
            {
                MainCanvas.screenState = 7;
                game.nextScreen = 77;
                return;
            }
            // Column 2 returns to state 3 and column 0 goes to state 7. Only column 1 goes on to
            // trade the shown option, and any other value returns.
            switch(column)
            {
            case 2: // '\002'
                MainCanvas.screenState = 3;
                game.nextScreen = 77;
                return;

            case 0: // '\0'
                MainCanvas.screenState = 7;
                game.nextScreen = 77;
                break label0;

            case 1: // '\001'
                break;

            default:
                return;
            }
            // The closing label row has no options, so select just moves on to state 7.
            if(cursor == rowCount - 1)
            {
                MainCanvas.screenState = 7;
                break label0;
            }
            // chosen[cursor + 1] holds the option id bought for slot cursor, or -1 for none; index
            // 0 is not a slot. Selecting the option that is already bought sells it back for its
            // full cost.
            if(MainCanvas.chosen[cursor + 1] == game.optionIds[cursor][itemIndex2])
            {
                MainCanvas.chosen[cursor + 1] = -1;
                // coinDelta records the change, so paint can count the shown coins toward the new
                // value. Example: buying at 120 with 500 coins leaves 380 coins, a coinDelta of
                // -120 and a coinStep of 15, so the display walks from 500 to 380 in 8 frames.
                game.coinDelta = game.coins;
                game.coins += game.optionCosts[cursor][itemIndex2];
                game.coinDelta = game.coins - game.coinDelta;
                game.coinStep = Math.abs(game.coinDelta >> 3);
                break label0;
            }
            if(MainCanvas.chosen[cursor + 1] == -1)
            {
                // An empty slot buys the option only if its cost is no more than the coins, and
                // plays music on a purchase.
                if(game.optionCosts[cursor][itemIndex2] > game.coins)
                    return;
                game.coinDelta = game.coins;
                game.coins -= game.optionCosts[cursor][itemIndex2];
                game.coinDelta = game.coins - game.coinDelta;
                game.coinStep = Math.abs(game.coinDelta >> 3);
                MainCanvas.chosen[cursor + 1] = game.optionIds[cursor][itemIndex2];
                MainCanvas.playMusic();
                break label0;
            }
            // The slot holds another option, so the two are swapped: the old cost is refunded and
            // the new one charged. Example: 50 coins, an old cost of 100 and a new cost of 140
            // give 140 <= 150, so the coins become 50 + 100 - 140 = 10.
            for(i = 0; i < game.optionIds[cursor].length; i++)
                if(game.optionIds[cursor][i] == MainCanvas.chosen[cursor + 1])
                {
                    if(game.optionCosts[cursor][itemIndex2] > game.coins + game.optionCosts[cursor][i])
                        return;
                    MainCanvas.chosen[cursor + 1] = game.optionIds[cursor][itemIndex2];
                    game.coinDelta = game.coins;
                    game.coins = (game.coins + game.optionCosts[cursor][i]) - game.optionCosts[cursor][itemIndex2];
                    game.coinDelta = game.coins - game.coinDelta;
                    game.coinStep = Math.abs(game.coinDelta >> 3);
                    MainCanvas.playMusic();
                    return;
                }

            // Reached only when the slot's chosen id is not among this slot's options. Nothing
            // changes then.
            break;

        case 8: // '\b'
            switch(cursor)
            {
            case 0: // '\0'
                MainCanvas.screenState = 4;
                game.nextScreen = 35;
                game.prepareRound();
                break label0;

            case 1: // '\001'
                MainCanvas.screenState = 3;
                break;
            }
            break;

        case 14: // '\016'
            switch(cursor)
            {
            case 0: // '\0'
                MainCanvas.screenState = 4;
                game.nextScreen = 35;
                game.prepareRound();
                break label0;

            case 1: // '\001'
                if(game.session != null)
                    MainCanvas.screenState = 20;
                else
                    MainCanvas.screenState = 25;
                MainCanvas.busy = true;
                break label0;

            case 2: // '\002'
                game.betOne();
                break label0;

            case 3: // '\003'
                game.showInfo();
                break label0;

            case 4: // '\004'
                MainCanvas.screenState = 2;
                break label0;

            case 5: // '\005'
                MainCanvas.screenState = 10;
                break label0;

            case 6: // '\006'
                MainCanvas.screenState = 11;
                break label0;

            case 7: // '\007'
                game.muted = !game.muted;
                break;
            }
            break;

        case 5: // '\005'
            // States 5 and 6 both return to play, reset the game and invert both held flags.
            MainCanvas.screenState = 1;
            game.reset();
            MainCanvas.leftHeld = !MainCanvas.leftHeld;
            MainCanvas.rightHeld = !MainCanvas.rightHeld;
            return;

        case 6: // '\006'
            MainCanvas.screenState = 1;
            game.reset();
            MainCanvas.leftHeld = !MainCanvas.leftHeld;
            MainCanvas.rightHeld = !MainCanvas.rightHeld;
            return;

        case 7: // '\007'
            // Level 0 is treated as level 1 before it is applied.
            if(MainCanvas.level == 0)
                MainCanvas.level = 1;
            game.setLevel(MainCanvas.level);
            switch(cursor)
            {
            case 3: // '\003'
                MainCanvas.screenState = 4;
                game.nextScreen = 35;
                return;

            case 2: // '\002'
                MainCanvas.busy = false;
                game.setActive(true);
                MainCanvas.mode = 2;
                return;

            case 1: // '\001'
                MainCanvas.busy = false;
                game.setActive(true);
                MainCanvas.mode = 1;
                return;

            case 0: // '\0'
                MainCanvas.busy = false;
                game.setActive(true);
                MainCanvas.mode = 0;
                return;
            }
            break;

        case 9: // '\t'
            switch(cursor)
            {
            case 0: // '\0'
                // Row 0 toggles game.muted and row 1 returns to state 1.
                game.muted = !game.muted;
                break label0;

            case 1: // '\001'
                MainCanvas.screenState = 1;
                break;
            }
            break;

        case 10: // '\n'
            MainCanvas.screenState = 3;
            return;

        case 11: // '\013'
            // Typed input of at least three characters that starts with '#' sets flags by its next
            // two digits: "75" sets cheatA, "25" sets cheatB and bestLevel 9, and "85" sets cheatC
            // with a bonusAmount of 40000. Any other input is ignored.
            if(game.inputReady && game.input != null && game.input.length() >= 3)
            {
                if(game.input.charAt(0) == '#')
                {
                    if(game.input.charAt(1) == '7' && game.input.charAt(2) == '5')
                        MainCanvas.cheatA = true;
                    if(game.input.charAt(1) == '2' && game.input.charAt(2) == '5')
                    {
                        MainCanvas.cheatB = true;
                        MainCanvas.bestLevel = 9;
                    }
                    if(game.input.charAt(1) == '8' && game.input.charAt(2) == '5')
                    {
                        game.bonusAmount = 40000;
                        MainCanvas.cheatC = true;
                    }
                }
            }
            // Whatever was typed, the view returns to state 3 and the input is cleared.
            MainCanvas.screenState = 3;
            game.input = "";
            return;
        }
        return;
    }

    /**
     * Draws the three bottom buttons of state 4 and the typewriter text panel for the shown
     * option. The text is advanced one step on each call. isHighlighted picks the panel colours
     * for an affordable option. The middle button uses labels[6] when the shown option is already
     * bought and labels[4] otherwise.
     */
    private void drawTextPanel(Graphics g, String lines[], int panelHeight, int availableH, int textLeft, int panelTop, boolean isHighlighted)
    {
        int j = 4;
        if(MainCanvas.chosen[cursor + 1] == game.optionIds[cursor][itemIndex2])
            j = 6;
        // The button at the same index as column gets the highlight fill, and the other buttons
        // get the plain fill.
        if(column == 0)
            g.setColor(65280);
        else
            g.setColor(2293760);
        g.fillRect(0, 640 - font.fontHeight(), font.stringWidth(labels[3]) + 2, font.fontHeight());
        g.setColor(0xffffff);
        g.drawRect(0, 640 - font.fontHeight() - 1, font.stringWidth(labels[3]) + 2, font.fontHeight() + 2);
        font.drawString(g, labels[3], 2, 640 - font.fontHeight(), 20);
        // Centres labels[j] in the space between the left button (labels[3]) and the right button
        // (labels[5]). The free width is 360 minus both label widths minus 3, and half of it is
        // added after the left button, minus half the middle label's width.
        int buttonNumX = font.stringWidth(labels[3]) + 2 + ((360 - font.stringWidth((new StringBuffer()).append(labels[5]).append(labels[3]).toString()) - 3) >> 1) - (font.stringWidth(labels[j]) + 2 >> 1);
        if(column == 1)
            g.setColor(65280);
        else
            g.setColor(2293760);
        g.fillRect(buttonNumX - 1, 640 - font.fontHeight(), font.stringWidth(labels[j]) + 2, font.fontHeight());
        g.setColor(0xffffff);
        g.drawRect(buttonNumX - 2, 640 - font.fontHeight() - 1, font.stringWidth(labels[j]) + 3, font.fontHeight() + 2);
        font.drawString(g, labels[j], buttonNumX, 640 - font.fontHeight(), 20);
        if(column == 2)
            g.setColor(65280);
        else
            g.setColor(2293760);
        g.fillRect(360 - font.stringWidth(labels[5]) - 2, 640 - font.fontHeight(), font.stringWidth(labels[5]) + 2, font.fontHeight());
        g.setColor(0xffffff);
        g.drawRect(360 - font.stringWidth(labels[5]) - 3, 640 - font.fontHeight() - 1, font.stringWidth(labels[5]) + 2, font.fontHeight() + 2);
        font.drawString(g, labels[5], 360 - font.stringWidth(labels[5]) - 1, 640 - font.fontHeight(), 20);
        // Example: 200 pixels for text and 16-pixel lines give 12 slots.
        int availableSlots = availableH / lineHeight;
        int yPos = panelTop + (panelHeight - availableH - (font.fontHeight() >> 1) >> 1);
        // When the whole text fits, the panel shrinks to the text height plus one font height. It
        // stays centred on its old middle, and the text is centred in the old height.
        if(lines.length <= availableSlots)
        {
            yPos = panelTop + (panelHeight - lines.length * lineHeight >> 1);
            int newPanelY = panelTop + (panelHeight >> 1);
            panelHeight = lines.length * lineHeight + font.fontHeight();
            panelTop = newPanelY - (panelHeight >> 1);
        }
        String cursorChar = "_";
        // With fewer than two slots the panel is not drawn at all, though the buttons above have
        // been.
        if(availableSlots < 2)
            return;
        if(isHighlighted)
            g.setColor(1649687);
        else
            g.setColor(3604480);
        g.fillRect(0, panelTop, 360, panelHeight);
        if(isHighlighted)
            g.setColor(2579723);
        else
            g.setColor(8126464);
        g.drawLine(0, panelTop, 360, panelTop);
        g.drawLine(0, panelTop + panelHeight, 360, panelTop + panelHeight);
        // Lines already finished, capped at the slot count. It is also the slot where the typing
        // line is drawn.
        int linesDisplayed = lineIndex;
        if(linesDisplayed > availableSlots)
            linesDisplayed = availableSlots;
        // While typing, the line is drawn up to charIndex with a '_' cursor after it. When typing
        // is done and the text has more lines than slots, the last line is drawn in the slot below
        // the scrolled lines.
        if(lineIndex != lines.length)
        {
            font.drawString(g, lines[lineIndex], 0, charIndex, textLeft, yPos + linesDisplayed * lineHeight, 20);
            font.drawString(g, cursorChar, textLeft + font.stringWidth(lines[lineIndex], 0, charIndex), yPos + linesDisplayed * lineHeight, 20);
        } else
        if(lines.length > availableSlots)
        {
            int endIdx = lines.length - 1;
            font.drawString(g, lines[endIdx], textLeft, yPos + linesDisplayed * lineHeight, 20);
        }
        // Draws the finished lines from scrollRow down, one slot each.
        for(int i = scrollRow; i < linesDisplayed + scrollRow; i++)
            font.drawString(g, lines[i], textLeft, yPos + (i - scrollRow) * lineHeight, 20);

        // typewriter effect: reveal one character per tick, pause at line ends
        stepCounter--;
        if(stepCounter == 0)
        {
            if(lineIndex == lines.length)
            {
                scrollRow = 0;
                lineIndex = 0;
            }
            stepCounter = charStep;
            charIndex++;
            if(charIndex == lines[lineIndex].length())
            {
                charIndex = 0;
                lineIndex++;
                stepCounter = charStep << 3;
                if(lineIndex == lines.length)
                {
                    stepCounter = charStep << 6;
                    return;
                }
                // Once the finished lines fill every slot, each new line scrolls the panel up by
                // one.
                if(linesDisplayed >= availableSlots)
                    scrollRow++;
            }
        }
    }

    /**
     * Handles the back key. It mostly returns to state 3 or to the network menu, state 20. States
     * not listed, and state 11 while the game is not locked, are left unchanged.
     */
    static void goBack()
    {
        switch(MainCanvas.screenState)
        {
        case 12: // '\f'
            MainCanvas.screenState = 3;
            return;

        case 20: // '\024'
            MainCanvas.screenState = 3;
            MainCanvas.busy = false;
            return;

        case 25: // '\031'
            MainCanvas.screenState = 3;
            MainCanvas.busy = false;
            return;

        case 8: // '\b'
        case 10: // '\n'
            MainCanvas.screenState = 3;
            return;

        case 11: // '\013'
            if(game.locked)
            {
                MainCanvas.screenState = 3;
                game.input = "";
                return;
            }
            break;

        case 7: // '\007'
            MainCanvas.screenState = 4;
            game.nextScreen = 35;
            return;

        case 2: // '\002'
            MainCanvas.screenState = 3;
            return;

        case 22: // '\026'
            // Leaving the connection screen disconnects the session, hides the dialog and forgets
            // the message and the address.
            MainCanvas.screenState = 20;
            game.session.disconnect();
            Dialog.visible = false;
            game.session.message = null;
            NetworkState.address = null;
            return;

        case 23: // '\027'
            MainCanvas.screenState = 20;
            NetworkState.address = null;
            return;

        case 21: // '\025'
            MainCanvas.screenState = 20;
            return;

        case 4: // '\004'
            MainCanvas.screenState = 3;
            game.nextScreen = 77;
            return;
        }
        return;
    }

    /**
     * Handles the down or next key, with key repeat. When repeatTicks is 0 or less it acts at once
     * and sets the counter to 13. Later calls count down to 10 without acting, so three calls are
     * skipped, and after that each call acts while the counter stays at 10.
     */
    static final void selectNext()
    {
        if(MainCanvas.repeatTicks <= 0)
            MainCanvas.repeatTicks = 13;
        else
        if(MainCanvas.repeatTicks != 10)
        {
            MainCanvas.repeatTicks--;
            return;
        } else
        {
            MainCanvas.repeatTicks = 10;
        }
        // Grid movement on the address screen. Adding 8 moves from the first row of keys to the
        // second, and from the second row it clamps to 16. Key 16 goes on to 17, and 17 wraps to
        // 0. Example: 3 goes to 11, and 11 goes to 19, which is clamped to 16.
        if(MainCanvas.screenState == 23)
        {
            if(cursor == 16)
            {
                cursor++;
                return;
            }
            if(cursor == 17) {
                cursor = 0;
                return;
            }
            cursor += 8;
            if(cursor >= 16)
                cursor = 16;
            return;
        }
        if(animating)
            return;

        // On the option screen, "next" walks through every option of every slot in turn. Once a
        // slot's list is used up it moves to the next slot, and after slot 2 it wraps to slot 0.
        // lastOption keeps the option being left, so the slide animation can draw it moving out.
        // Typing restarts for the new text.
        if(MainCanvas.screenState == 4)
        {
            // Starts the 8-frame slide in paint. lastOption must be read before itemIndex2
            // changes, so that the option being left can be drawn moving out.
            animating = true;
            animFrame = 0;
            moving = true;
            lastOption = (short)game.optionIds[cursor][itemIndex2];
            itemIndex2++;
            if(game.optionIds[cursor].length == itemIndex2)
            {
                itemIndex2 = 0;
                cursor++;
                if(cursor == 3)
                {
                    cursor = 0;
                    firstVisible = 0;
                }
            }
            charIndex = 0;
            scrollRow = 0;
            stepCounter = 1;
            lineIndex = 0;
            return;
        }
        if(!animating)
        {
            // The text page scrolls by one line and stops when the last line is at the bottom.
            if(MainCanvas.screenState == 13)
            {
                if(firstVisible < rowCount - visibleRows)
                    firstVisible++;
                return;
            }
            if(MainCanvas.screenState == 10 || MainCanvas.screenState == 11 || MainCanvas.screenState == 18)
                scrollVelocity += 2;
            else
            {
                // Moves down with wrap-around. While busy in state 1, row 1 is skipped. When the
                // cursor passes the last visible row, the window moves down by one. Example: 4
                // visible rows, firstVisible 0 and a cursor moving to 4 give a firstVisible of 1.
                cursor++;
                if(MainCanvas.busy && MainCanvas.screenState == 1 && cursor == 1)
                    cursor++;
                if(cursor == rowCount)
                {
                    cursor = 0;
                    firstVisible = 0;
                }
                if(cursor > (visibleRows + firstVisible) - 1)
                    firstVisible++;
            }
        }
        animating = false;
    }

    /**
     * Handles the left key. It changes the value on the current row for states 1, 2, 21 and 22 and
     * for the scroll speed, moves the key cursor in state 23, and moves the bottom button in state
     * 4.
     */
    static void decrementValue()
    {
        if(MainCanvas.screenState == 1)
        {
            if(cursor != 2)
                return;
            // Row 2 steps the counter down by 10, with 0 meaning off. Example: 20, then 10, then 0
            // with hints off and state cleared, then 100 with hints back on.
            if(CounterPanel.counter != 0)
            {
                CounterPanel.counter -= 10;
                if(CounterPanel.counter == 0)
                {
                    MainCanvas.hintOn = false;
                    MainCanvas.clearState();
                }
                CounterPanel.refresh();
                return;
            } else
            {
                MainCanvas.hintOn = true;
                MainCanvas.refreshScreen();
                CounterPanel.counter = 100;
                CounterPanel.refresh();
                return;
            }
        }
        if(MainCanvas.screenState == 2)
        {
            if(cursor != 2)
                return;
            if(CounterPanel.counter != 0)
            {
                CounterPanel.counter -= 10;
                if(CounterPanel.counter == 0)
                {
                    MainCanvas.hintOn = false;
                    MainCanvas.clearState();
                }
                CounterPanel.refresh();
                return;
            } else
            {
                MainCanvas.hintOn = true;
                MainCanvas.refreshScreen();
                CounterPanel.counter = 100;
                CounterPanel.refresh();
                return;
            }
        }
        if(MainCanvas.screenState == 22)
        {
            // Moves the connection dialog panel by 5 pixels.
            Dialog.panelOffset -= 5;
            return;
        }
        if(MainCanvas.screenState == 23)
        {
            // Cycles through the sixteen character keys only. From 0 it wraps to 15, never to the
            // buttons.
            cursor--;
            if(cursor < 0)
                cursor = 15;
            return;
        }
        if(MainCanvas.screenState == 10 || MainCanvas.screenState == 11 || MainCanvas.screenState == 18)
        {
            // Lowest speed is 1. There is no return, but none of the later state checks can match.
            speedLevel--;
            if(speedLevel < 1)
                speedLevel = 1;
        }
        if(MainCanvas.screenState == 21)
        {
            switch(cursor)
            {
            case 1: // '\001'
                // The timer steps down by 5 and wraps from 0 to 120, and cycle wraps from 0 to 9.
                // These mirror the ranges used in handleAction.
                MainCanvas.timer -= 5;
                if(MainCanvas.timer <= 0)
                    MainCanvas.timer = 120;
                break;

            case 2: // '\002'
                if(!MainCanvas.paused)
                {
                    MainCanvas.cycle--;
                    if(MainCanvas.cycle <= 0)
                        MainCanvas.cycle = 9;
                }
                break;
            }
        }
        if(MainCanvas.screenState == 4)
        {
            // The bottom button selection wraps from 0 to 2.
            column--;
            if(column < 0)
                column = 2;
        }
    }


    /**
     * Handles the right key, mirroring decrementValue. Row 2 of states 1 and 2 also runs this from
     * handleAction.
     */
    static final void incrementValue()
    {
        if(MainCanvas.screenState == 1)
        {
            if(cursor != 2)
                return;
            // Example: 0 goes to 10 and turns hints on, then 20 and so on up to 100. From 100 the
            // next step switches hints off, sets the counter to 0 and clears state.
            if(CounterPanel.counter != 100)
            {
                CounterPanel.counter += 10;
                if(CounterPanel.counter == 10)
                {
                    MainCanvas.hintOn = true;
                    MainCanvas.refreshScreen();
                }
                CounterPanel.refresh();
                return;
            } else
            {
                MainCanvas.hintOn = false;
                CounterPanel.counter = 0;
                CounterPanel.refresh();
                MainCanvas.clearState();
                return;
            }
        }
        if(MainCanvas.screenState == 2)
        {
            if(cursor != 2)
                return;
            if(CounterPanel.counter != 100)
            {
                CounterPanel.counter += 10;
                if(CounterPanel.counter == 10)
                {
                    MainCanvas.hintOn = true;
                    MainCanvas.refreshScreen();
                }
                CounterPanel.refresh();
                return;
            } else
            {
                MainCanvas.hintOn = false;
                CounterPanel.counter = 0;
                CounterPanel.refresh();
                MainCanvas.clearState();
                return;
            }
        }
        if(MainCanvas.screenState == 22)
        {
            Dialog.panelOffset += 5;
            return;
        }
        if(MainCanvas.screenState == 23)
        {
            cursor++;
            // Example: 15 goes to 16, which wraps to 0. The two buttons are reached only with the
            // up and down keys.
            if(cursor >= 16)
                cursor -= 16;
            return;
        }
        if(MainCanvas.screenState == 10 || MainCanvas.screenState == 11 || MainCanvas.screenState == 18)
        {
            // Highest speed is 7. Because the clamp in paint allows up to 10, only the up and down
            // nudges can go beyond this.
            speedLevel++;
            if(speedLevel > 7)
                speedLevel = 7;
        }
        if(MainCanvas.screenState == 21)
        {
            switch(cursor)
            {
            case 1: // '\001'
                MainCanvas.timer += 5;
                if(MainCanvas.timer > 120)
                    MainCanvas.timer = 5;
                break;

            case 2: // '\002'
                if(!MainCanvas.paused)
                {
                    MainCanvas.cycle++;
                    if(MainCanvas.cycle >= 10)
                        MainCanvas.cycle = 1;
                }
                break;
            }
        }
        if(MainCanvas.screenState == 4)
        {
            // Wraps from 2 back to 0.
            column++;
            if(column >= 3)
                column = 0;
        }
    }

    /**
     * Handles the up or previous key, with the same repeat timing as selectNext. The list, option
     * and text branches mirror it in reverse.
     */
    static void selectPrevious()
    {
        if(MainCanvas.repeatTicks <= 0)
            MainCanvas.repeatTicks = 13;
        else
        if(MainCanvas.repeatTicks != 10)
        {
            MainCanvas.repeatTicks--;
            return;
        } else
        {
            MainCanvas.repeatTicks = 10;
        }
        // Keys 16 and 17 step back by one. Other keys move up a row, and from the first row they
        // wrap to 17. Example: 11 goes to 3, and 3 goes to -5, which wraps to 17.
        if(MainCanvas.screenState == 23)
        {
            if(cursor == 17 || cursor == 16)
                cursor--;
            else
            {
                cursor -= 8;
                if(cursor < 0)
                    cursor = 17;
            }
            return;
        }
        if(animating)
            return;

        // Steps back through the options. Before the first option of a slot it moves to the last
        // option of the previous slot, and from slot 0 it wraps to slot 2. With moving false, the
        // new option slides in from above.
        if(MainCanvas.screenState == 4)
        {
            animating = true;
            animFrame = 0;
            moving = false;
            lastOption = (short)game.optionIds[cursor][itemIndex2];
            itemIndex2--;
            if(itemIndex2 < 0)
            {
                cursor--;
                if(cursor < 0)
                {
                    cursor = 2;
                    firstVisible = rowCount - visibleRows;
                }
                itemIndex2 = game.optionIds[cursor].length - 1;
            }
            charIndex = 0;
            scrollRow = 0;
            stepCounter = 1;
            lineIndex = 0;
            return;
        }
        if(!animating)
        {
            // The text page moves back by one line, stopping at the first line.
            if(MainCanvas.screenState == 13)
            {
                if(firstVisible > 0)
                    firstVisible--;
                return;
            }
            if(MainCanvas.screenState == 10 || MainCanvas.screenState == 11 || MainCanvas.screenState == 18)
                scrollVelocity -= 2;
            else
            {
                // Moves up. From row 0 it wraps to the last row and shows the last page of rows.
                // Before that check, row 1 is skipped while busy in state 1.
                cursor--;
                if(MainCanvas.busy && MainCanvas.screenState == 1 && cursor == 1)
                    cursor--;
                if(cursor < 0)
                {
                    cursor = rowCount - 1;
                    firstVisible = rowCount - visibleRows;
                    return;
                }
                if(cursor < firstVisible)
                    firstVisible--;
            }
        }
        animating = false;
    }

    /**
     * Draws one frame for state. Special screens each draw and return early: the download
     * progress, 25, 24, the address grid, the connection screen and the text page. The shake
     * offsets then advance, and state 4, the scroll states, the intro animation and the plain list
     * are drawn in that order. Several branches also advance animation counters, so each call is
     * one frame of motion.
     */
    final void paint(Graphics g, byte state)
    {
        g.setColor(0);
        // States 1, 9, 13 and 24 draw over what is already on the canvas. Every other state first
        // clears to black or draws the background image.
        if(state != 1 && state != 9 && state != 13 && state != 24)
            if(game.background == null)
                g.fillRect(0, 0, 360, 640);
            else
                g.drawImage(game.background, 0, 0, 20);
        if(MainCanvas.screenState == 32)
        {
            // Percent is 100 * loaded / total, using integer division. Example: 3 of 8 gives 37.
            if(Downloader.worker.isAlive())
            {
                String s = (new StringBuffer()).append("Загрузка ").append((100 * Downloader.loaded) / Downloader.total).append("%").toString();
                font.drawString(g, s, 360 - font.stringWidth(s) >> 1, 640 - font.fontHeight() >> 1, 20);
            } else
            {
                String message;
                // When the thread is done, one of two messages is chosen by whether every level
                // was loaded. It is wrapped to the full width and centred as a block.
                if(Downloader.levels.length == Downloader.loaded)
                    message = "Уровень загружен, сейчас он доступен для тестирования на вашем телефоне, пункт тестирование в главном меню";
                else
                    message = "Произошла ошибка, уровень не был загружен";
                String lines[] = ResourceHub.texts.wrapText(message, font, 360, true);
                int textHeight = lineHeight * lines.length;
                for(int i = 0; i < lines.length; i++)
                    font.drawString(g, lines[i], 360 - font.stringWidth(lines[i]) >> 1, (640 - textHeight >> 1) + i * lineHeight, 20);

            }
            return;
        }
        if(state == 25)
        {
            font.drawString(g, labels[0], 360 - font.stringWidth(labels[0]) >> 1, 640 - lineHeight >> 1, 20);
            drawBottomBar(g, (byte)1, false, state);
            return;
        }
        if(state == 24)
        {
            int labelIndex = 0;
            // labels[1] is used when timer is no more than best, and labels[0] otherwise. best :
            // score is drawn one line above it. labels[2] appears only after the 18-frame entry
            // animation.
            if(MainCanvas.timer <= MainCanvas.best)
                labelIndex = 1;
            int labelWidth = font.stringWidth(labels[labelIndex]);
            int boxX = 360 - labelWidth >> 1;
            g.setColor(0);
            g.fillRect(boxX - 2, (640 - lineHeight >> 1) - 2, labelWidth + 4, lineHeight + 4);
            g.setColor(0xffffff);
            g.drawRect(boxX - 2, (640 - lineHeight >> 1) - 2, labelWidth + 4, lineHeight + 4);
            font.drawString(g, labels[labelIndex], boxX, 640 - lineHeight >> 1, 20);
            int scoreX = 360 - font.stringWidth((new StringBuffer()).append(MainCanvas.best).append(" : ").append(MainCanvas.score).toString()) >> 1;
            font.drawString(g, (new StringBuffer()).append(MainCanvas.best).append(" : ").append(MainCanvas.score).toString(), scoreX, (640 - lineHeight >> 1) - lineHeight - 6, 20);
            if(animating)
            {
                animFrame++;
                if(animFrame >= 18)
                    animating = false;
            } else
            {
                font.drawString(g, labels[2], 0, 640 - lineHeight - 6, 20);
            }
            return;
        }
        if(state == 23)
        {
            font.drawString(g, labels[0], 360 - font.stringWidth(labels[0]) >> 1, lineHeight * 2, 20);
            if(NetworkState.address != null)
                font.drawString(g, NetworkState.address, 360 - font.stringWidth(NetworkState.address) >> 1, lineHeight * 3, 20);
            String firstRow = "01234567";
            String secondRow = "89ABCDEF";
            font.stringWidth(firstRow);
            // The eight characters are placed 45 pixels apart (360 * i / 8). The row is centred by
            // its span, from the first character to the end of the last one. Example: a last
            // character 10 pixels wide gives (360 - (315 + 10)) >> 1 = 17.
            int firstRowX = 360 - ((360 * (firstRow.length() - 1)) / firstRow.length() + font.stringWidth(firstRow.charAt(firstRow.length() - 1))) >> 1;
            int secondRowX = 360 - ((360 * (secondRow.length() - 1)) / secondRow.length() + font.stringWidth(secondRow.charAt(secondRow.length() - 1))) >> 1;
            for(int i = 0; i < firstRow.length(); i++)
                font.drawChar(g, firstRow.charAt(i), firstRowX + (360 * i) / firstRow.length(), lineHeight * 5);

            for(int i = 0; i < secondRow.length(); i++)
                font.drawChar(g, secondRow.charAt(i), secondRowX + (360 * i) / secondRow.length(), lineHeight * 6);

            int rowOffset = 0;
            // Keys 8..15 sit on the second row. The highlight moves down one line, and cursor % 8
            // picks the column, using character widths from that row.
            if(cursor > 7)
            {
                rowOffset = lineHeight;
                firstRow = secondRow;
            }
            g.setColor(65280);
            // Keys 16 and 17 outline the labels[1] and labels[2] buttons drawn below the grid.
            if(cursor == 16)
            {
                g.drawRect((360 - font.stringWidth(labels[1]) >> 1) - 1, lineHeight * 7, font.stringWidth(labels[1]) + 1, lineHeight);
            } else
            if(cursor == 17)
            {
                g.drawRect((360 - font.stringWidth(labels[2]) >> 1) - 1, lineHeight * 8, font.stringWidth(labels[2]) + 1, lineHeight);
            } else
            {
                g.drawRect(firstRowX + (360 * (cursor % 8)) / firstRow.length() - 1, lineHeight * 4 + rowOffset, font.stringWidth(firstRow.charAt(cursor % 8)), lineHeight);
            }
            font.drawString(g, labels[1], 360 - font.stringWidth(labels[1]) >> 1, lineHeight * 7, 20);
            font.drawString(g, labels[2], 360 - font.stringWidth(labels[2]) >> 1, lineHeight * 8, 20);
            drawBottomBar(g, (byte)1, true, state);
            return;
        }
        if(state == 22)
        {
            // The dialog is drawn only when cheatA is set. The clip is then reset, in case the
            // dialog narrowed it.
            if(MainCanvas.cheatA)
                Dialog.draw(g, font);
            g.setClip(0, 0, 360, 640);
            // Three layouts. Once an address is known, labels[2] is shown with the session
            // message. While linked but without an address, labels[0] is shown. When not linked,
            // labels[3] is shown with the side icon.
            if(NetworkState.address != null)
            {
                font.drawString(g, labels[2], 360 - font.stringWidth(labels[2]) >> 1, 160 - (lineHeight >> 1), 20);
                if(game.session.message != null)
                    font.drawString(g, game.session.message, 360 - font.stringWidth(game.session.message) >> 1, (160 - (lineHeight >> 1)) + lineHeight, 20);
                if(game.topIcon != null)
                    g.drawImage(game.topIcon, (360 - game.topIcon.getWidth()) - 1, 1, 20);
                drawBottomBar(g, (byte)0, true, state);
            } else
            if(NetworkState.linked)
            {
                if(game.topIcon != null)
                    g.drawImage(game.topIcon, (360 - game.topIcon.getWidth()) - 1, 1, 20);
                font.drawString(g, labels[0], 360 - font.stringWidth(labels[0]) >> 1, 160 - (lineHeight >> 1), 20);
                drawBottomBar(g, (byte)0, false, state);
            } else
            {
                if(game.sideIcon != null)
                    g.drawImage(game.sideIcon, (360 - game.sideIcon.getWidth()) - 1, 1, 20);
                font.drawString(g, labels[3], 360 - font.stringWidth(labels[3]) >> 1, 160 - (lineHeight >> 1), 20);
                drawBottomBar(g, (byte)0, true, state);
            }
            return;
        }
        if(state == 13)
        {
            // The frame height is visibleRows lines of lineHeight + 1, plus one font height.
            int boxHeight = (lineHeight + 1) * visibleRows + font.fontHeight();
            // The frame opens horizontally from x 180, adding animSpeed >> 1 = 112 pixels per
            // frame: widths 0, 112, 224, 336. On the fourth frame it reaches 448, which is at
            // least 354, so it stops at 354 and drawBox draws the full frame.
            if(animating)
            {
                g.setColor(5751043);
                g.drawRect(180 - (animFrame >> 1), 320 - (boxHeight >> 1), animFrame, boxHeight);
                animFrame += animSpeed >> 1;
                if(animFrame >= 354)
                {
                    animating = false;
                    animFrame = 354;
                    MainCanvas.drawBox(3, 320 - (boxHeight >> 1), 354, (lineHeight + 1) * visibleRows + font.fontHeight(), 336128, 180);
                }
                return;
            }
            // The lines are centred vertically on 320. A line that starts with '|' is centred,
            // using the width of the string with the bar still in it.
            int textTop = 320 - ((lineHeight + 1) * visibleRows >> 1);
            g.setColor(5751043);
            g.drawRect(3, 320 - (boxHeight >> 1), 354, boxHeight);
            for(int i = firstVisible; i < visibleRows + firstVisible; i++)
                if(labels[i].length() != 0 && labels[i].charAt(0) == '|')
                    font.drawString(g, labels[i].substring(1, labels[i].length()), 180 - (font.stringWidth(labels[i]) >> 1), textTop + (i - firstVisible) * (lineHeight + 1), 20);
                else
                    font.drawString(g, labels[i], 7, textTop + (i - firstVisible) * (lineHeight + 1), 20);

            g.setColor(5751043);
            // The arrows appear only when there are lines above or below the window.
            // MainCanvas.frame cycles 0, 1, 2 and the arrows are hidden on 0, so they blink.
            if(firstVisible > 0 && MainCanvas.frame > 0)
                drawArrow(g, 350, 320 - (visibleRows * (lineHeight + 1) >> 1) + 1 + 1, 3, false);
            if(visibleRows + firstVisible < rowCount && MainCanvas.frame > 0)
                drawArrow(g, 350, 320 + (visibleRows * (lineHeight + 1) >> 1) - 3 - 1, 3, true);
            MainCanvas.frame++;
            if(MainCanvas.frame >= 3)
                MainCanvas.frame = 0;
            // Runs once, when stage 17 has an exit pending. It finishes loading, sets flags[13] to
            // 1, marks the data dirty, saves, and pauses 100 ms, ignoring any interruption.
            if(game.stage == 17 && game.exitPending)
            {
                game.exitPending = false;
                game.finishLoad();
                ResourceHub.flags[13] = 1;
                ResourceHub.dirty = true;
                ResourceHub.save();
                try
                {
                    Thread.sleep(100L);
                }
                catch(Exception exception) { }
            }
            return;
        }
        // Both shake offsets bounce between 0 and half the height of icon 4 or 5, reversing their
        // step at each end. Example: a height of 20 and a step of 2 give 0, 2, ... 10, then 8 back
        // down to 0. paint uses them to bob the arrow icons.
        MainCanvas.shakeX += game.shakeStepX;
        if(MainCanvas.shakeX >= MainCanvas.metrics[4][3] >> 1)
        {
            MainCanvas.shakeX = (byte)(MainCanvas.metrics[4][3] >> 1);
            game.shakeStepX = (byte)-game.shakeStepX;
        }
        if(MainCanvas.shakeX < 0)
        {
            MainCanvas.shakeX = 0;
            game.shakeStepX = (byte)-game.shakeStepX;
        }
        MainCanvas.shakeY += game.shakeStepY;
        if(MainCanvas.shakeY >= MainCanvas.metrics[5][3] >> 1)
        {
            MainCanvas.shakeY = (byte)(MainCanvas.metrics[5][3] >> 1);
            game.shakeStepY = (byte)-game.shakeStepY;
        }
        if(MainCanvas.shakeY < 0)
        {
            MainCanvas.shakeY = 0;
            game.shakeStepY = (byte)-game.shakeStepY;
        }
        if(state == 4)
        {
            // The coins shown lag behind the real value by coinDelta, which moves toward 0 by
            // coinStep each frame without overshooting. See handleAction for the worked example.
            int shownCoins = game.coins - game.coinDelta;
            int coinsWidth = font.stringWidth((new StringBuffer()).append(shownCoins).append("").toString()) + 4;
            if(game.coinDelta != 0)
                if(game.coinDelta > 0)
                {
                    game.coinDelta -= game.coinStep;
                    if(game.coinDelta < 0)
                        game.coinDelta = 0;
                } else
                {
                    game.coinDelta += game.coinStep;
                    if(game.coinDelta > 0)
                        game.coinDelta = 0;
                }
            g.setColor(0);
            g.fillRect(0, 0, 360, 640);
            listTop = 360 - 3 * (MainCanvas.metrics[7][2] + 2) >> 1;
            // blinkFrame cycles 0..5. The selected slot's icon is skipped on frame 0, so it blinks
            // once every six frames.
            MainCanvas.blinkFrame++;
            if(MainCanvas.blinkFrame > 5)
                MainCanvas.blinkFrame = 0;
            for(int i = 0; i < 3; i++)
            {
                if(cursor == i && MainCanvas.blinkFrame == 0)
                    continue;
                // Slot i is drawn with icon 7 + i when empty and icon 13 + i when an option is
                // bought. Slots are placed side by side, each icon width plus 2 pixels apart.
                if(MainCanvas.chosen[i + 1] == -1)
                    game.drawIcon(g, 7 + i, i * (MainCanvas.metrics[7][2] + 2), 0);
                else
                    game.drawIcon(g, 13 + i, i * (MainCanvas.metrics[7][2] + 2), 0);
            }

            // The closing row has no options, so only its label is drawn, centred.
            if(cursor == rowCount - 1)
            {
                font.drawString(g, labels[cursor], 180 - (font.stringWidth(labels[cursor]) >> 1), 320 - font.fontHeight(), 20);
                return;
            }
            int top = MainCanvas.metrics[7][3] + 2;
            Image image = game.images[game.optionIds[cursor][itemIndex2]];
            Image previousImage = game.images[lastOption];
            // imgHeight follows the image. When an option has no image, the previous height is
            // kept and the option's name is drawn in that space.
            if(image != null)
                game.imgHeight = (short)image.getHeight();
            // The slide lasts 8 frames, and offset is animFrame / 8 of the image height. Example:
            // an imgHeight of 160 gives offsets of 20, 40 and so on up to 160. The clip hides
            // whatever moves outside the image area.
            if(animating)
            {
                animFrame++;
                if(animFrame >= 8)
                    animating = false;
                short offset = (short)(animFrame * game.imgHeight >> 3);
                g.setClip(360 - game.imgWidth >> 1, top + MainCanvas.metrics[4][3] + 2, game.imgWidth, game.imgHeight);
                if(image != null)
                {
                    short previousY;
                    short currentY;
                    // With moving set, both images shift up: the old one leaves through the top
                    // and the new one rises from below. Otherwise both shift down.
                    if(moving)
                    {
                        previousY = (short)(top + MainCanvas.metrics[4][3] + 2 - offset);
                        currentY = (short)(top + MainCanvas.metrics[4][3] + 2 + game.imgHeight - offset);
                    } else
                    {
                        previousY = (short)(top + MainCanvas.metrics[4][3] + 2 + offset);
                        currentY = (short)(top + MainCanvas.metrics[4][3] + 2 - game.imgHeight + offset);
                    }
                    if(previousImage != null)
                        g.drawImage(previousImage, 360 - game.imgWidth >> 1, previousY, 20);
                    g.drawImage(image, 360 - game.imgWidth >> 1, currentY, 20);
                } else
                {
                    short previousY;
                    short currentY;
                    if(moving)
                    {
                        // Without images, the two option names slide the same way, each placed at
                        // about the middle of the image height.
                        previousY = (short)(top + MainCanvas.metrics[4][3] + 2 - offset - (lineHeight - game.imgHeight >> 1));
                        currentY = (short)(top + MainCanvas.metrics[4][3] + 2 + game.imgHeight - offset + (game.imgHeight - lineHeight >> 1));
                    } else
                    {
                        previousY = (short)(top + MainCanvas.metrics[4][3] + 2 + offset + (game.imgHeight - lineHeight >> 1));
                        currentY = (short)(top + MainCanvas.metrics[4][3] + 2 - game.imgHeight + offset + (game.imgHeight - lineHeight >> 1));
                    }
                    String currentName = textLines[game.optionIds[cursor][itemIndex2]][0];
                    String previousName = textLines[lastOption][0];
                    game.font.drawString(g, previousName, 360 - game.font.stringWidth(previousName) >> 1, previousY, 20);
                    game.font.drawString(g, currentName, 360 - game.font.stringWidth(currentName) >> 1, currentY, 20);
                }
                g.setClip(0, 0, 360, 640);
            } else
            {
                if(image != null)
                    g.drawImage(image, 360 - game.imgWidth >> 1, top + MainCanvas.metrics[4][3] + 2, 20);
                else
                {
                    String name = textLines[game.optionIds[cursor][itemIndex2]][0];
                    font.drawString(g, name, 360 - game.font.stringWidth(name) >> 1, top + MainCanvas.metrics[4][3] + 2 + (game.imgHeight - lineHeight >> 1), 20);
                }
                // On a wide layout, touching the upper half of the image goes to the previous
                // option and the lower half to the next.
                if(MainCanvas.wideLayout && MainCanvas.touchActive)
                {
                    if(MainCanvas.touchY > top && MainCanvas.touchY < top + (game.imgHeight >> 1))
                        selectPrevious();
                    if(MainCanvas.touchY > top + (game.imgHeight >> 1) && MainCanvas.touchY < top + game.imgHeight)
                        selectNext();
                }
            }

            game.drawIcon(g, 18, 5, top + MainCanvas.metrics[4][3] + 3 + 2 + 2);
            // The option's cost is drawn next to icon 18, centred on that icon's height.
            font.drawString(g, (new StringBuffer()).append("").append(game.optionCosts[cursor][itemIndex2]).toString(), MainCanvas.metrics[18][2] + 8 + 3, top + MainCanvas.metrics[4][3] + 3 + 2 + 2 + (MainCanvas.metrics[18][3] - font.fontHeight() >> 1), 20);
            // The text panel starts just below the image.
            int panelTop = top + MainCanvas.metrics[4][3] + 1 + game.imgHeight;
            byte textIndex = game.optionIds[cursor][itemIndex2];
            boolean affordable = true;
            // If the option costs more than the coins, the "too expensive" text (entry 10) is
            // shown. The exception is an option in the same slot whose refund would make the swap
            // affordable, as selecting allows a cost up to the coins plus that refund.
            if(game.coins < game.optionCosts[cursor][itemIndex2])
            {
                textIndex = 10;
                affordable = false;
                for(int i = 0; i < game.optionIds[cursor].length; i++)
                    if(game.optionIds[cursor][i] == MainCanvas.chosen[cursor + 1] && game.optionCosts[cursor][itemIndex2] <= game.coins + game.optionCosts[cursor][i])
                    {
                        textIndex = game.optionIds[cursor][itemIndex2];
                        affordable = true;
                        break;
                    }

            }
            // The panel runs to one font height above the bottom, where the buttons are. The text
            // area is one more font height shorter.
            drawTextPanel(g, textLines[textIndex], 640 - panelTop - font.fontHeight(), 640 - panelTop - font.fontHeight() - font.fontHeight(), 4, panelTop, affordable);
            game.drawIcon(g, 4, 360 - MainCanvas.metrics[4][2] - 2, MainCanvas.metrics[7][3] + 2 + MainCanvas.metrics[4][3] + 2 + 3 + 3 - MainCanvas.shakeY);
            game.drawIcon(g, 5, 360 - MainCanvas.metrics[5][2] - 2, MainCanvas.metrics[7][3] + game.imgHeight - 3 + MainCanvas.shakeX);
            // The rules around the image are in a different colour when the shown option is the
            // one bought for this slot.
            if(MainCanvas.chosen[cursor + 1] == game.optionIds[cursor][itemIndex2])
                g.setColor(3509760);
            else
                g.setColor(6712929);
            g.drawLine(0, MainCanvas.metrics[7][3] + 2 + MainCanvas.metrics[4][3] + 2, 360, MainCanvas.metrics[7][3] + 2 + MainCanvas.metrics[4][3] + 2);
            g.drawLine(0, panelTop, 360, panelTop);
            // This is the value of listTop that state 4 leaves behind.
            listTop = 640 - font.fontHeight() - (MainCanvas.metrics[3][3] + 16 >> 1) - (MainCanvas.metrics[18][3] + 9);
            // The coin box at the top right is sized to the coin text plus icon 18 and 8 pixels.
            // One colour set is used when the shown option costs no more than the coins, another
            // when it does.
            if(game.coins >= game.optionCosts[cursor][itemIndex2])
            {
                g.setColor(3509760);
                g.drawRect(359 - (coinsWidth + MainCanvas.metrics[18][2] + 8), 0, coinsWidth + MainCanvas.metrics[18][2] + 8, MainCanvas.metrics[7][3] - 1);
                g.setColor(331520);
                g.fillRect(357 - MainCanvas.metrics[18][2] - 6 - (coinsWidth - 1), 2, MainCanvas.metrics[18][2] + 6, MainCanvas.metrics[7][3] - 3 - 1);
                g.setColor(1458432);
                g.fillRect(358 - (coinsWidth - 1), 2, coinsWidth - 1, MainCanvas.metrics[7][3] - 3 - 1);
            } else
            {
                g.setColor(13893632);
                g.drawRect(359 - (coinsWidth + MainCanvas.metrics[18][2] + 8), 0, coinsWidth + MainCanvas.metrics[18][2] + 8, MainCanvas.metrics[7][3] - 1);
                g.setColor(2293760);
                g.fillRect(357 - MainCanvas.metrics[18][2] - 6 - (coinsWidth - 1), 2, MainCanvas.metrics[18][2] + 6, MainCanvas.metrics[7][3] - 3 - 1);
                g.setColor(7077888);
                g.fillRect(358 - (coinsWidth - 1), 2, coinsWidth - 1, MainCanvas.metrics[7][3] - 3 - 1);
            }
            // The coins shown are right-aligned at x 357 and centred on the top bar height.
            font.drawString(g, (new StringBuffer()).append("").append(shownCoins).toString(), 357 - font.stringWidth((new StringBuffer()).append(shownCoins).append("").toString()), MainCanvas.metrics[7][3] - font.fontHeight() >> 1, 20);
            game.drawIcon(g, 18, 348 - coinsWidth, (MainCanvas.metrics[7][3] >> 1) - (MainCanvas.metrics[18][3] >> 1));
            return;
        }
        // Scrolling text screen. It has an up button and a down button on the right, a thumb icon
        // between them that tracks the scroll, and the label lines rising through a clipped
        // window.
        if(state == 10 || state == 11 || state == 18)
        {
            g.setColor(0);
            if(game.background == null)
                g.fillRect(0, 0, 360, 640);
            else
                g.drawImage(game.background, 0, 0, 20);
            int trackBottom = 640 - font.fontHeight() - 6 - MainCanvas.metrics[2][3] - 3;
            g.setColor(14776832);
            g.drawLine(360 - (MainCanvas.metrics[6][2] >> 1) - 3, MainCanvas.metrics[6][2] + 2 + MainCanvas.metrics[2][3] + 5, 360 - (MainCanvas.metrics[6][2] >> 1) - 3, trackBottom);
            int trackLength = 640 - font.fontHeight() - MainCanvas.metrics[6][2] - MainCanvas.metrics[2][3] - MainCanvas.metrics[6][2] - 18;
            thumbHeight = MainCanvas.metrics[6][3];
            // Maps the scroll progress to the thumb's y. (scrollPos + listSpan) runs from 0 up to
            // rowCount * rowPitch + listSpan and is scaled onto the track length minus the thumb,
            // below the header and the up button. At the start position the thumb is at the top of
            // the track.
            itemIndex2 = (scrollPos + listSpan) * (trackLength - thumbHeight) / (rowCount * rowPitch + listSpan) + MainCanvas.metrics[2][3] + MainCanvas.metrics[6][2] + 7;
            // Keeps the thumb above the down button.
            if(itemIndex2 > 640 - font.fontHeight() - MainCanvas.metrics[6][2] - thumbHeight - 12)
                itemIndex2 = 640 - font.fontHeight() - MainCanvas.metrics[6][2] - thumbHeight - 12;
            int buttonX = 360 - (MainCanvas.metrics[6][2] + 2 >> 1) - 5;
            int upY = MainCanvas.metrics[2][3] + 3;
            int buttonSize = MainCanvas.metrics[6][2] + 1;
            g.setColor(0);
            g.fillRoundRect(buttonX, upY, buttonSize, buttonSize, MainCanvas.metrics[6][2], MainCanvas.metrics[6][2]);
            g.setColor(10132122);
            g.drawRoundRect(buttonX, upY, buttonSize, buttonSize, MainCanvas.metrics[6][2], MainCanvas.metrics[6][2]);
            g.setColor(14776832);
            g.fillTriangle(buttonX + 1, upY + buttonSize - (buttonSize >> 2), buttonX + buttonSize - 1, upY + buttonSize - (buttonSize >> 2), buttonX + (buttonSize >> 1), upY + 2);
            int downY = 640 - font.fontHeight() - buttonSize - 6 - 3;
            g.setColor(0);
            g.fillRoundRect(buttonX, downY, buttonSize, buttonSize, MainCanvas.metrics[6][2], MainCanvas.metrics[6][2]);
            g.setColor(10132122);
            g.drawRoundRect(buttonX, downY, buttonSize, buttonSize, MainCanvas.metrics[6][2], MainCanvas.metrics[6][2]);
            g.setColor(14776832);
            g.fillTriangle(buttonX + 1, downY + (buttonSize >> 2) + 1, buttonX + buttonSize - 1, downY + (buttonSize >> 2) + 1, buttonX + (buttonSize >> 1), downY + buttonSize - 1);
            game.drawIcon(g, 6, 360 - MainCanvas.metrics[6][2] - 2, itemIndex2);
            // Centres a text line in its row. With the usual pitch of fontHeight + 2 this is 1
            // pixel.
            int textOffset = (rowPitch >> 1) - (lineHeight >> 1);
            g.setClip(0, listY, 360, 640 - font.fontHeight() - 3 - MainCanvas.metrics[2][3] - thumbHeight);
            // ease the scroll speed toward the selected speed level
            if(scrollVelocity > speedLevel)
                scrollVelocity--;
            if(scrollVelocity < speedLevel)
                scrollVelocity++;
            // Easing alone stays within 1..7. These limits bound the extra speed built up by the
            // up and down keys, at 2 per press.
            if(scrollVelocity > 10)
                scrollVelocity = 10;
            if(scrollVelocity < -6)
                scrollVelocity = -6;
            scrollPos += scrollVelocity;
            // Scrolling back stops at the start position.
            if(scrollPos < -listSpan)
                scrollPos = -listSpan;
            // Running past the last row restarts the scroll from the start position, so the text
            // loops.
            firstVisible = scrollPos / rowPitch;
            if(firstVisible >= rowCount)
            {
                scrollPos = -listSpan;
                firstVisible = scrollPos / rowPitch;
            }
            // Before the first row reaches the window top, scrollPos is negative. Integer division
            // then gives 0 or less, so the whole of scrollPos is used as the offset and pushes
            // every row down. Example: a pitch of 18 and a scrollPos of -40 draw row 0 at 40
            // pixels below listY.
            int pixelOffset = scrollPos % rowPitch;
            if(firstVisible < 0)
            {
                firstVisible = 0;
                pixelOffset = scrollPos;
            }
            // Draws one extra row so that a partly scrolled row at the bottom is filled. Empty and
            // null labels leave a blank row.
            for(int i = firstVisible; i < visibleRows + firstVisible + 1 && i < rowCount; i++)
                if(labels[i] != null && labels[i].length() > 0)
                    if(labels[i].charAt(0) == '|')
                        font.drawString(g, labels[i].substring(1, labels[i].length()), centerX - (game.font.stringWidth(labels[i]) >> 1), listY + rowPitch * (i - firstVisible) + textOffset - pixelOffset, 20);
                    else
                        font.drawString(g, labels[i], labelX, listY + rowPitch * (i - firstVisible) + textOffset - pixelOffset, 20);

            g.setClip(0, 0, 360, 640);
            drawBottomBar(g, (byte)1, false, state);
            return;
        }
        if(animating)
        {
            animFrame += animSpeed;
            // During the intro, row introRow slides in by animSpeed = 225 px per tick until it
            // passes trackWidth. Then the next row starts. Earlier rows are drawn at full width.
            for(int row = introRow + 1; row < visibleRows; row++)
            {
                // Rows not yet reached show only the bar end icon at x 0.
                int rowY = listTop + (row - firstVisible) * rowPitch + (rowPitch >> 1);
                game.drawIcon(g, 0, 0, rowY - itemHalf);
            }

            if(animFrame > trackWidth)
            {
                // The next row starts at width 0, because the following frame adds animSpeed to
                // -animSpeed. Example: a trackWidth of 240 draws a row at 225, passes it at 450
                // and moves on, so each row shows one partial frame.
                animFrame = -animSpeed;
                introRow++;
                if(introRow == visibleRows)
                    animating = !animating;
            } else
            {
                int rowY = listTop + (introRow - firstVisible) * rowPitch + (rowPitch >> 1);
                int width = animFrame;
                g.setColor(1319680);
                g.setClip(0, 0, 360, 640);
                g.fillRect(0, rowY - (itemHeight >> 1) + 5, width, itemHeight - 10);
                g.setColor(0);
                g.drawLine(0, rowY - (itemHeight >> 1) + 4, width, rowY - (itemHeight >> 1) + 4);
                g.setColor(12207616);
                g.drawLine(0, rowY - (itemHeight >> 1) + 3, width, rowY - (itemHeight >> 1) + 3);
                g.setColor(0);
                g.drawLine(0, rowY + (itemHeight >> 1) - 5, width, rowY + (itemHeight >> 1) - 5);
                g.setColor(12207616);
                g.drawLine(0, rowY + (itemHeight >> 1) - 4, width, rowY + (itemHeight >> 1) - 4);
                game.drawIcon(g, 0, width, rowY - itemHalf);
                g.setClip(0, 0, 360, 640);
                g.setColor(0);
            }
            for(int row = 0; row < introRow; row++)
            {
                int rowY = listTop + (row - firstVisible) * rowPitch + (rowPitch >> 1);
                g.setColor(1319680);
                g.setClip(0, 0, 360, 640);
                g.fillRect(0, rowY - (itemHeight >> 1) + 5, trackWidth, itemHeight - 10);
                g.setColor(0);
                g.drawLine(0, rowY - (itemHeight >> 1) + 4, trackWidth, rowY - (itemHeight >> 1) + 4);
                g.setColor(12207616);
                g.drawLine(0, rowY - (itemHeight >> 1) + 3, trackWidth, rowY - (itemHeight >> 1) + 3);
                g.setColor(0);
                g.drawLine(0, rowY + (itemHeight >> 1) - 5, trackWidth, rowY + (itemHeight >> 1) - 5);
                g.setColor(12207616);
                g.drawLine(0, rowY + (itemHeight >> 1) - 4, trackWidth, rowY + (itemHeight >> 1) - 4);
                game.drawIcon(g, 0, trackWidth, rowY - itemHalf);
                g.setClip(0, 0, 360, 640);
                g.setColor(0);
                font.drawString(g, labels[row], labelX, rowY - (lineHeight >> 1), 20);
            }

            drawBottomBar(g, (byte)1, true, state);
            return;
        }
        // Plain list: draws each visible row as a bar whose length and text position ease toward
        // their selected or unselected values.
        for(int row = firstVisible; row < visibleRows + firstVisible; row++)
        {
            if(flashTimers[row] > 0)
            {
                flashTimers[row] -= fadeStep;
                if(flashTimers[row] < 0)
                    flashTimers[row] = 0;
            } else
            {
                flashTimers[row] = 0;
            }
            // The centred text target is trackWidth - halfTextWidth + cellPad. Example: a track of
            // 240, text 100 wide and a cellPad of 20 give 240 - 170 + 20 = 90.
            int halfTextWidth = (trackWidth >> 1) + (font.stringWidth(labels[row]) >> 1);
            // In states 1 and 2, the width used for centring includes the value suffix drawn after
            // the label, so the whole string is centred.
            if(state == 1)
            {
                if(row == 2)
                    halfTextWidth = (trackWidth >> 1) + (font.stringWidth((new StringBuffer()).append(labels[row]).append(" ").append(MainCanvas.hintOn ? (new StringBuffer()).append(CounterPanel.counter).append("%").toString() : game.uiLabels[3]).toString()) >> 1);
                if(row == 3)
                    halfTextWidth = (trackWidth >> 1) + (font.stringWidth((new StringBuffer()).append(labels[row]).append(" ").append(game.uiLabel).toString()) >> 1);
                if(row == 4)
                    halfTextWidth = (trackWidth >> 1) + (font.stringWidth((new StringBuffer()).append(labels[row]).append(MainCanvas.largeText ? game.uiLabels[2] : game.uiLabels[3]).toString()) >> 1);
            }
            if(state == 2)
            {
                if(row == 0)
                    halfTextWidth = (trackWidth >> 1) + (font.stringWidth((new StringBuffer()).append(labels[row]).append(" ").append(MainCanvas.musicOn ? game.uiLabels[2] : game.uiLabels[3]).toString()) >> 1);
                if(row == 1)
                    halfTextWidth = (trackWidth >> 1) + (font.stringWidth((new StringBuffer()).append(labels[row]).append(" ").append(MainCanvas.vibrateOn ? game.uiLabels[10] : game.uiLabels[9]).toString()) >> 1);
                if(row == 2)
                    halfTextWidth = (trackWidth >> 1) + (font.stringWidth((new StringBuffer()).append(labels[row]).append(" ").append(MainCanvas.hintOn ? (new StringBuffer()).append(CounterPanel.counter).append("%").toString() : game.uiLabels[3]).toString()) >> 1);
            }
            int rowY = listTop + (row - firstVisible) * rowPitch + (rowPitch >> 1);
            int iconIndex;
            // The selected row gets icon 1, a flash tail of cellPad, and text that moves right by
            // fadeStep per frame until it reaches the centred target. Other rows move their text
            // back to labelX.
            if(cursor == row)
            {
                g.setColor(4420352);
                iconIndex = 1;
                flashTimers[row] = (byte)cellPad;
                if(textX[row] < trackWidth - halfTextWidth + cellPad)
                {
                    textX[row] += fadeStep;
                    if(textX[row] > trackWidth - halfTextWidth + cellPad)
                        textX[row] = (short)(trackWidth - halfTextWidth + cellPad);
                } else
                {
                    textX[row] = (short)(trackWidth - halfTextWidth + cellPad);
                }
            } else
            {
                if(textX[row] > labelX)
                {
                    textX[row] -= fadeStep;
                    if(textX[row] < labelX)
                        textX[row] = (short)labelX;
                } else
                {
                    textX[row] = (short)labelX;
                }
                g.setColor(1319680);
                // While busy, row 1 of state 1 is drawn in a dimmed colour. The cursor handlers
                // skip it.
                if(MainCanvas.busy && state == 1 && row == 1)
                    g.setColor(3421236);
                iconIndex = 0;
            }
            byte flash = flashTimers[row];
            g.setClip(0, 0, 360, 640);
            // The bar and its edge lines run to trackWidth plus the flash tail, and the end icon
            // sits at that point.
            g.fillRect(0, rowY - (itemHeight >> 1) + 5, trackWidth + flash, itemHeight - 10);
            g.setColor(0);
            g.drawLine(0, rowY - (itemHeight >> 1) + 4, trackWidth + flash, rowY - (itemHeight >> 1) + 4);
            g.setColor(12207616);
            g.drawLine(0, rowY - (itemHeight >> 1) + 3, trackWidth + flash, rowY - (itemHeight >> 1) + 3);
            g.setColor(0);
            g.drawLine(0, rowY + (itemHeight >> 1) - 5, trackWidth + flash, rowY + (itemHeight >> 1) - 5);
            g.setColor(12207616);
            g.drawLine(0, rowY + (itemHeight >> 1) - 4, trackWidth + flash, rowY + (itemHeight >> 1) - 4);
            game.drawIcon(g, iconIndex, trackWidth + flash, rowY - itemHalf);
            String text = labels[row];
            // Appends the current value to rows that show one: the counter percentage or an off
            // label, music, vibration, and the timer and cycle of state 21.
            if(state == 1 && row == 2)
                text = (new StringBuffer()).append(text).append(" ").append(MainCanvas.hintOn ? (new StringBuffer()).append(CounterPanel.counter).append("%").toString() : game.uiLabels[3]).toString();
            if(state == 2)
            {
                if(row == 0)
                    text = (new StringBuffer()).append(text).append(" ").append(MainCanvas.musicOn ? game.uiLabels[2] : game.uiLabels[3]).toString();
                if(row == 1)
                    text = (new StringBuffer()).append(text).append(" ").append(MainCanvas.vibrateOn ? game.uiLabels[10] : game.uiLabels[9]).toString();
                if(row == 2)
                    text = (new StringBuffer()).append(text).append(" ").append(MainCanvas.hintOn ? (new StringBuffer()).append(CounterPanel.counter).append("%").toString() : game.uiLabels[3]).toString();
            }
            if(state == 21)
            {
                if(row == 1)
                    text = (new StringBuffer()).append(text).append(": ").append(MainCanvas.timer).toString();
                if(row == 2)
                    text = (new StringBuffer()).append(text).append(": ").append(MainCanvas.cycle).toString();
            }
            font.drawString(g, text, textX[row], rowY - (lineHeight >> 1), 20);
        }

        // A touch above the middle (y 50..320) goes to the previous row, and one below it (y
        // 320..590) to the next. The repeat timing in those handlers slows the change while the
        // touch is held.
        if(MainCanvas.touchActive)
        {
            if(320 > MainCanvas.touchY && MainCanvas.touchY > 50)
                selectPrevious();
            if(320 < MainCanvas.touchY && MainCanvas.touchY < 590)
                selectNext();
        }
        // The arrow icons above and below the list bob in opposite directions by shakeY.
        game.drawIcon(g, 4, (rowWidth >> 1) - (MainCanvas.metrics[4][2] >> 1), listTop - MainCanvas.metrics[4][3] - MainCanvas.shakeY);
        game.drawIcon(g, 5, (rowWidth >> 1) - (MainCanvas.metrics[5][2] >> 1), listTop + rowPitch * (visibleRows - 1) + rowPitch + MainCanvas.shakeY);
        // In states 8, 9 and 15, labels[2] is drawn as a caption near the top. These are the
        // states whose rowCount leaves out the last label.
        if(state == 8 || state == 9 || state == 15)
            font.drawString(g, labels[2], 360 - font.stringWidth(labels[2]) >> 1, 160 - (lineHeight >> 1), 20);
        drawBottomBar(g, (byte)1, true, state);
    }
}
