package com.belsatec.voipconsole;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

public class MainScreenTest extends AppTest {
    @Test
    public void mainScreenFillsFromTheApi() {
        signIn();
        MainActivity main = startMain();
        ListView list = main.findViewById(R.id.listMain);
        waitFor("main rows", () -> rows(list) > 10);
        for (int i = 0; i < rows(list); i++) {
            System.out.println("ROW " + main.list.get(i));
        }
        assertTrue(rows(list) > 10);
    }
}
