/*
 * Robolectric tests of the main screen. They cover the texts of its seven rows, the info button,
 * the double back press that stops all six services, destroyed tool screens ignoring later bus
 * messages, and each service stopping itself on a restart without an intent. ServiceHost provides
 * the clicks and the row and text lookups. Robolectric only records the activity and service
 * starts the app asks for, so the tests read those records.
 */
package com.example.usung.toolkit;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import android.app.Activity;
import android.app.Service;
import android.os.Looper;

import com.example.usung.toolkit.activity.ActivityAbout;
import com.example.usung.toolkit.activity.ActivityPing;
import com.example.usung.toolkit.activity.ActivityTcpClient;
import com.example.usung.toolkit.activity.ActivityTcpServer;
import com.example.usung.toolkit.activity.ActivityTelnet;
import com.example.usung.toolkit.activity.ActivityUdpClient;
import com.example.usung.toolkit.activity.ActivityUdpServer;
import com.example.usung.toolkit.bean.Constants;
import com.example.usung.toolkit.bean.MyMessage;
import com.example.usung.toolkit.bean.ServerMsg;
import com.example.usung.toolkit.servers.PingService;
import com.example.usung.toolkit.servers.TcpClientService;
import com.example.usung.toolkit.servers.TcpServerService;
import com.example.usung.toolkit.servers.TelnetService;
import com.example.usung.toolkit.servers.UdpClientService;
import com.example.usung.toolkit.servers.UdpServerService;
import com.example.usung.toolkit.utils.RxBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static com.example.usung.toolkit.ServiceHost.count;
import static com.example.usung.toolkit.ServiceHost.row;
import static com.example.usung.toolkit.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheSevenRowsWithNamesAndLabels() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.listView);
        // Expected name and button text for each row in list order; index 4 is the spacer row,
        // with both texts empty.
        String[][] rows = {{"Ping", "Ping"}, {"Telnet", "Connect"}, {"TCP Client", "Connect"}, {"UDP Client", "Monitor"},
                {"", ""}, {"TCP Server", "Open"}, {"UDP Server", "Open"}};
        assertEquals(rows.length, list.getAdapter().getCount());
        for (int i = 0; i < rows.length; i++) {
            View row = row(activity, i);
            assertEquals(rows[i][0], text(row, R.id.tvName));
            assertEquals(rows[i][1], text(row, R.id.tvBottom));
            // With nothing stored, each tool row shows the placeholder message and the spacer row
            // shows none.
            assertEquals(i == 4 ? "" : "Display results", text(row, R.id.tvMsg));
        }
    }

    @Test
    public void infoOpensAboutAndBackTwiceLeavesStoppingTheSixServices() {
        ServiceHost host = new ServiceHost();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        host.click(activity.findViewById(R.id.imgInfo));
        // Checks only that About was requested, then starts it; the main activity stays the one
        // under test.
        host.nextActivity(ActivityAbout.class);

        // The first back press only shows the hint toast; the second finishes the activity.
        activity.onBackPressed();
        assertEquals("Press again to quit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // Destroying the main screen requests a stop for each of the six services. Robolectric
        // records every stop request, and the loop drains them into a set, so their order does not
        // matter.
        controller.destroy();
        Set<String> stopped = new HashSet<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null) {
            stopped.add(intent.getComponent().getShortClassName());
        }
        assertEquals(new HashSet<>(Arrays.asList(".servers.PingService", ".servers.TelnetService", ".servers.TcpClientService",
                ".servers.UdpClientService", ".servers.TcpServerService", ".servers.UdpServerService")), stopped);
    }

    @Test
    public void closedScreensNoLongerFollowTheBus() {
        // The main screen is destroyed first, so its rows must keep the placeholder when late
        // messages arrive.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().destroy().get();
        List<Class<? extends Activity>> screens = Arrays.asList(ActivityPing.class, ActivityTelnet.class, ActivityTcpClient.class,
                ActivityUdpClient.class, ActivityTcpServer.class, ActivityUdpServer.class);
        for (int i = 0; i < screens.size(); i++) {
            Activity screen = Robolectric.buildActivity(screens.get(i)).setup().destroy().get();
            // Builds service i's message type as PING_SERVICE + i, so the order of the screens
            // list must match the order of those constants.
            RxBus.getInstance().post(new MyMessage<>(Constants.SERVER_MSG, new ServerMsg(Constants.PING_SERVICE + i, "late", true)));
            // Runs queued main-thread work, so any screen still subscribed would have handled the
            // message before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screens.get(i).getSimpleName(), 0, count(screen));
            // Main-list indexes skip the spacer at 4: screens 0 to 3 map to rows 0 to 3, and
            // screens 4 and 5 map to rows 5 and 6.
            assertEquals("Display results", text(row(main, i < 4 ? i : i + 1), R.id.tvMsg));
        }
    }

    @Test
    public void stickyRestartWithoutIntentStopsEachService() {
        for (Class<? extends Service> service : Arrays.asList(PingService.class, TelnetService.class, TcpClientService.class,
                UdpClientService.class, TcpServerService.class, UdpServerService.class)) {
            Service started = Robolectric.buildService(service).create().get();
            // A null intent with START_FLAG_RETRY is how the system restarts a sticky service
            // after its process was killed; each service must then call stopSelf.
            started.onStartCommand(null, Service.START_FLAG_RETRY, 1);
            assertTrue(service.getSimpleName(), shadowOf(started).isStoppedBySelf());
        }
    }
}
