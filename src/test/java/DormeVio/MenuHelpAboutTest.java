package DormeVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Help and About are longer than the screen and scroll by keys and by dragging. */
public class MenuHelpAboutTest {
    static void drag(int fromY, int toY) throws InterruptedException {
        NET_Lizard.canvas.pointerPressed(180, fromY);
        for (int i = 1; i <= 10; i++) {
            Thread.sleep(40);
            NET_Lizard.canvas.pointerDragged(180, fromY + (toY - fromY) * i / 10);
        }
        Thread.sleep(100);
        NET_Lizard.canvas.pointerReleased(180, toY);
        Thread.sleep(150);
    }

    static void scrolls(int row, int state) throws InterruptedException {
        MenuPauseTest.pick(row);
        MenuPauseTest.waitState(state);
        assertTrue(MenuScreen.listMode);
        int last = MenuScreen.itemCount - MenuScreen.visibleRows;
        assertTrue("longer than the screen", last > 3);
        assertEquals(0, MenuScreen.scrollOffset);
        MenuPauseTest.keys("888");
        assertEquals(3, MenuScreen.scrollOffset);
        MenuPauseTest.keys("2");
        assertEquals(2, MenuScreen.scrollOffset);
        drag(600, 40); // 8 pixels a line, past the end
        assertEquals(last, MenuScreen.scrollOffset);
        MenuPauseTest.keys("8");
        assertEquals(last, MenuScreen.scrollOffset);
        drag(200, 240); // 5 lines back (the loop samples the start a moment after the press)
        assertTrue(MenuScreen.scrollOffset >= last - 5 && MenuScreen.scrollOffset < last - 2);
        drag(100, 600);
        assertEquals(0, MenuScreen.scrollOffset);
        Phone.press(-7); // the right soft key: back (on About a typed '#' is part of a code)
        MenuPauseTest.waitState(1);
    }

    @Test
    public void helpAndAboutScrollByKeysAndDragging() throws Exception {
        Phone.toMainMenu();
        scrolls(5, 14);
        scrolls(6, 15);
    }
}
