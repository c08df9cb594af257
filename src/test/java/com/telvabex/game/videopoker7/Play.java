/*
 * Shared helpers for the board tests: tap and idle advance Robolectric's paused main looper,
 * waitFor polls for answers that come from real threads, and rig fixes the deal. The rest read
 * dialogs, drawables, text and visibility from a root view.
 */
package com.telvabex.game.videopoker7;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

// What a player does on the board: taps, and the time that the animations take
final class Play
{
    static void tap(View view)
    {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same instant at (1, 1) inside the view make a click; three seconds of
        // looper time then let its animations finish.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle(3);
    }

    static void idle(int seconds)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    // waits for an answer of the game server, which comes on a real thread
    static void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // At most 500 polls of 20 ms real time, about 10 seconds, each followed by a second of
        // looper time; it returns even if the condition never holds, so callers assert afterwards.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
        {
            Thread.sleep(20);
            idle(1);
        }
        idle(3);
    }

    // the game deals this round's cards in place of random ones
    static Game rig(MainActivity activity, final int... deal) throws ReflectiveOperationException
    {
        Game game = new Game()
        {
            @Override
            public int[] getRandomHand()
            {
                // A copy on each call, so changes to the returned array leave the deal as given.
                return deal.clone();
            }
        };
        Field field = MainActivity.class.getDeclaredField("_game");
        field.setAccessible(true);
        field.set(activity, game);
        return game;
    }

    static boolean open(View root, int gridId)
    {
        // A grid counts as open when its parent is shown, meaning that parent and all its
        // ancestors are visible.
        return ((View)root.findViewById(gridId).getParent()).isShown();
    }

    static int drawable(Drawable drawable)
    {
        return shadowOf(drawable).getCreatedFromResId();
    }

    static String text(View root, int id)
    {
        return ((TextView)root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id)
    {
        // Unlike open, this checks only the view's own visibility.
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
