/*
 * Runs one menu or overlay screen of the game. The constructor reads game.state to choose the
 * rows, layout and opening animation. advanceCursor, retreatCursor, incrementValue and
 * decrementValue move the selection or change a setting, and handleInput acts on the selected row,
 * mostly by writing a new game.state. paint draws the screen for the state it is given and moves
 * every animation on by one step per call: slide-ins, bounces, the money counter, scrolling text
 * and the typewriter. Cursor, window, scroll and typewriter counters are fields shared by the key
 * methods and paint. Money, equipment, levels, sound and connection data live in Game and other
 * classes and are changed in place.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every coordinate assumes a 320 by 240 canvas: widths, heights and the 160, 120 centre are
 * written as literals throughout.
 */
final class GameMenu
{

    /**
     * Builds every layout value from game.state and the font and sprite sizes, so game.state must
     * already hold the screen this menu is for. State 4 also loads the shop description table, and
     * state 13 replaces the rows with the wrapped lines of the current message.
     */
    public GameMenu(Game owner, String texts[])
    {
        // mode starts at 1, so the shop opens with its middle button highlighted. scrollSpeed 2 is
        // the resting speed that scrolling text eases toward.
        cursor = 0;
        mode = 1;
        pendingValue = 0;
        scrollOffset = 0;
        scrollSpeed = 2;
        // itemCount can later be lowered (states 8, 9, 15) or replaced (state 13), so items.length
        // and itemCount may differ. highlightLevels and labelX are sized from the original count.
        items = new String[texts.length];
        itemCount = texts.length;
        highlightLevels = new byte[itemCount];
        labelX = new short[itemCount];
        for(int i = 0; i < itemCount; i++)
            items[i] = new String(texts[i]);

        game = owner;
        textRenderer = game.font;
        animStep = 200;
        fadeStep = 20;
        slideForward = false;
        // The opening slide-in runs for states 0 to 3 and for 7, 13, 14, 15, 16, 17, 19 and 24.
        // Every other state is ready for input at once, because handleInput ignores keys until
        // animating clears.
        animating = true;
        if(game.state >= 4 && game.state != 13 && game.state != 14 && game.state != 15 && game.state != 16 && game.state != 17 && game.state != 19 && game.state != 24)
            animating = false;
        if(game.state == 7)
            animating = true;
        // These states drop the final text from the row count; for them paint draws items[2] as a
        // heading above the list.
        if(game.state == 8 || game.state == 9 || game.state == 15)
            itemCount--;
        slideProgress = 0;
        slideIndex = 0;
        textX = 24;
        itemHeight = 24;
        // Sprite 0 is drawn at the right end of each row bar. Its height sets the row spacing and
        // its width is the padding that the selected row's bar grows by.
        fontHeight = Game.spriteSizes[0][3];
        padding = Game.spriteSizes[0][2];
        halfFont = fontHeight >> 1;
        // quarterFont is one eighth of the sprite height (shift by 3), and lineSpacing adds it as
        // a gap. A 40 px sprite gives 5 and 45.
        quarterFont = fontHeight >> 3;
        lineSpacing = fontHeight + quarterFont;
        windowStart = 0;
        lineHeight = textRenderer.getHeight();
        visibleRows = itemCount;
        // States 10, 11 and 18 are the free-scrolling text screens. Their rows are one text line
        // plus 2 px, and their usable height leaves out one and a half top-bar heights, half of
        // sprite 3, one row and 6 px. Other states use sprite-sized rows and leave out one row and
        // two text heights.
        if(game.state != 10 && game.state != 11 && game.state != 18)
        {
            rowStride = lineSpacing;
            availableHeight = 240 - rowStride - (textRenderer.getHeight() << 1);
            listPixelHeight = (rowStride * itemCount) >> 1;
        } else
        {
            rowStride = textRenderer.getHeight() + 2;
            availableHeight = 240 - (Game.spriteSizes[2][3] + (Game.spriteSizes[2][3] >> 1) + rowStride + (Game.spriteSizes[3][3] >> 1) + 6);
            listPixelHeight = rowStride * itemCount;
        }
        if(game.state != 10 && game.state != 11 && game.state != 18)
        {
            // Example for a menu: rowStride 45 and text height 16 give availableHeight 240-45-32 =
            // 163, so 163/45 = 3 rows fit. With 8 items, 3 rows show and listHeight stays 163.
            // With 2 items, visibleRows drops to 2 and listHeight becomes 90.
            visibleRows = availableHeight / rowStride;
            // No menu shows more than four rows at once; the rest are reached by moving
            // windowStart.
            if(visibleRows > 4)
                visibleRows = 4;
            if(visibleRows > itemCount)
            {
                visibleRows = itemCount;
                listHeight = visibleRows * rowStride;
            } else
            {
                listHeight = availableHeight;
            }
            // listPixelHeight is half the height of the rows shown and is used for centring. Three
            // rows of 45 give 67, so listX below becomes 120-67 = 53.
            listPixelHeight = (rowStride * visibleRows) >> 1;
        } else
        {
            visibleRows = availableHeight / rowStride;
            listHeight = availableHeight;
            listPixelHeight = (rowStride * visibleRows) >> 1;
        }
        centerX = 160;
        centerY = 120;
        screenHeight = 240;
        // listX holds a y coordinate: the top of the first row in menu states, which puts the
        // list's middle at y 120. The shop branch of paint overwrites it.
        listX = centerY - listPixelHeight;
        // In state 9 every row is shown. This is set after listX, so listX still comes from the
        // clamped count.
        if(game.state == 9)
            visibleRows = itemCount;
        // listY is the top of the scrolling text area: just under the top bar, then centred in the
        // remaining height. A shift binds looser than minus, so the whole difference is halved.
        listY = Game.spriteSizes[2][3] + ((Game.spriteSizes[2][3] + availableHeight) - visibleRows * rowStride >> 1);
        innerWidth = centerX - (centerX >> 1) - padding - (centerX >> 3);
        // barWidth is the full length of a row bar. screenHeight holds 240 here, so a padding of
        // 40 gives 200.
        barWidth = screenHeight - padding;
        if(game.state == 4)
        {
            slideProgress = 0;
            // Shop descriptions: table t6 is loaded and each entry is rebuilt into one string,
            // then re-wrapped to 312 px. rowTexts[item] then holds display lines, and paint uses
            // rowTexts[item][0] as the item's caption when it has no image.
            rowTexts = ResourceLoader.texts.loadTable("t6");
            for(int i = 0; i < rowTexts.length; i++)
            {
                String s1 = "";
                // The pieces are joined with '\r' between them and nothing after the last one.
                for(int k = 0; k < rowTexts[i].length; k++)
                    if(k != rowTexts[i].length - 1)
                        s1 = s1 + rowTexts[i][k] + '\r';
                    else
                        s1 = s1 + rowTexts[i][k];

                rowTexts[i] = ResourceLoader.texts.wrapText(s1, textRenderer, 312, true);
            }

        }
        if(game.state == 13)
        {
            lineHeight = textRenderer.getHeight();
            String s = "";
            // State 13 wraps message game.messageIndex from table t8 to 256 px and puts those
            // lines in items. From here on, paint and the scroll keys work on the wrapped lines,
            // not on the constructor texts.
            rowTexts = ResourceLoader.texts.loadTable("t8");
            for(int i = 0; i < rowTexts[game.messageIndex].length; i++)
                if(i != rowTexts[game.messageIndex].length - 1)
                    s = s + rowTexts[game.messageIndex][i] + '\r';
                else
                    s = s + rowTexts[game.messageIndex][i];

            items = ResourceLoader.texts.wrapText(s, textRenderer, 256, true);
            // The message box holds 160 px of text at lineHeight + 1 per line, so a 15 px font
            // gives 10 lines, fewer for a short message. itemCount follows the wrapped line count
            // so scrolling stops at the last line.
            visibleRows = 160 / (lineHeight + 1);
            if(visibleRows > items.length)
                visibleRows = items.length;
            itemCount = items.length;
        }
        // Typewriter counters used by drawOptionList: one frame per character, starting at the
        // first line with the timer due on the next frame.
        typeSpeed = 1;
        charIndex = 0;
        scrollRow = 0;
        charTimer = 1;
        firstVisible = 0;
        // State 7 opens with its second row selected.
        if(game.state == 7)
            cursor = 1;
        // Scrolling text starts one list height before its zero position, so it enters from the
        // bottom of the text area.
        scrollOffset = -listHeight;
        // The bounce offsets are statics in Game; clearing them restarts the arrow animation for
        // this menu.
        Game.arrowBounce = 0;
        Game.iconBounce = 0;
    }

    /**
     * topBar 1 also draws the top bar, and leftLabel adds the left label. The right label is
     * skipped in states 0, 3, 14 and 15.
     */
    private final void drawBottomBar(Graphics g, byte topBar, boolean leftLabel, byte state)
    {
        // Top bar: a filled band with a two-line lower edge, then sprite 2 centred horizontally
        // with its middle at half the bar's height.
        if(topBar == 1)
        {
            //Draw top bar
            g.setColor(6712929);
            g.fillRect(0, 0, 320, Game.spriteSizes[2][3]);
            g.setColor(13024935);
            g.drawLine(0, Game.spriteSizes[2][3] - 1, 320, Game.spriteSizes[2][3] - 1);
            g.setColor(0);
            g.drawLine(0, Game.spriteSizes[2][3], 320, Game.spriteSizes[2][3]);
            game.drawSprite(g, 2, centerX - (Game.spriteSizes[2][2] >> 1), Game.spriteSizes[2][3] >> 1);
        }
        // The bottom bar is text height plus 6 px tall at the canvas bottom. Sprite 3 is centred
        // horizontally with its middle on the bar's top edge.
        g.setColor(6712929);
        g.fillRect(0, 240 - textRenderer.getHeight() - 6, 320, textRenderer.getHeight() + 6);
        g.setColor(0);
        g.drawLine(0, 240 - textRenderer.getHeight() - 6, 320, 240 - textRenderer.getHeight() - 6);
        g.setColor(13024935);
        g.drawLine(0, (240 - textRenderer.getHeight()) - 5, 320, (240 - textRenderer.getHeight()) - 5);
        game.drawSprite(g, 3, centerX - (Game.spriteSizes[3][2] >> 1), (240 - textRenderer.getHeight()) - 6 - (Game.spriteSizes[3][3] >> 1));
        // i and j index game.labels for the right and left key captions. The value 7 is used here
        // only as a signal to skip the right caption.
        int i = 1;
        int j = 0;
        if(state == 15 || state == 14 || state == 0 || state == 3)
            i = 7;
        // On the search screen the left caption is labels[8] once an address has been found and
        // labels[12] before that; in every other state it is labels[0].
        if(state == 22)
            if(ConnectionState.address != null)
                j = 8;
            else
                j = 12;
        if(leftLabel)
        {
            // Each caption gets a two-line outline and a filled box sized to its text width. The
            // left box starts at x 0 and the right box is measured back from x 320.
            g.drawRect(0, (240 - textRenderer.getHeight()) - 5, game.font.stringWidth(game.labels[j]) + 3, textRenderer.getHeight() + 4);
            g.setColor(0);
            g.drawRect(0, (240 - textRenderer.getHeight()) - 4, game.font.stringWidth(game.labels[j]) + 2, textRenderer.getHeight() + 3);
            g.setColor(2293760);
            g.fillRect(1, (240 - textRenderer.getHeight()) - 3, game.font.stringWidth(game.labels[j]) + 1, textRenderer.getHeight() + 2);
            textRenderer.drawString(g, game.labels[j], 2, (240 - (textRenderer.getHeight() >> 1)) - (textRenderer.getHeight() + 6 >> 1), Graphics.TOP | Graphics.LEFT);
        }
        if(i != 7)
        {
            g.setColor(13024935);
            g.drawRect((320 - game.font.stringWidth(game.labels[i])) - 2, (240 - textRenderer.getHeight()) - 5, game.font.stringWidth(game.labels[i]) + 2, textRenderer.getHeight() + 4);
            g.setColor(0);
            g.drawRect((320 - game.font.stringWidth(game.labels[i])) - 1, (240 - textRenderer.getHeight()) - 4, game.font.stringWidth(game.labels[i]) + 1, textRenderer.getHeight() + 3);
            g.setColor(2293760);
            g.fillRect(320 - game.font.stringWidth(game.labels[i]), (240 - textRenderer.getHeight()) - 3, game.font.stringWidth(game.labels[i]), textRenderer.getHeight() + 2);
            textRenderer.drawString(g, game.labels[i], (320 - game.font.stringWidth(game.labels[i])) + 1, (240 - (textRenderer.getHeight() >> 1)) - (textRenderer.getHeight() + 6 >> 1), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws a small solid triangle as k horizontal lines centred on x i, from row j downward. With
     * flag false the half-width grows 0, 1, ... k-1, so it points up; with flag true it shrinks
     * from k-1 to 0, so it points down. For k 3 the lines are 1, 3, 5 or 5, 3, 1 px wide.
     */
    private static void drawArrow(Graphics g, int i, int j, int k, boolean flag)
    {
        if(!flag)
        {
            for(int i1 = 0; i1 < k; i1++)
                g.drawLine(i + i1, j + i1, i - i1, j + i1);

        } else
        {
            for(int j1 = 0; j1 < k; j1++)
                g.drawLine(i + (j1 - k + 1), j + j1, i - (j1 - k + 1), j + j1);

        }
    }

    /**
     * Acts on a select key for the current screen by reading cursor, and mode or game.messageIndex
     * where they matter. Most branches only write a new game.state. Others start or leave play
     * through setPlaying, change money and equipment, or toggle flags in Game and ConnectionState.
     */
    final void handleInput()
    {
        // Keys are ignored while an opening or transition animation is still running.
        if(animating)
            return;
        slideForward = true;
        switch(game.state)
        {
        // Main menu rows in order: state 8, multiplayer, continue (play or the pending shop),
        // level select (state 12), options (state 2), states 10 and 11, and exit.
        case 0: // '\0'
            switch(cursor)
            {
            default:
                break;

            case 0: // '\0'
                game.state = 8;
                break;

            // Multiplayer goes to state 20 when a connection object exists and to state 25
            // otherwise; either way multiplayer mode is switched on.
            case 1: // '\001'
                if(game.connection != null)
                    game.state = 20;
                else
                    game.state = 25;
                Game.multiplayer = true;
                break;

            case 2: // '\002'
                // With a shop visit still pending, continue opens the shop first and passes
                // menuDelay 35 to Game.
                if(game.shopPending == 1)
                {
                    game.state = 4;
                    game.menuDelay = 35;
                } else
                {
                    Game.multiplayer = false;
                    game.setPlaying(true);
                }
                break;

            case 3: // '\003'
                game.state = 12;
                break;

            case 4: // '\004'
                game.state = 2;
                break;

            case 5: // '\005'
                game.state = 10;
                break;

            case 6: // '\006'
                game.state = 11;
                break;

            case 7: // '\007'
                // The exit row flips exitRequested instead of setting it, so choosing it again
                // cancels the request.
                game.exitRequested = !game.exitRequested;
                break;
            }
            break;

        // State 1 rows: resume, restart, volume, quit to the menu, and state 9.
        case 1: // '\001'
            switch(cursor)
            {
            default:
                break;

            case 0: // '\0'
                // In single player, resume is refused while player 0 is busy; in multiplayer it
                // always resumes.
                if(!Game.players[0].busy || Game.multiplayer)
                {
                    Game.menuOpen = false;
                    game.paused = false;
                }
                break;

            case 1: // '\001'
                // Restart works only in single player. In multiplayer the key does nothing, and
                // paint gives this row its own bar colour.
                if(!Game.multiplayer)
                    game.restartLevel();
                else
                    return;
                break;

            // Choosing the volume row steps the volume up, wrapping from 100 to off, just like the
            // right key.
            case 2: // '\002'
                incrementValue();
                break;

            // Quit hides the overlay, leaves play and starts the menu music again.
            case 3: // '\003'
                Overlay.visible = false;
                game.setPlaying(false);
                Game.startMusic();
                break;

            case 4: // '\004'
                game.state = 9;
                break;
            }
            break;

        case 2: // '\002'
            switch(cursor)
            {
            default:
                break;

            case 0: // '\0'
                // Switching vibration on gives one pulse as feedback.
                Game.vibrationOn = !Game.vibrationOn;
                if(Game.vibrationOn)
                    Game.vibrate();
                break;

            case 1: // '\001'
                Game.controlMode = !Game.controlMode;
                break;

            case 2: // '\002'
                incrementValue();
                break;

            case 3: // '\003'
                game.state = 3;
                break;
            }
            break;

        // State 3 reaches the same targets as the main menu without a continue row. Its shop row
        // calls prepareShop before opening the shop.
        case 3: // '\003'
            switch(cursor)
            {
            default:
                break;

            case 0: // '\0'
                game.state = 4;
                game.menuDelay = 35;
                game.prepareShop();
                break;

            case 1: // '\001'
                if(game.connection != null)
                    game.state = 20;
                else
                    game.state = 25;
                Game.multiplayer = true;
                break;

            case 2: // '\002'
                game.state = 12;
                break;

            case 3: // '\003'
                game.state = 2;
                break;

            case 4: // '\004'
                game.state = 10;
                break;

            case 5: // '\005'
                game.state = 11;
                break;

            case 6: // '\006'
                game.exitRequested = !game.exitRequested;
                break;
            }
            break;

        case 4: // '\004'
            // Clears the description typewriter so the next description types from the start.
            scrollRow = 0;
            charIndex = 0;
            charTimer = 1;
            firstVisible = 0;
            // With skipMenus set, select leaves the shop for state 7 whatever button is
            // highlighted.
            if(game.skipMenus)
            {
                game.state = 7;
                game.menuDelay = 77;
            } else
            {
                // mode is the highlighted bottom button: 0 leaves for state 7, 1 buys, sells or
                // swaps the shown item, and 2 leaves for state 3.
                switch(mode)
                {
                default:
                    break;

                case 0: // '\0'
                    game.state = 7;
                    game.menuDelay = 77;
                    break;

                case 1: // '\001'
                    // The last row is not an item category, so selecting it just leaves the shop.
                    if(cursor == itemCount - 1)
                    {
                        game.state = 7;
                        break;
                    }
                    // Category cursor owns equipment slot cursor + 1, so slot 0 is never changed
                    // here. If the shown item is already fitted, selecting it removes it and
                    // refunds its full price.
                    if(Game.equipped[cursor + 1] == game.shopItems[cursor][subIndex])
                    {
                        Game.equipped[cursor + 1] = -1;
                        // moneyDelta first holds the old amount and then the signed change, which
                        // paint uses to roll the displayed money.
                        game.moneyDelta = game.money;
                        game.money += game.shopPrices[cursor][subIndex];
                        game.moneyDelta = game.money - game.moneyDelta;
                        // moneyStep is an eighth of the change, so the counter rolls over about
                        // eight frames. A refund of 40 gives a step of 5.
                        game.moneyStep = Math.abs(game.moneyDelta >> 3);
                        break;
                    }
                    // Empty slot: the item is bought only if its price fits in the current money;
                    // otherwise the key does nothing.
                    if(Game.equipped[cursor + 1] == -1)
                    {
                        if(game.shopPrices[cursor][subIndex] > game.money)
                            return;
                        game.moneyDelta = game.money;
                        game.money -= game.shopPrices[cursor][subIndex];
                        game.moneyDelta = game.money - game.moneyDelta;
                        game.moneyStep = Math.abs(game.moneyDelta >> 3);
                        Game.equipped[cursor + 1] = game.shopItems[cursor][subIndex];
                        Game.vibrate();
                    } else
                    {
                        // A different item of this category is fitted: the loop finds it and
                        // trades it in, so the new price is checked against money plus the old
                        // item's price. Example: money 100, fitted item 30, new item 120 gives 100
                        // + 30 - 120 = 10, moneyDelta -90 and moneyStep 12 (-90 >> 3 is -12). If
                        // the fitted item is not in this category's list, nothing changes.
                        for(int i = 0; i < game.shopItems[cursor].length; i++)
                        {
                            if(game.shopItems[cursor][i] != Game.equipped[cursor + 1])
                                continue;
                            if(game.shopPrices[cursor][subIndex] > game.money + game.shopPrices[cursor][i])
                                return;
                            Game.equipped[cursor + 1] = game.shopItems[cursor][subIndex];
                            game.moneyDelta = game.money;
                            game.money = (game.money + game.shopPrices[cursor][i]) - game.shopPrices[cursor][subIndex];
                            game.moneyDelta = game.money - game.moneyDelta;
                            game.moneyStep = Math.abs(game.moneyDelta >> 3);
                            Game.vibrate();
                            return;
                        }

                    }
                    break;

                case 2: // '\002'
                    game.state = 3;
                    game.menuDelay = 77;
                    break;
                }
            }
            break;

        // States 5 and 6 behave alike: back to state 1 with the level restarted, and menuOpen and
        // paused are toggled rather than cleared.
        case 5: // '\005'
            game.state = 1;
            game.restartLevel();
            Game.menuOpen = !Game.menuOpen;
            game.paused = !game.paused;
            break;

        case 6: // '\006'
            game.state = 1;
            game.restartLevel();
            Game.menuOpen = !Game.menuOpen;
            game.paused = !game.paused;
            break;

        case 7: // '\007'
            // Level 0 is treated as level 1. The level is prepared before any row is handled, the
            // shop row included.
            if(Game.level == 0)
                Game.level = 1;
            game.prepareLevel(Game.level);
            // Rows 0 to 2 start single-player play and set difficulty 0, 1 or 2 after setPlaying
            // is called; row 3 opens the shop.
            switch(cursor)
            {
            default:
                break;

            case 0: // '\0'
                Game.multiplayer = false;
                game.setPlaying(true);
                Game.difficulty = 0;
                break;

            case 1: // '\001'
                Game.multiplayer = false;
                game.setPlaying(true);
                Game.difficulty = 1;
                break;

            case 2: // '\002'
                Game.multiplayer = false;
                game.setPlaying(true);
                Game.difficulty = 2;
                break;

            case 3: // '\003'
                game.state = 4;
                game.menuDelay = 35;
                break;
            }
            break;

        // State 8: row 0 prepares and opens the shop, row 1 returns to state 3.
        case 8: // '\b'
            switch(cursor)
            {
            default:
                break;

            case 0: // '\0'
                game.state = 4;
                game.menuDelay = 35;
                game.prepareShop();
                break;

            case 1: // '\001'
                game.state = 3;
                break;
            }
            break;

        // State 9: row 0 toggles the exit request, row 1 returns to state 1.
        case 9: // '\t'
            switch(cursor)
            {
            default:
                break;

            case 0: // '\0'
                game.exitRequested = !game.exitRequested;
                break;

            case 1: // '\001'
                game.state = 1;
                break;
            }
            break;

        case 13: // '\r'
            // Closing a message depends on which message was shown. Most just resume play, 0 and
            // 14 restart the level, and 1 and 13 advance to the next level. In tutorial mode, 0, 1
            // and 13 step the tutorial instead and return.
            switch(game.messageIndex)
            {
            default:
                Game.menuOpen = false;
                game.paused = false;
                game.state = 1;
                break;

            case 17: // '\021'
                Game.menuOpen = false;
                game.paused = false;
                game.state = 1;
                break;

            case 0: // '\0'
                if(Game.tutorialMode)
                {
                    game.nextTutorial();
                    game.tutorialStep++;
                    return;
                } else
                {
                    game.closeMessage();
                    game.restartLevel();
                    break;
                }

            case 1: // '\001'
            case 13: // '\r'
                if(Game.tutorialMode)
                {
                    game.nextTutorial();
                    game.tutorialStep++;
                    return;
                }
                // Level complete: the level counter goes up, levelReward is paid, the next level
                // is prepared and maxLevel is raised to at least it.
                game.closeMessage();
                Game.level++;
                game.money += game.levelReward;
                game.prepareLevel(Game.level);
                if(Game.maxLevel < Game.level)
                    Game.maxLevel = Game.level;
                // Below level 10 every equipment slot is cleared and the shop opens with
                // shopPending set, so continuing from the main menu also goes through the shop. At
                // level 10, play ends, music restarts, state 11 is shown, the level resets to 0
                // and maxLevel is set to 9.
                if(Game.level < 10)
                {
                    game.setPlaying(false);
                    for(int j = 0; j < Game.equipped.length; j++)
                        Game.equipped[j] = -1;

                    game.state = 4;
                    game.shopPending = 1;
                    game.menuDelay = 35;
                } else
                {
                    game.setPlaying(false);
                    Game.startMusic();
                    game.state = 11;
                    Game.level = 0;
                    Game.maxLevel = 9;
                }
                // Progress is saved on both paths.
                game.saveProgress();
                break;

            case 12: // '\f'
                Game.menuOpen = false;
                game.paused = false;
                game.state = 1;
                break;

            case 15: // '\017'
                Game.menuOpen = false;
                game.paused = false;
                game.state = 1;
                break;

            case 16: // '\020'
                Game.menuOpen = false;
                game.paused = false;
                game.state = 1;
                break;

            case 18: // '\022'
                Game.menuOpen = false;
                game.paused = false;
                game.state = 1;
                break;

            case 14: // '\016'
                game.closeMessage();
                game.restartLevel();
                break;
            }
            break;

        // States 10 and 18 return to state 3 on select.
        case 10: // '\n'
            game.state = 3;
            break;

        case 11: // '\013'
            // State 11 also checks typed codes. When one was entered and has at least three
            // characters, its first three are compared and each known code sets its own flag. The
            // input is cleared on leaving either way.
            if(game.codeEntered && game.codeInput != null && game.codeInput.length() >= 3)
            {
                if(game.codeInput.charAt(0) == '#' && game.codeInput.charAt(1) == '7' && game.codeInput.charAt(2) == '5')
                    Game.debugCheat = true;
                if(game.codeInput.charAt(0) == '#' && game.codeInput.charAt(1) == '2' && game.codeInput.charAt(2) == '5')
                {
                    Game.levelsCheat = true;
                    Game.maxLevel = 9;
                }
                if(game.codeInput.charAt(0) == '#' && game.codeInput.charAt(1) == '8' && game.codeInput.charAt(2) == '5')
                {
                    game.cheatBonus = 40000;
                    Game.bonusCheat = true;
                }
            }
            game.state = 3;
            game.codeInput = "";
            break;

        case 12: // '\f'
            // The last row backs out to state 3.
            if(cursor == itemCount - 1)
            {
                game.state = 3;
                break;
            }
            Game.multiplayer = false;
            // With maxLevel 1 and level 0, no level has been finished yet, so the shop opens
            // instead of the chosen level.
            if(Game.maxLevel == 1 && Game.level == 0)
            {
                game.state = 4;
                game.menuDelay = 35;
                game.prepareShop();
                break;
            }
            // Row 0 is level 1, row 1 level 2 and so on. With levelsCheat set, loadLevel is not
            // called before play starts.
            Game.level = (byte)(cursor + 1);
            if(!Game.levelsCheat)
                game.loadLevel(Game.level);
            game.setPlaying(true);
            break;

        // States 14, 16, 17 and 19 are other main-menu layouts. Each sends its rows to the same
        // kinds of targets in its own order, some with rows for nextTutorial or openExtra.
        case 14: // '\016'
            switch(cursor)
            {
            default:
                break;

            case 0: // '\0'
                game.state = 4;
                game.menuDelay = 35;
                game.prepareShop();
                break;

            case 1: // '\001'
                if(game.connection != null)
                    game.state = 20;
                else
                    game.state = 25;
                Game.multiplayer = true;
                break;

            case 2: // '\002'
                game.nextTutorial();
                break;

            case 3: // '\003'
                game.openExtra();
                break;

            case 4: // '\004'
                game.state = 2;
                break;

            case 5: // '\005'
                game.state = 10;
                break;

            case 6: // '\006'
                game.state = 11;
                break;

            case 7: // '\007'
                game.exitRequested = !game.exitRequested;
                break;
            }
            break;

        case 15: // '\017'
            // Sound choice: row 0 turns sound and music on; any other row turns them off and sets
            // the volume to 0. Both then go to state 3.
            if(cursor == 0)
            {
                Game.soundOn = true;
                Game.startMusic();
            } else
            {
                Game.soundOn = false;
                Meter.volume = 0;
                Game.stopMusic();
            }
            game.state = 3;
            break;

        case 16: // '\020'
            switch(cursor)
            {
            default:
                break;

            case 0: // '\0'
                game.state = 4;
                game.menuDelay = 35;
                game.prepareShop();
                break;

            case 1: // '\001'
                if(game.connection != null)
                    game.state = 20;
                else
                    game.state = 25;
                Game.multiplayer = true;
                break;

            case 2: // '\002'
                game.state = 12;
                break;

            case 3: // '\003'
                game.openExtra();
                break;

            case 4: // '\004'
                game.state = 2;
                break;

            case 5: // '\005'
                game.state = 10;
                break;

            case 6: // '\006'
                game.state = 11;
                break;

            case 7: // '\007'
                game.exitRequested = !game.exitRequested;
                break;
            }
            break;

        case 17: // '\021'
            switch(cursor)
            {
            default:
                break;

            case 0: // '\0'
                game.state = 4;
                game.menuDelay = 35;
                game.prepareShop();
                break;

            case 1: // '\001'
                if(game.connection != null)
                    game.state = 20;
                else
                    game.state = 25;
                Game.multiplayer = true;
                break;

            case 2: // '\002'
                game.nextTutorial();
                break;

            case 3: // '\003'
                game.state = 2;
                break;

            case 4: // '\004'
                game.state = 10;
                break;

            case 5: // '\005'
                game.state = 11;
                break;

            case 6: // '\006'
                game.exitRequested = !game.exitRequested;
                break;
            }
            break;

        case 18: // '\022'
            game.state = 3;
            break;

        case 19: // '\023'
            switch(cursor)
            {
            default:
                break;

            case 0: // '\0'
                game.state = 8;
                break;

            case 1: // '\001'
                if(game.connection != null)
                    game.state = 20;
                else
                    game.state = 25;
                Game.multiplayer = true;
                break;

            case 2: // '\002'
                if(game.shopPending == 1)
                {
                    game.state = 4;
                    game.menuDelay = 35;
                } else
                {
                    Game.multiplayer = false;
                    game.setPlaying(true);
                }
                break;

            case 3: // '\003'
                game.state = 12;
                break;

            case 4: // '\004'
                game.openExtra();
                break;

            case 5: // '\005'
                game.state = 2;
                break;

            case 6: // '\006'
                game.state = 10;
                break;

            case 7: // '\007'
                game.state = 11;
                break;

            case 8: // '\b'
                game.exitRequested = !game.exitRequested;
                break;
            }
            break;

        // Multiplayer menu: host setup (state 21), search, manual address entry (state 23), or
        // back to state 3 in single-player mode.
        case 20: // '\024'
            switch(cursor)
            {
            default:
                break;

            case 0: // '\0'
                game.state = 21;
                break;

            case 1: // '\001'
                // A search starts only when none is running. It shows the overlay just above the
                // screen middle, clears the old status and address, marks the search as running
                // and calls startSearch; state 22 then shows its progress.
                if(!ConnectionState.searching)
                {
                    game.state = 22;
                    Overlay.visible = true;
                    Overlay.posY = (240 / 2) - lineHeight - 4;
                    game.connection.status = null;
                    ConnectionState.address = null;
                    game.connection.running = true;
                    ConnectionState.searching = true;
                    game.connection.startSearch();
                }
                break;

            case 2: // '\002'
                game.state = 23;
                break;

            case 3: // '\003'
                game.state = 3;
                Game.multiplayer = false;
                break;
            }
            break;

        case 21: // '\025'
            switch(cursor)
            {
            default:
                break;

            case 0: // '\0'

                // Hosting starts only while no search runs; hosting is set before setPlaying, so
                // play starts as host.
                if(!ConnectionState.searching)
                {
                    ConnectionState.hosting = true;
                    game.setPlaying(true);
                }
                
                break;

            case 1: // '\001'
                // Target score steps by 5 from 5 to 120 and wraps back to 5.
                Game.targetScore += 5;
                if(Game.targetScore > 120)
                    Game.targetScore = 5;
                break;

            case 2: // '\002'
                // The match level cycles 1 to 9 and cannot be changed in tutorial mode.
                if(!Game.tutorialMode)
                {
                    Game.matchLevel++;
                    if(Game.matchLevel >= 10)
                        Game.matchLevel = 1;
                }
                break;

            case 3: // '\003'
                game.state = 20;
                break;
            }
            break;

        case 22: // '\026'
            // Search screen: once an address has been found, select joins it as a client with
            // attempts reset. Otherwise select restarts the search if it has stopped, this time
            // with the overlay at y 120.
            if(ConnectionState.address != null)
            {
                ConnectionState.hosting = false;
                game.connection.attempts = 0;
                game.setPlaying(true);
                break;
            }
            if(!ConnectionState.searching)
            {
                Overlay.visible = true;
                Overlay.posY = 120;
                game.connection.status = null;
                ConnectionState.address = null;
                game.connection.running = true;
                ConnectionState.searching = true;
                game.connection.startSearch();
            }
            break;

        case 23: // '\027'
            // Address keyboard: keys 0 to 15 are hex characters, 16 deletes and 17 connects. A
            // null address becomes empty so the appends below work.
            if(ConnectionState.address == null)
                ConnectionState.address = "";
            // connect to the typed address
            if(cursor == 17)
            {
                // The Bluetooth L2CAP URL scheme is put in front of the typed text, then play
                // starts as a client with attempts reset and the overlay hidden.
                ConnectionState.address = "btl2cap://" + ConnectionState.address;
                ConnectionState.hosting = false;
                game.connection.attempts = 0;
                game.setPlaying(true);
                Overlay.visible = false;
                break;
            }
            // Keys 10 to 15 append the letters A to F (65 is 'A'); keys 0 to 9 append digits (48
            // is '0').
            if(cursor > 9)
            {
                if(cursor == 16)
                {
                    if(ConnectionState.address.length() > 0)
                        ConnectionState.address = ConnectionState.address.substring(0, ConnectionState.address.length() - 1);
                } else
                if(cursor != 17 && ConnectionState.address.length() <= 17)
                {
                    // After 12 characters a ':' is added before the next character, and nothing is
                    // appended once the text is longer than 17. The longest address is therefore
                    // 12 characters, a colon and 5 more, 18 in all.
                    if(ConnectionState.address.length() == 12)
                        ConnectionState.address += ":";
                    ConnectionState.address += (char)(65 + (cursor - 10));
                }
            } else
            if(ConnectionState.address.length() <= 17)
            {
                if(ConnectionState.address.length() == 12)
                    ConnectionState.address += ":";
                ConnectionState.address += (char)(48 + cursor);
            }
            break;

        // Match result: select hides the overlay and leaves play.
        case 24: // '\030'
            Overlay.visible = false;
            game.setPlaying(false);
            break;
        }
    }

    /**
     * Draws the shop's three bottom buttons and the description panel, and moves the panel's
     * typewriter on one frame per call. as holds the wrapped description lines, y and size place
     * the panel, windowed_size is the height for text, offset is the text x, and red chooses
     * between two panel colour pairs.
     */
    private void drawOptionList(Graphics g, String as[], int size, int windowed_size, int offset, int y, boolean red)
    {
        // The middle button reads items[4], or items[6] when the shown item is already fitted; the
        // outer buttons are items[3] and items[5].
        int option_index = 4;
        if(Game.equipped[cursor + 1] == game.shopItems[cursor][subIndex])
            option_index = 6;
        // The button matching mode gets the highlight fill and the others the normal fill.
        if(mode == 0)
            g.setColor(0xff00);
        else
            g.setColor(2293760);
        g.fillRect(0, 240 - textRenderer.getHeight(), textRenderer.stringWidth(items[3]) + 2, textRenderer.getHeight());
        g.setColor(0xffffff);
        g.drawRect(0, (240 - textRenderer.getHeight()) - 1, textRenderer.stringWidth(items[3]) + 2, textRenderer.getHeight() + 2);
        textRenderer.drawString(g, items[3], 2, 240 - textRenderer.getHeight(), Graphics.LEFT | Graphics.TOP);
        // Centres the middle button in the free space between the outer buttons: the left button's
        // width plus 2, then half of the free width, less half of its own width.
        int option_x = (textRenderer.stringWidth(items[3]) + 2) + ((((320 - textRenderer.stringWidth(items[5] + items[3])) - 3) >> 1) - (textRenderer.stringWidth(items[option_index]) + 2 >> 1));
        if(mode == 1)
            g.setColor(0xff00);
        else
            g.setColor(2293760);
        g.fillRect(option_x - 1, 240 - textRenderer.getHeight(), textRenderer.stringWidth(items[option_index]) + 2, textRenderer.getHeight());
        g.setColor(0xffffff);
        g.drawRect(option_x - 2, (240 - textRenderer.getHeight()) - 1, textRenderer.stringWidth(items[option_index]) + 3, textRenderer.getHeight() + 2);
        textRenderer.drawString(g, items[option_index], option_x, 240 - textRenderer.getHeight(), Graphics.LEFT | Graphics.TOP);
        if(mode == 2)
            g.setColor(0xff00);
        else
            g.setColor(2293760);
        g.fillRect((320 - textRenderer.stringWidth(items[5])) - 2, 240 - textRenderer.getHeight(), textRenderer.stringWidth(items[5]) + 2, textRenderer.getHeight());
        g.setColor(0xffffff);
        g.drawRect((320 - textRenderer.stringWidth(items[5])) - 3, (240 - textRenderer.getHeight()) - 1, textRenderer.stringWidth(items[5]) + 2, textRenderer.getHeight() + 2);
        textRenderer.drawString(g, items[5], (320 - textRenderer.stringWidth(items[5])) - 1, 240 - textRenderer.getHeight(), Graphics.LEFT | Graphics.TOP);
        // max_amount is how many lines fit in windowed_size; 100 px at 15 px per line gives 6.
        int max_amount = windowed_size / lineHeight;
        int start_y = y + ((size - windowed_size - (textRenderer.getHeight() >> 1)) >> 1);
        // A description that fits completely is centred vertically, and the panel shrinks to its
        // lines plus one text height while keeping the same middle.
        if(as.length <= max_amount)
        {
            start_y = y + ((size - as.length * lineHeight) >> 1);
            int temp = y + (size >> 1);
            size = (as.length * lineHeight) + textRenderer.getHeight();
            y = temp - (size >> 1);
        }
        String caret = "_";
        // With room for fewer than two lines, only the buttons are drawn and the typewriter does
        // not move on.
        if(max_amount < 2)
            return;
        if(red)
            g.setColor(1649687);
        else
            g.setColor(3604480);
        g.fillRect(0, y, 320, size);
        if(red)
            g.setColor(2579723);
        else
            g.setColor(8126464);
        g.drawLine(0, y, 320, y);
        g.drawLine(0, y + size, 320, y + size);
        // typewriter effect: the line being typed is drawn below the completed ones
        int typed_row = firstVisible;
        // typed_row is the screen row of the line being typed. It follows that line's index until
        // the panel is full, then stays at max_amount, below max_amount completed lines.
        if(typed_row > max_amount)
            typed_row = max_amount;
        // While lines remain, the typed part of as[firstVisible] is drawn with an underscore caret
        // after it. After the last line of a long description, that line is redrawn in the typing
        // row so it stays visible during the pause.
        if(firstVisible != as.length)
        {
            textRenderer.drawSubstring(g, as[firstVisible], 0, charIndex, offset, start_y + (typed_row * lineHeight), Graphics.LEFT | Graphics.TOP);
            textRenderer.drawString(g, caret, offset + textRenderer.substringWidth(as[firstVisible], 0, charIndex), start_y + (typed_row * lineHeight), Graphics.LEFT | Graphics.TOP);
        } else
        if(as.length > max_amount)
            textRenderer.drawString(g, as[as.length - 1], offset, start_y + (typed_row * lineHeight), Graphics.LEFT | Graphics.TOP);
        // typed_row completed lines are drawn, starting from scrollRow, above the typing row.
        for(int i = scrollRow; i < typed_row + scrollRow; i++)
            textRenderer.drawString(g, as[i], offset, start_y + ((i - scrollRow) * lineHeight), Graphics.LEFT | Graphics.TOP);

        // charTimer counts frames down; at zero one more character is shown and the timer is
        // reloaded with typeSpeed.
        charTimer--;
        if(charTimer == 0)
        {
            // After the end-of-text pause the description starts again from the top.
            if(firstVisible == as.length)
            {
                scrollRow = 0;
                firstVisible = 0;
            }
            charTimer = typeSpeed;
            charIndex++;
            if(charIndex == as[firstVisible].length())
            {
                charIndex = 0;
                firstVisible++;
                charTimer = typeSpeed << 3;
                if(firstVisible == as.length)
                {
                    charTimer = typeSpeed << 6;
                    return;
                }
                if(typed_row >= max_amount)
                    scrollRow++;
            }
        }
    }

    /**
     * Handles a down key: moves the selection, scrolls a message or scrolling text, or steps
     * through the shop items, depending on game.state.
     */
    final void advanceCursor()
    {
        // Key-repeat gate shared through Game.keyRepeat. A call with it at 0 or below acts and
        // loads 13. The next three calls count it down to 10 and do nothing, and after that every
        // call acts while it stays at 10. retreatCursor uses the same counter.
        if(Game.keyRepeat <= 0){
            Game.keyRepeat = 13;
        }else if(Game.keyRepeat != 10){
            Game.keyRepeat--;
            return;
        }else{
            Game.keyRepeat = 10;
        }
        
        // Address keyboard: down moves from the first row (0-7) to the second (8-15) by adding 8,
        // then from the second row to delete (clamped at 16), then to connect (17), then back to
        // 0. Example: 3 goes to 11, and 11 goes to 16.
        if(game.state == 23)
        {
            if(cursor == 16){
                cursor++;
                return;
            }else
            if(cursor == 17){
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
        // Shop: down shows the next item of the category with a forward slide, and pendingValue
        // keeps the outgoing item so paint can slide it out. After a category's last item the next
        // category starts, and after the third category it wraps to the first.
        if(game.state == 4)
        {
            animating = true;
            slideProgress = 0;
            slideForward = true;
            pendingValue = (short)game.shopItems[cursor][subIndex];
            subIndex++;
            if(game.shopItems[cursor].length == subIndex)
            {
                subIndex = 0;
                cursor++;
                if(cursor == 3)
                {
                    cursor = 0;
                    windowStart = 0;
                }
            }
            // The typewriter restarts for the new item's description.
            charIndex = 0;
            scrollRow = 0;
            charTimer = 1;
            firstVisible = 0;
            return;
        }
        if(animating)
            return;
        // A message scrolls one line per key and stops when the last line is in view; with 20
        // lines and 10 shown, windowStart stops at 10.
        if(game.state == 13)
        {
            if(windowStart < itemCount - visibleRows)
            {
                windowStart++;
                return;
            } else
            {
                return;
            }
        }
        // Scrolling text gets a push instead, and paint eases scrollVelocity back to scrollSpeed
        // by one per frame.
        if(game.state == 10 || game.state == 11 || game.state == 18)
        {
            scrollVelocity += 2;
        } else
        {
            cursor++;
            // In the multiplayer pause menu, row 1 is skipped because handleInput ignores it
            // there.
            if(Game.multiplayer && game.state == 1 && cursor == 1)
                cursor++;
            // Wrapping to the top resets the window; otherwise the window follows once the cursor
            // passes its last shown row.
            if(cursor == itemCount)
            {
                cursor = 0;
                windowStart = 0;
            }
            if(cursor > (visibleRows + windowStart) - 1)
                windowStart++;
        }
        animating = false;
    }

    /**
     * Handles a left key: lowers the setting under the cursor, moves the address keyboard cursor,
     * moves the search overlay, or moves the shop button highlight.
     */
    final void decrementValue()
    {
        // The volume row (cursor 2) steps down in tens. Reaching 0 turns sound and music off, and
        // stepping down from 0 wraps to 100 with sound on. Meter.apply runs after each change.
        if(game.state == 1)
        {
            if(cursor != 2)
                return;
            if(Meter.volume != 0)
            {
                Meter.volume -= 10;
                if(Meter.volume == 0)
                {
                    Game.soundOn = false;
                    Game.stopMusic();
                }
                Meter.apply();
                return;
            } else
            {
                Game.soundOn = true;
                Game.startMusic();
                Meter.volume = 100;
                Meter.apply();
                return;
            }
        }
        // The options menu handles volume the same way as the pause menu.
        if(game.state == 2)
        {
            if(cursor != 2)
                return;
            if(Meter.volume != 0)
            {
                Meter.volume -= 10;
                if(Meter.volume == 0)
                {
                    Game.soundOn = false;
                    Game.stopMusic();
                }
                Meter.apply();
                return;
            } else
            {
                Game.soundOn = true;
                Game.startMusic();
                Meter.volume = 100;
                Meter.apply();
                return;
            }
        }
        // On the search screen, left and right move the overlay sideways by 5 px.
        if(game.state == 22)
        {
            Overlay.posX -= 5;
            return;
        }
        
        // Address keyboard: left goes back one key. From 0 it wraps to 15; from 16 or 17 it lands
        // on 15 or 16.
        if(game.state == 23){
            cursor--;
            if(cursor < 0)
                cursor = 15;
        }else{
            // The resting scroll speed drops by one, but not below 1.
            if(game.state == 10 || game.state == 11 || game.state == 18)
            {
                scrollSpeed--;
                if(scrollSpeed < 1)
                    scrollSpeed = 1;
            }
            if(game.state == 21){
                switch(cursor){
                    default:
                        break;
                    case 1:
                        // Target score wraps from 5 down to 120, and the match level from 1 down
                        // to 9 unless tutorial mode is on.
                        Game.targetScore -= 5;
                        if(Game.targetScore <= 0)
                            Game.targetScore = 120;
                        break;
                    case 2:
                        if(!Game.tutorialMode)
                        {
                            Game.matchLevel--;
                            if(Game.matchLevel <= 0)
                                Game.matchLevel = 9;
                        }
                        break;
                }
            }
            if(game.state == 4)
            {
                // Shop buttons cycle 2, 1, 0, then back to 2.
                mode--;
                if(mode < 0)
                {
                    mode = 2;
                    return;
                }
            }
        }
    }

    /**
     * Handles a right key and mirrors decrementValue. handleInput also calls it when a volume row
     * is selected.
     */
    final void incrementValue(){
        if(game.state == 1)
        {
            if(cursor != 2)
                return;
            // Volume rises in tens. Going from 0 to 10 turns sound and music back on, and pressing
            // at 100 wraps to 0 with sound off.
            if(Meter.volume != 100)
            {
                Meter.volume += 10;
                if(Meter.volume == 10)
                {
                    Game.soundOn = true;
                    Game.startMusic();
                }
                Meter.apply();
                return;
            } else
            {
                Game.soundOn = false;
                Meter.volume = 0;
                Meter.apply();
                Game.stopMusic();
                return;
            }
        }
        if(game.state == 2)
        {
            if(cursor != 2)
                return;
            if(Meter.volume != 100)
            {
                Meter.volume += 10;
                if(Meter.volume == 10)
                {
                    Game.soundOn = true;
                    Game.startMusic();
                }
                Meter.apply();
                return;
            } else
            {
                Game.soundOn = false;
                Meter.volume = 0;
                Meter.apply();
                Game.stopMusic();
                return;
            }
        }
        // Moves the search overlay right by 5 px.
        if(game.state == 22)
        {
            Overlay.posX += 5;
            return;
        }
        
        // Address keyboard: right goes forward one key and wraps by subtracting 16, so 15 goes to
        // 0, and 16 and 17 land on 1 and 2.
        if(game.state == 23){
            cursor++;
            if(cursor >= 16)
                cursor -= 16;
        }else{
            // The resting scroll speed rises by one, to at most 7.
            if(game.state == 10 || game.state == 11 || game.state == 18)
            {
                scrollSpeed++;
                if(scrollSpeed > 7)
                    scrollSpeed = 7;
            }
            // Target score wraps from 120 up to 5, and the match level from 9 up to 1 unless
            // tutorial mode is on.
            if(game.state == 21){
                switch(cursor){
                    default:
                        break;
                    case 1:
                        Game.targetScore += 5;
                        if(Game.targetScore > 120)
                            Game.targetScore = 5;
                        break;
                    case 2:
                        if(!Game.tutorialMode)
                        {
                            Game.matchLevel++;
                            if(Game.matchLevel >= 10)
                                Game.matchLevel = 1;
                        }
                        break;
                }
            }
            // Shop buttons cycle 0, 1, 2, then back to 0.
            if(game.state == 4)
            {
                mode++;
                if(mode >= 3)
                    mode = 0;
            }
        }
    }

    /**
     * Handles an up key, mirroring advanceCursor and sharing its key-repeat gate.
     */
    final void retreatCursor(){
        if(Game.keyRepeat <= 0){
            Game.keyRepeat = 13;
        }else if(Game.keyRepeat != 10){
            Game.keyRepeat--;
            return;
        }else{
            Game.keyRepeat = 10;
        }
        
        // Address keyboard: from a hex key, up subtracts 8, so the second row moves to the first
        // and the first row wraps to connect (17). From 17 up goes to 16, and from 16 to 15.
        // Example: 12 goes to 4, and 5 goes to 17.
        if(game.state == 23)
        {
            if(cursor != 17 && cursor != 16){
                cursor -= 8;
                if(cursor < 0)
                    cursor = 17;
            }else{
                cursor--;
            }
            return;
        }
        if(animating)
            return;
        // Shop: up shows the previous item with a backward slide. Before a category's first item
        // it moves to the last item of the previous category, and before the first category to the
        // last item of the third.
        if(game.state == 4)
        {
            animating = true;
            slideProgress = 0;
            slideForward = false;
            pendingValue = (short)game.shopItems[cursor][subIndex];
            subIndex--;
            if(subIndex < 0)
            {
                cursor--;
                if(cursor < 0)
                {
                    cursor = 2;
                    windowStart = itemCount - visibleRows;
                }
                subIndex = game.shopItems[cursor].length - 1;
            }
            charIndex = 0;
            scrollRow = 0;
            charTimer = 1;
            firstVisible = 0;
            return;
        }
        if(animating)
            return;
        // A message scrolls back one line per key until its first line is shown.
        if(game.state == 13)
        {
            if(windowStart > 0)
            {
                windowStart--;
                return;
            } else
            {
                return;
            }
        }
        // Scrolling text gets a backward push of 2, which paint then eases back toward
        // scrollSpeed.
        if(game.state == 10 || game.state == 11 || game.state == 18)
        {
            scrollVelocity -= 2;
        } else
        {
            cursor--;
            // Row 1 is skipped in the multiplayer pause menu, as in advanceCursor.
            if(Game.multiplayer && game.state == 1 && cursor == 1)
                cursor--;
            // Wrapping to the bottom row moves the window so it shows the last visibleRows rows.
            if(cursor < 0)
            {
                cursor = itemCount - 1;
                windowStart = itemCount - visibleRows;
                return;
            }
            // Otherwise the window follows once the cursor rises above its first shown row.
            if(cursor < windowStart)
                windowStart--;
        }
        animating = false;
    }

    /**
     * Draws the screen for state byte0 and moves its animations on by one step: slide-ins, bounce
     * offsets, the money counter, scroll position, blink timers and the typewriter. All of these
     * are counted in calls, so their speed depends on how often paint runs.
     */
    final void paint(Graphics g, byte byte0){
        g.setColor(0);
        // States 1, 9, 13 and 24 draw over what is already on the canvas. Other states start from
        // the background image, or from black when there is none.
        if(byte0 != 1 && byte0 != 9 && byte0 != 13 && byte0 != 24)
        {
            if(((game.background == null))){
                g.fillRect(0, 0, 320, 240);
            }else{
                g.drawImage(game.background, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        // State 25 shows a single centred line with the bars.
        if(byte0 == 25){
            textRenderer.drawString(g, items[0], (320 - textRenderer.stringWidth(items[0])) >> 1, (240 - lineHeight) >> 1, Graphics.TOP | Graphics.LEFT);
            drawBottomBar(g, (byte)1, false, byte0);
            return;
        }else if(byte0 == 24){
            // Match result: items[1] when the player's score reached the target and items[0]
            // otherwise, boxed in the middle, with the score one line above.
            int i = 0;
            if(Game.targetScore <= Game.playerScore)
                i = 1;
            int i2 = textRenderer.stringWidth(items[i]);
            int j2 = (320 - i2) >> 1;
            g.setColor(0x000);
            g.fillRect(j2 - 2, ((240 - lineHeight) >> 1) - 2, i2 + 4, lineHeight + 4);
            g.setColor(0xFFFFFF);
            g.drawRect(j2 - 2, ((240 - lineHeight) >> 1) - 2, i2 + 4, lineHeight + 4);
            textRenderer.drawString(g, items[i], j2, (240 - lineHeight) >> 1, Graphics.TOP | Graphics.LEFT);
            int j = (320 - textRenderer.stringWidth(Game.playerScore + " : " + Game.opponentScore)) >> 1;
            textRenderer.drawString(g, Game.playerScore + " : " + Game.opponentScore, j, ((240 - lineHeight) >> 1) - lineHeight - 6, Graphics.TOP | Graphics.LEFT);
            // For 18 frames only the result is shown. After that items[2] appears at the bottom
            // left, and handleInput accepts keys once animating is cleared.
            if(animating)
            {
                slideProgress++;
                if(slideProgress >= 18)
                    animating = false;
                return;
            } else
            {
                textRenderer.drawString(g, items[2], 0, (240 - lineHeight) - 6, Graphics.TOP | Graphics.LEFT);
                return;
            }
        } else if(byte0 == 23){
            // Address keyboard layout: a title, the typed text, two rows of eight keys, then the
            // delete and connect captions on their own lines.
            textRenderer.drawString(g, items[0], (320 - textRenderer.stringWidth(items[0])) >> 1, lineHeight * 2, Graphics.TOP | Graphics.LEFT);
            if(ConnectionState.address != null)
                textRenderer.drawString(g, ConnectionState.address, (320 - textRenderer.stringWidth(ConnectionState.address)) >> 1, lineHeight * 3, Graphics.TOP | Graphics.LEFT);
            
            String s = "01234567";
            String s1 = "89ABCDEF";
            int c = 320;
            textRenderer.stringWidth(s);
            // Each row of 8 keys is spread over 320 px at 40 px per key and centred using the
            // spread of its first seven keys plus the last key's width. A last-key width of 10
            // gives (320 - (280 + 10)) / 2 = 15, so keys sit at x 15, 55, 95 and so on.
            int j2 = (320 - ((320 * (s.length() - 1)) / s.length() + textRenderer.charWidth(s.charAt(s.length() - 1)))) >> 1;
            int k2 = (320 - ((320 * (s1.length() - 1)) / s1.length() + textRenderer.charWidth(s1.charAt(s1.length() - 1)))) >> 1;
            for(int i3 = 0; i3 < s.length(); i3++)
                textRenderer.drawChar(g, s.charAt(i3), j2 + (c * i3) / s.length(), lineHeight * 5);

            for(int j3 = 0; j3 < s1.length(); j3++)
                textRenderer.drawChar(g, s1.charAt(j3), k2 + (c * j3) / s1.length(), lineHeight * 6);

            // The highlight uses the same x formula with cursor % 8, moves down one line for the
            // second row, and takes its width from the key under the cursor.
            int l3 = 0;
            if(cursor > 7)
            {
                l3 = lineHeight;
                s = s1;
            }
            g.setColor(0xff00);
            // Delete (16) and connect (17) are highlighted by a box around the whole caption.
            if(cursor == 16) // delete key
                g.drawRect(((320 - textRenderer.stringWidth(items[1])) >> 1) - 1, (lineHeight * 7), textRenderer.stringWidth(items[1]) + 1, lineHeight);
            else
            if(cursor == 17) // connect key
                g.drawRect(((320 - textRenderer.stringWidth(items[2])) >> 1) - 1, (lineHeight * 8), textRenderer.stringWidth(items[2]) + 1, lineHeight);
            else
                g.drawRect(j2 + (c * (cursor % 8)) / s.length() - 1, (lineHeight * 4) + l3, textRenderer.charWidth(s.charAt(cursor % 8)), lineHeight);
            textRenderer.drawString(g, items[1], (320 - textRenderer.stringWidth(items[1])) >> 1, lineHeight * 7, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawString(g, items[2], (320 - textRenderer.stringWidth(items[2])) >> 1, lineHeight * 8, Graphics.TOP | Graphics.LEFT);
            
            drawBottomBar(g, (byte)1, true, byte0);
            return;
        } else
        if(byte0 == 22){
            // The overlay is drawn here only when debugCheat is set.
            if(Game.debugCheat)
                Overlay.draw(g, textRenderer);
            g.setClip(0, 0, 320, 240);
            // Three cases. A found address shows items[2], the connection status if there is one,
            // the linked icon and the left caption. An active search shows items[0] and the linked
            // icon without the caption. Otherwise items[3] and the idle icon are shown with the
            // caption.
            if(ConnectionState.address != null)
            {
                textRenderer.drawString(g, items[2], (320 - textRenderer.stringWidth(items[2])) >> 1, (60 - (lineHeight >> 1)), Graphics.TOP | Graphics.LEFT);
                if(game.connection.status != null)
                    textRenderer.drawString(g, game.connection.status, (320 - textRenderer.stringWidth(game.connection.status)) >> 1, (60 - (lineHeight >> 1)) + lineHeight, Graphics.TOP | Graphics.LEFT);
                if(game.linkedIcon != null)
                    g.drawImage(game.linkedIcon, (320 - game.linkedIcon.getWidth()) - 1, 1, Graphics.TOP | Graphics.LEFT);
                drawBottomBar(g, (byte)0, true, byte0);
                return;
            }
            if(ConnectionState.searching)
            {
                if(game.linkedIcon != null)
                    g.drawImage(game.linkedIcon, (320 - game.linkedIcon.getWidth()) - 1, 1, Graphics.TOP | Graphics.LEFT);
                textRenderer.drawString(g, items[0], (320 - textRenderer.stringWidth(items[0])) >> 1, (60 - (lineHeight >> 1)), Graphics.TOP | Graphics.LEFT);
                drawBottomBar(g, (byte)0, false, byte0);
                return;
            }
            if(game.idleIcon != null)
                g.drawImage(game.idleIcon, (320 - game.idleIcon.getWidth()) - 1, 1, Graphics.TOP | Graphics.LEFT);
            textRenderer.drawString(g, items[3], (320 - textRenderer.stringWidth(items[3])) >> 1, (60 - (lineHeight >> 1)), Graphics.TOP | Graphics.LEFT);
            drawBottomBar(g, (byte)0, true, byte0);
            return;
        } else
        if(byte0 == 13)
        {
            // i1 is the message box height: the shown lines at lineHeight + 1 each, plus one text
            // height of margin.
            int i1 = ((lineHeight + 1) * visibleRows) + textRenderer.getHeight();
            // Opening: an outline centred on x 160 widens by animStep / 2, which is 100 px per
            // frame. From 0 it is drawn at 0, 100, 200 and 300, and then clamps to 314, when the
            // translucent fill is laid once.
            if(animating)
            {
                g.setColor(5751043);
                g.drawRect(160 - (slideProgress >> 1), 120 - (i1 >> 1), slideProgress, i1);
                slideProgress += animStep >> 1;
                if(slideProgress >= 314)
                {
                    animating = false;
                    slideProgress = 314;
                    Game.fillTranslucent(3, (120 - (i1 >> 1)), 314, ((lineHeight + 1) * visibleRows) + textRenderer.getHeight(), 336128, 180);
                }
                return;
            }
            // k centres the lines vertically on y 120. A line starting with '|' is drawn without
            // it, centred on x 160 using the width of the whole line; other lines start at x 7.
            int k = 120 - (((lineHeight + 1) * visibleRows) >> 1);
            g.setColor(5751043);
            g.drawRect(3, 120 - (i1 >> 1), 314, i1);
            for(int l1 = windowStart; l1 < visibleRows + windowStart; l1++)
                if(items[l1].length() != 0 && items[l1].charAt(0) == '|')
                    textRenderer.drawString(g, items[l1].substring(1, items[l1].length()), 160 - (textRenderer.stringWidth(items[l1]) >> 1), k + ((l1 - windowStart) * (lineHeight + 1)), Graphics.TOP | Graphics.LEFT);
                else
                    textRenderer.drawString(g, items[l1], 7, k + ((l1 - windowStart) * (lineHeight + 1)), Graphics.TOP | Graphics.LEFT);

            g.setColor(5751043);
            // blinking scroll arrows
            if(windowStart > 0 && Game.arrowBlink > 0)
                drawArrow(g, 310, (120 - ((visibleRows * (lineHeight + 1)) >> 1)) + 1 + 1, 3, false);
            if(visibleRows + windowStart < itemCount && Game.arrowBlink > 0)
                drawArrow(g, 310, (120 + ((visibleRows * (lineHeight + 1)) >> 1)) - 3 - 1, 3, true);
            // arrowBlink cycles 0, 1, 2, so the arrows show on two frames out of three.
            Game.arrowBlink++;
            if(Game.arrowBlink >= 3)
                Game.arrowBlink = 0;
            // With message 17 shown and endingPending set, the ending runs once. The flag is
            // cleared first, then finishGame runs, record 13 is set to 1 and saved, and the thread
            // sleeps 100 ms.
            if(game.messageIndex == 17 && game.endingPending){
                game.endingPending = false;
                game.finishGame();
                
                ResourceLoader.records[13] = 1;
                ResourceLoader.dirty = true;
                ResourceLoader.save();
            
                try{
                    Thread.sleep(100);
                }catch(Exception e){
                    
                }
            }
            return;
        }
        // Both bounce offsets swing between 0 and half the height of sprite 4 or 5, reversing
        // their step at each end. With step 2 and a limit of 5: 0, 2, 4, then 6 clamps to 5 and
        // the step becomes -2.
        Game.iconBounce += game.iconBounceStep;
        if(Game.iconBounce >= (Game.spriteSizes[4][3] >> 1))
        {
            Game.iconBounce = (byte)(Game.spriteSizes[4][3] >> 1);
            game.iconBounceStep = (byte)-game.iconBounceStep;
        }
        if(Game.iconBounce < 0)
        {
            Game.iconBounce = 0;
            game.iconBounceStep = (byte)-game.iconBounceStep;
        }
        Game.arrowBounce += game.arrowBounceStep;
        if(Game.arrowBounce >= (Game.spriteSizes[5][3] >> 1))
        {
            Game.arrowBounce = (byte)(Game.spriteSizes[5][3] >> 1);
            game.arrowBounceStep = (byte)-game.arrowBounceStep;
        }
        if(Game.arrowBounce < 0)
        {
            Game.arrowBounce = 0;
            game.arrowBounceStep = (byte)-game.arrowBounceStep;
        }
        if(byte0 == 4)
        {
            // l1 is the money shown, which lags the real amount by moneyDelta; each frame moves
            // moneyDelta toward 0 by moneyStep. After a purchase from 100 to 10 (delta -90, step
            // 12), the display reads 100, 88, 76 and so on, and shows 10 after eight updates,
            // where -6 + 12 is clamped to 0.
            int l1 = game.money - game.moneyDelta;
            // i2 is the width of the money text plus 4 and sizes the money box.
            int i2 = textRenderer.stringWidth(l1 + "") + 4;
          if (game.moneyDelta != 0)
            {
                if (game.moneyDelta > 0)
                {
                    game.moneyDelta -= game.moneyStep;
                    if (game.moneyDelta < 0)
                    {
                        game.moneyDelta = 0;
                    }
                }
                else
                {
                    game.moneyDelta += game.moneyStep;
                    if (game.moneyDelta > 0)
                    {
                        game.moneyDelta = 0;
                    }
                }
            }
            g.setColor(0);
            g.fillRect(0, 0, 320, 240);
            listX = (320 - (3 * ((Game.spriteSizes[7][2] + 2)))) >> 1;
            // blinkTimer cycles 0 to 5 and the selected category icon is hidden at 0, so it blinks
            // out one frame in six.
            Game.blinkTimer++;
            if (Game.blinkTimer > 5)
            {
                Game.blinkTimer = 0;
            }
            // Three category icons run along the top, spaced by sprite 7's width plus 2: sprites 7
            // to 9 for an empty slot, 13 to 15 for a filled one.
            for (int k12 = 0; k12 < 3; k12++)
            {
                if (cursor != k12 || Game.blinkTimer != 0)
                {
                    if (Game.equipped[k12 + 1] == -1)
                    {
                        game.drawSprite(g, 7 + k12, k12 * (Game.spriteSizes[7][2] + 2), 0);
                    }else{
                        game.drawSprite(g, 13 + k12, k12 * (Game.spriteSizes[7][2] + 2), 0);
                    }
                }
            }

            // On the last row only that row's caption is drawn, centred; the rest of the shop is
            // not shown.
            if (cursor == itemCount - 1)
            {
                textRenderer.drawString(g, items[cursor], 160 - (textRenderer.stringWidth(items[cursor]) >> 1), 120 - textRenderer.getHeight(), Graphics.TOP | Graphics.LEFT);
                return;
            }
            // i22 is the icon strip height plus 2. The preview area starts below it and below
            // sprite 4's height.
            int i22 = Game.spriteSizes[7][3] + 2;
            // image2 is the item now shown and image3 the item being replaced (pendingValue). An
            // item with no image is shown as the first line of its description.
            int k2 = game.shopItems[cursor][subIndex];
            Image image2 = game.itemImages[k2];
            Image image3 = game.itemImages[pendingValue];
            // The preview height follows the current image and keeps its last value when the item
            // has none.
            if (image2 != null)
            {
                game.itemImageHeight = (short)image2.getHeight();
            }
            if (animating)
            {
                short word0;
                short word1;
                // The slide lasts 8 frames, with slide = progress * height / 8, so 3 * 64 / 8 = 24
                // px. Forward moves the old item up and out and brings the new one in from below;
                // backward does the reverse. Drawing is clipped to the preview box.
                slideProgress++;
                if (slideProgress >= 8)
                {
                    animating = false;
                }
                short slide = (short)((slideProgress * game.itemImageHeight) >> 3);
                g.setClip((320 - game.itemImageWidth) >> 1, ((i22 + Game.spriteSizes[4][3]) + 2), game.itemImageWidth, game.itemImageHeight);
                if (image2 != null)
                {
                    if (slideForward)
                    {
                        word1 = (short)(((i22 + Game.spriteSizes[4][3]) + 2) - slide);
                        word0 = (short)((((i22 + Game.spriteSizes[4][3]) + 2) + game.itemImageHeight) - slide);
                    }else{
                        word1 = (short)((i22 + Game.spriteSizes[4][3]) + 2 + slide);
                        word0 = (short)(((i22 + Game.spriteSizes[4][3]) + 2 - game.itemImageHeight) + slide);
                    }
                    g.drawImage(image3, (320 - game.itemImageWidth) >> 1, word1, Graphics.TOP | Graphics.LEFT);
                    g.drawImage(image2, (320 - game.itemImageWidth) >> 1, word0, Graphics.TOP | Graphics.LEFT);
                } else{
                    // Caption fallback: the same slide, with each caption shifted so a lineHeight
                    // line sits centred in the preview height.
                    if (slideForward)
                    {
                        word1 = (short)((((i22 + Game.spriteSizes[4][3]) + 2) - slide) - ((lineHeight - game.itemImageHeight) >> 1));
                        word0 = (short)((((i22 + Game.spriteSizes[4][3]) + 2) + game.itemImageHeight) - slide + ((game.itemImageHeight - lineHeight) >> 1));
                    }else{
                        word1 = (short)((i22 + Game.spriteSizes[4][3]) + 2 + slide + ((game.itemImageHeight - lineHeight) >> 1));
                        word0 = (short)(((i22 + Game.spriteSizes[4][3]) + 2 - game.itemImageHeight) + slide + ((game.itemImageHeight - lineHeight) >> 1));
                    }
                    String s2 = rowTexts[game.shopItems[cursor][subIndex]][0];
                    String s3 = rowTexts[pendingValue][0];
                    game.font.drawString(g, s3, (320 - game.font.stringWidth(s3)) >> 1, word1, Graphics.TOP | Graphics.LEFT);
                    game.font.drawString(g, s2, (320 - game.font.stringWidth(s2)) >> 1, word0, Graphics.TOP | Graphics.LEFT);
                }
                g.setClip(0, 0, 320, 240);
            } else
            {
                if (image2 != null)
                {
                    g.drawImage(image2, (320 - game.itemImageWidth) >> 1, (i22 + Game.spriteSizes[4][3]) + 2, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    String s1 = rowTexts[game.shopItems[cursor][subIndex]][0];
                    textRenderer.drawString(g, s1, (320 - game.font.stringWidth(s1)) >> 1, ((i22 + Game.spriteSizes[4][3]) + 2 + ((game.itemImageHeight - lineHeight) >> 1)), Graphics.TOP | Graphics.LEFT);
                }
            }
            // Price row: sprite 18 with the shown item's price beside it, centred on the sprite's
            // height.
            game.drawSprite(g, 18, 5, (((i22 + Game.spriteSizes[4][3]) + 3) + 2) + 2);
            textRenderer.drawString(g, "" + game.shopPrices[cursor][subIndex], (5 + Game.spriteSizes[18][2]) + 3, (((i22 + Game.spriteSizes[4][3]) + 3) + 2) + 2 + ((Game.spriteSizes[18][3] - textRenderer.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
            // optionTop is where the description panel starts, just under the preview.
            int optionTop = (i22 + Game.spriteSizes[4][3]) + 1 + game.itemImageHeight;
            // j2 picks the description row and flag the panel colours. If the price is above the
            // money, row 10 of the table is shown with flag false, unless trading in the fitted
            // item of this category would cover it; then the item's own text and flag true are
            // kept.
            int j2 = game.shopItems[cursor][subIndex];
            boolean flag = true;
            if (game.money < game.shopPrices[cursor][subIndex])
            {
                j2 = 10;
                flag = false;
                for (int k3 = 0; k3 < game.shopItems[cursor].length; k3++)
                {
                    if (game.shopItems[cursor][k3] == Game.equipped[cursor + 1] && game.shopPrices[cursor][subIndex] < game.money +  game.shopPrices[cursor][k3])
                    {
                        j2 = game.shopItems[cursor][subIndex];
                        flag = true;
                        break;
                    }
                }

            }
            // The panel reaches to one text height above the bottom, with one more text height
            // kept free inside it; text starts at x 4.
            drawOptionList(g, rowTexts[j2], (240 - optionTop) - textRenderer.getHeight(), (240 - optionTop) - textRenderer.getHeight() - textRenderer.getHeight(), 4, optionTop, flag);
            // Sprites 4 and 5 mark the preview's top and bottom and bounce in opposite directions.
            game.drawSprite(g, 4, 320 - (Game.spriteSizes[4][2] + 2), ((Game.spriteSizes[7][3] + 2) + Game.spriteSizes[4][3]) + 2 + 3 + 3 - Game.arrowBounce);
            game.drawSprite(g, 5, 320 - (Game.spriteSizes[5][2] + 2), (Game.spriteSizes[7][3] + game.itemImageHeight) - 3 + Game.iconBounce);
            // The two separator lines take one colour when the shown item is fitted and another
            // when it is not.
            if (Game.equipped[cursor + 1] == game.shopItems[cursor][subIndex])
            {
                g.setColor(3509760);
            }else{
                g.setColor(6712929);
            }
            g.drawLine(0, ((Game.spriteSizes[7][3] + 2) + Game.spriteSizes[4][3]) + 2, 320, ((Game.spriteSizes[7][3] + 2) + Game.spriteSizes[4][3]) + 2);
            g.drawLine(0, optionTop, 320, optionTop);
            listX = (240 - textRenderer.getHeight()) - ((Game.spriteSizes[3][3] + 16) >> 1) - (Game.spriteSizes[18][3] + 9);
            // The money box at the top right takes one colour set when the price fits in the
            // current money and another set when it does not.
            if (game.money >= game.shopPrices[cursor][subIndex])
            {
                g.setColor(3509760);
                g.drawRect((320 - 1) - ((i2 + Game.spriteSizes[18][2]) + 8), 0, i2 + Game.spriteSizes[18][2] + 8, Game.spriteSizes[7][3] - 1);
                g.setColor(331520);
                g.fillRect((320 - 3) - (Game.spriteSizes[18][2] + 6) - (i2 - 1), 2, Game.spriteSizes[18][2] + 6, (Game.spriteSizes[7][3] - 3) - 1);
                g.setColor(1458432);
                g.fillRect((320 - 2) - (i2 - 1), 2, i2 - 1, (Game.spriteSizes[7][3] - 3) - 1);
            } else
            {
                g.setColor(13893632);
                g.drawRect((320 - 1) - ((i2 + Game.spriteSizes[18][2]) + 8), 0, i2 + Game.spriteSizes[18][2] + 8, Game.spriteSizes[7][3] - 1);
                g.setColor(2293760);
                g.fillRect((320 - 3) - (Game.spriteSizes[18][2] + 6) - (i2 - 1), 2, Game.spriteSizes[18][2] + 6, (Game.spriteSizes[7][3] - 3) - 1);
                g.setColor(7077888);
                g.fillRect((320 - 2) - (i2 - 1), 2, i2 - 1, (Game.spriteSizes[7][3] - 3) - 1);
            }
            // The money text is right-aligned to x 317 with sprite 18 to its left.
            textRenderer.drawString(g, "" + l1, 317 - textRenderer.stringWidth(l1 + ""), (Game.spriteSizes[7][3] - textRenderer.getHeight()) >> 1, Graphics.TOP | Graphics.LEFT);
            game.drawSprite(g, 18, 308 - i2, (Game.spriteSizes[7][3] >> 1) - (Game.spriteSizes[18][3] >> 1));
            return;
        }
        // Scrolling text screens (10, 11, 18) have a scrollbar at the right and text rows that
        // move by scrollOffset each frame and start again after the last row.
        if(byte0 == 10 || byte0 == 11 || byte0 == 18){
        g.setColor(0);
        if(game.background == null)
        {
            g.fillRect(0, 0, 320, 240);
        } else
        {
            g.drawImage(game.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
            // k is the bottom end of the scrollbar track: above the bottom bar, less sprite 2's
            // height and 3 px.
            int k = (240 - textRenderer.getHeight()) - 6;

            k = k - Game.spriteSizes[2][3] - 3;
            g.setColor(14776832);
            g.drawLine(320 - (Game.spriteSizes[6][2] >> 1) - 3, Game.spriteSizes[6][2] + 2 + Game.spriteSizes[2][3] + 3 + 2, 320 - (Game.spriteSizes[6][2] >> 1) - 3, k);
            // l1 is the track length the thumb can travel.
            int l1 = ((240 - textRenderer.getHeight()) - Game.spriteSizes[6][2] - Game.spriteSizes[2][3]) - Game.spriteSizes[6][2] - 6 - 12;
            scrollbarHeight = Game.spriteSizes[6][3];
            // scrollbar thumb position
            subIndex = (scrollOffset + listHeight) * (l1 - scrollbarHeight);
            // The thumb moves in step with the text: scrollOffset runs upward from -listHeight
            // over a span of itemCount * rowStride + listHeight. With listHeight 150 and 20 rows
            // of 18, the span is 510, so scrollOffset 105 puts the thumb halfway (255 / 510).
            // subIndex holds the thumb's y here.
            subIndex /= (itemCount * rowStride + listHeight);
            // The thumb starts below the up button and is clamped so it stops above the down
            // button.
            subIndex += Game.spriteSizes[2][3] + Game.spriteSizes[6][2] + 2 + 4 + 1;
            if (subIndex > (240 - textRenderer.getHeight()) - Game.spriteSizes[6][2] - scrollbarHeight - 12)
                subIndex = ((240 - textRenderer.getHeight()) - Game.spriteSizes[6][2] - scrollbarHeight) - 12;
            // The up and down buttons are rounded squares, sprite 6's width plus 1 across, each
            // holding a triangle, at the top and bottom of the track.
            int j2 = (320 - (((Game.spriteSizes[6][2] + 2) >> 1))) - 5;
            int i3 = Game.spriteSizes[2][3] + 3;
            int l3 = Game.spriteSizes[6][2] + 1;
            g.setColor(0);
            g.fillRoundRect(j2, i3, l3, l3, Game.spriteSizes[6][2], Game.spriteSizes[6][2]);
            g.setColor(0x9A9A9A);
            g.drawRoundRect(j2, i3, l3, l3, Game.spriteSizes[6][2], Game.spriteSizes[6][2]);
            g.setColor(14776832);
            g.fillTriangle((j2 + 1), (i3 + l3) - (l3 >> 2), ((j2 + l3) - 1), (i3 + l3) - (l3 >> 2), j2 + (l3 >> 1), i3 + 2);
            int j3 = (240 - textRenderer.getHeight()) - l3 - 6 - 3;
            g.setColor(0);
            g.fillRoundRect(j2, j3, l3, l3, Game.spriteSizes[6][2], Game.spriteSizes[6][2]);
            g.setColor(0x9A9A9A);
            g.drawRoundRect(j2, j3, l3, l3, Game.spriteSizes[6][2], Game.spriteSizes[6][2]);
            g.setColor(14776832);
            g.fillTriangle(j2 + 1, (j3 + (l3 >> 2)) + 1, (j2 + l3) - 1, (j3 + (l3 >> 2)) + 1, j2 + (l3 >> 1), (j3 + l3) - 1);
            game.drawSprite(g, 6, 320 - 2 - Game.spriteSizes[6][2], subIndex);

            // i4 centres each text line inside its row.
            int i4 = (rowStride >> 1) - (lineHeight >> 1);
            g.setClip(0, listY, 320, (240 - textRenderer.getHeight()) - 3 - Game.spriteSizes[2][3] - scrollbarHeight);
            // scrollVelocity eases by one per frame toward scrollSpeed, so the up and down keys
            // (plus or minus 2) only give a short push. It is then kept between -6 and 10.
            if(scrollVelocity > scrollSpeed)
                scrollVelocity--;
            if(scrollVelocity < scrollSpeed)
                scrollVelocity++;
            if(scrollVelocity > 10)
                scrollVelocity = 10;
            if(scrollVelocity < -6)
                scrollVelocity = -6;
            // The offset cannot go below -listHeight. Once every row has passed, windowStart
            // reaches itemCount and the text starts again from below.
            scrollOffset += scrollVelocity;
            if(scrollOffset < -listHeight)
                scrollOffset = -listHeight;
            windowStart = scrollOffset / rowStride;
            if(windowStart >= itemCount)
            {
                scrollOffset = -listHeight;
                windowStart = scrollOffset / rowStride;
            }
            // i5 is the part of a row already scrolled. While the offset is negative the text is
            // still entering: division truncates toward zero, so -30 / 18 is -1, windowStart is
            // clamped to 0, and the whole offset moves the first row 30 px down.
            int i5 = scrollOffset % rowStride;
            if(windowStart < 0)
            {
                windowStart = 0;
                i5 = scrollOffset;
            }
            // One row beyond visibleRows is drawn to fill the gap while rows move. Empty rows are
            // skipped, and a leading '|' centres the line on centerX.
            for(int k5 = windowStart; k5 < (visibleRows + windowStart) + 1 && k5 < itemCount; k5++)
                if(items[k5] != null && items[k5].length() > 0)
                    if(items[k5].charAt(0) == '|')
                        textRenderer.drawString(g, items[k5].substring(1, items[k5].length()), centerX - (game.font.stringWidth(items[k5]) >> 1), listY + (rowStride * (k5 - windowStart)) + i4 - i5, Graphics.TOP | Graphics.LEFT);
                    else
                        textRenderer.drawString(g, items[k5], textX, listY + (rowStride * (k5 - windowStart)) + i4 - i5, Graphics.TOP | Graphics.LEFT);

                g.setClip(0, 0, 320, 240);
            drawBottomBar(g, (byte)1, false, byte0);
        } else{
        // Menu opening: the row bars slide in from the left one at a time, gaining animStep px per
        // frame. Rows not yet reached show only sprite 0 at the left edge, the current row's bar
        // is drawn up to slideProgress, and finished rows are drawn in full with their text.
        if(animating)
        {
            slideProgress += animStep;
            for(int j1 = slideIndex + 1; j1 < visibleRows; j1++)
            {
                int j2 = listX + ((j1 - windowStart) * rowStride) + (rowStride >> 1);
                game.drawSprite(g, 0, 0, j2 - halfFont);
            }

            // Once the bar passes barWidth, the next row starts. Progress is set to -animStep so
            // that the next frame's step brings it back to 0. When every shown row is done,
            // animating clears and input is accepted.
            if(slideProgress > barWidth)
            {
                slideProgress = -animStep;
                slideIndex++;
                if(slideIndex == visibleRows){
                    animating = !animating;
                }
            } else
            {
                int k1 = listX + ((slideIndex - windowStart) * rowStride) + (rowStride >> 1);
                int k2 = slideProgress;

                g.setColor(1319680);
                g.setClip(0, 0, 320, 240);
                g.fillRect(0, (k1 - (fontHeight >> 1)) + 5, k2, fontHeight - 10);
                g.setColor(0);
                g.drawLine(0, (k1 - (fontHeight >> 1)) + 4, k2, (k1 - (fontHeight >> 1)) + 4);
                g.setColor(12207616);
                g.drawLine(0, (k1 - (fontHeight >> 1)) + 3, k2, (k1 - (fontHeight >> 1)) + 3);
                g.setColor(0);
                g.drawLine(0, ((k1 + (fontHeight >> 1)) - 5), k2, ((k1 + (fontHeight >> 1)) - 5));
                g.setColor(12207616);
                g.drawLine(0, ((k1 + (fontHeight >> 1)) - 4), k2, ((k1 + (fontHeight >> 1)) - 4));
                game.drawSprite(g, 0, k2, k1 - halfFont);
                g.setClip(0, 0, 320, 240);
                g.setColor(0);

            }
            for(int i1 = 0; i1 < slideIndex; i1++)
            {
                int k = listX + ((i1 - windowStart) * rowStride) + (rowStride >> 1);

                g.setColor(1319680);
                g.setClip(0, 0, 320, 240);
                g.fillRect(0, (k - (fontHeight >> 1)) + 5, barWidth, fontHeight - 10);
                g.setColor(0);
                g.drawLine(0, (k - (fontHeight >> 1)) + 4, barWidth, (k - (fontHeight >> 1)) + 4);
                g.setColor(12207616);
                g.drawLine(0, (k - (fontHeight >> 1)) + 3, barWidth, (k - (fontHeight >> 1)) + 3);
                g.setColor(0);
                g.drawLine(0, ((k + (fontHeight >> 1)) - 5), barWidth, ((k + (fontHeight >> 1)) - 5));
                g.setColor(12207616);
                g.drawLine(0, ((k + (fontHeight >> 1)) - 4), barWidth, ((k + (fontHeight >> 1)) - 4));
                game.drawSprite(g, 0, barWidth, k - halfFont);
                g.setClip(0, 0, 320, 240);
                g.setColor(0);
                textRenderer.drawString(g, items[i1], textX, k - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);
            }

            drawBottomBar(g, (byte)1, true, byte0);
            return;
        }
        int l = 0;
        // Settled menu: each shown row gets a bar, an end sprite and its text.
        for(int i1 = windowStart; i1 < visibleRows + windowStart; i1++)
        {
            String s = null;
            // highlightLevels is each row's extra bar length. The selected row gets padding, and a
            // row that loses the selection shrinks back by fadeStep (20) per frame.
            if(highlightLevels[i1] > 0)
            {
                highlightLevels[i1] = (byte)(highlightLevels[i1] - fadeStep);
                if(highlightLevels[i1] < 0)
                    highlightLevels[i1] = 0;
            } else
            {
                highlightLevels[i1] = 0;
            }
            // l is the offset from the bar start that centres the row text in the bar: half the
            // bar plus half the text width. For some setting rows the measured text includes an
            // appended value.
            l = (barWidth >> 1) + (textRenderer.stringWidth(items[i1]) >> 1);
            if(byte0 == 1)
            {
                if(i1 == 2)
                    l = (barWidth >> 1) + (textRenderer.stringWidth(items[i1] + " " + (Game.soundOn ? Meter.volume + "%" : game.labels[3])) >> 1);
                if(i1 == 3)
                    l = (barWidth >> 1) + (textRenderer.stringWidth(items[i1] + " " + game.infoLabel) >> 1);
                if(i1 == 4)
                    l = (barWidth >> 1) + (textRenderer.stringWidth(items[i1] + (Game.hintsOn ? game.labels[2] : game.labels[3])) >> 1);
            }
            if(byte0 == 2)
            {
                if(i1 == 0)
                    l = (barWidth >> 1) + (textRenderer.stringWidth(items[i1] + " " + (Game.vibrationOn ? game.labels[2] : game.labels[3])) >> 1);
                if(i1 == 1)
                    l = (barWidth >> 1) + (textRenderer.stringWidth(items[i1] + " " + (Game.controlMode ? game.labels[10] : game.labels[9])) >> 1);
                if(i1 == 2)
                    l = (barWidth >> 1) + (textRenderer.stringWidth(items[i1] + " " + (Game.soundOn ? Meter.volume + "%" : game.labels[3])) >> 1);
            }
            int k3 = (listX + ((i1 - windowStart) * rowStride)) + (rowStride >> 1);
            int l3 = 0;
            // Selected row: highlight colour, sprite 1 at the bar end, and its text slides right
            // by fadeStep per frame to barWidth - l + padding, which centres it on barWidth / 2 +
            // padding. Example: barWidth 200, padding 40 and text 60 wide give l 130 and a target
            // x of 110.
            if(cursor == i1)
            {
                g.setColor(4420352);
                l3 = 1;
                highlightLevels[i1] = (byte)padding;
                if(labelX[i1] < (barWidth - l) + padding)
                {
                    labelX[i1] = (short)(labelX[i1] + fadeStep);
                    if(labelX[i1] > (barWidth - l) + padding)
                        labelX[i1] = (short)((barWidth - l) + padding);
                } else
                {
                    labelX[i1] = (short)((barWidth - l) + padding);
                }
            } else{
                // Other rows slide their text back left to textX (24) at the same rate.
                if(labelX[i1] > textX)
                {
                    labelX[i1] = (short)(labelX[i1] - fadeStep);
                    if(labelX[i1] < textX)
                        labelX[i1] = (short)textX;
                } else
                {
                    labelX[i1] = (short)textX;
                }
                g.setColor(1319680);
                // In the multiplayer pause menu, row 1 gets its own bar colour because that row
                // does nothing there.
                if(Game.multiplayer && byte0 == 1 && i1 == 1)
                    g.setColor(3421236);
            }
            int l4 = highlightLevels[i1];
            g.setClip(0, 0, 320, 240);
            g.fillRect(0, (k3 - (fontHeight >> 1)) + 5, barWidth + l4, fontHeight - 10);
            g.setColor(0);
            g.drawLine(0, (k3 - (fontHeight >> 1)) + 4, barWidth + l4, (k3 - (fontHeight >> 1)) + 4);
            g.setColor(12207616);
            g.drawLine(0, (k3 - (fontHeight >> 1)) + 3, barWidth + l4, (k3 - (fontHeight >> 1)) + 3);
            g.setColor(0);
            g.drawLine(0, ((k3 + (fontHeight >> 1)) - 5), barWidth + l4, ((k3 + (fontHeight >> 1)) - 5));
            g.setColor(12207616);
            g.drawLine(0, ((k3 + (fontHeight >> 1)) - 4), barWidth + l4, ((k3 + (fontHeight >> 1)) - 4));
            // The end sprite is sprite 1 on the selected row and sprite 0 elsewhere, placed at the
            // end of the bar including its extra length.
            game.drawSprite(g, l3, barWidth + l4, k3 - halfFont);
            // The drawn text adds live values: volume or the off label on sound rows, vibration
            // and control-mode captions in state 2, and target score and match level in state 21.
            s = items[i1];
            if(byte0 == 1)
            {
                if(i1 == 2)
                    s = s + " " + (Game.soundOn ? Meter.volume + "%" : game.labels[3]);
            }
            if(byte0 == 2)
            {
                if(i1 == 0)
                    s = s + " " + (Game.vibrationOn ? game.labels[2] : game.labels[3]);
                if(i1 == 1)
                    s = s + " " + (Game.controlMode ? game.labels[10] : game.labels[9]);
                if(i1 == 2)
                    s = s + " " + (Game.soundOn ? Meter.volume + "%" : game.labels[3]);
            }
            if(byte0 == 21)
            {
                if(i1 == 1)
                    s = s + ": " + Game.targetScore;
                if(i1 == 2)
                    s = s + ": " + Game.matchLevel;
            }
            textRenderer.drawString(g, s, labelX[i1], k3 - (lineHeight >> 1), Graphics.TOP | Graphics.LEFT);


        }

        // Sprites 4 and 5 sit above the first and below the last shown row, bouncing by
        // arrowBounce. Their x centres them on screenHeight / 2, which is 120.
        game.drawSprite(g, 4, (screenHeight >> 1) - (Game.spriteSizes[4][2] >> 1), listX - Game.spriteSizes[4][3] - Game.arrowBounce);
        game.drawSprite(g, 5, (screenHeight >> 1) - (Game.spriteSizes[5][2] >> 1), (listX + (rowStride * (visibleRows - 1)) + rowStride) + Game.arrowBounce);
        // For states 8, 9 and 15, items[2] is drawn as a heading near the top.
        if(byte0 == 8 || byte0 == 9 || byte0 == 15){
            textRenderer.drawString(g, items[2], (320 - textRenderer.stringWidth(items[2])) >> 1, (60 - (lineHeight >> 1)), Graphics.TOP | Graphics.LEFT);
        }
        drawBottomBar(g, (byte)1, true, byte0);}
    }

    /**
     * Owner of this menu: read for state, font, sprites and shop data, and written to change
     * screens, money and flags.
     */
    Game game;
    int textX;
    int itemHeight;
    int fontHeight;
    int halfFont;
    int quarterFont;
    /**
     * Height of one text line from the font; used for message, typewriter and scrolling text
     * spacing.
     */
    int lineHeight;
    TextRenderer textRenderer;
    int centerX;
    int centerY;
    int screenHeight;
    /**
     * Number of rows in use; it can be below items.length in states 8, 9 and 15 and follows the
     * wrapped line count in state 13.
     */
    int itemCount;
    String items[];
    int padding;
    int barWidth;
    /**
     * True while an opening, shop slide, result delay or message opening plays. handleInput
     * ignores keys while it is set, and the cursor methods do too except on the address keyboard.
     */
    boolean animating;
    /**
     * Extra bar length per row; it decays toward 0 once a row loses the selection.
     */
    byte highlightLevels[];
    /**
     * Number of rows shown at once.
     */
    int visibleRows;
    /**
     * Progress counter whose unit depends on the screen: bar length in px for the menu opening,
     * frames (0 to 8) for the shop slide, frames (0 to 18) for the match result, and outline width
     * in px for the message box.
     */
    int slideProgress;
    /**
     * Direction of the shop preview slide: true when advancing, false when going back.
     */
    boolean slideForward;
    /**
     * Row whose bar is sliding in during the menu opening.
     */
    byte slideIndex;
    /**
     * Item id shown before the current shop slide began, drawn as the outgoing image or caption.
     */
    short pendingValue;
    int animStep;
    int fadeStep;
    /**
     * Current x of each row's text, moved toward its target each frame by fadeStep.
     */
    short labelX[];
    /**
     * First row shown. In scrolling screens it is recomputed from scrollOffset each frame.
     */
    int windowStart;
    /**
     * Selected row. In the shop it is the category (0 to 2) and on the address keyboard the key (0
     * to 17).
     */
    int cursor;
    /**
     * Highlighted shop button, 0 to 2.
     */
    int mode;
    int lineSpacing;
    /**
     * Pixel distance from one row to the next.
     */
    int rowStride;
    /**
     * In the shop, the index of the shown item within category cursor. In scrolling screens paint
     * uses it as the scrollbar thumb's y.
     */
    int subIndex;
    /**
     * Holds a y coordinate: the top of the first row in menus.
     */
    int listX;
    /**
     * Top y of the scrolling text area and its clip.
     */
    int listY;
    /**
     * Height left for rows after the bars are taken out.
     */
    int availableHeight;
    /**
     * Half the height of the shown rows, used to centre them on y 120.
     */
    int listPixelHeight;
    /**
     * Height of the row area; also how far below its zero position scrolling text begins.
     */
    int listHeight;
    /**
     * Pixels the scrolling text has moved; starts at -listHeight.
     */
    int scrollOffset;
    /**
     * Current scroll speed in px per frame, kept between -6 and 10.
     */
    int scrollVelocity;
    /**
     * Resting scroll speed, 1 to 7, changed by left and right.
     */
    byte scrollSpeed;
    /**
     * Thumb height, taken from sprite 6.
     */
    int scrollbarHeight;
    int innerWidth;
    /**
     * Typewriter: characters of the current line already shown.
     */
    int charIndex;
    /**
     * Typewriter: index of the first completed line drawn.
     */
    int scrollRow;
    /**
     * Typewriter: frames left before the next step.
     */
    int charTimer;
    /**
     * Typewriter: index of the line being typed; during the final pause it equals the line count.
     */
    int firstVisible;
    /**
     * Frames per typed character; line and end pauses are multiples of it.
     */
    int typeSpeed;
    /**
     * Wrapped text table: shop descriptions by item id in state 4, and the loaded message table in
     * state 13.
     */
    String rowTexts[][];

}
