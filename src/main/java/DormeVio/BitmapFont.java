package DormeVio;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Bitmap font: white glyphs on a transparent sheet, one record per glyph {srcX, srcY, width,
 * height, xOff, yOff}. xOff is added to the pen position and counted in the advance; yOff lifts the
 * glyph's bottom edge above the bottom of the line. Strings are drawn with y at the top of the line.
 */
final class BitmapFont {
    /** Glyph sheet; MenuScreen draws cells of it directly. */
    Image image;
    short[][] glyphs;
    /** Glyph colour as 0xRRGGBB; -1 keeps the sheet's white. */
    int color = -1;
    int descent;
    private int height;
    /** Character of each glyph, ascending, so glyphIndex can search it. */
    private char[] codes;
    /** Colour the sheet holds now. */
    private int sheetColor = -1;

    /** The delete key of the on-screen keyboard. */
    private static final char DELETE = '\u0082';

    private BitmapFont() {
    }

    /**
     * Renders printable ASCII, Cyrillic U+0410..U+044F and the delete glyph with the device's large
     * bold font into a sheet at run time.
     */
    static BitmapFont createDefault() {
        Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        BitmapFont font = new BitmapFont();
        int count = 95 + 1 + 64;
        font.codes = new char[count];
        int n = 0;
        for (char c = ' '; c <= '~'; c++) {
            font.codes[n++] = c;
        }
        font.codes[n++] = DELETE;
        for (char c = '\u0410'; c <= '\u044F'; c++) {
            font.codes[n++] = c;
        }
        font.height = f.getHeight();
        font.descent = f.getHeight() - f.getBaselinePosition();
        int deleteWidth = font.height;
        // Lay the glyphs out in rows of a 256-pixel-wide sheet, one pixel apart.
        int sheetWidth = 256;
        font.glyphs = new short[count][];
        int x = 0;
        int y = 0;
        for (int i = 0; i < count; i++) {
            int w = font.codes[i] == DELETE ? deleteWidth : f.charWidth(font.codes[i]);
            if (x + w > sheetWidth) {
                x = 0;
                y += font.height + 1;
            }
            font.glyphs[i] = new short[] {(short) x, (short) y, (short) w, (short) font.height, 0, 0};
            x += w + 1;
        }
        int sheetHeight = y + font.height;
        // Mutable images are opaque: draw white on black, then turn brightness into alpha.
        Image sheet = Image.createImage(sheetWidth, sheetHeight);
        Graphics g = sheet.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, sheetWidth, sheetHeight);
        g.setColor(0xffffff);
        g.setFont(f);
        for (int i = 0; i < count; i++) {
            short[] box = font.glyphs[i];
            if (font.codes[i] == DELETE) {
                drawDelete(g, box[0], box[1], box[2], box[3]);
            } else {
                g.drawChar(font.codes[i], box[0], box[1], Graphics.TOP | Graphics.LEFT);
            }
        }
        int[] argb = new int[sheetWidth * sheetHeight];
        sheet.getRGB(argb, 0, sheetWidth, 0, 0, sheetWidth, sheetHeight);
        for (int i = 0; i < argb.length; i++) {
            int p = argb[i];
            int level = Math.max(p >> 16 & 0xff, Math.max(p >> 8 & 0xff, p & 0xff));
            argb[i] = level << 24 | 0xffffff;
        }
        font.image = Image.createRGBImage(argb, sheetWidth, sheetHeight, true);
        return font;
    }

    // A left-pointing arrow with a bar: the keyboard's delete key.
    private static void drawDelete(Graphics g, int x, int y, int w, int h) {
        int midY = y + (h >> 1);
        int head = h / 3;
        g.fillTriangle(x + 1, midY, x + 1 + head, midY - head, x + 1 + head, midY + head);
        g.fillRect(x + 1 + head, midY - (h >> 3), w - 3 - head, (h >> 2) + 1);
    }

    /**
     * Loads a font from resources: the sheet image (white glyphs on transparent) named by
     * imageName, and the glyph table named by tableName plus ".fnt". The table holds little-endian
     * shorts: height, descent, glyph count, then per glyph its character and {srcX, srcY, width,
     * height, xOff, yOff}, in ascending character order. A missing resource throws.
     */
    static BitmapFont load(String imageName, String tableName) {
        BitmapFont font = new BitmapFont();
        byte[] data = Storage.instance.readResource(tableName + ".fnt", -1);
        font.height = readShort(data, 0);
        font.descent = readShort(data, 1);
        int count = readShort(data, 2);
        font.codes = new char[count];
        font.glyphs = new short[count][6];
        int pos = 3;
        for (int i = 0; i < count; i++) {
            font.codes[i] = (char) readShort(data, pos++);
            for (int k = 0; k < 6; k++) {
                font.glyphs[i][k] = (short) readShort(data, pos++);
            }
        }
        font.image = Storage.loadImage(imageName);
        return font;
    }

    private static int readShort(byte[] data, int index) {
        return (short) ((data[index << 1] & 0xff) | data[(index << 1) + 1] << 8);
    }

    /** Index into glyphs, or glyphs.length when the character has no glyph. */
    final int glyphIndex(char c) {
        int low = 0;
        int high = codes.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            if (codes[mid] < c) {
                low = mid + 1;
            } else if (codes[mid] > c) {
                high = mid - 1;
            } else {
                return mid;
            }
        }
        return glyphs.length;
    }

    // Characters without a glyph use glyph 0, the space.
    private short[] glyph(char c) {
        int index = glyphIndex(c);
        return glyphs[index < glyphs.length ? index : 0];
    }

    final int getHeight() {
        return height;
    }

    final int charWidth(char c) {
        short[] box = glyph(c);
        return box[2] + box[4];
    }

    final int stringWidth(String s) {
        int width = 0;
        for (int i = 0; i < s.length(); i++) {
            width += charWidth(s.charAt(i));
        }
        return width;
    }

    final void drawString(Graphics g, String s, int x, int y) {
        drawSubstring(g, s, 0, s.length(), x, y);
    }

    final void drawSubstring(Graphics g, String s, int start, int len, int x, int y) {
        if (color != sheetColor) {
            applyColor();
        }
        int bottom = y + height;
        for (int i = start; i < start + len; i++) {
            short[] box = glyph(s.charAt(i));
            int w = box[2];
            int h = box[3];
            if (w > 0 && h > 0) {
                g.drawRegion(image, box[0], box[1], w, h, Sprite.TRANS_NONE, x + box[4], bottom - box[5] - h,
                        Graphics.TOP | Graphics.LEFT);
            }
            x += w + box[4];
        }
    }

    // Recolours the sheet, keeping each pixel's alpha.
    private void applyColor() {
        int w = image.getWidth();
        int h = image.getHeight();
        int[] argb = new int[w * h];
        image.getRGB(argb, 0, w, 0, 0, w, h);
        int rgb = color == -1 ? 0xffffff : color & 0xffffff;
        for (int i = 0; i < argb.length; i++) {
            argb[i] = argb[i] & 0xff000000 | rgb;
        }
        image = Image.createRGBImage(argb, w, h, true);
        sheetColor = color;
    }
}
