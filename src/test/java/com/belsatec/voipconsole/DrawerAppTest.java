package com.belsatec.voipconsole;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.widget.ListView;

import java.time.Duration;

import org.robolectric.Robolectric;

/** Starts the home screen and picks drawer items the way a user's tap does. */
public abstract class DrawerAppTest extends AppTest {

    protected MainActivity startHome() {
        signIn();
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.listMain);
        waitFor("main rows", () -> rows(list) > 10);
        return main;
    }

    /** Opens the drawer and taps the row of the item with this id; the app acts on it once the drawer has closed. */
    protected void drawer(MainActivity main, int id) {
        DrawerLayout layout = main.findViewById(R.id.main_drawer_layout);
        ListView drawerList = main.findViewById(R.id.main_drawer);
        for (int i = 0; i < rows(drawerList); i++) {
            if (main.drawer.getIDFromIndex(i) == id) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                layout.openDrawer(drawerList, false);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                drawerList.performItemClick(null, i, i);
                // The slide has no frames to run on here: finish it at once.
                layout.closeDrawer(drawerList, false);
                settle();
                return;
            }
        }
        throw new AssertionError("drawer item " + id + " not shown");
    }

    /** The last intent `from` started, passing over the wait spinner's popups. */
    protected Intent started(Activity from) {
        Intent intent;
        do {
            intent = shadowOf(from).getNextStartedActivity();
        } while (intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().equals(SpinnerPopup.class.getName()));
        return intent;
    }

    /** Starts the activity `from` launched, with its intent, skipping spinner popups. */
    protected <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent = started(from);
        if (intent == null || intent.getComponent() == null || !intent.getComponent().getClassName().equals(type.getName())) {
            throw new AssertionError("expected " + type.getSimpleName() + " to start, got " + intent);
        }
        return start(type, intent);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        T next = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return next;
    }
}
