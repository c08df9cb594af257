/*
 * Starts MainActivity through its whole lifecycle under Robolectric and checks the start screen,
 * the help dialog and the board without a network. It taps views and reads their text, visibility
 * and drawables with the helpers of Play.
 */
package com.telvabex.game.videopoker7;

import static com.telvabex.game.videopoker7.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    private MainActivity start()
    {
        // setup() runs create, start and resume and lays out the window, so each test gets a fresh
        // activity whose views can be tapped at once.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsWithStartGameOnly()
    {
        MainActivity activity = start();
        assertEquals("v1.0.e", activity.getSupportActionBar().getSubtitle());
        assertEquals(activity.getString(R.string.guest), text(activity.getWindow().getDecorView(), R.id.tUsername));
        assertTrue(shown(activity.getWindow().getDecorView(), R.id.tStartGame));
        // A fresh sandbox holds no saved game, so only Start game is offered.
        assertFalse(shown(activity.getWindow().getDecorView(), R.id.tRestoreGame));
    }

    @Test
    public void helpShowsRulesAndPayTable()
    {
        MainActivity activity = start();
        View root = activity.getWindow().getDecorView();
        tap(activity.findViewById(R.id.tStartGame));
        // The help grid stays hidden on the board until Help is tapped, and OK hides it again.
        assertFalse(open(root, R.id.gHelp));
        tap(activity.findViewById(R.id.bHelp));
        assertTrue(open(root, R.id.gHelp));
        assertEquals(activity.getString(R.string.rule0), text(root, R.id.tRule0));
        assertEquals("x250", text(root, R.id.tRFValue));
        tap(activity.findViewById(R.id.bOKHelp));
        assertFalse(open(root, R.id.gHelp));
    }

    @Test
    public void withoutNetworkOwnAnnouncesAndNoNetworkActions()
    {
        ConnectivityManager cm = (ConnectivityManager)RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // The network is removed before the activity is built, so the activity sees no connection
        // from its creation on.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start();
        View root = activity.getWindow().getDecorView();
        assertEquals(R.drawable.icon_wifi_off, drawable(activity.findViewById(R.id.bConnection).getBackground()));
        assertFalse(shown(root, R.id.adView1));
        assertFalse(shown(root, R.id.adView2));
        // Each of the top and bottom rows must show exactly one of its three personal announces,
        // counted by adding one per visible view.
        int top = 0, bottom = 0;
        for (int id : new int[] {R.id.iPersonalAnnonceTop0, R.id.iPersonalAnnonceTop1, R.id.iPersonalAnnonceTop2})
            top += shown(root, id) ? 1 : 0;
        for (int id : new int[] {R.id.iPersonalAnnonceBottom0, R.id.iPersonalAnnonceBottom1, R.id.iPersonalAnnonceBottom2})
            bottom += shown(root, id) ? 1 : 0;
        assertEquals(1, top);
        assertEquals(1, bottom);

        tap(activity.findViewById(R.id.tStartGame));
        // Connection, the username and Rank each need the network, so each answers with
        // no_network, and that dialog is closed before the next tap.
        for (int id : new int[] {R.id.bConnection, R.id.tUsername, R.id.bRank})
        {
            tap(activity.findViewById(id));
            assertTrue(open(root, R.id.gInformation));
            assertEquals(activity.getString(R.string.no_network), text(root, R.id.tInformation));
            tap(activity.findViewById(R.id.bOKInformation));
        }
    }
}
