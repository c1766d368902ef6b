/*
 * Tests the UDP client screen against a loopback DatagramSocket created afresh for each test.
 * monitor types an address and the peer's port and clicks, and the peer then receives what the
 * screen sends and replies to the address the datagram came from. tearDown stops services and
 * closes the peer. The second test covers an unresolvable host, empty fields, sending while
 * stopped, and the history clear.
 */
package com.example.usung.toolkit.activity;

import android.view.View;

import com.example.usung.toolkit.MainActivity;
import com.example.usung.toolkit.R;
import com.example.usung.toolkit.ServiceHost;
import com.example.usung.toolkit.bean.Constants;
import com.example.usung.toolkit.servers.UdpClientService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import static com.example.usung.toolkit.ServiceHost.lastMessage;
import static com.example.usung.toolkit.ServiceHost.row;
import static com.example.usung.toolkit.ServiceHost.text;
import static com.example.usung.toolkit.ServiceHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ActivityUdpClientTest {
    private final ServiceHost host = new ServiceHost();
    /**
     * Port 0 gives each test its own free loopback port, which monitor types into the screen.
     */
    private final DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));

    public ActivityUdpClientTest() throws Exception {
        // Ten seconds bounds each blocking receive below.
        peer.setSoTimeout(10000);
    }

    @After
    public void tearDown() {
        host.stopAll();
        peer.close();
    }

    private ActivityUdpClient monitor(String ip) throws Exception {
        ActivityUdpClient client = Robolectric.buildActivity(ActivityUdpClient.class).setup().get();
        type(client, R.id.etIp, ip);
        type(client, R.id.etPort, String.valueOf(peer.getLocalPort()));
        // Waits for the first message the screen posts after the click, whether success or
        // failure.
        host.clickAndWaitForMessage(client, R.id.tvExecute);
        return client;
    }

    @Test
    public void monitorSendReceiveAndStop() throws Exception {
        ActivityUdpClient client = monitor("127.0.0.1");
        assertEquals("Successful monitoring", lastMessage(client));
        assertEquals("Disconnect", text(client, R.id.tvExecute));

        host.send(client, "hello");
        // A 100-byte buffer is enough for the short lines used here; getLength gives the bytes
        // actually received.
        DatagramPacket packet = new DatagramPacket(new byte[100], 100);
        peer.receive(packet);
        assertEquals("hello", new String(packet.getData(), 0, packet.getLength()));
        host.waitFor("the sent line", () -> "hello".equals(lastMessage(client)));
        // The reply goes to the packet's source address, the app's own socket, which the screen
        // must then show.
        peer.send(new DatagramPacket("pong".getBytes(), 4, packet.getSocketAddress()));
        host.waitFor("the reply", () -> "pong".equals(lastMessage(client)));

        host.click(client.findViewById(R.id.tvExecute));
        // Stopping is reported during the click itself, so no wait is needed.
        assertEquals("Monitoring disconnected", lastMessage(client));
        assertEquals("Monitor", text(client, R.id.tvExecute));
        assertFalse(host.isRunning(UdpClientService.class));
    }

    @Test
    public void unknownHostEmptyFieldsAndSendWhileStoppedAreRefusedAndClearEmptiesHistory() throws Exception {
        // The .invalid top-level domain never resolves. Monitoring still starts, and the failure
        // shows only when a send needs the address.
        ActivityUdpClient unknown = monitor("unknown.invalid");
        host.send(unknown, "hello");
        host.waitFor("the lookup failure", () -> "Server not found".equals(lastMessage(unknown)));
        // Stopping here records the stop message, which the UDP client row at position 3 then
        // shows.
        host.click(unknown.findViewById(R.id.tvExecute));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View udpRow = row(main, 3);
        assertEquals("Monitoring disconnected", text(udpRow, R.id.tvMsg));
        ActivityUdpClient client = Robolectric.buildActivity(ActivityUdpClient.class).setup().get();
        // The IP is checked before the port, so each field is emptied in turn to reach each toast.
        type(client, R.id.etIp, "");
        host.click(client.findViewById(R.id.tvExecute));
        assertEquals("Please enter the IP", ShadowToast.getTextOfLatestToast());
        type(client, R.id.etIp, "127.0.0.1");
        type(client, R.id.etPort, "");
        host.click(client.findViewById(R.id.tvExecute));
        assertEquals("Please enter the port number", ShadowToast.getTextOfLatestToast());
        // Sending while not monitoring is refused and starts no service.
        host.send(client, "hello");
        assertEquals("Not monitoring yet, please monitor first", ShadowToast.getTextOfLatestToast());
        assertFalse(host.isRunning(UdpClientService.class));

        host.clearAndCheck(client, udpRow, Constants.UDP_CLIENT_SERVICE);
    }
}
