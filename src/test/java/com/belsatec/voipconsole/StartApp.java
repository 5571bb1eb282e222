package com.belsatec.voipconsole;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): the API stand-in on 127.0.0.1, then the launcher MainActivity in
 * Robolectric, the app's first-run account setup with the given credentials, and the main screen
 * printed and saved as target/main-screen.png. Not a test: surefire runs it only when named.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        String username = System.getProperty("console.username", "demo@example.com");
        String password = System.getProperty("console.password", "demo-pass");
        System.out.println("API stand-in at " + server.url());
        MainActivity main = firstRunSetup(username, password);
        ListView list = main.findViewById(R.id.listMain);
        waitFor("the main screen", () -> rows(list) > 4);
        settle();
        System.out.println("== " + main.getTitle());
        for (List<String> row : main.list) {
            System.out.println(row.get(0).equals("Div") ? "-- " + row.get(1).trim() + " --" : "   " + String.join("  ", row.subList(1, Math.min(3, row.size()))));
        }
        Menu menu = main.optionsMenu;
        for (int i = 0; menu != null && i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                System.out.println("[menu] " + menu.getItem(i).getTitle());
            }
        }
        View decor = main.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/main-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/main-screen.png");
    }
}
