/*
 * Dialog on a MicroEmulator device with no window: with room for three lines and four added, paint
 * draws the same pixels as the last three drawn in order from the top.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Pixel checks in this class rely on MicroEmulator's Image, Graphics and font services, so the
 * test builds a windowless emulator device before anything else.
 */
public class DialogTest {

    /**
     * Copies every pixel of a 360 by 640 image with scan length 360, so row r starts at index r *
     * 360 and two arrays are equal only when the images match pixel for pixel.
     */
    private static int[] pixels(final Image image) {
        final int[] rgb = new int[360 * 640];
        image.getRGB(rgb, 0, 360, 0, 0, 360, 640);
        return rgb;
    }

    /** The panel as it looks with these lines drawn one under another. */
    private static int[] rows(final TextRenderer font, final String[] lines) {
        // The expected panel is cleared to black first, so assertArrayEquals also demands that
        // Dialog.paint leave the same black on every pixel that carries no text.
        final Image image = Image.createImage(360, 640);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(0);
        graphics.fillRect(0, 0, 360, 640);
        for (int k = 0; k < lines.length; k++) {
            // Line k's top edge sits at k line heights: with a line height of h, three lines start
            // at 0, h and 2h.
            font.drawString(graphics, lines[k], 0, font.getLineHeight() * k,
                    Graphics.TOP | Graphics.LEFT);
        }
        return pixels(image);
    }

    @Test
    public void paintsTheLastLinesOldestOnTop() throws Exception {
        // Supplies the emulator's services with no window: a NoUiDisplayComponent, the J2SE input
        // method, display and font manager, resources loaded through this class, and every
        // platform request refused.
        final EmulatorContext context = new EmulatorContext() {
            final DisplayComponent component = new NoUiDisplayComponent();
            final InputMethod input = new J2SEInputMethod();
            final DeviceDisplay display = new J2SEDeviceDisplay(this);
            final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return component;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(final String name) {
                return getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(final String url) {
                return false;
            }
        };
        // The device is installed before any Image or TextRenderer is created, so the lcdui calls
        // below have a current device to draw with.
        DeviceFactory.setDevice(DeviceImpl.create(context, getClass().getClassLoader(),
                DeviceImpl.RESIZABLE_LOCATION, J2SEDevice.class));

        final TextRenderer font = new TextRenderer();
        // Four lines into room for three: "first" is the one expected to drop out.
        Dialog.setCapacity(3);
        Dialog.add("first");
        Dialog.add("second");
        Dialog.add("third line");
        Dialog.add("fourth");
        Dialog.visible = true;
        final Image panel = Image.createImage(360, 640);
        Dialog.paint(panel.getGraphics(), font);

        final int[] expected = rows(font, new String[] {"second", "third line", "fourth"});
        assertArrayEquals(expected, pixels(panel));
        // The same three lines in another order must give different pixels, so the assertion above
        // checks their order and not only which lines are drawn.
        assertFalse(Arrays.equals(expected, rows(font, new String[] {"third line", "fourth",
                "second"})));
    }
}
