package game;

/**
 * Reads back what the game's native side (the stand-in stubs/native/game.c) received through the
 * bridges' native callbacks: one line per call, in order.
 */
public final class NativeCalls {
    static {
        System.loadLibrary("game");
    }

    private NativeCalls() {}

    /** Returns the calls recorded since the last take, one per line, and forgets them. */
    public static native String take();
}
