package com.velteno.battlecopters.android.gplay;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: launches the game under Robolectric and does Unity's part, as the game's C# would.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStart
{
    @Test
    public void start()
    {
        Activity activity = Robolectric.buildActivity(UnityPlayerActivity.class).setup().get();
        System.out.println("Started " + activity.getClass().getSimpleName() + " showing "
                + ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0).getClass().getName());
    }
}
