/*
 * Keeps a fixed number of text lines as a scrolling log and draws them on a black panel.
 * setCapacity must run first, because add and paint index the arrays it allocates. add fills slots
 * in turn, then overwrites the oldest slot while order rotates, so row 0 always shows the oldest
 * kept line.
 */
import javax.microedition.lcdui.Graphics;

public final class Dialog {
    static String[] lines;
    static boolean visible = false;
    static int offsetX = 0;
    static int offsetY = 0;
    static int capacity;
    static int size;

    // maps screen row to index in lines, rotated once the buffer is full
    static short[] order;

    static void add(String message) {
        int scrollingCapacity = capacity;

        // Trace with capacity 3 holding a,b,c: adding d turns order 0,1,2 into 1,2,0 and stores d
        // in slot 3%3=0, so the rows read b,c,d.
        if (size >= scrollingCapacity) {

            for (int i = 0; i < scrollingCapacity; i++) {
                order[i] = (short) ((order[i] + 1) % scrollingCapacity);
            }
            // message must be non-null, since the String copy constructor throws on null.
            lines[size % scrollingCapacity] = new String(message);

        } else {
            lines[size] = new String(message);
        }
        size++;
    }

    static void paint(final Graphics graphics,
            final TextRenderer fontRenderer) {

        int h;

        if (visible == false) {
            return;
        }

        graphics.setColor(0);

        graphics.fillRect(offsetX, offsetY, 360 - offsetX, 640
                - offsetY);

        // The clip is left set after painting, so later drawing on this Graphics is limited to the
        // dialog area.
        graphics.setClip(offsetX, offsetY, 360 - offsetX,
                640 - offsetY);

        h = fontRenderer.getLineHeight();

        for (int k = 0; k < capacity; k++) {
            String string;
            if ((string = lines[order[k]]) != null) {
                fontRenderer.drawString(
                        graphics,
                        string,
                        offsetX,
                        offsetY + h * k,
                        Graphics.TOP
                                | Graphics.LEFT);
            }
        }
    }

    private static void clear() {
        lines = null;
        order = null;
    }

    static void setCapacity(int c) {
        clear();

        capacity = c;
        size = 0;

        int scrollingCapacity = capacity;

        lines = new String[capacity];
        order = new short[capacity];
        for (int i = 0; i < scrollingCapacity; i++) {
            lines[i] = new String();
            order[i] = (short) i;
        }
    }
}
