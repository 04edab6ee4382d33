/*
 * Runs the game on a canvas that owns one worker thread. The thread's run method loads fonts,
 * texts, layout and splash assets, shows the intro, and then loops: it turns input into actions
 * and calls tick once per frame. Key callbacks record held keys in the keyState bit mask and the
 * latest press in lastKey, and handleKeyAction consumes lastKey. Pointer callbacks store
 * coordinates and flags that the loop and the hit-box tests read; once paint is ready, it ends by
 * calling resetInput. tick advances Level, Dialog and the actors and repaints through renderFrame,
 * either directly or through a back buffer.
 */
package DormeVio;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * showAndStart starts gameThread on this object, so run, and with it the whole game loop, executes
 * off the UI event thread while the input callbacks arrive on that thread.
 */
public final class LizardCanvas extends BaseCanvas implements Runnable {
    static byte repeatStep = 0;
    /**
     * With centerX, the middle of the fixed 360x640 layout. drawHud places the crosshair around
     * it, and handleKeyboardTap centres the key grid vertically on it.
     */
    static int centerY = 320;
    /**
     * Key code that the soft key -7 is rewritten to in keyPressed. The value 35 is the '#' key
     * code, which handleKeyAction treats as back.
     */
    private int hashKey;
    /**
     * While true, tick skips the world update and only pans the menu background level. hideNotify
     * sets it when the app loses the screen during play.
     */
    static boolean idle = true;
    static int centerX = 180;
    /**
     * Set by handlePointer on the first event of a gesture. Cleared on release, or by resetInput
     * after the next paint, so at least one frame can see the press.
     */
    static boolean pointerHeld = false;
    /**
     * scrollOffset when a drag began. Drag distance is measured from this value so the list
     * follows the finger.
     */
    private static int scrollStartIndex;
    static boolean reservedFlag = false;
    private static Image[] splashFrames;
    /**
     * Above 0 it replaces the whole frame in renderFrame: 1 shows the loading message while
     * playMusic creates players, 3 a black screen, and other positive values the "se" text. -1
     * means normal drawing.
     */
    private static byte stage = -1;
    // Touch regions as {x, y, width, height}
    private static short[][] hitBoxes = new short[][] {
        {0, 0, 20, 20}, {20, 20, 20, 20}, {40, 40, 20, 20}, {60, 60, 20, 20}, {80, 80, 20, 20},
        {100, 100, 20, 20}, {120, 120, 20, 20}, {0, 600, 120, 40}, {120, 600, 120, 40}, {240, 600, 120, 40},
        {0, 0, 38, 30}, {0, 0, 30, 30}, {0, 0, 41, 30}, {0, 0, 41, 30}, {0, 0, 124, 124}, {0, 240, 120, 290},
        {120, 240, 120, 290}, {240, 240, 120, 290}, {330, 610, 30, 30}, {0, 30, 0, 0}, {0, 610, 180, 30},
        {180, 610, 180, 30}
    };
    /**
     * Raised when the press came from a negative device code (arrows, soft keys) rather than a
     * digit key. In the cheat entry state 15 this decides whether '#' types or goes back.
     */
    private boolean softKey;
    static boolean running = true;
    /**
     * showSplash resets this to 0, and pointerPressed sets it to 1, which ends the splash wait.
     */
    private static byte touchState = 0;
    static boolean timeTrial = false;
    /**
     * Set from Sound.configure in run. While on, the loop may start levels through Sound.poll, and
     * entering codeSequence on menu screen 3 turns it off.
     */
    static boolean autoAdvance = false;
    static boolean reservedOption;
    static boolean reservedSetting;
    /**
     * Index 0 is the default font used for all text. Index 1 is a smaller font that can be loaded
     * and released on demand and stays null if loading fails.
     */
    static BitmapFont[] fonts;
    private Graphics bufferGraphics;
    static boolean canSelect = true;
    static boolean reservedEnabled = true;
    /**
     * pendingAction marks presses of '*', '#' and '0'; pendingAltAction marks every other key. run
     * calls handleKeyAction only when one of them is set, and afterwards clears only
     * pendingAction, so alt-marked keys keep acting while lastKey stays set.
     */
    private boolean pendingAction;
    private boolean pendingAltAction;
    /**
     * Latest pressed key after soft-key mapping, or 0 for none. Cleared on release or by
     * handleKeyAction, depending on keyHandled and clearKeyAfterAction.
     */
    private static int lastKey = 0;
    /**
     * How many entries of codeSequence have been matched so far. Any wrong key on screen 3 resets
     * it to 0.
     */
    private int codeIndex;
    /**
     * Raised when handleKeyAction has run for the current press. keyReleased then clears lastKey
     * at once instead of deferring it.
     */
    private boolean keyHandled;
    /**
     * Asks the next handleKeyAction to clear lastKey after acting, so the key acts once instead of
     * repeating each loop pass.
     */
    private static boolean clearKeyAfterAction = false;
    /**
     * Music index used for the menu. playMusic ignores lower indices outside game modes, and a
     * forced call always plays this index.
     */
    static int menuTrack = 11;
    private static Image introImage;
    static int storageSize = 400;
    static boolean levelLoaded = false;
    /**
     * True while run is in its loading and splash phase. renderFrame then draws the loading bar or
     * the splash instead of the menu or the game.
     */
    private static boolean introShowing = true;
    static byte maxStepSize = 4;
    private static boolean hidden = false;
    // Held keys: 1=2, 2=8, 4=4, 8=6, 0x10=1, 0x20=3, 0x40=5, 0x80=7, 0x100=9
    private static short keyState;
    /**
     * 0 is the menu background level, 4 checks the boss goal instead of the normal goal, and modes
     * 7, 11 and 15 may show a boss health bar.
     */
    static byte gameMode;
    private static Image splashImage;
    static String keyName = "k1";
    /**
     * Set by resetInput after a paint and cleared by a new press. A release that finds it set
     * drops pointerHeld at once, because a frame has already seen the press.
     */
    static boolean tapPending = false;
    /**
     * Draws menuImages[6] under the finger; set while the touch pad is pressed and cleared on
     * release.
     */
    private static boolean showCursor = false;
    static int unlockedLevels = 0;
    /**
     * Counts down one per HUD frame. Above 16 the tab image is fully shown, from 16 down to 1 it
     * slides off to the right, and at 0 the soft-key image is drawn instead.
     */
    private static int slideTicks = 0;
    /**
     * Raised by the first press or drag of a gesture; resetInput clears it after a release, so the
     * next event counts as a new press.
     */
    static boolean pointerDownSet = false;
    /**
     * True only from a press until the next paint's resetInput. isPressStartIn therefore reports a
     * press start only in the frame that follows it.
     */
    static boolean dragging = false;
    /**
     * Raised by a release and cleared by the next resetInput, so wasTappedIn sees each release
     * during exactly one paint.
     */
    static boolean pointerUpFlag = false;
    static boolean sfxEnabled;
    private static int listDragStartY;
    /**
     * Marks a release that came before any paint since the press; resetInput then clears
     * pointerHeld after the frame has been drawn.
     */
    static boolean releaseSeen = false;
    /**
     * Cached wrapped lines of the orientation warning, built on the first warning and reused
     * afterwards.
     */
    private String[] wrappedLines;
    /**
     * Pointer position used by the hit boxes and the menu code, already shifted by dragOffsetY.
     */
    private static int pointerX;
    private static int pointerY;
    static int reservedX;
    static int reservedY;
    private Image backBuffer;
    /**
     * -1 until paint first decides; 0 draws straight to the screen, 1 draws into backBuffer and
     * then copies it.
     */
    private int bufferMode;
    /**
     * Extra turn and pitch amount added to the base steps for held keys, so a larger value turns
     * faster.
     */
    static byte stepSize = 0;
    /**
     * Used two ways. In play it is the letterbox height step, 0..8, grown by drawBars and shrunk
     * by drawHud. During the intro renderFrame cycles it 0..3 as the splashFrames index.
     */
    static int fadeLevel = 0;
    /**
     * First negative y seen by a drag, press or release; later y values are shifted by it so
     * coordinates start at 0.
     */
    private static int dragOffsetY;
    /**
     * Persistent correction that handlePointer applies to keep pointerDownY inside 0..639. It
     * carries over between gestures.
     */
    private static int pointerOffsetY;
    /**
     * Lines split from the "tm" text resource, addressed by fixed indices such as 13, 29, 49 and
     * 61.
     */
    static String[] texts;
    static boolean soundOn = true;
    /**
     * hideNotify sets 1 and showNotify raises it to 2. checkPendingBack acts only at 2, so music
     * is restarted only after a full hide and show, on the next input.
     */
    private static int backKeyCount = 0;
    static boolean screenCapture = false;
    /**
     * paint returns immediately until run clears this.
     */
    private boolean notReadyFlag;
    /**
     * Time the last frame's work took, in ms, before any sleep; shown by the debug timer.
     */
    private long lastFrameMillis;
    private Thread gameThread;
    /**
     * Time-trial clock in ms. tick adds the larger of the frame's work time and 77, so the clock
     * follows the paced frame rate.
     */
    static int elapsedMillis;
    /**
     * Clock value shown instead of elapsedMillis once the player is dead.
     */
    static int finishMillis;
    /**
     * Press time; wasTappedIn accepts a tap only when releaseMillis minus this is at most 410 ms.
     */
    static long dragStartMillis;
    private static long releaseMillis;
    /**
     * A press that the run loop has not consumed yet. pointerPressed records a new position only
     * when this is false.
     */
    static boolean pointerPending;
    /**
     * Makes pointerReleased record only one release position per press; pointerPressed clears it
     * again.
     */
    static boolean releaseHandled;
    /**
     * Touch overlay images mm0..mm6 as drawHud uses them: 0 the pad, 1 the sliding tab, 3 and 4
     * the images drawn left and right of the pad, 5 the soft-key image, 6 the cursor.
     */
    private static Image[] menuImages;
    static boolean reservedState;
    /**
     * Set by checkPointerSupport and cleared when the overlay images cannot be measured. Gates all
     * touch drawing and touch handling.
     */
    private static boolean pointerEventsSupported;
    private int flyDeviceState;
    /**
     * False until the first scroll call after a press or release records the drag start; then
     * later calls scroll relative to it.
     */
    private static boolean listScrolling = false;
    // Key sequence on screen 3 that switches autoAdvance off
    private static int[] codeSequence = {2, 10, 2, 2, 2, 10, 8, 7, 10, 2, 2, 2, 10, 8, 9};
    boolean longVibratePending;
    /**
     * Requests handled at the start of the next tick: vibratePending gives 36 ms, and
     * longVibratePending gives 77 ms and wins when both are set.
     */
    boolean vibratePending;
    static boolean vibrationOn = true;
    private static int pointerDownX;
    private static int dragStartX;
    /**
     * Latest press or drag position after the offset clamp in handlePointer; isPressedIn and
     * wasTappedIn test it.
     */
    static int pointerDownY;
    /**
     * Position where the current gesture started; wasTappedIn compares it with the latest position
     * to reject drags.
     */
    private static int dragStartY;
    static boolean appActive;
    static boolean smoothTurning;
    static boolean hintsOn;
    static boolean restoring;
    // Raised when the record store had to be created, so the first run writes defaults.
    static boolean storageCreated;
    static boolean hintVisible;
    static boolean dialogPending;
    static boolean mapShown;
    static int shotsFired;

    /**
     * The thread is created here but only started by showAndStart; the buffer mode stays undecided
     * until the first paint.
     */
    public LizardCanvas() {
        new Random();

        // -1 - not checked, 0 - no, 1 - yes
        flyDeviceState = -1;

        bufferMode = -1;
        backBuffer = null;
        bufferGraphics = null;
        notReadyFlag = true;
        hashKey = 35;
        pendingAltAction = false;
        pendingAction = false;
        softKey = false;
        // Starts as true, so a release arriving before any action simply clears lastKey.
        keyHandled = true;
        gameThread = new Thread(this);
    }

    /**
     * One frame: plays a pending sound, advances the world when not idle, renders into
     * Level's frame buffer, repaints, then sleeps so the frame lasts at least 77 ms.
     */
    private void tick() {
        // Both flags are cleared even when vibration is off, so a request never lingers into a
        // later frame.
        if (!isFlyDevice() && (vibratePending || longVibratePending)) {
            int duration = 36;
            if (longVibratePending) {
                duration = 77;
            }
            if (vibrationOn) {
                try {
                    MusicPlayer.vibrate(duration);
                } catch (Exception e) {
                }
            }
            longVibratePending = false;
            vibratePending = false;
        }
        long startTime = System.currentTimeMillis();
        // While idle, only the menu background level is panned, and only when it is loaded and
        // gameMode is 0.
        if (!idle) {
            Dialog.update();
            if (!timeTrial) {
                Level.updatePlayer();
            } else {
                Level.updatePlayerTimed();
            }
            Level.updateCamera();
            // Round-robin over the actors: with actorCount 5, current runs 1, 2, 3, 4 and then
            // wraps to 1. It returns to 0 only when the player is the sole actor.
            if (++Level.current >= Level.actorCount) {
                if (Level.actorCount > 1) Level.current = 1;
                else Level.current = 0;
            }
            Level.updateEffects();
            Dialog.postUpdate();
            // The labeled block lets the death sequence skip the rest of the world update once
            // reloadLevel or showGameOver has run, while the view update and rendering below still
            // happen.
            update: {
                Actor[] units = Level.actors;
                // While the player lives every actor moves and collides. Index 0 is the player, so
                // it never gets AI, but it still gets upkeep, motion and collision.
                if (!units[0].dead) {
                    for (int i = 0; i < Level.actorCount; i++) {
                        Actor actor = units[i];
                        // Upkeep is paused while a dialog is up, but motion and collision still
                        // run.
                        if (!Dialog.visible) ActorUpkeep.adjust(actor);
                        if (actor.type == 7)
                            Projector.updateBoss(actor);
                        else if ((i != 0) && !actor.dead && actor.active)
                            Projector.updateAi(actor);
                        Projector.applyMotion(actor);
                        if (actor.active) Projector.collide(actor);
                    }
                    // Frame animation starts at index 1, so the player's own sprite is not
                    // advanced here.
                    for (int k = 1; k < Level.actorCount; k++) {
                        FrameAnimator.advance(units[k]);
                    }
                } else {
                    // After death, health keeps falling by one per frame as a countdown; from 0 it
                    // takes 51 frames to pass -50. Outside a time trial the level reloads. In a
                    // time trial the level also reloads unless saveHighScore returns true, in
                    // which case the game-over screen is shown.
                    units[0].health--;
                    if (units[0].health < -50) {
                        if (!timeTrial) {
                            Level.reloadLevel(gameMode);
                            break update;
                        }
                        if (!MenuScreen.saveHighScore(false)) {
                            Level.reloadLevel(gameMode);
                            break update;
                        }
                        Level.showGameOver();
                        break update;
                    }
                }
                // Skipped in the frame that reloads or ends the level, so items, bullets and goals
                // are not updated against the state that was just replaced.
                Projector.commit();
                Level.updateItems();
                Level.updateBullets();
                Level.updatePlatforms();
                Level.ageEffectSlots();
                Level.updateTriggers();
                Level.updateBonuses();
                if (gameMode != 4) {
                    Level.checkGoal();
                } else {
                    Level.checkBossGoal();
                }
            }
            // Runs even after a break out of the update block, so the reloaded or game-over state
            // is drawn in the same frame.
            Level.updateView();
            Level.renderScene(0, 0);
        } else if (levelLoaded && gameMode == 0) {
            Level.panCamera();
            Level.renderScene(0, 0);
        }
        repaint();
        serviceRepaints();
        // Frames are paced to at least 77 ms. A frame of 30 ms sleeps 47 ms and adds 30 + 47 = 77
        // to the clock; a 90 ms frame does not sleep and adds 90.
        long durationTime = System.currentTimeMillis() - startTime;
        lastFrameMillis = durationTime;
        if (!idle) elapsedMillis += durationTime;
        if (durationTime < 77L) {
            if (!idle) elapsedMillis += (77L - durationTime);
            try {
                Thread.sleep(77L - durationTime);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Maps a tap in the menu to a row. Row i has its bottom edge at listTop + (i - scrollOffset +
     * 1) * rowHeight, and the tap hits when pointerY is strictly inside that row. With listTop
     * 100, rowHeight 40 and offset 0, row 0 takes y 101..139. A miss moves the selection up if the
     * tap was above y 320 and down otherwise, and returns false. Screens 10, 18 and 19 are
     * excluded.
     */
    private static boolean touchedHotSpot() {
        if (!MenuScreen.menuActive)
            return false;
        if (MenuScreen.menuState == 10)
            return false;
        if (MenuScreen.menuState == 18)
            return false;
        if (MenuScreen.menuState == 19)
            return false;
        for (int i = MenuScreen.scrollOffset; i < MenuScreen.visibleRows + MenuScreen.scrollOffset; ++i) {
            int y = MenuScreen.listTop + ((i - MenuScreen.scrollOffset) * MenuScreen.rowHeight) + MenuScreen.rowHeight;
            if (y > pointerY && y < pointerY + MenuScreen.rowHeight) {
                MenuScreen.selectedIndex = i;
                return true;
            }
        }
        if (pointerY < 320)
            MenuScreen.selectPrevious();
        else
            MenuScreen.selectNext();
        return false;
    }

    /**
     * Edges are exclusive, so a box with zero width or height, such as entry 19, never matches.
     */
    private static boolean isInHitBox(int index) {
        short[] box = hitBoxes[index];
        if (pointerX > box[0] && pointerX < box[0] + box[2]
                && pointerY > box[1] && pointerY < box[1] + box[3]) {
            return true;
        }
        return false;
    }

    /**
     * Paints the black top bar (30 px) and bottom bar (32 px from y 608). With x true it also
     * grows the letterbox one step per call, up to 8.
     */
    static final void drawBars(Graphics g, boolean x) {
        g.setColor(0);
        g.fillRect(0, 0, 360, 30);
        g.fillRect(0, 608, 360, 32);
        if (x) {
            // grow the letterbox fade
            if (++fadeLevel > 8) fadeLevel = 8;
        }
    }

    /**
     * Draws the in-game overlay over the rendered scene. The letterbox shrinks one step per HUD
     * frame, undoing the growth drawBars applies while a dialog is shown.
     */
    private static void drawHud(Graphics g) {
        if (fadeLevel > 0) {
            fadeLevel--;
        }
        g.setColor(6054737);
        g.fillRect(0, 608, 360, 1);
        g.fillRect(0, 30, 360, 1);
        // Health sprite at the bottom left; the number is centred over it at half the sprite
        // width.
        MenuScreen.drawLayoutSprite(g, 9, 0, 640 - MenuScreen.layout[9][3] - 2);
        if (Level.actors[0].health > 0) {
            fonts[0].drawString(g, "" + Level.actors[0].health, (MenuScreen.layout[9][2] >> 1) - 2, 622);
        }
        g.setColor(0);
        g.fillRect(MenuScreen.layout[9][2], 610, 360 - MenuScreen.layout[9][2], 30);
        // Weapons 0 and 6 show no ammo counter. Otherwise the text is ammoUsed/ammoLeft,
        // right-aligned against sprite 8 and centred in the 30 px bottom bar: with a 14 px font, y
        // = 610 + 8 = 618.
        if (Level.currentWeapon != 0 && Level.currentWeapon != 6) {
            String ammo = "" + Level.ammoUsed[Level.currentWeapon] + "/" + Level.ammoLeft[Level.currentWeapon];
            fonts[0].drawString(g, ammo, 360 - MenuScreen.layout[8][2] - fonts[0].stringWidth(ammo) - 2,
                    610 + (30 - fonts[0].getHeight() >> 1));
            MenuScreen.drawLayoutSprite(g, 8, 360 - MenuScreen.layout[8][2], 640 - MenuScreen.layout[8][3] - 2);
        }
        if (Level.iconVisible) {
            short iconX = Level.iconX;
            int iconY = Level.iconY + 30;
            if (Level.currentWeapon != 0 && Level.currentWeapon != 6 && MenuScreen.spriteSheet != null
                    && MenuScreen.spriteFrames != null) {
                // Weapon icon sprites are laid out in reverse order, index 5 - currentWeapon.
                MenuScreen.drawSprite(g, 5 - Level.currentWeapon, iconX, iconY);
            }
        }
        g.setClip(0, 0, 360, 640);
        g.setColor(16777215);
        // Four white arrowheads at the screen edges mark free-look mode.
        if (Level.cameraFree) {
            g.fillTriangle(180, 30, 185, 35, 175, 35);
            g.fillTriangle(180, 608, 185, 603, 175, 603);
            g.fillTriangle(0, 320, 5, 325, 5, 315);
            g.fillTriangle(360, 320, 355, 325, 355, 315);
        }
        g.setColor(0);
        g.fillRect(0, 0, 360, 30);
        if (Level.showBossBar) {
            // Boss bar 6 px high from x 45, scaled to 270 px at full health: 50 of 100 health
            // gives 135 px. Mode 15 tracks actor 13 once the player's fixed-point x, shifted right
            // by 16, exceeds 12650.
            if (gameMode == 7 && Level.phase == 0 || gameMode == 11 && Level.actors[0].posX > 0) {
                g.setColor(12648448);
                g.fillRect(45, 12, Level.actors[1].health * 270 / Level.maxHealth[Level.actors[1].type], 6);
            }
            if (gameMode == 15 && Level.actors[0].posX >> 16 > 12650) {
                g.setColor(12648448);
                g.fillRect(45, 12, Level.actors[13].health * 270 / Level.maxHealth[Level.actors[13].type], 6);
            }
        }
        if (timeTrial) {
            int time = elapsedMillis;
            if (Level.actors[0].dead) {
                time = finishMillis;
            }
            // Minutes and zero-padded seconds: 125000 ms gives "2:05". The text is centred at the
            // top.
            int minutes = time / 60000;
            int seconds = time / 1000 % 60;
            String clock = "" + minutes + ":" + (seconds < 10 ? "0" : "") + seconds;
            int width = fonts[0].stringWidth(clock);
            fonts[0].drawString(g, clock, 360 - width >> 1, 30);
        }
        // crosshair
        g.setColor(16777215);
        // Four 3x3 dots at crosshairSize from the centre, one on each axis.
        g.fillRect(centerX - 1, centerY + Level.crosshairSize - 1, 3, 3);
        g.fillRect(centerX - 1, centerY - Level.crosshairSize - 1, 3, 3);
        g.fillRect(centerX + Level.crosshairSize - 1, centerY - 1, 3, 3);
        g.fillRect(centerX - Level.crosshairSize - 1, centerY - 1, 3, 3);
        if (pointerEventsSupported) {
            g.setClip(0, 0, 360, 640);
            // Pad placement must match the hit boxes 10, 13 and 14 computed in run: the pad is
            // centred horizontally 15 px above the bottom edge, with the side images 20 px from it
            // and centred on its middle.
            Image pad = menuImages[0];
            int padY = 640 - pad.getHeight() - 15;
            int padX = 360 - pad.getWidth() >> 1;
            g.drawImage(pad, padX, padY, 20);
            int midY = padY + (pad.getHeight() >> 1);
            Image rightArrow = menuImages[4];
            int arrowY = midY - (rightArrow.getHeight() >> 1);
            g.drawImage(rightArrow, padX + pad.getWidth() + 20, arrowY, 20);
            Image leftArrow = menuImages[3];
            g.drawImage(leftArrow, padX - leftArrow.getWidth() - 20, arrowY, 20);
            Image tab = menuImages[1];
            if (slideTicks > 16) {
                g.drawImage(tab, 360 - tab.getWidth(), 0, 20);
            } else if (slideTicks != 0) {
                // slide the tab out to the right
                g.drawImage(tab, 360 - tab.getWidth() + ((16 - slideTicks) * tab.getWidth() >> 4), 0, 20);
            } else {
                Image softKeyImage = menuImages[5];
                g.drawImage(softKeyImage, 360 - softKeyImage.getWidth(), 7, 20);
            }
            if (showCursor) {
                Image cursor = menuImages[6];
                g.drawImage(cursor, pointerX - (cursor.getWidth() >> 1), pointerY - (cursor.getHeight() >> 1), 20);
            }
            if (slideTicks > 0) {
                slideTicks--;
            }
        }
    }

    static final void drawLetterbox(Graphics g) {
        // Bar height is 35 * fadeLevel / 8, so level 8 gives 35 px and level 4 gives 17 px, drawn
        // inward from both the top bar and the bottom bar.
        int height = 35 * fadeLevel >> 3;
        g.setColor(0);
        g.fillRect(0, 30, 360, height);
        g.fillRect(0, 608 - height, 360, height);
    }

    final void setProgress(int size) {
        // Stores the percentage in fadeStep and paints synchronously, so the loading bar advances
        // even though the caller blocks this thread.
        MenuScreen.fadeStep = (byte) size;
        repaint();
        serviceRepaints();
    }

    final void showAndStart() {
        Display.getDisplay(NET_Lizard.instance).setCurrent(this);
        // Starts the loop thread only if it is not already running.
        if (!gameThread.isAlive()) gameThread.start();
    }

    /**
     * Pausing: an active game is turned into the open menu, so it is idle on return. backKeyCount
     * 1 lets showNotify arm checkPendingBack, and all sound is stopped.
     */
    public final void hideNotify() {
        super.hideNotify();
        hidden = true;
        super.hideNotify();

        // If the game is running, open the menu
        try {
            if (!MenuScreen.menuActive && !idle) {
                MenuScreen.menuActive = true;
                idle = true;
            }
        } catch (Exception e) {
        }

        backKeyCount = 1;
        MusicPlayer.stopAll();
    }

    protected final void keyPressed(int keyCode) {
        try {
            // mapKey comes from BaseCanvas; if it fails, the raw code is kept.
            keyCode = mapKey(keyCode);
        } catch (Exception e) {
        }
        checkPendingBack();
        // Sound.handleKey can consume the press entirely, before any code or game handling.
        if (Sound.handleKey(keyCode)) return;

        if (MenuScreen.menuState == 3) {
            if (codeIndex < codeSequence.length && keyCode - 48 == codeSequence[codeIndex] - 1) {
                codeIndex++;
                if (codeIndex >= codeSequence.length) {
                    autoAdvance = false;
                }
            } else {
                codeIndex = 0;
            }
        }
        int p = keyCode;
        softKey = false;
        // Device arrows and the select keys are rewritten to the digit codes 2, 8, 4, 6 and 5 (50,
        // 56, 52, 54, 53), and soft key -7 becomes hashKey. The rest of the code only handles
        // digit codes.
        if (p == -1) {
            p = 50;
            softKey = true;
        }
        if (p == -2) {
            p = 56;
            softKey = true;
        }
        if (p == -3) {
            p = 52;
            softKey = true;
        }
        if (p == -4) {
            p = 54;
            softKey = true;
        }
        if (p == -6) {
            softKey = true;
        }
        if (p == -6 || p == -5) {
            p = 53;
        }
        if (p == -7) {
            p = hashKey;
            softKey = true;
        }
        // Sets the held bit for this key. The run loop repeats the bit's action every pass until
        // keyReleased clears it.
        if (p == 50) keyState |= 1;
        if (p == 56) keyState |= 2;
        if (p == 52) keyState |= 4;
        if (p == 54) keyState |= 8;
        if (p == 49) keyState |= 0x10;
        if (p == 51) keyState |= 0x20;
        if (p == 53) keyState |= 0x40;
        if (p == 55) keyState |= 0x80;
        if (p == 57) keyState |= 0x100;
        // '*', '#' and '0' are one-shot and marked pendingAction; all other keys are marked
        // pendingAltAction.
        if (p != 42 && p != hashKey && p != 48) {
            pendingAltAction = true;
            pendingAction = false;
        } else {
            pendingAction = true;
            pendingAltAction = false;
        }
        keyHandled = false;
        lastKey = p;
    }

    /**
     * If the press was already consumed (keyHandled), lastKey is cleared. Otherwise
     * clearKeyAfterAction makes handleKeyAction clear it after acting once.
     */
    protected final void keyReleased(int p) {
        try {
            p = mapKey(p);
        } catch (Exception e) {
        }

        if (Sound.handleKeyRelease()) return;
        if (keyHandled) {
            lastKey = 0;
        } else {
            clearKeyAfterAction = true;
        }
        // Held bits are cleared for both raw device codes and digit codes, so a key mapped on
        // press still releases.
        updateKeyState(p);
    }

    private void updateKeyState(int p) {
        switch (p) {
            case -6:
            case -5:
            case 53:
                // Each mask is 0x1FF with one bit removed; for example 0x1BF drops 0x40 (key 5),
                // and 0xFF drops 0x100 (key 9).
                keyState &= 0x1bf;
                return;
            case -4:
            case 54:
                keyState &= 0x1f7;
                return;
            case -3:
            case 52:
                keyState &= 0x1fb;
                return;
            case -2:
            case 56:
                keyState &= 0x1fd;
                return;
            case -1:
            case 50:
                keyState &= 0x1fe;
                return;
            case 49:
                keyState &= 0x1ef;
                return;
            case 51:
                keyState &= 0x1df;
                return;
            case 55:
                keyState &= 0x17f;
                return;
            case 57:
                keyState &= 0xff;
                break;
            default:
                break;
        }
    }

    /**
     * Consumes lastKey: on the cheat screen it types, otherwise it drives back, free look, weapon
     * switch and menu navigation.
     */
    private final void handleKeyAction() {
        keyHandled = true;
        boolean l = false;
        boolean r = false;
        boolean u = false;
        boolean d = false;
        boolean t = false;
        if (MenuScreen.menuState == 15) {
            MenuScreen.cheatsAllowed = false;
            // Only a real '#' key types "#". The soft key that maps to 35 has softKey set, so it
            // goes back instead.
            if ((lastKey == 35) && (!softKey)) {
                MenuScreen.cheatInput = MenuScreen.cheatInput + "#";
            } else if (!softKey) {
                MenuScreen.cheatInput = MenuScreen.cheatInput + (lastKey - 48);
                clearKeyAfterAction = true;
            }
            // The typed code is discarded when it reaches 4 characters.
            if (MenuScreen.cheatInput.length() >= 4) {
                MenuScreen.cheatInput = "";
            }
        }
        switch (lastKey) {
            case 50:
                u = true;
                break;
            case 52:
                l = true;
                break;
            case 53:
                t = true;
                // Select re-enables cheats that typing on screen 15 disabled above.
                MenuScreen.cheatsAllowed = true;
                break;
            case 54:
                r = true;
                break;
            case 56:
                d = true;
                break;
            default:
                break;
        }
        // '#' is back everywhere except the cheat screen, where only the soft key goes back.
        if (lastKey == 35) {
            if (MenuScreen.menuState != 15) {
                MenuScreen.handleBack();
            } else if (softKey) {
                MenuScreen.handleBack();
            }
        }
        if ((lastKey == 42) && (!MenuScreen.menuActive)) {
            Level.toggleFreeLook();
        }
        if (lastKey == 48) {
            Level.switchWeapon((byte) -1);
        }
        // Directions move the menu here. During play they act through the held-key bits in run
        // instead.
        if (MenuScreen.menuActive) {
            if (u) {
                MenuScreen.selectPrevious();
            }
            if (d) {
                MenuScreen.selectNext();
            }
            if (l) {
                MenuScreen.optionPrevious();
                clearKeyAfterAction = true;
            }
            if (r) {
                MenuScreen.optionNext();
                clearKeyAfterAction = true;
            }
            if (t) {
                MenuScreen.onSelect();
                clearKeyAfterAction = true;
            }
        }
        // lastKey is cleared only when clearKeyAfterAction is set. Otherwise it stays set and acts
        // again on later loop passes while the key is held.
        if (clearKeyAfterAction) {
            lastKey = 0;
            clearKeyAfterAction = false;
        }
    }

    static void releaseSmallFont() {
        if (fonts[1] != null) {
            fonts[1].image = null;
            fonts[1] = null;
        }
    }

    /**
     * A failed load leaves fonts[1] null through releaseSmallFont, so callers must allow for a
     * missing small font.
     */
    static void loadSmallFont() {
        if (fonts[1] == null) {
            try {
                fonts[1] = BitmapFont.load("0", "0");
                fonts[1].color = -1;
            } catch (Exception e) {
                releaseSmallFont();
            }
        }
    }

    /**
     * Splash loop: it redraws every 200 ms while fadeStep counts down from 125 to 102, which is 23
     * steps or about 4.6 s. It then sets 101, and renderFrame blinks the prompt between 100 and
     * 101. A tap or key 5 ends it and drops all splash images.
     */
    private void showSplash() {
        try {
            splashImage = Storage.loadImage("or");
        } catch (Exception e) {
        }
        splashFrames = new Image[4];
        int h = 0;
        try {
            // Any frame that fails to load drops the whole animation, so splashFrames is either all
            // four frames or null.
            for (; h < 4; h++) {
                splashFrames[h] = Storage.loadImage("or_f" + h);
            }
        } catch (Exception e) {
            splashFrames = null;
        }
        try {
            introImage = Storage.loadImage("or_f");
        } catch (Exception e) {
            introImage = null;
        }
        MenuScreen.fadeStep = 125;
        // Earlier input is cleared so that only a new press leaves the splash.
        lastKey = 0;
        touchState = 0;
        while (true) {
            repaint();
            serviceRepaints();

            if ((pointerEventsSupported && touchState == 1) || (lastKey == 53)) {
                introImage = null;
                splashFrames = null;
                splashImage = null;
                return;
            }
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
            if (MenuScreen.fadeStep > 102) {
                MenuScreen.fadeStep--;
                continue;
            }
            if (MenuScreen.fadeStep == 102) {
                MenuScreen.fadeStep = 101;
            }
        }
    }

    static void playSfx(int i) {
        if (!soundOn) return;
        if (sfxEnabled) {
            // Effects wrap into six slots: i = 7 gives 0. Effect 16 is pinned to slot 5, where the
            // formula would give 3.
            int v = (i - 1) % 6;
            if (i == 16) v = 5;
            playSound(v);
        }
    }

    /**
     * The player was hit: a short vibration (when on) and effect 16.
     */
    static void playHurt() {
        NET_Lizard.canvas.vibratePending = true;
        playSfx(16);
    }

    /**
     * Drops held keys and a pending tap, so nothing keeps acting after leaving a level.
     */
    static void resetKeys() {
        keyState = 0;
        lastKey = 0;
        pointerPending = false;
    }

    public static final void playMenuMusic() {
        playMusic(menuTrack, true);
    }

    /**
     * Runs after each frame once the canvas is ready. Release and tap flags therefore last exactly
     * one paint, and a held press outlives at least one frame.
     */
    private static void resetInput() {
        // After a release, the next press starts a new gesture
        if (pointerUpFlag) {
            pointerDownSet = false;
        }
        dragging = false;
        pointerUpFlag = false;
        tapPending = true;
        if (releaseSeen) {
            pointerHeld = false;
        }
    }

    public final void paint(Graphics g) {
        if (notReadyFlag) return;
        // When the canvas size looks swapped against the screen, only the warning is drawn, but
        // input is still reset.
        if (drawOrientationWarning(g, fonts[0])) {
            resetInput();
            return;
        }
        try {
            // Check if buffering is needed.
            if (bufferMode < 0) {
                // Decided on the first paint: a back buffer is used only when isFlyDevice holds
                // and the platform does not double-buffer.
                bufferMode = 0;
                if (isFlyDevice() && (!isDoubleBuffered()))
                    bufferMode = 1;
            }
            // If buffering enabled, then render into buffer.
            if (bufferMode > 0) {
                // The 360x640 buffer and its Graphics are created once and reused.
                if (backBuffer == null) backBuffer = Image.createImage(360, 640);
                if (bufferGraphics == null) bufferGraphics = backBuffer.getGraphics();
                renderFrame(bufferGraphics);
                g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
                return;
            }
            // Otherwise render directly.
            renderFrame(g);
        } catch (Exception e) {
        }
    }

    private void renderFrame(Graphics g) {
        try {
            // Sound.draw can take over the whole frame; otherwise the stage overlay, the intro,
            // the menu or the game is drawn, in that priority.
            if (!Sound.draw(g)) {
                if (stage > 0) {
                    if (stage == 1) {
                        g.setColor(0);
                        g.fillRect(0, 0, 360, 640);
                        String[] wrp = Storage.wrapText(texts[29], fonts[0], 360, true);
                        int lineHeight = fonts[0].getHeight();
                        // Text is centred about centerY and offset by centerX: four 20 px lines
                        // give 180 + (320 - 80) / 2 = 300.
                        int top = centerX + (centerY - wrp.length * lineHeight >> 1);
                        for (int t = 0; t < wrp.length; ++t) {
                            fonts[0].drawString(g, wrp[t], 360 - fonts[0].stringWidth(wrp[t]) >> 1, top + t * lineHeight);
                        }
                        fonts[0].drawString(g, texts[13], 360 - fonts[0].stringWidth(texts[13]) >> 1, 640 - fonts[0].getHeight() >> 1);
                    } else if (stage != 3) {
                        String str = Storage.instance.getText("se");
                        String[] wrp = Storage.wrapText(str, fonts[0], 360, true);
                        int lineHeight = fonts[0].getHeight();
                        int top = 640 - wrp.length * lineHeight >> 1;
                        g.setColor(0);
                        g.fillRect(0, 0, 360, 640);
                        for (int t = 0; t < wrp.length; ++t) {
                            fonts[0].drawString(g, wrp[t], 360 - fonts[0].stringWidth(wrp[t]) >> 1, top + lineHeight * t);
                        }
                    } else {
                        g.setColor(0);
                        g.fillRect(0, 0, 360, 640);
                    }
                } else if (introShowing) {
                    // fadeStep at 100 or more is the splash phase set by showSplash; below 100 it
                    // is the loading percentage.
                    if (MenuScreen.fadeStep >= 100) {
                        int slide = 0;
                        // slide runs from 20 down to 0 as fadeStep drops from 125 to 105. At 20
                        // the image y is 640 - (h + 5) + (h - 5) = 630, low on the screen; at 0 it
                        // is 640 - (h + 5).
                        if (MenuScreen.fadeStep > 105)
                            slide = MenuScreen.fadeStep - 105;

                        if (splashImage != null) {
                            if (splashImage != null) {
                                g.drawImage(splashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                            } else {
                                // Fill the screen in black.
                                g.setColor(0);
                                g.fillRect(0, 0, 360, 640);
                            }

                            if (MenuScreen.fadeStep == 100) {
                                // The prompt text index depends on whether touch is available: 49
                                // for keys, 61 for touch.
                                int v = !pointerEventsSupported ? 49 : 61;
                                fonts[0].drawString(g, texts[v], 360 - fonts[0].stringWidth(texts[v]) >> 1,
                                        640 - fonts[0].getHeight() >> 1);
                            }

                            g.setClip(0, 0, 360, 640);
                            // blink the prompt
                            if (MenuScreen.fadeStep == 100)
                                MenuScreen.fadeStep = 101;
                            else if (MenuScreen.fadeStep == 101)
                                MenuScreen.fadeStep = 100;

                            // When fadeStep is 102 or more the image is drawn before the animation
                            // frames, and below 102 after them, so the frames change layer once
                            // the prompt appears.
                            if (MenuScreen.fadeStep >= 102)
                                g.drawImage(introImage, 360 - introImage.getWidth() >> 1,
                                        640 - (introImage.getHeight() + 5) + slide * (introImage.getHeight() - 5) / 20, 20);

                            if (++fadeLevel >= 4)
                                fadeLevel = 0;

                            if (splashFrames != null)
                                g.drawImage(splashFrames[fadeLevel], 360 - splashFrames[fadeLevel].getWidth() >> 1,
                                        640 - splashFrames[fadeLevel].getHeight(), 20);

                            if (MenuScreen.fadeStep < 102)
                                g.drawImage(introImage, 360 - introImage.getWidth() >> 1,
                                        640 - (introImage.getHeight() + 5) + slide * (introImage.getHeight() - 5) / 20, 20);
                        }
                    } else if (splashImage == null) {
                        // loading bar
                        int y = 610 + (30 - MenuScreen.layout[7][3] >> 1);
                        // Loading bar with slot width taken from sprite 7. With a 10 px sprite
                        // there are 27 slots; at 50 % 13 are filled and every other one is drawn
                        // (h = 0, 2, ..., 12, seven sprites).
                        int slots = 270 / MenuScreen.layout[7][2];
                        g.setColor(8216655);
                        g.fillRect(45, 624, 270, 1);
                        int filled = slots * MenuScreen.fadeStep / 100;
                        for (int h = 0; h < filled; h++) {
                            if ((h & 1) == 0)
                                MenuScreen.drawLayoutSprite(g, 7, 45 + h * MenuScreen.layout[7][2], y);
                        }
                    } else {
                        g.setColor(0);
                        g.fillRect(0, 0, 360, 640);
                        // The logo is centred in the upper half and drawn once; nulling it means
                        // later paints show the loading bar.
                        g.drawImage(splashImage, 360 - splashImage.getWidth() >> 1, 320 - splashImage.getHeight() >> 1, 20);
                        splashImage = null;
                    }
                } else if (MenuScreen.menuActive) {
                    drawBars(g, false);
                    if (gameMode == 16 && screenCapture) {
                        // The scene buffer is 360 wide and is drawn at y 30 with 578 rows, exactly
                        // filling the space between the 30 px top bar and y 608.
                        g.drawRGB(Level.renderSurface, 0, 360, 0, 30, 360, 578, false);
                        screenCapture = false;
                    } else if (MenuScreen.menuState == 10) {
                        if (MenuScreen.quitRequested) {
                            MenuScreen.quitRequested = false;
                        }
                    } else if (MenuScreen.menuState != 2 && MenuScreen.menuState != 6 && MenuScreen.menuState != 7
                            && MenuScreen.menuState != 17) {
                        if (levelLoaded && gameMode == 0) {
                            if (!MenuScreen.listMode && MenuScreen.menuState < 18) {
                                // The selected row is dimmed in scene coordinates, hence the -30
                                // for the top bar.
                                Level.dimRows(MenuScreen.listTop + (MenuScreen.selectedIndex - MenuScreen.scrollOffset) * MenuScreen.rowHeight - 30,
                                        MenuScreen.rowHeight);
                            }
                            g.drawRGB(Level.renderSurface, 0, 360, 0, 30, 360, 578, false);
                            g.drawImage(introImage, 360 - introImage.getWidth() >> 1, 625 - (introImage.getHeight() >> 1), 20);
                        } else if (!MenuScreen.backEnabled) {
                            g.setClip(0, 0, 360, 640);
                            g.setColor(0);
                            g.fillRect(0, 0, 360, 640);
                        }
                    } else {
                        g.drawRGB(Level.renderSurface, 0, 360, 0, 30, 360, 578, false);
                    }
                    MenuScreen.paint(g);
                } else {
                    g.drawRGB(Level.renderSurface, 0, 360, 0, 30, 360, 578, false);
                    if (MenuScreen.showTimer) {
                        fonts[0].drawString(g, "" + lastFrameMillis, 0, 30);
                        fonts[0].drawString(g, "" + Level.objectCount, 0, 60);
                    }
                    if (Level.reloadTimer != 0) {
                        g.setColor(16777215);
                        // Reload progress bar starting at x = centerX / 2: timer 20 gives 180 * 1
                        // / 20 = 9 px, and timer 1 gives the full 180 px.
                        g.fillRect(centerX >> 1, 602, centerX * (20 - Level.reloadTimer + 1) / 20, 4);
                        g.drawRect((centerX >> 1) - 2, 600, centerX + 3, 7);
                    }
                    if (fadeLevel != 0) {
                        drawLetterbox(g);
                    }
                    if (Dialog.visible) {
                        drawBars(g, true);
                        MenuScreen.drawDialog(g, false);
                    } else if (gameMode != 0) {
                        drawHud(g);
                    }
                    TouchState.tappedTime = 0;
                }
            }
        } catch (Exception e) {
        }
        resetInput();
    }

    private static void playSound(int i) {
        if (!soundOn) return;
        if (!sfxEnabled) return;
        if (hidden) return;
        // Players are created lazily on the first effect. hidden blocks playback while the canvas
        // is off screen.
        if (MusicPlayer.players == null) {
            MusicPlayer.init();
            if (MusicPlayer.instance == null) MusicPlayer.createInstance();
        }
        MusicPlayer.playTrack(i);
    }

    protected final void pointerDragged(int x, int y) {
        handlePointer(x, y, false, false, true);
        pointerX = x;
        pointerY = y;
        // offset for coordinates reported above the screen
        if (y < 0 && dragOffsetY == 0) {
            dragOffsetY = pointerY;
        }
        pointerY -= dragOffsetY;
    }

    protected final void pointerPressed(int x, int y) {
        touchState = 1;
        listScrolling = false;
        // A new position is taken only after the previous press was consumed, so a quick second
        // tap cannot overwrite an unprocessed one.
        handlePointer(x, y, true, false, false);
        if (!pointerPending) {
            pointerY = y;
            if (y < 0 && dragOffsetY == 0) {
                dragOffsetY = pointerY;
            }
            pointerY -= dragOffsetY;
            pointerX = x;
            pointerPending = true;
            releaseHandled = false;
        }
    }

    protected final void pointerReleased(int x, int y) {
        handlePointer(x, y, false, true, false);
        if (!releaseHandled) {
            pointerX = x;
            pointerY = y;
            if (y < 0 && dragOffsetY == 0) {
                dragOffsetY = pointerY;
            }
            pointerY -= dragOffsetY;
            releaseHandled = true;
            // In play, list mode and the text page, the release ends the press. In other menus
            // pointerPending stays set, so the loop still processes the tap as a selection.
            if (!MenuScreen.menuActive || MenuScreen.listMode || MenuScreen.menuState == 10) {
                pointerPending = false;
            }
        }
        showCursor = false;
        listScrolling = false;
    }

    private static void checkPendingBack() {
        if (backKeyCount < 2) return;
        backKeyCount = 0;
        // Non-short-circuit operators give (gameMode == 0 and canSelect) or backEnabled. In that
        // case menu music restarts; otherwise effect (gameMode - 1) % 5 plays, for example 1 for
        // mode 7.
        boolean confirm = gameMode == 0 & canSelect | MenuScreen.backEnabled;

        try {
            if (confirm) {
                playMusic(menuTrack, true);
                return;
            }
            if (sfxEnabled) {
                playSound((gameMode - 1) % 5);
            }
        } catch (Exception e) {
        }
    }

    private final boolean drawOrientationWarning(Graphics g, BitmapFont f) {
        try {
            // Get current screen size.
            int width = getWidth();
            int height = getHeight();
            // Only landscape-like sizes get the warning.
            if (!((Math.abs(getScreenWidth() - height) < Math.abs(getScreenWidth() - width))
                    && (Math.abs(getScreenHeight() - width) < Math.abs(getScreenHeight() - height)))) {
                return false;
            }
            int xMax = getScreenWidth();
            int yMax = getScreenHeight();

            if ((wrappedLines == null) || (wrappedLines.length <= 0)) {
                try {
                    // The localized text is wrapped to three quarters of the width; if it is
                    // missing, the built-in English sentence is used.
                    wrappedLines = Storage.wrapText(Storage.instance.getText("rot_scr_err"), f, xMax * 3 >> 2, true);
                } catch (Exception e) {
                }
            }
            if ((wrappedLines == null) || (wrappedLines.length <= 0)) {
                try {
                    wrappedLines = Storage.wrapText("This screen orientation is not supported.  Please adjust your screen position to continue.",
                            f, xMax * 3 >> 2, true);
                } catch (Exception e) {
                }
            }
            // Clear the screen.
            g.setClip(0, 0, xMax, yMax);
            g.setColor(0);
            g.fillRect(0, 0, xMax, yMax);
            // Display instructions.
            if (wrappedLines != null) {
                // Lines are spaced two font heights apart. The block is centred using the visible
                // height of the last line (height minus descent) instead of its full slot.
                int lineHeight = f.getHeight() << 1;
                int ypos = yMax - (lineHeight * wrappedLines.length - (lineHeight - (f.getHeight() - f.descent))) >> 1;
                for (int i = 0; i < wrappedLines.length; i++) {
                    int xpos = xMax - f.stringWidth(wrappedLines[i]) >> 1;
                    f.drawString(g, wrappedLines[i], xpos, ypos);
                    ypos += lineHeight;
                }
                return true;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Compares squared distances, so no square root is needed. The result is 1 inside or on the
     * circle and -1 outside: an offset of (3, 4) with r 5 gives 25 ≤ 25, inside.
     */
    private static int isWithinRadius(int x, int y, int r) {
        int dx = x - pointerX;
        int dy = y - pointerY;
        if ((dx * dx) + (dy * dy) > (r * r))
            return -1;
        return 1;
    }

    public final void run() {
        notReadyFlag = false;
        String textData = Storage.instance.getText("tm");
        (fonts = new BitmapFont[2])[0] = BitmapFont.createDefault();
        fonts[0].color = -1;
        try {
            fonts[1] = BitmapFont.load("0", "0");
            fonts[1].color = -1;
        } catch (Exception e) {
            releaseSmallFont();
        }
        // Splits the "tm" resource into the texts array used by index throughout the menus.
        texts = Storage.wrapText(textData, fonts[0], 0, false);
        MenuScreen.canvas = this;
        MenuScreen.lineHeight = (MenuScreen.fonts = fonts)[0].getHeight();
        Sound.init(this);
        autoAdvance = Sound.configure(autoAdvance);
        // Sound can refuse to run the game, in which case the app shuts down before any assets
        // load.
        if (Sound.shouldExit()) {
            NET_Lizard.shutdown();
            return;
        }
        Sound.pointerSupported = checkPointerSupport();

        // soft key regions
        hitBoxes[20][0] = 0;
        hitBoxes[20][1] = 580;
        hitBoxes[20][2] = 180;
        hitBoxes[20][3] = 60;
        hitBoxes[21][0] = 180;
        hitBoxes[21][1] = 580;
        hitBoxes[21][2] = 180;
        hitBoxes[21][3] = 60;

        MenuScreen.loadLayout();
        MenuScreen.loadSprites();
        try {
            // The logo is required: without it running is cleared, the main loop is skipped and
            // the app shuts down.
            splashImage = Storage.loadImage("lz");
        } catch (Exception e) {
            running = false;
        }
        repaint();
        serviceRepaints();

        // Pre-decrement runs the body 10 times, raising fadeStep by 100 in total over about 2 s
        // while the logo and then the loading bar are shown.
        for (int steps = 11; --steps > 0; ) {
            repaint();
            serviceRepaints();
            MenuScreen.fadeStep += 10;
            try {
                Thread.sleep(200L);
            } catch (Exception e) {
            }
        }
        splashImage = null;
        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }

        MenuScreen.loadSplash();
        try {
            // The menu background level exists only if the "lvl0" resource can be read; it is then
            // started as level 0 behind the menu.
            levelLoaded = Storage.instance.readResource("lvl0", -1) != null;
        } catch (Exception e) {
            levelLoaded = false;
        }
        introShowing = true;
        Level.loadState(false, true);
        if (levelLoaded) Level.startLevel(0);
        introShowing = true;

        checkPointerSupport();

        if (pointerEventsSupported) {
            menuImages = new Image[8];
            // Slot 7 stays empty, and any image that fails to load stays null.
            for (int i = 0; i < 7; i++) {
                try {
                    menuImages[i] = Storage.loadImage("mm" + i);
                } catch (Exception e) {
                }
            }
            // Set hot spots
            try {
                int padX = 360 - menuImages[0].getWidth() >> 1;
                int padY = 640 - menuImages[0].getHeight() - 15;
                hitBoxes[10][0] = (short) (padX - 10);
                hitBoxes[10][1] = (short) (padY - 10);
                hitBoxes[10][2] = (short) (menuImages[0].getWidth() + 20);
                hitBoxes[10][3] = (short) (menuImages[0].getHeight() + 20);
                hitBoxes[11][0] = 284;
                hitBoxes[11][1] = 0;
                hitBoxes[11][2] = 76;
                hitBoxes[11][3] = 60;
                hitBoxes[12][0] = 0;
                hitBoxes[12][1] = 0;
                hitBoxes[12][2] = 30;
                hitBoxes[12][3] = 30;
                int arrowY = padY + (menuImages[0].getHeight() >> 1) - (menuImages[4].getHeight() >> 1);
                hitBoxes[13][0] = (short) (padX - menuImages[3].getWidth() - 20);
                hitBoxes[13][1] = (short) arrowY;
                hitBoxes[13][2] = (short) menuImages[3].getWidth();
                hitBoxes[13][3] = (short) menuImages[3].getHeight();
                hitBoxes[14][0] = (short) (padX + menuImages[0].getWidth() + 20);
                hitBoxes[14][1] = (short) arrowY;
                hitBoxes[14][2] = (short) menuImages[4].getWidth();
                hitBoxes[14][3] = (short) menuImages[4].getHeight();
            } catch (Exception e) {
                pointerEventsSupported = false;
            }
        }
        showSplash();
        try {
            // Image drawn under the menu when the background level is shown; without it running is
            // cleared and the loop is skipped.
            introImage = Storage.loadImage("nl");
        } catch (Exception e) {
            running = false;
        }
        idle = true;
        MenuScreen.menuActive = true;
        introShowing = false;
        lastKey = 0;

        while (running) {
            // With autoAdvance on, Sound.poll can start the selected level without input; the same
            // condition as in checkPendingBack is passed in.
            if (autoAdvance && Sound.poll(gameMode == 0 & canSelect | MenuScreen.backEnabled)) {
                if (gameMode != 0) MenuScreen.startLevel();
                MenuScreen.previousState = -1;
                canSelect = true;
            }

            // While Sound is busy only repaints happen, about every 7 ms, and game input is not
            // processed.
            if (Sound.isBusy()) {
                repaint();
                serviceRepaints();
                try {
                    Thread.sleep(7L);
                } catch (Exception ex) {
                }
                continue;
            }
            try {
                Thread.sleep(7L);
            } catch (Exception ex) {
            }
            // held keys act only while playing
            if ((keyState != 0) && (!MenuScreen.menuActive) && (!Dialog.visible) && (Level.actors != null)
                    && (!Level.actors[0].dead)) {
                // Keys 2 and 8 face the player in normal view and pitch the camera in free look.
                // Keys 4 and 6 turn by stepSize + 2, keys 1 and 3 by stepSize + 1.
                if ((keyState & 1) != 0) {
                    if (!Level.cameraFree)
                        Level.faceWest();
                    else
                        Level.pitchUp(stepSize);
                }
                if ((keyState & 2) != 0) {
                    if (!Level.cameraFree)
                        Level.faceNorth();
                    else
                        Level.pitchDown(stepSize);
                }
                if ((keyState & 4) != 0) {
                    Level.turnLeft((byte) (stepSize + 2));
                }
                if ((keyState & 8) != 0) {
                    Level.turnRight((byte) (stepSize + 2));
                }
                if ((keyState & 0x10) != 0) {
                    Level.turnLeft((byte) (stepSize + 1));
                }
                if ((keyState & 0x20) != 0) {
                    Level.turnRight((byte) (stepSize + 1));
                }
                if ((keyState & 0x40) != 0) {
                    Level.fireWeapon();
                }
                if ((keyState & 0x80) != 0) {
                    Level.prevWeapon();
                }
                if ((keyState & 0x100) != 0) {
                    Level.switchWeapon((byte) -1);
                }
            }
            // The labeled block lets one consumed tap skip the remaining touch checks for this
            // pass.
            touch: {
                if (!MenuScreen.menuActive && pointerPending && pointerEventsSupported) {
                    if (Dialog.visible) {
                        Dialog.next();
                        break touch;
                    }
                    boolean prevPressed = false;
                    boolean nextPressed = false;
                    if (isInHitBox(13)) {
                        Level.prevWeapon();
                        prevPressed = true;
                    }
                    if (isInHitBox(14)) {
                        Level.switchWeapon((byte) -1);
                        nextPressed = true;
                    }
                    if (isInHitBox(10)) {
                        // halfW and halfH add 20 px to half the box size, but the centre subtracts
                        // it again, so the centre is the box centre. For a pad 100 px wide at x
                        // 130, box 10 starts at 120 with width 120, halfW is 80 and the centre is
                        // 180.
                        int halfW = (hitBoxes[10][2] >> 1) + 20;
                        int halfH = (hitBoxes[10][3] >> 1) + 20;
                        int padCenterX = hitBoxes[10][0] + halfW - 20;
                        int padCenterY = hitBoxes[10][1] + halfH - 20;
                        // outside the pad's center: direction, inside: fire
                        if (isWithinRadius(padCenterX, padCenterY, menuImages[0].getWidth() / 5) == -1) {
                            boolean left = false;
                            boolean right = false;
                            boolean up = false;
                            boolean down = false;
                            int radius = menuImages[0].getWidth() >> 1;
                            if (isWithinRadius(padCenterX, padCenterY - halfH, radius + 10) >= 0) up = true;
                            if (isWithinRadius(padCenterX, padCenterY + halfH, radius + 10) >= 0) down = true;
                            if (isWithinRadius(padCenterX + halfW, padCenterY, radius + 10) >= 0) right = true;
                            if (isWithinRadius(padCenterX - halfW, padCenterY, radius + 10) >= 0) left = true;
                            if (up) {
                                Level.faceWest();
                            }
                            if (down) {
                                Level.faceNorth();
                            }
                            if (right) {
                                Level.turnRight(!down && !up ? 2 : 1);
                            }
                            if (left) {
                                Level.turnLeft(!down && !up ? 2 : 1);
                            }
                        } else {
                            Level.fireWeapon();
                        }
                        showCursor = true;
                    } else if (!prevPressed && !nextPressed) {
                        // Away from the pad and the side images, the screen's left, middle and
                        // right columns (boxes 15 to 17) turn left, face and turn right.
                        if (isInHitBox(15)) Level.turnLeft(2);
                        if (isInHitBox(16)) Level.faceWest();
                        if (isInHitBox(17)) Level.turnRight(2);
                    }
                    // A tap in the top-middle strip or in box 18 queues key 48, so the weapon
                    // switch goes through handleKeyAction.
                    boolean menuBut = pointerX > 120 && pointerX < 240 && pointerY > 0 && pointerY < 30;
                    if (menuBut || isInHitBox(18)) {
                        lastKey = 48;
                        pendingAltAction = false;
                        pendingAction = true;
                        pointerPending = false;
                    }
                    if (isInHitBox(11)) {
                        if (MenuScreen.menuState != 15) {
                            MenuScreen.handleBack();
                        } else if (softKey) {
                            MenuScreen.handleBack();
                        }
                        pointerPending = false;
                    }
                }
                // List screens scroll by drag; box 20 selects and box 21 goes back, directly on
                // the cheat screen and through a queued '#' elsewhere.
                if (MenuScreen.listMode) {
                    scrollDialog();
                    if (isInHitBox(20)) {
                        lastKey = 53;
                        pendingAltAction = true;
                        pendingAction = false;
                        clearKeyAfterAction = true;
                        pointerPending = false;
                    } else if (isInHitBox(21)) {
                        if (MenuScreen.menuState == 15) {
                            MenuScreen.handleBack();
                        } else {
                            lastKey = 35;
                            pendingAction = true;
                            pendingAltAction = false;
                            clearKeyAfterAction = true;
                        }
                        pointerPending = false;
                    }
                } else {
                    scrollTextList();
                    if (MenuScreen.menuActive || Dialog.visible) {
                        if (pointerPending) {
                            // A tap inside the message frame: it resumes play after a message,
                            // advances a dialog, or on the text page leaves the level in mode 17
                            // and otherwise opens the dialog. Opening the dialog flips idle and
                            // menuActive, which are both true here, to false.
                            if ((pointerX > MenuScreen.frameX)
                                    && (pointerX < (MenuScreen.frameX + MenuScreen.frameWidth))
                                    && (pointerY > MenuScreen.frameY)
                                    && (pointerY < (MenuScreen.frameY + MenuScreen.panelHeight))) {
                                if (Level.messageShown) {
                                    MenuScreen.menuState = 2;
                                    Level.messageShown = false;
                                    idle = false;
                                    MenuScreen.menuActive = false;
                                    break touch;
                                }
                                if (Dialog.visible) {
                                    Dialog.next();
                                    break touch;
                                }
                                if (MenuScreen.menuState == 10) {
                                    if (gameMode == 17) {
                                        Level.leaveLevel();
                                        break touch;
                                    }
                                    Dialog.visible = true;
                                    MenuScreen.menuState = 2;
                                    idle = !idle;
                                    MenuScreen.menuActive = !MenuScreen.menuActive;
                                    Level.refresh();
                                    pointerPending = false;
                                    break touch;
                                }
                            }
                            if (MenuScreen.menuState == 18) {
                                handleKeyboardTap();
                            }
                            // A tap on box 20 or on a menu row queues select, and a tap on box 21
                            // queues back. keyHandled is cleared so the following release defers
                            // clearing lastKey.
                            if (isInHitBox(20) || touchedHotSpot()) {
                                lastKey = 53;
                                pendingAltAction = true;
                                pendingAction = false;
                                keyHandled = false;
                            }
                            if (isInHitBox(21)) {
                                lastKey = 35;
                                pendingAction = true;
                                pendingAltAction = false;
                                keyHandled = false;
                            }
                            pointerPending = false;
                        }
                        if (releaseHandled) {
                            releaseHandled = false;
                        }
                    }
                }
            }
            // With no key pending, autoAdvance can skip the frame while Sound is waiting.
            if (lastKey != 0) {
                if (pendingAction || pendingAltAction) {
                    handleKeyAction();
                    pendingAction = false;
                }
            } else {
                repeatStep = 0;
                if (autoAdvance && Sound.isWaiting()) {
                    continue;
                }
            }
            MenuScreen.rebuildMenu();
            tick();
            // The weapon icon is cleared every frame, so it is drawn only in frames where
            // something sets it again.
            Level.iconVisible = false;
        }
        MusicPlayer.stop();
        Level.unload(true, true);
        NET_Lizard.shutdown();
    }

    public final void showNotify() {
        super.showNotify();
        hidden = false;
        // Completes the hide-then-show pair, so checkPendingBack acts on the next input.
        if (backKeyCount == 1) backKeyCount++;
        try {
            repaint();
            serviceRepaints();
        } catch (Exception e) {
        }
    }

    /**
     * Plays level music. Outside game modes, indices below menuTrack are ignored; without
     * force, indices at or above it are ignored. The first call that needs players shows stage 1
     * and waits 3 s while they are created.
     */
    private static void playMusic(int i, boolean force) {
        if ((gameMode <= 0) && (i < menuTrack)) return;
        if (!force && (i >= menuTrack)) return;
        if (soundOn) {
            if (MusicPlayer.players == null) {
                // show the loading message while the players are created
                stage = 1;
                NET_Lizard.canvas.repaint();
                NET_Lizard.canvas.serviceRepaints();
                MusicPlayer.init();
                try {
                    Thread.sleep(3000L);
                } catch (Exception ex) {
                }
            }
            // repeatTrack is 0 when sfxEnabled is on and -1 when it is off.
            if (sfxEnabled) {
                MusicPlayer.repeatTrack = 0;
            } else {
                MusicPlayer.repeatTrack = -1;
            }
            // A forced call always plays the menu track, whatever index was passed.
            if (force) {
                i = menuTrack;
            }
            MusicPlayer.play(i);
            // Clears the loading message shown while players were created.
            stage = -1;
        }
    }

    public static void stopSounds() {
        MusicPlayer.stopAll();
    }

    static final void playLevelTrack(int i) {
        // Traced with playMusic's guards, a track actually starts only when sfxEnabled is off, i
        // is not 0 or 6, i is below menuTrack, gameMode is above 0 and soundOn is on.
        if (i != 0 && i != 6) {
            if (!sfxEnabled || i == 0 || i >= menuTrack) {
                playMusic(i, false);
            }
        }
    }

    private boolean isFlyDevice() {
        // Checked once and cached as 0 or 1. The result comes from a character-by-character
        // substring search for the needle in the fixed platform string.
        if (flyDeviceState < 0) {
            flyDeviceState = 0;
            String needle = "Fly";
            String platform = "Nokia_S60.5_360x640_Touch";
            boolean found = false;
            if (platform.length() >= needle.length()) {
                for (int pos = 0, matched = 0; pos < platform.length() && matched < needle.length(); ++pos) {
                    if (platform.charAt(pos) != needle.charAt(matched)) {
                        matched = 0;
                    } else {
                        matched++;
                        if (matched >= needle.length()) {
                            found = true;
                            break;
                        }
                    }
                }
            }
            if (found) {
                flyDeviceState = 1;
            }
        }

        return (flyDeviceState > 0);
    }

    /**
     * Only x is checked against 0..width; the y range is [top, top + height). A press must still
     * be held.
     */
    static final boolean isPressedIn(int top, int width, int height) {
        if (!pointerHeld) return false;
        else if (pointerDownX < 0) return false;
        else if (pointerDownX >= width) return false;
        else if (pointerDownY < top) return false;
        else if (pointerDownY >= (top + height)) return false;
        return true;
    }

    /**
     * A tap means: a release in this frame, press and latest position both inside the box, at most
     * 10 px of movement on each axis, and at most 410 ms held. Pressing at (100, 100) and ending
     * at (108, 95) after 300 ms counts.
     */
    static final boolean wasTappedIn(int x, int y, int w, int h) {
        // Check if a release has occurred.
        if (pointerUpFlag) {
            // The initial press must be in the region.
            if ((dragStartX >= x) && (dragStartX < (x + w))) {
                if ((dragStartY >= y) && (dragStartY < (y + h))) {
                    // The final pointer position must be in the region.
                    if ((pointerDownX >= x) && (pointerDownX < (x + w))) {
                        if ((pointerDownY >= y) && (pointerDownY < (y + h))) {
                            // Check if drag distance is small enough
                            if (Math.abs(pointerDownX - dragStartX) <= 10) {
                                if (Math.abs(pointerDownY - dragStartY) <= 10) {
                                    // Check if press duration is short enough
                                    if (releaseMillis - dragStartMillis <= 410L) {
                                        return true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    static final boolean isPressStartIn(int x, int y, int w, int h) {
        if (pointerHeld && dragging && dragStartX >= x && dragStartX < x + w && dragStartY >= y && dragStartY < y + h) {
            return true;
        }
        return false;
    }

    private boolean checkPointerSupport() {
        pointerEventsSupported = true;
        // hasPointerEvents may be missing on some devices
        try {
            try {
                // hasPointerEvents is a standard Canvas method. The outer Throwable catch also
                // covers errors such as a missing method.
                return pointerEventsSupported = hasPointerEvents();
            } catch (Exception e) {
                pointerEventsSupported = false;
                return false;
            }
        } catch (Throwable t) {
            pointerEventsSupported = false;
            return false;
        }
    }

    private static final void handlePointer(int X, int Y, boolean ph, boolean pr, boolean dr) {
        if ((ph) || (dr)) {
            // Treat the first event of a gesture as a press.
            if (!pointerDownSet) ph = true;
            pointerDownSet = true;
            // Store the pointer position.
            pointerDownX = X;
            // Keep the position inside the screen.
            if ((pointerDownY = Y + pointerOffsetY) < 0) {
                pointerOffsetY -= pointerDownY;
                pointerDownY = Y + pointerOffsetY;
            }
            try {
                if (pointerDownY > 639) {
                    pointerOffsetY -= (pointerDownY - 639);
                    pointerDownY = Y + pointerOffsetY;
                }
            } catch (Exception ex) {
            }
            if (ph) {
                pointerHeld = true;
                tapPending = false;
                releaseSeen = false;
                dragging = true;
            }
            if (ph) {
                // Set the start of any drag.
                dragStartX = pointerDownX;
                dragStartY = pointerDownY;
                dragStartMillis = System.currentTimeMillis();
            }
            // Any press or drag may restart music after the app returns to the screen.
            checkPendingBack();
        }
        if (pr) {
            pointerUpFlag = true;
            // Capture time of release.
            releaseMillis = System.currentTimeMillis();
            // If a paint has already seen the press, the release drops the hold at once. Otherwise
            // releaseSeen leaves that to the next resetInput.
            if (tapPending) {
                pointerHeld = false;
                return;
            }
            releaseSeen = true;
        }
    }

    /**
     * Drag-scrolls the text page on screen 10. Every 8 pixels of drag moves one line, and the
     * index is clamped to 0..length - visible lines. The first call after a press only records the
     * start point.
     */
    private static void scrollTextList() {
        if (MenuScreen.menuState == 10) {
            String[] lines = Level.messages[MenuScreen.mode];
            int totalItems = lines.length;
            int count = lines.length;
            int itemHeight = MenuScreen.lineHeight;
            // nothing to scroll if the text fits
            if (totalItems * itemHeight <= 160) return;
            // The page window is 160 px. With 20 px lines, 8 lines fit, so 20 lines allow offsets
            // 0..12, and a 40 px downward drag moves the offset back by 5.
            int itemsOnScreen = 160 / itemHeight;
            if (MenuScreen.scrollOffset + itemsOnScreen >= lines.length)
                MenuScreen.scrollOffset = lines.length - itemsOnScreen;
            if (!listScrolling) {
                listDragStartY = pointerY;
                listScrolling = true;
                scrollStartIndex = MenuScreen.scrollOffset;
                return;
            }
            int slots = (pointerY - listDragStartY) / 8;
            MenuScreen.scrollOffset = scrollStartIndex - slots;
            if (MenuScreen.scrollOffset + itemsOnScreen >= count)
                MenuScreen.scrollOffset = count - itemsOnScreen;
            if (MenuScreen.scrollOffset < 0)
                MenuScreen.scrollOffset = 0;
        }
    }

    private static void scrollDialog() {
        if (MenuScreen.listMode && pointerPending) {
            if (!listScrolling) {
                listDragStartY = pointerY;
                listScrolling = true;
                scrollStartIndex = MenuScreen.scrollOffset;
                return;
            }
            int slots = (pointerY - listDragStartY) / 8;
            MenuScreen.scrollOffset = scrollStartIndex - slots;
            // The upper clamp comes before the lower one, so a list shorter than visibleRows ends
            // at offset 0.
            if (MenuScreen.scrollOffset + MenuScreen.visibleRows >= MenuScreen.itemCount) {
                MenuScreen.scrollOffset = MenuScreen.itemCount - MenuScreen.visibleRows;
            }
            if (MenuScreen.scrollOffset < 0) {
                MenuScreen.scrollOffset = 0;
            }
        }
    }

    // Picks a character from the on-screen keyboard grid.
    private static void handleKeyboardTap() {
        int KEYBOARD_COLUMNS = 6;
        int KEYBOARD_ROWS = 5;
        BitmapFont f = MenuScreen.fonts[0];
        char ch = 'a';
        int rowHeight = f.getHeight() << 1;
        int top = centerY - (rowHeight * KEYBOARD_ROWS >> 1);

        for (int row = 0; row < KEYBOARD_ROWS; row++) {
            for (int column = 0; column < KEYBOARD_COLUMNS; column++) {
                char shown = ch;
                if (ch == '~') shown = '\u0082';
                if (ch == '{') shown = '_';
                if (ch == '|') shown = '(';
                if (ch == '}') shown = ')';
                int x = 45 + column * 45;
                int baseline = top + rowHeight * row + rowHeight;
                int w = f.charWidth(shown);
                int h = f.getHeight();
                int y = baseline - h;
                // The hit area is the glyph itself, char width by font height, sitting on the
                // row's baseline. Each cell starts at x 45 + column * 45.
                if ((pointerX < (x + w)) && (pointerX > x)
                        && (pointerY < (y + h)) && (pointerY > y)) {
                    MenuScreen.selectedIndex = row * KEYBOARD_COLUMNS + column;
                    MenuScreen.onSelect();
                    return;
                }
                ch++;
            }
        }
    }

    static final void vibrate() {
        // Does nothing when vibration is off, and any failure from MusicPlayer.vibrateShort is
        // ignored.
        if (vibrationOn) {
            try {
                MusicPlayer.vibrateShort();
            } catch (Exception ex) {
            }
        }
    }
}
