/*
 * Tests the main list's rows: swiping a row open to show its bottom button, toggling a service
 * from that button with saved settings, and tapping a row to open its screen. swipe sends raw
 * touch events, and background reads which drawable resource a view's background came from, so the
 * checks can follow row state without rendering. openAndTapBottom holds the common open-then-tap
 * sequence and its checks. The main screen is a field, so each test starts from a newly built
 * list.
 */
package com.example.usung.toolkit.adapters;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.example.usung.toolkit.MainActivity;
import com.example.usung.toolkit.R;
import com.example.usung.toolkit.ServiceHost;
import com.example.usung.toolkit.activity.ActivityPing;
import com.example.usung.toolkit.servers.TcpServerService;
import com.example.usung.toolkit.utils.SharedPreferencesUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static com.example.usung.toolkit.ServiceHost.row;
import static com.example.usung.toolkit.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdapterMainTest {
    private final ServiceHost host = new ServiceHost();
    /**
     * Built per test instance, so rows and preferences start fresh for each test.
     */
    private final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    @After
    public void tearDown() {
        host.stopAll();
    }

    /** A finger moving along the row, from fromX to toX. */
    private static void swipe(View row, float fromX, float toX) {
        // Every event shares one down time, as one gesture's events do.
        long time = SystemClock.uptimeMillis();
        float y = row.getHeight() / 2f;
        row.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, y, 0));
        for (int step = 1; step <= 5; step++) {
            // Five moves evenly spaced, ten milliseconds apart. On a row 500 wide, going from 480
            // to 20, x runs 388, 296, 204, 112 and 20. Equal start and end give a tap with no
            // movement.
            float x = fromX + (toX - fromX) * step / 5;
            row.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        row.dispatchTouchEvent(MotionEvent.obtain(time, time + 60, MotionEvent.ACTION_UP, toX, y, 0));
    }

    private static int background(View row, int id) {
        // The shadow records the resource id the drawable was built from, which identifies the
        // open, closed and colour states.
        return shadowOf(row.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private void openAndTapBottom(View row) {
        // A right-to-left swipe across nearly the whole row opens it; the content shifts left by
        // exactly the bottom button's width.
        swipe(row, row.getWidth() - 20, 20);
        assertEquals(-row.findViewById(R.id.tvBottom).getWidth(), row.findViewById(R.id.llRoot).getTranslationX(), 0);
        assertEquals(R.drawable.main_item_selector_open, background(row, R.id.llRoot));
        row.findViewById(R.id.tvBottom).performClick();
        // Tapping the button shows the progress overlay and closes the row again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.rlProgressBar).getVisibility());
        assertEquals(R.drawable.main_item_selector_close, background(row, R.id.llRoot));
    }

    @Test
    public void quickToggleStartsTheServiceWithSavedSettingsAndTheRowFollowsIt() throws Exception {
        // A port just freed by the system, saved where the row's toggle reads it.
        ServerSocket free = new ServerSocket(0);
        free.close();
        SharedPreferencesUtils.saveData(main, "tcp_server_port", String.valueOf(free.getLocalPort()));
        View serverRow = row(main, 5);

        openAndTapBottom(serverRow);
        // The overlay hides once the service's message reaches the row, which marks the open as
        // finished.
        host.waitFor("the server's message", () -> main.findViewById(R.id.rlProgressBar).getVisibility() == View.GONE);
        assertTrue(host.isRunning(TcpServerService.class));
        assertEquals("Server opened", text(serverRow, R.id.tvMsg));
        assertEquals("Close", text(serverRow, R.id.tvBottom));
        // Round indicator green and button background red while the server runs; after the close,
        // the indicator is red and the button reads Open again.
        assertEquals(R.drawable.round_green_shape, background(serverRow, R.id.viewRound));
        assertEquals(R.drawable.red_bg_right_corner_10, background(serverRow, R.id.tvBottom));

        openAndTapBottom(serverRow);
        // The closed message arrives after the tap, so it is waited for.
        host.waitFor("the shutdown", () -> "Server closed".equals(text(serverRow, R.id.tvMsg)));
        assertFalse(host.isRunning(TcpServerService.class));
        assertEquals("Open", text(serverRow, R.id.tvBottom));
        assertEquals(R.drawable.round_red_shape, background(serverRow, R.id.viewRound));
        assertEquals(View.GONE, main.findViewById(R.id.rlProgressBar).getVisibility());
    }

    @Test
    public void nothingSavedIsRefusedAndTheSpacerRowNeitherOpensAScreenNorChanges() {
        // With no saved settings, each toggle is refused with a toast that names the missing
        // value. Row 3 has its IP saved first, so it fails on the port instead.
        row(main, 0).findViewById(R.id.tvBottom).performClick();
        assertEquals("No IP command entered yet, please enter it on the details screen", ShadowToast.getTextOfLatestToast());
        row(main, 1).findViewById(R.id.tvBottom).performClick();
        assertEquals("No IP entered yet, please enter it on the details screen", ShadowToast.getTextOfLatestToast());
        SharedPreferencesUtils.saveData(main, "udp_client_ip", "127.0.0.1");
        row(main, 3).findViewById(R.id.tvBottom).performClick();
        assertEquals("No port entered yet, please enter it on the details screen", ShadowToast.getTextOfLatestToast());
        row(main, 6).findViewById(R.id.tvBottom).performClick();
        assertEquals("No port entered yet, please enter it on the details screen", ShadowToast.getTextOfLatestToast());
        host.pump();
        // No service may have been started by any refused toggle.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals(View.GONE, main.findViewById(R.id.rlProgressBar).getVisibility());

        View spacer = row(main, 4);
        // Earlier starts are cleared so that the check after the tap sees only what the spacer row
        // did.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        swipe(spacer, 100, 100);
        host.pump();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity());
        assertEquals("", text(spacer, R.id.tvMsg));
        assertEquals("", text(spacer, R.id.tvName));
    }

    @Test
    public void tappingARowOpensItsScreenAndClosesEverySwipe() {
        View serverRow = row(main, 5);
        swipe(serverRow, serverRow.getWidth() - 20, 20);
        assertTrue(serverRow.findViewById(R.id.llRoot).getTranslationX() < 0);
        View pingRow = row(main, 0);
        // A tap on the ping row opens its screen and, as a side effect, closes the row that was
        // swiped open.
        swipe(pingRow, 100, 100);
        host.pump();
        // The helper expects the ping screen to be the next started activity.
        host.nextActivity(ActivityPing.class);
        assertEquals(0, serverRow.findViewById(R.id.llRoot).getTranslationX(), 0);
        assertEquals(R.drawable.main_item_selector_close, background(serverRow, R.id.llRoot));
    }
}
