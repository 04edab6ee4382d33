package DormeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Level 1 played by keys: New game, a walk through a portal, a pickup, weapon changes, a kill, a
 * death and the level again, then the way to the exit, which ends the demo.
 */
public class LevelPlayTest {
    static final int FORWARD = 1, LEFT = 2, RIGHT = 3, FIRE = 4;

    /** The player's controls, held one at a time: keys here, taps in LevelTouchTest. */
    static class Pad {
        int held;

        void hold(int what) {
            if (what != held) {
                release(held);
                held = what;
                press(what);
            }
        }

        void press(int what) {
            if (what != 0) NET_Lizard.canvas.keyPressed(" 2465".charAt(what));
        }

        void release(int what) {
            if (what != 0) NET_Lizard.canvas.keyReleased(" 2465".charAt(what));
        }

        void nextWeapon() throws InterruptedException {
            Phone.press('9');
        }

        /** Closes a message panel. */
        void dismiss() throws InterruptedException {
            Phone.press('5');
        }
    }

    static String where() {
        return (player().posX >> 16) + "," + (player().posY >> 16) + " sector " + player().sector + " health " + player().health
                + (player().dead ? " dead" : "");
    }

    static Actor player() {
        return Level.actors[0];
    }

    static void sleep(long ms) throws InterruptedException {
        Thread.sleep(ms);
    }

    /** Degrees to turn toward (x, y); negative is to the left. */
    static int turn(int x, int y) {
        int want = Projector.headingOf(x - (player().posX >> 16), y - (player().posY >> 16));
        return (want - Level.heading + 540) % 360 - 180;
    }

    static int distance(Actor a, int x, int y) {
        return Math.abs((a.posX >> 16) - x) + Math.abs((a.posY >> 16) - y);
    }

    /** Walks to (x, y), closing message panels; false when the player died or time ran out. */
    static boolean go(Pad pad, int x, int y) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; sleep(20)) {
            if (!LizardCanvas.running) return true;
            if (MenuScreen.menuActive && MenuScreen.menuState == 10) {
                pad.hold(0);
                pad.dismiss();
            } else if (player().dead) {
                break;
            } else if (distance(player(), x, y) < 60) {
                pad.hold(0);
                return true;
            } else {
                int d = turn(x, y);
                pad.hold(d < -6 ? LEFT : d > 6 ? RIGHT : FORWARD);
            }
        }
        pad.hold(0);
        return false;
    }

    /** A point 100 units past the middle of a portal, inside the sector it leads to. */
    static int[] beyond(Portal p, int sector) {
        int[] c = new int[2];
        for (int i = 0; i < 4; i++) {
            c[0] += p.corners[i].worldX >> 18;
            c[1] += p.corners[i].worldY >> 18;
        }
        Sector m = Level.sectors[sector];
        int axis = p.axis - 1;
        int middle = axis == 0 ? m.boundX1 + m.boundX2 >> 17 : m.boundY1 + m.boundY2 >> 17;
        c[axis] += middle > c[axis] ? 100 : -100;
        return c;
    }

    static int sectorAt(int x, int y) {
        for (int s = 0; s < Level.sectorCount; s++) {
            Sector m = Level.sectors[s];
            if (x << 16 >= m.boundX1 && x << 16 <= m.boundX2 && y << 16 >= m.boundY1 && y << 16 <= m.boundY2) return s;
        }
        return -1;
    }

    /** Through the portals (found breadth first) into the sector of (x, y), and on to it. */
    static boolean travel(Pad pad, int x, int y) throws InterruptedException {
        int goal = sectorAt(x, y);
        int[] via = new int[Level.sectorCount];
        java.util.Arrays.fill(via, -2);
        via[player().sector] = -1;
        java.util.Vector<Integer> queue = new java.util.Vector<Integer>();
        queue.add((int) player().sector);
        for (int i = 0; i < queue.size(); i++) {
            int s = queue.get(i);
            for (int p = 0; p < Level.portals.length; p++) {
                Portal f = Level.portals[p];
                int other = f.frontSector == s ? f.backSector : f.backSector == s ? f.frontSector : -1;
                if (other >= 0 && other < via.length && via[other] == -2) {
                    via[other] = p;
                    queue.add(other);
                }
            }
        }
        java.util.Vector<int[]> steps = new java.util.Vector<int[]>();
        for (int s = goal; via[s] >= 0; ) {
            Portal f = Level.portals[via[s]];
            steps.add(0, beyond(f, s));
            s = f.frontSector == s ? f.backSector : f.frontSector;
        }
        steps.add(new int[] {x, y});
        for (int[] step : steps) {
            if (!go(pad, step[0], step[1])) return false;
        }
        return true;
    }

    /** Waits for play in level 1, closing a message panel that opens. */
    static void waitPlaying(Pad pad) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; LizardCanvas.idle || Level.actors == null || player().dead; sleep(20)) {
            assertTrue("timed out waiting for level 1", System.currentTimeMillis() < end);
            if (MenuScreen.menuActive && MenuScreen.menuState == 10) pad.dismiss();
        }
        assertEquals(1, LizardCanvas.gameMode);
    }

    static LevelObject pickup() {
        for (int i = 0; i < Level.spriteCount; i++) {
            LevelObject s = Level.sprites[i];
            if (s.visible && s.type == 24) return s;
        }
        return null;
    }

    @Test
    public void levelOnePlayedByKeys() throws Exception {
        Pad pad = new Pad();
        Phone.toMainMenu();
        Phone.press('5');
        Phone.waitFor("the three-way choice after New game", new Phone.Condition() {
            public boolean holds() {
                return MenuScreen.menuState == 5 && MenuScreen.itemCount == 4;
            }
        });
        Phone.press('2'); // Easy
        assertEquals(0, MenuScreen.selectedIndex);
        Phone.press('5');
        // the level loads behind the transition screen and opens with a message
        Phone.waitFor("the first message", new Phone.Condition() {
            public boolean holds() {
                return LizardCanvas.gameMode == 1 && MenuScreen.menuState == 10;
            }
        });
        assertEquals(101, MenuScreen.fadeStep);
        waitPlaying(pad);
        assertEquals(0, Ai.difficulty);
        int startX = player().posX, startY = player().posY, startSector = player().sector;

        // walking and turning
        pad.hold(FORWARD);
        sleep(800);
        pad.hold(0);
        assertTrue("walked", player().posY < startY);
        int heading = Level.heading;
        pad.hold(RIGHT);
        sleep(500);
        pad.hold(0);
        assertTrue("turned", Level.heading != heading);

        // through the portal to the first pickup: weapon 1, loaded and switched to
        LevelObject item = pickup();
        assertTrue(travel(pad, item.posX >> 16, item.posY >> 16));
        assertTrue("another sector", player().sector != startSector);
        sleep(1000);
        assertFalse("picked up", item.visible);
        assertEquals(1, Level.currentWeapon);
        assertEquals(9, Level.ammoUsed[1]);

        // 7 and 9 change weapons
        Phone.press('7');
        sleep(800);
        assertEquals(0, Level.currentWeapon);
        Phone.press('9');
        sleep(800);
        assertEquals(1, Level.currentWeapon);

        // the enemy of this room is shot dead
        Actor enemy = Level.actors[1];
        for (long end = System.currentTimeMillis() + 30000; !enemy.dead && System.currentTimeMillis() < end; sleep(20)) {
            int d = turn(enemy.posX >> 16, enemy.posY >> 16);
            pad.hold(d < -2 ? LEFT : d > 2 ? RIGHT : FIRE);
        }
        pad.hold(0);
        assertTrue("enemy killed", enemy.dead);
        assertTrue("rounds used", Level.ammoUsed[1] + Level.ammoLeft[1] < 81);
        sleep(1500);
        assertTrue("it fell or burst", !enemy.active || enemy.state == 5 && !enemy.awake);

        // a death on the way to the next enemy: the countdown, then the level again from its start
        player().health = 1;
        Actor next = Level.actors[2];
        for (int i = 0; i < 10 && travel(pad, next.posX >> 16, next.posY >> 16); i++) {
            sleep(500);
        }
        assertTrue(player().dead);
        waitPlaying(pad);
        assertEquals(100, player().health);
        assertEquals(startX, player().posX);
        assertEquals(startY, player().posY);
        assertEquals(0, Ai.difficulty);

        // on to the exit, in the program's god mode (the About code #75) so that the route does not
        // depend on the fights; in the demo the end of level 1 ends the game
        MenuScreen.showHints = true;
        boolean reached = travel(pad, -1550, 50);
        assertTrue("reached the exit, at " + where(), reached);
        Phone.waitFor("the demo's end", new Phone.Condition() {
            public boolean holds() {
                return !LizardCanvas.running;
            }
        });
        assertEquals(1, LizardCanvas.gameMode);
    }
}
