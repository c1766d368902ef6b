/*
 * Robolectric tests of the ping screen, with ServiceHost handling PingService. A real ping to
 * localhost runs until a second click stops it, and its lines reach the screen, the database and
 * the main screen's Ping row. Empty or partial hosts are refused without starting the service, and
 * Clear deletes only ping rows. The commands panel opens by itself only on the first visit. The
 * After method stops any service still running, so none carries over into the next test.
 */
package com.example.usung.toolkit.activity;

import android.view.View;
import android.widget.EditText;

import com.example.usung.toolkit.MainActivity;
import com.example.usung.toolkit.R;
import com.example.usung.toolkit.ServiceHost;
import com.example.usung.toolkit.bean.Constants;
import com.example.usung.toolkit.bean.ServerMsg;
import com.example.usung.toolkit.servers.PingService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static com.example.usung.toolkit.ServiceHost.count;
import static com.example.usung.toolkit.ServiceHost.row;
import static com.example.usung.toolkit.ServiceHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ActivityPingTest {
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.stopAll();
    }

    private static List<ServerMsg> stored() {
        // Reads the stored messages with serverType 101; clearAndCheck for PING_SERVICE expects
        // this list to be empty afterwards.
        return LitePal.where("serverType = ?", "101").find(ServerMsg.class);
    }

    @Test
    public void pingRunsShowsSavesMirrorsAndStops() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View pingRow = row(main, 0);
        host.click(pingRow.findViewById(R.id.llRoot));
        ActivityPing ping = host.nextActivity(ActivityPing.class);

        ((EditText) ping.findViewById(R.id.etCommand)).setText("localhost");
        // host.click also pumps the host, so PingService is already created and running when the
        // assert runs.
        host.click(ping.findViewById(R.id.tvExecute));
        assertTrue(host.isRunning(PingService.class));
        // Waits for real ping output, so the test depends on localhost answering within the host's
        // 20-second limit.
        host.waitFor("two ping lines", () -> count(ping) >= 2);
        assertEquals("Stop", text(ping, R.id.tvExecute));
        // The first stored line is ping's header, which starts with PING and the host name.
        assertTrue(stored().get(0).getMsg().startsWith("PING localhost"));
        // The main row mirrors whichever message was stored last.
        assertEquals(stored().get(stored().size() - 1).getMsg(), text(pingRow, R.id.tvMsg));
        assertEquals("Stop", text(pingRow, R.id.tvBottom));

        host.click(ping.findViewById(R.id.tvExecute));
        // Stopping happens asynchronously: the button turns back to Ping only once the service
        // reports the end.
        host.waitFor("the over or stopped message", () -> text(ping, R.id.tvExecute).equals("Ping"));
        assertFalse(host.isRunning(PingService.class));
        assertEquals("Ping is over or stopped", stored().get(stored().size() - 1).getMsg());
        assertEquals("Ping", text(pingRow, R.id.tvBottom));

        // A new screen restores the last host typed and reloads every stored message.
        ActivityPing again = Robolectric.buildActivity(ActivityPing.class).setup().get();
        assertEquals("localhost", ((EditText) again.findViewById(R.id.etCommand)).getText().toString());
        assertEquals(stored().size(), count(again));
    }

    @Test
    public void emptyOrPartialHostIsRefusedAndClearEmptiesHistoryAndMainRow() {
        // Seeds one ping row and one Telnet row, so the test can show that Clear deletes only the
        // ping row.
        new ServerMsg(Constants.PING_SERVICE, "64 bytes from 127.0.0.1", true).save();
        new ServerMsg(Constants.TELNET_SERVICE, "telnet line", true).save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View pingRow = row(main, 0);
        assertEquals("64 bytes from 127.0.0.1", text(pingRow, R.id.tvMsg));
        ActivityPing ping = Robolectric.buildActivity(ActivityPing.class).setup().get();
        EditText command = ping.findViewById(R.id.etCommand);

        host.click(ping.findViewById(R.id.tvExecute));
        assertEquals("Please enter the ping command", ShadowToast.getTextOfLatestToast());
        // A partial address gets a different toast from an empty field.
        command.setText("192.168");
        host.click(ping.findViewById(R.id.tvExecute));
        assertEquals("Please enter a correct ping command", ShadowToast.getTextOfLatestToast());
        assertFalse(host.isRunning(PingService.class));
        assertEquals("Ping", text(ping, R.id.tvExecute));

        // The list shows only the seeded ping row, not the Telnet row.
        assertEquals(1, count(ping));
        host.clearAndCheck(ping, pingRow, Constants.PING_SERVICE);
        // The seeded Telnet row, stored with type 102, is still there after the clear.
        assertEquals(1, LitePal.where("serverType = ?", "102").find(ServerMsg.class).size());
    }

    @Test
    public void commandsPanelOpensByItselfOnTheFirstVisitOnly() {
        ActivityPing first = Robolectric.buildActivity(ActivityPing.class).setup().get();
        View panel = first.findViewById(R.id.rlCommonOrder);
        // With no earlier visit, the panel opens by itself.
        assertEquals(View.VISIBLE, panel.getVisibility());
        host.click(first.findViewById(R.id.tvSure));
        assertEquals(View.GONE, panel.getVisibility());
        host.click(first.findViewById(R.id.imgCommonOrder));
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Back first closes an open panel; only a second press finishes the screen.
        first.onBackPressed();
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(first.isFinishing());
        first.onBackPressed();
        assertTrue(first.isFinishing());

        // The first visit is remembered, so a later screen starts with the panel closed.
        ActivityPing second = Robolectric.buildActivity(ActivityPing.class).setup().get();
        assertEquals(View.GONE, second.findViewById(R.id.rlCommonOrder).getVisibility());
    }
}
