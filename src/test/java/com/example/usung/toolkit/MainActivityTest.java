package com.example.usung.toolkit;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void startShowsTheSevenRowsWithNamesAndLabels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        String[][] rows = {{"Ping", "Ping"}, {"Telnet", "Connect"}, {"TCP Client", "Connect"}, {"UDP Client", "Monitor"},
                {"", ""}, {"TCP Server", "Open"}, {"UDP Server", "Open"}};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = list.getChildAt(i);
            assertEquals(rows[i][0], text(row, R.id.tvName));
            assertEquals(rows[i][1], text(row, R.id.tvBottom));
            assertEquals(i == 4 ? "" : "Display results", text(row, R.id.tvMsg));
        }
    }
}
