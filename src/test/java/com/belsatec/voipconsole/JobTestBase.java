package com.belsatec.voipconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Reaches screens from the main screen's drawer the way a tap on a drawer row does, and keeps
 * the media players the app creates (any audio is accepted, as a device would try to play it).
 */
public abstract class JobTestBase extends AppTest {
    protected final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void watchPlayers() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After
    public void forgetPlayers() {
        ShadowMediaPlayer.resetStaticState();
    }

    /** Opens the drawer and taps the row with this title; the app acts on it once the drawer has closed. */
    protected void drawer(MainActivity main, String title) {
        ListView drawerList = main.findViewById(R.id.main_drawer);
        for (int i = 0; i < main.drawerAdapterList.size(); i++) {
            if (main.drawerAdapterList.get(i).get(0).equals(title)) {
                main.drawerLayout.openDrawer(drawerList, false);
                settle();
                drawerList.performItemClick(null, i, i);
                // The closing slide is not animated here: the drawer is shut at once.
                main.drawerLayout.closeDrawer(drawerList, false);
                settle();
                return;
            }
        }
        throw new AssertionError("no drawer row " + title + " in " + main.drawerAdapterList);
    }

    /** Like follow(), passing over the busy spinner's popup that the screen may have started first. */
    protected <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent;
        while ((intent = shadowOf(from).peekNextStartedActivity()) != null
                && intent.getComponent().getClassName().equals(SpinnerPopup.class.getName()))
            shadowOf(from).getNextStartedActivity();
        return follow(from, type);
    }

    /** The last media player the app made was started. */
    protected boolean playing() {
        return !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED;
    }

    /** The audio the stand-in holds for a call recording. */
    protected byte[] recordingAudio(String id, String account) throws JSONException {
        Map<String, String> p = new HashMap<String, String>();
        p.put("api_username", "demo@example.com");
        p.put("api_password", "demo-pass");
        p.put("method", "getCallRecording");
        p.put("callrecording", id);
        p.put("account", account);
        return Base64.getDecoder().decode(server.answer(p).getString("base64file"));
    }
}
