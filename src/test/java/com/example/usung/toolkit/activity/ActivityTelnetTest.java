/*
 * Tests the telnet screen against a loopback ServerSocket that stands in for the remote host.
 * connect fills in the IP and port and clicks, and the test then accepts the app's connection and
 * exchanges raw ASCII bytes with it. The listening socket is a field, so each test gets its own
 * port, and tearDown closes it after stopping the services. Further tests cover a closed port, a
 * disconnect by click, and refused input together with the history clear.
 */
package com.example.usung.toolkit.activity;

import android.view.View;

import com.example.usung.toolkit.MainActivity;
import com.example.usung.toolkit.R;
import com.example.usung.toolkit.ServiceHost;
import com.example.usung.toolkit.bean.Constants;
import com.example.usung.toolkit.bean.ServerMsg;
import com.example.usung.toolkit.servers.TelnetService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import static com.example.usung.toolkit.ServiceHost.lastMessage;
import static com.example.usung.toolkit.ServiceHost.row;
import static com.example.usung.toolkit.ServiceHost.text;
import static com.example.usung.toolkit.ServiceHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ActivityTelnetTest {
    private final ServiceHost host = new ServiceHost();
    /**
     * Bound to loopback with a backlog of five, so the app's connection is queued even before
     * accept is called or when it never is.
     */
    private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));

    /**
     * A field initializer that throws a checked exception requires every constructor to declare
     * it, hence this empty one.
     */
    public ActivityTelnetTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        host.stopAll();
        server.close();
    }

    private ActivityTelnet connect(int port) throws Exception {
        ActivityTelnet telnet = Robolectric.buildActivity(ActivityTelnet.class).setup().get();
        type(telnet, R.id.etIp, "127.0.0.1");
        type(telnet, R.id.etPort, String.valueOf(port));
        host.clickAndWaitForMessage(telnet, R.id.tvExecute);
        return telnet;
    }

    /**
     * readFully blocks until exactly length bytes have arrived. The peer's ten-second timeout
     * turns a missing byte into a failure rather than a hang.
     */
    private static String read(Socket peer, int length) throws Exception {
        byte[] bytes = new byte[length];
        new DataInputStream(peer.getInputStream()).readFully(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }

    @Test
    public void connectSendReceiveAndExit() throws Exception {
        ActivityTelnet telnet = connect(server.getLocalPort());
        assertEquals("127.0.0.1:" + server.getLocalPort() + " ports available", lastMessage(telnet));
        assertEquals("Disconnect", text(telnet, R.id.tvExecute));
        // The app connected during connect, so accept takes that connection from the backlog.
        Socket peer = server.accept();
        peer.setSoTimeout(10000);

        host.send(telnet, "ls");
        // The app appends CR LF to each sent line, so ls arrives as four bytes.
        assertEquals("ls\r\n", read(peer, 4));
        host.waitFor("the sent line", () -> "ls".equals(lastMessage(telnet)));
        peer.getOutputStream().write("total 0\r\n".getBytes(StandardCharsets.US_ASCII));
        // The host's output is shown as received, line ending included.
        host.waitFor("the host's output", () -> "total 0\r\n".equals(lastMessage(telnet)));

        host.send(telnet, "exit");
        // exit plus CR LF is six bytes, and it ends the session without a click.
        assertEquals("exit\r\n", read(peer, 6));
        host.waitFor("the session to end", () -> "Lost connection to host".equals(lastMessage(telnet)));
        assertFalse(host.isRunning(TelnetService.class));
        assertEquals("Connect", text(telnet, R.id.tvExecute));
        // Counts the history rows saved under this server type once the session is over.
        assertEquals(4, LitePal.where("serverType = ?", "102").find(ServerMsg.class).size());
        // A read of -1 means the app closed its end of the connection.
        assertEquals(-1, peer.getInputStream().read());
        peer.close();
    }

    @Test
    public void unavailablePortAndDisconnectGiveConnectBack() throws Exception {
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        // Connecting to a port nobody listens on gives the unavailable message and leaves the
        // button on Connect.
        ActivityTelnet telnet = connect(closed.getLocalPort());
        assertEquals("127.0.0.1:" + closed.getLocalPort() + " port unavailable", lastMessage(telnet));
        assertEquals("Connect", text(telnet, R.id.tvExecute));
        host.pump();
        assertFalse(host.isRunning(TelnetService.class));

        // This connection is never accepted; it sits in the backlog, which is enough for the app
        // to count itself connected.
        ActivityTelnet connected = connect(server.getLocalPort());
        assertEquals("Disconnect", text(connected, R.id.tvExecute));
        host.click(connected.findViewById(R.id.tvExecute));
        // The disconnect message is set during the click itself, so no wait is needed here.
        assertEquals("Lost connection to host", lastMessage(connected));
        assertEquals("Connect", text(connected, R.id.tvExecute));
        assertFalse(host.isRunning(TelnetService.class));
    }

    @Test
    public void emptyFieldsAndSendWhileNotConnectedAreRefusedAndClearEmptiesHistory() {
        // Saves one history row before the main screen is built, so its telnet row, at position 1,
        // shows that text.
        new ServerMsg(Constants.TELNET_SERVICE, "last telnet line", true).save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View telnetRow = row(main, 1);
        assertEquals("last telnet line", text(telnetRow, R.id.tvMsg));
        ActivityTelnet telnet = Robolectric.buildActivity(ActivityTelnet.class).setup().get();

        host.click(telnet.findViewById(R.id.tvExecute));
        assertEquals("Please enter the IP", ShadowToast.getTextOfLatestToast());
        type(telnet, R.id.etIp, "127.0.0.1");
        // The port field was never filled, so this second click is refused for the port.
        host.click(telnet.findViewById(R.id.tvExecute));
        assertEquals("Please enter the port number", ShadowToast.getTextOfLatestToast());
        // Sending while not connected is refused with a toast and starts no service.
        host.send(telnet, "ls");
        assertEquals("Not connected yet, please connect to the server first", ShadowToast.getTextOfLatestToast());
        assertFalse(host.isRunning(TelnetService.class));

        host.clearAndCheck(telnet, telnetRow, Constants.TELNET_SERVICE);
    }
}
