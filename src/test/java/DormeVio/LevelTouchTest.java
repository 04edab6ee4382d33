package DormeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Level 1 by touch: the menus by taps, then walking, turning, firing and changing weapons on the
 * touch pad, message panels tapped away, and the way through the portals to the exit.
 */
public class LevelTouchTest {
    static void tap(int x, int y) throws InterruptedException {
        NET_Lizard.canvas.pointerPressed(x, y);
        Thread.sleep(120);
        NET_Lizard.canvas.pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** Taps a row of the menu on show until the menu leaves state from. */
    static void tapRow(int row) throws InterruptedException {
        int from = MenuScreen.menuState;
        for (int i = 0; i < 10 && MenuScreen.menuState == from; i++) {
            tap(180, MenuScreen.listTop + (row - MenuScreen.scrollOffset) * MenuScreen.rowHeight + (MenuScreen.rowHeight >> 1));
            Thread.sleep(200);
        }
    }

    /** The pad drawn over the game: held points for moving, turning and firing, the arrows beside it. */
    static class Touch extends LevelPlayTest.Pad {
        final int cx, cy, w, h, arrowX, arrowY;

        Touch() {
            Image pad = Storage.loadImage("mm0");
            Image arrow = Storage.loadImage("mm3");
            w = pad.getWidth();
            h = pad.getHeight();
            cx = 180;
            cy = 640 - h - 15 + (h >> 1);
            arrowX = (360 - w >> 1) + w + 20 + (arrow.getWidth() >> 1);
            arrowY = cy;
        }

        int[] at(int what) {
            int x = what == LevelPlayTest.LEFT ? cx - (w >> 1) + 10 : what == LevelPlayTest.RIGHT ? cx + (w >> 1) - 10 : cx;
            return new int[] {x, what == LevelPlayTest.FORWARD ? cy - (h >> 1) + 12 : cy};
        }

        void press(int what) {
            if (what != 0) NET_Lizard.canvas.pointerPressed(at(what)[0], at(what)[1]);
        }

        void release(int what) {
            if (what != 0) NET_Lizard.canvas.pointerReleased(at(what)[0], at(what)[1]);
        }

        void nextWeapon() throws InterruptedException {
            tap(arrowX, arrowY);
        }

        void dismiss() throws InterruptedException {
            tap(MenuScreen.frameX + (MenuScreen.frameWidth >> 1), MenuScreen.frameY + (MenuScreen.panelHeight >> 1));
        }
    }

    @Test
    public void levelOnePlayedByTouch() throws Exception {
        Phone.start();
        for (int i = 0; i < 100 && !MenuScreen.menuActive; i++) {
            tap(180, 320);
        }
        Phone.waitFor("the sound prompt", new Phone.Condition() {
            public boolean holds() {
                return MenuScreen.menuActive && MenuScreen.menuState == 0;
            }
        });
        tapRow(0);
        assertEquals(1, MenuScreen.menuState);
        tapRow(0);
        assertEquals("New game opens the three-way choice", 5, MenuScreen.menuState);
        // the program's god mode (the About code #75, which needs keys to type): no damage, and
        // every weapon is loaded with the level
        MenuScreen.showHints = true;
        tapRow(2);
        Touch pad = new Touch();
        LevelPlayTest.waitPlaying(pad);
        assertEquals(2, Ai.difficulty);
        Actor player = Level.actors[0];
        int y = player.posY;
        pad.hold(LevelPlayTest.FORWARD);
        Thread.sleep(800);
        pad.hold(LevelPlayTest.RIGHT);
        Thread.sleep(500);
        pad.hold(0);
        assertTrue("walked", player.posY < y);
        assertTrue("turned", Level.heading > 0 && Level.heading < 180);

        // the arrow beside the pad takes the next weapon, the pad's centre fires it
        pad.nextWeapon();
        Thread.sleep(1000);
        assertEquals(1, Level.currentWeapon);
        int rounds = Level.ammoUsed[1];
        pad.hold(LevelPlayTest.FIRE);
        Thread.sleep(500);
        pad.hold(0);
        assertTrue("fired", Level.ammoUsed[1] < rounds);

        // the level again from the pause menu (its corner button), at the same difficulty
        tap(330, 20);
        assertEquals(2, MenuScreen.menuState);
        tapRow(1);
        LevelPlayTest.waitPlaying(pad);
        assertTrue("back at the start", Math.abs(Level.actors[0].posY - y) < 60 << 16);
        assertEquals(2, Ai.difficulty);

        // through the portals to the exit, which ends the demo
        player = Level.actors[0];
        int sector = player.sector;
        boolean reached = LevelPlayTest.travel(pad, -1550, 50);
        assertTrue("reached the exit, at " + LevelPlayTest.where(), reached);
        assertTrue(player.sector != sector);
        Phone.waitFor("the demo's end", new Phone.Condition() {
            public boolean holds() {
                return !LizardCanvas.running;
            }
        });
    }
}
