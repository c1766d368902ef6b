/*
 * Tests the UDP server screen with a DatagramSocket bound to the same address the screen reports
 * as its own. The screen is a field built with each test instance, and open types a port into it
 * and clicks. The first test sends a datagram to the server, checks the sender shown in the list,
 * and checks that the screen's reply reaches that sender. The second binds the server to the
 * peer's own port so the open fails, then covers an empty port, sending while closed, and the
 * history clear.
 */
package com.example.usung.toolkit.activity;

import android.view.View;
import android.widget.ListView;

import com.example.usung.toolkit.MainActivity;
import com.example.usung.toolkit.R;
import com.example.usung.toolkit.ServiceHost;
import com.example.usung.toolkit.bean.Constants;
import com.example.usung.toolkit.servers.UdpServerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import static com.example.usung.toolkit.ServiceHost.count;
import static com.example.usung.toolkit.ServiceHost.lastMessage;
import static com.example.usung.toolkit.ServiceHost.row;
import static com.example.usung.toolkit.ServiceHost.text;
import static com.example.usung.toolkit.ServiceHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ActivityUdpServerTest {
    private final ServiceHost host = new ServiceHost();
    /**
     * Declared before peer because peer's initializer reads this screen's host IP, and fields
     * initialize in order.
     */
    private final ActivityUdpServer screen = Robolectric.buildActivity(ActivityUdpServer.class).setup().get();
    /** The test's socket, on the address that the screen shows and the server binds. */
    private final DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName(screen.getHostIP()));

    public ActivityUdpServerTest() throws Exception {
        // Ten seconds bounds the blocking receive below.
        peer.setSoTimeout(10000);
    }

    @After
    public void tearDown() {
        host.stopAll();
        peer.close();
    }

    private void open(int port) throws Exception {
        type(screen, R.id.etPort, String.valueOf(port));
        // Waits for the first message the screen posts after the click.
        host.clickAndWaitForMessage(screen, R.id.tvExecute);
    }

    @Test
    public void openReceiveAnswerTheSenderAndClose() throws Exception {
        assertEquals("Local IP: " + screen.getHostIP(), text(screen, R.id.tvIp));
        // A throwaway socket on the same address finds a free port, and closing it lets the server
        // bind it.
        DatagramSocket free = new DatagramSocket(0, peer.getLocalAddress());
        int port = free.getLocalPort();
        free.close();
        open(port);
        assertEquals("Server opened", lastMessage(screen));
        assertEquals("Close server", text(screen, R.id.tvExecute));

        // Five bytes to the server's port on the shared address.
        peer.send(new DatagramPacket("hello".getBytes(), 5, new InetSocketAddress(peer.getLocalAddress(), port)));
        host.waitFor("the datagram", () -> "hello".equals(lastMessage(screen)));
        ListView list = screen.findViewById(R.id.listView);
        View shown = list.getAdapter().getView(count(screen) - 1, null, list);
        // The list's newest row names the sender, and that is the host IP because peer is bound to
        // it.
        assertEquals(screen.getHostIP(), text(shown, R.id.tvName));

        // The screen answers the last sender, so the reply lands on peer.
        host.send(screen, "hi");
        DatagramPacket answer = new DatagramPacket(new byte[100], 100);
        peer.receive(answer);
        assertEquals("hi", new String(answer.getData(), 0, answer.getLength()));
        host.waitFor("the sent line", () -> "hi".equals(lastMessage(screen)));

        host.click(screen.findViewById(R.id.tvExecute));
        // The closed message comes after the click returns, so it is waited for.
        host.waitFor("the shutdown", () -> "Server closed".equals(lastMessage(screen)));
        assertEquals("Open server", text(screen, R.id.tvExecute));
        assertFalse(host.isRunning(UdpServerService.class));
    }

    @Test
    public void portInUseEmptyPortAndSendWhileClosedAreRefusedAndClearEmptiesHistory() throws Exception {
        // peer already holds this port on this address, so the server cannot bind it.
        open(peer.getLocalPort());
        assertEquals("Failed to open server", lastMessage(screen));
        assertEquals("Open server", text(screen, R.id.tvExecute));
        host.pump();
        assertFalse(host.isRunning(UdpServerService.class));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The UDP server row, at position 6, shows the failure from the stored history.
        View serverRow = row(main, 6);
        assertEquals("Failed to open server", text(serverRow, R.id.tvMsg));
        // The same screen is reused, so the port is cleared to reach the toast.
        type(screen, R.id.etPort, "");
        host.click(screen.findViewById(R.id.tvExecute));
        assertEquals("Please enter the port number", ShadowToast.getTextOfLatestToast());
        host.click(screen.findViewById(R.id.imgSend));
        assertEquals("The server is not open yet, please open the server first", ShadowToast.getTextOfLatestToast());
        assertFalse(host.isRunning(UdpServerService.class));

        host.clearAndCheck(screen, serverRow, Constants.UDP_SERVER_SERVICE);
    }
}
