// Stand-in for Unity's com.unity3d.player.UnityPlayer (Unity is not served here): a plain view the
// activity shows, and UnitySendMessage, which prints each message and keeps it for the start and tests.
package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UnityPlayer extends FrameLayout
{
    public static Activity currentActivity;

    /** Each message sent to the game, as "gameObject.method(message)". */
    public static final List<String> sentMessages = Collections.synchronizedList(new ArrayList<String>());

    public UnityPlayer(Context context)
    {
        super(context);
        if (context instanceof Activity)
        {
            currentActivity = (Activity) context;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message)
    {
        String line = gameObject + "." + method + "(" + message + ")";
        System.out.println("UnitySendMessage: " + line);
        sentMessages.add(line);
    }

    public void pause()
    {
    }

    public void resume()
    {
    }

    public void quit()
    {
        if (currentActivity == getContext())
        {
            currentActivity = null;
        }
    }
}
