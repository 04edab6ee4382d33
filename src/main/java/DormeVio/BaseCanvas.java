package DormeVio;

import javax.microedition.lcdui.Canvas;

/**
 * Full-screen canvas for the 360x640 design size. mapKey turns device key codes into the codes
 * LizardCanvas tests: digits, '*' and '#' as they are, -1 to -4 for up, down, left and right, -5
 * for fire, -6 and -7 for the left and right soft keys.
 */
public abstract class BaseCanvas extends Canvas {
    protected BaseCanvas() {
        setFullScreenMode(true);
    }

    final int getScreenWidth() {
        return 360;
    }

    final int getScreenHeight() {
        return 640;
    }

    final int mapKey(int keyCode) {
        if ((keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) || keyCode == KEY_STAR || keyCode == KEY_POUND) {
            return keyCode;
        }
        // soft keys have no game action
        if (keyCode == -6 || keyCode == -7) {
            return keyCode;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return -1;
            case DOWN:
                return -2;
            case LEFT:
                return -3;
            case RIGHT:
                return -4;
            case FIRE:
                return -5;
            default:
                return keyCode;
        }
    }
}
