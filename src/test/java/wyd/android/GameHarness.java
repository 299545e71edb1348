package wyd.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import game.NativeCalls;
import wyd.example.GameActivity;

/**
 * Starts the example's game activity, which hands itself to every bridge, and forgets what the
 * game's native side received before.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameHarness {
    protected GameActivity activity;

    @Before
    public void startGame() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        // Drops the calls made during onCreate, so each test sees only the native calls it caused.
        NativeCalls.take();
    }

    protected static void idleMainLooper() {
        // Runs whatever the bridges posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
