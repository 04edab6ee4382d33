package DormeVio;

/**
 * Touch bookkeeping shared with the game loop; LizardCanvas clears tappedTime after each gameplay
 * frame so a tap counts for one frame only.
 */
final class TouchState {
    static int tappedTime;
}
