package unnamed;

import javax.microedition.lcdui.Graphics;

/** Implementa o sistemas de log exibindo as mensagens na tela */
public final class TextLog {
    private static short[] order;
    private static int capacity;
    private static String[] lines;
    private static int count;
    static boolean visible;
    static int offsetX, offsetY;

    static {
        visible = false;
        offsetX = 0;
        offsetY = 0;
    }

    /*
     * Adiciona nova linha
     */
    static void append(String buf) {
        int max = capacity;

        // When full, each order entry advances by one so row 0 shows the oldest kept line. With
        // capacity 3, a fourth append turns order 0,1,2 into 1,2,0 and overwrites lines[0].
        if (count >= capacity) {
            // a lista já esta cheia
            for (int i = 0; i < max; i++) {
                order[i] = (short)((order[i] + 1) % max);
            }

            // descarta a linha mais velha
            lines[count % max] = new String(buf);
        } else {
            lines[count] = new String(buf);
        }

        // count keeps growing past capacity, and count % max picks the slot to overwrite next.
        count++;
    }

    /** Desenha as linhas no LCD */
    static void render(Graphics g, BitmapFont font) {
        if (!visible) {
            return;
        }

        g.setColor(0x000000);
        g.fillRect(offsetX, offsetY, 128 - offsetX, 160 - offsetY);

        g.setClip(offsetX, offsetY, 128 - offsetX, 160 - offsetY);

        String ln;
        int lineY, fontHeight = font.getHeight();

        // Row i draws slot order[i], oldest at the top.
        for (int i = 0; i < capacity; i++) {
            if ((ln = lines[order[i]]) != null) {
                lineY = fontHeight * i + offsetY;
                font.drawString(g, ln, offsetX, lineY, Graphics.LEFT | Graphics.TOP);
            }
        }
    }

    /** Reinicia o log com a capacidade de linhas dada */
    static void reset(int maxLines) {
        lines = null;
        order = null;
        capacity = maxLines;
        count = 0;

        int max = capacity;

        lines = new String[capacity];
        order = new short[capacity];
        for (int i = 0; i < max; i++) {
            lines[i] = new String();
            order[i] = (short) i;
        }
    }
}
