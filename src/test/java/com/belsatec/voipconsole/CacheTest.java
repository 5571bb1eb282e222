package com.belsatec.voipconsole;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

/** The local caches: the clearing screen, and the call log's cached day ranges as the free version meets them. */
public class CacheTest extends AppTest {

    private static ArrayList<String> row(ClearCacheActivity screen, String name) {
        for (ArrayList<String> r : screen.list) if (r.get(0).equals(name)) return r;
        throw new AssertionError("no row " + name + " in " + screen.list);
    }

    private static long day(int offset) {
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTime(Converters.stripTime(new Date()));
        cal.add(GregorianCalendar.DATE, offset);
        return cal.getTimeInMillis();
    }

    @Test
    public void clearCacheShowsEachCacheAndClearsOneOrAll() throws Exception {
        MainActivity main = home();
        File files = main.getFilesDir();
        File recording = new File(files, "Call Recordings/rec-1.mp3");
        File message = new File(files, "Voicemail Messages/101/Jane.mp3");
        recording.getParentFile().mkdirs();
        message.getParentFile().mkdirs();
        Files.write(recording.toPath(), new byte[1048576]);
        Files.write(message.toPath(), new byte[524288]);

        ClearCacheActivity screen = fromDrawer(Drawer.CACHE, ClearCacheActivity.class);
        assertEquals(List.of("Call Recordings", "1 File", "1.00 MB"), row(screen, "Call Recordings").subList(0, 3));
        assertEquals(List.of("Voicemail Messages", "1 File", "0.50 MB"), row(screen, "Voicemail Messages").subList(0, 3));
        assertEquals("Grand Total Used = 1.50 MB", screen.list.get(4).get(0));
        // The total and hint rows ask nothing and clear nothing.
        tap(screen, 4);
        tap(screen, 5);
        assertEquals(null, dialogTitle());

        int index = screen.list.indexOf(row(screen, "Call Recordings"));
        tap(screen, index);
        yes();
        assertFalse(recording.exists());
        assertTrue(message.exists());
        assertEquals("0 Files", row(screen, "Call Recordings").get(1));

        screen.executeMenu(R.id.action_clear_all, -1, false, null);
        yes();
        assertFalse(message.exists());
        assertEquals("Grand Total Used = 0.00 MB", screen.list.get(4).get(0));
    }

    @Test
    public void callLogDayRangesAreOnlyReadAndNeverRecordedByTheFreeVersion() throws Exception {
        // Days ten to three days ago are recorded as cached (as a Pro install leaves them).
        String cached = day(-10) + "~" + day(-3);
        signIn();
        prefs.edit().putStringSet("CallLogSegments", Set.of(cached)).commit();
        MainActivity main = startMain();
        main.executeMenu(R.id.action_call_list, 0, false, null);
        CallListActivity log = follow(main, CallListActivity.class);
        waitFor("call rows", () -> log.list.size() > 0);

        // The free version reads the whole range, recorded days included, and records no new range.
        assertTrue(oldestCall().compareTo(LocalDate.now().minusDays(3).toString()) < 0);
        assertEquals(Set.of(cached), prefs.getStringSet("CallLogSegments", null));

        // Past the version check the loader asks only for the days the recorded range leaves out:
        // two days ago to today (widened by a day each side by the call log's request).
        CallListLoader loader = new CallListLoader(log, false, true);
        loader.from = new Date(day(-6));
        loader.realFrom = new Date(day(-6));
        loader.to = new Date(day(0));
        loader.realTo = new Date(day(0));
        SystemTypes.getInstance().details.clear();
        loader.cacheLoaded();
        waitFor("recent calls", () -> SystemTypes.getInstance().details.size() > 0 && log.list.size() > 0);
        String from = LocalDate.now().minusDays(3).toString();
        int expected = 0;
        for (JSONObject c : server.records("cdr")) if (c.getString("date").compareTo(from) >= 0) expected++;
        assertEquals(expected, SystemTypes.getInstance().details.size());
        assertTrue(oldestCall().compareTo(from) >= 0);
    }

    private static String oldestCall() {
        String oldest = "9999";
        CallDetailCollection details = SystemTypes.getInstance().details;
        for (int i = 0; i < details.size(); i++) {
            String date = Converters.convertDateToString("yyyy-MM-dd", details.getCallDetail(i).date);
            if (date.compareTo(oldest) < 0) oldest = date;
        }
        return oldest;
    }
}
