package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

public class SMSPollingJobTest extends AppTest {
    @Test
    public void aNewIncomingSMSRaisesANotification() throws Exception {
        prefs.edit().putBoolean("checkSMSPoll", true).putString("listSMSInterval", "15").putString("defaultDID", "All").commit();
        new SMSBooster(5, 10); // a boost left running by an earlier session: the main screen's start clears it
        home();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SMSService.class.getName(), start.getComponent().getClassName());
        assertEquals(15, start.getLongExtra("interval", 0));
        // Dated at the end of today, so it is newer than every seeded message at any time of day.
        server.records("sms").add(new JSONObject().put("id", 5).put("date", LocalDate.now() + " 23:59:59")
                .put("type", "1").put("did", "5145550101").put("contact", "4165550123").put("message", "Is the shop open today?"));

        SMSService service = Robolectric.buildService(SMSService.class, start).create().startCommand(0, 1).get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        waitFor("notification", () -> notifications.getNotification(SMSService.NOTIFICATION_ID) != null);
        Notification shown = notifications.getNotification(SMSService.NOTIFICATION_ID);
        assertEquals("Is the shop open today?", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(5, prefs.getInt("lastSMSID", 0));
        assertFalse(new SMSBooster().isRunning());

        // A tap on it hands the message's id on to the screen that opens it.
        shown.contentIntent.send();
        settle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(InvisibleActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(5, opened.getIntExtra("Incoming SMS", 0));
        service.onDestroy();
    }
}
