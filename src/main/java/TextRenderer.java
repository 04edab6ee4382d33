/*
 * Draws strings one character at a time in a small system font, with an optional one-pixel drop
 * shadow and anchor-based alignment. Callers pass Graphics anchor bits; alignOffsets turns them
 * into an x/y shift, then each character is drawn and the pen moves by charWidth, the font width
 * plus charSpacing. getLineHeight and the measure methods use the same widths, so layout and
 * drawing agree.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    Font font;

    // a leading '2' switches the text color to white
    String theme;

    int baseHeight;

    int charSpacing = 1;

    int leading = 1;

    int color = 2708892;

    // negative disables the shadow
    int shadowColor = -1;

    public TextRenderer() {
       // Must be set before updateMetrics, because loadFont reads theme.length().
       theme = "";
        updateMetrics();
        if (font == null) {
            loadFont();
        }
    }

    /**
     * Shifts for the anchor: BOTTOM moves up a full line, VCENTER half a line, RIGHT the range
     * width and HCENTER half of it. For example, a 30-pixel range with HCENTER gives x -15, and
     * BOTTOM with a 14-pixel line gives y -14.
     */
    private final int[] alignOffsets(final String text, final int alignment,
            final int pos, final int length) {
        int[] result = new int[2];
        int lineHeight = baseHeight + leading;
        int lineWidth = measureRange(text, pos, length);
        if ((alignment & Graphics.BOTTOM) > 0) {
            result[1] -= lineHeight;
        }
        if ((alignment & Graphics.VCENTER) > 0) {
            result[1] -= lineHeight >> 1;
        }
        if ((alignment & Graphics.RIGHT) > 0) {
            result[0] -= lineWidth;
        }
        if ((alignment & Graphics.HCENTER) > 0) {
            result[0] -= lineWidth >> 1;
        }
        return result;
    }

    public final int charWidth(final char ch) {
        int width;
        // Line breaks take no width, though drawCharAt still draws them.
        if (ch == 10 || ch == 13) {
            return 0;
        }
        width = font.charWidth(ch) + charSpacing;
        return width;
    }

    private final void updateMetrics() {
        if (font == null) {
            loadFont();
        }
        // Subtracts leading so that getLineHeight, which is baseHeight + leading, equals the font
        // height.
        baseHeight = font.getHeight() - leading;
    }

    private final void loadFont() {
        final int size = Font.SIZE_SMALL;

        font = Font.getFont(Font.FACE_SYSTEM, 0, size);
        if (theme.length() <= 0
                || theme.charAt(0) != 50) {
            return;
        }
        color = 16777215;
    }

    private int drawCharAt(final Graphics graphics, final char ch, final int x,
            final int y) {
        int oldColor;
        try {
            graphics.setFont(font);
            oldColor = graphics.getColor();
            // Callers add baseHeight to y first, so the glyph top lands at y - leading: with font
            // height 14 and leading 1, y 10 becomes 23, then 23 - 14 = 9.
            int l = y - font.getHeight();
            if (shadowColor >= 0) {
                graphics.setColor(shadowColor);
                graphics.drawChar(ch, x + 1, l + 1, Graphics.TOP
                        | Graphics.LEFT);
            }
            graphics.setColor(color);
            graphics.drawChar(ch, x, l, Graphics.TOP | Graphics.LEFT);
            // The caller's color is restored, so drawing text never changes the Graphics color for
            // later drawing.
            graphics.setColor(oldColor);
        } catch (Exception e) {
        }
        // Returned even when drawing failed, so the caller still advances the pen.
        return charWidth(ch);
    }

    public final int drawCharAligned(final Graphics graphics, final char ch,
            int x, int y, final int alignment) {
        String text = "";

        text = text + ch;

        int[] result = null;

        // 20 is TOP | LEFT, which like 0 needs no shift.
        if (alignment != 0 && alignment != 20) {
            result = alignOffsets(text, alignment, 0, 1);
            x += result[0];
            y += result[1];
        }
        y += baseHeight;
        return drawCharAt(graphics, ch, x, y);
    }

    public final void drawString(final Graphics graphics, final String text,
            final int x, final int y, final int alignment) {
        drawStringRange(graphics, text, 0, text.length(), x, y, alignment);
    }

    public final void drawStringRange(final Graphics graphics,
            final String text, final int pos, final int length, int x, int y,
            final int alignment) {
        if (alignment != 0
                && alignment != 20) {
            int[] result = alignOffsets(text, alignment, pos, length);
            x += result[0];
            y += result[1];
        }

        y += baseHeight;
        for (int i = pos; i < pos + length; i++) {
            x += drawCharAt(graphics, text.charAt(i), x, y);
        }

    }

    public static TextRenderer create() {
        return new TextRenderer();
    }


    public final int getLineHeight() {
        return leading + baseHeight;
    }

    public final int measureWidth(final String text) {
        int i = 0;
        int j = text.length();
        for (int k = 0; k < j; k++) {
            i += charWidth(text.charAt(k));
        }
        return i;
    }

    public final int measureRange(final String text, final int pos,
            final int length) {
        int i = 0;
        for (int j = 0; j < length; j++) {
            i += charWidth(text.charAt(j + pos));
        }
        return i;
    }
}
