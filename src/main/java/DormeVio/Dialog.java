package DormeVio;

/**
 * The level dialogue. load reads the level's messages from the tg table (a row a level, '='
 * between messages). Making it visible with line -1 opens the next message, wrapped to 270 pixels;
 * line is then the first line of the page on show, and next() turns the page. Made visible with
 * nothing left to show, it closes again.
 */
final class Dialog {
    static boolean visible;
    static int line;
    /** Lines on one page of the dialogue panel. */
    static final int PAGE = 3;
    /** The open message, wrapped. */
    static String[] lines;
    private static String[] messages;
    // index of the next message to open
    private static int nextMessage;

    /** Messages for level n are row n - 1; level 0 (the demo and arena levels) has none. */
    static void load(int level) {
        String[][] table = Storage.instance.readTable("tg");
        messages = level > 0 && level <= table.length ? table[level - 1] : null;
        reset();
    }

    static void reset() {
        visible = false;
        lines = null;
        line = 0;
        nextMessage = 0;
    }

    static void release() {
        messages = null;
        reset();
    }

    /** Opens the next message once the dialogue has been started with line -1. */
    static void update() {
        if (!visible || line >= 0) {
            return;
        }
        line = 0;
        if (messages != null && nextMessage < messages.length) {
            lines = Storage.wrapText(messages[nextMessage++], LizardCanvas.fonts[0], 270, true);
        } else {
            lines = null;
        }
    }

    /** Closes the dialogue when its message has been read to the end. */
    static void postUpdate() {
        if (visible && line >= 0 && (lines == null || line >= lines.length)) {
            visible = false;
        }
    }

    /** Turns the page; past the last page the dialogue closes. Ignored until the message is open. */
    static void next() {
        if (line < 0) {
            return;
        }
        line += PAGE;
        if (lines == null || line >= lines.length) {
            visible = false;
        }
    }
}
