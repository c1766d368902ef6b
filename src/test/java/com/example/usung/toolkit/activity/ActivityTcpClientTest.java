/*
 * Robolectric tests of the TCP client screen against a real ServerSocket on a free loopback port,
 * with ServiceHost running TcpClientService. The tests cover connecting, sending and receiving
 * lines, and the ServiceClose line. They also cover the server closing or resetting the
 * connection, the client's own disconnect, a refused connect, and the checks on empty fields and
 * on sending while unconnected. JUnit builds a new instance for each test, so each test gets its
 * own socket, which the After method closes along with any running service.
 */
package com.example.usung.toolkit.activity;

import android.view.View;

import com.example.usung.toolkit.MainActivity;
import com.example.usung.toolkit.R;
import com.example.usung.toolkit.ServiceHost;
import com.example.usung.toolkit.bean.Constants;
import com.example.usung.toolkit.bean.ServerMsg;
import com.example.usung.toolkit.servers.TcpClientService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import static com.example.usung.toolkit.ServiceHost.lastMessage;
import static com.example.usung.toolkit.ServiceHost.row;
import static com.example.usung.toolkit.ServiceHost.text;
import static com.example.usung.toolkit.ServiceHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ActivityTcpClientTest {
    private final ServiceHost host = new ServiceHost();
    /**
     * Port 0 picks a free port, with a backlog of 5, bound to loopback only; the initializer can
     * throw, which is why the constructor declares Exception.
     */
    private final ServerSocket server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));

    public ActivityTcpClientTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        host.stopAll();
        server.close();
    }

    /**
     * Fills in the address and port, clicks connect, and waits until the screen logs one new
     * message: the outcome of the connect, whether success or failure.
     */
    private ActivityTcpClient connect(int port) throws Exception {
        ActivityTcpClient client = Robolectric.buildActivity(ActivityTcpClient.class).setup().get();
        type(client, R.id.etIp, "127.0.0.1");
        type(client, R.id.etPort, String.valueOf(port));
        host.clickAndWaitForMessage(client, R.id.tvExecute);
        return client;
    }

    private static BufferedReader reader(Socket peer) throws Exception {
        // A 10-second read timeout makes a missing line fail the test instead of blocking it.
        peer.setSoTimeout(10000);
        return new BufferedReader(new InputStreamReader(peer.getInputStream()));
    }

    @Test
    public void connectSendReceiveUntilTheServerCloses() throws Exception {
        ActivityTcpClient client = connect(server.getLocalPort());
        assertEquals("Successful connection to server", lastMessage(client));
        assertEquals("Disconnect", text(client, R.id.tvExecute));
        // The client connects before accept runs; the backlog queues that connection, so accept
        // returns it.
        Socket peer = server.accept();

        host.send(client, "hello");
        // The line is sent newline-terminated, so readLine on the server side returns the text as
        // typed.
        assertEquals("hello", reader(peer).readLine());
        // The client also logs its own sent line on the screen.
        host.waitFor("the sent line", () -> "hello".equals(lastMessage(client)));
        PrintWriter out = new PrintWriter(peer.getOutputStream(), true);
        out.println("welcome");
        host.waitFor("the server's line", () -> "welcome".equals(lastMessage(client)));

        // ServiceClose is the server's shutdown line: the client reports Server shutdown and its
        // service stops.
        out.println("ServiceClose");
        host.waitFor("the shutdown", () -> "Server shutdown".equals(lastMessage(client)));
        assertEquals("Connect", text(client, R.id.tvExecute));
        assertFalse(host.isRunning(TcpClientService.class));
        peer.close();
    }

    @Test
    public void closedServerDisconnectAndFailedConnectAreReported() throws Exception {
        ActivityTcpClient client = connect(server.getLocalPort());
        // A plain close gives the client end of stream, which it reports as Server shutdown.
        server.accept().close();
        host.waitFor("the shutdown", () -> "Server shutdown".equals(lastMessage(client)));
        assertEquals("Connect", text(client, R.id.tvExecute));
        ActivityTcpClient reset = connect(server.getLocalPort());
        Socket resetting = server.accept();
        // Linger 0 makes close send a reset instead of a normal close, so the client's read fails
        // with an error, which is also reported as Server shutdown.
        resetting.setSoLinger(true, 0);
        resetting.close();
        host.waitFor("the reset", () -> "Server shutdown".equals(lastMessage(reset)));

        ActivityTcpClient again = connect(server.getLocalPort());
        Socket peer = server.accept();
        // The client's own disconnect writes QuitServer to the server and logs the disconnect.
        host.click(again.findViewById(R.id.tvExecute));
        assertEquals("QuitServer", reader(peer).readLine());
        assertEquals("Disconnected from server", lastMessage(again));
        assertEquals("Connect", text(again, R.id.tvExecute));

        // With the socket closed, a connect to the same port is refused; it is reported as a
        // failed connection and leaves no service running.
        server.close();
        ActivityTcpClient failed = connect(server.getLocalPort());
        assertEquals("Connection to server failed", lastMessage(failed));
        assertEquals("Connect", text(failed, R.id.tvExecute));
        assertFalse(host.isRunning(TcpClientService.class));
    }

    @Test
    public void emptyFieldsAndSendWhileNotConnectedAreRefusedAndClearEmptiesHistory() {
        // A stored TCP client line shows on main row 2 until Clear removes it.
        new ServerMsg(Constants.TCP_CLIENT_SERVICE, "last tcp line", true).save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View tcpRow = row(main, 2);
        assertEquals("last tcp line", text(tcpRow, R.id.tvMsg));
        ActivityTcpClient client = Robolectric.buildActivity(ActivityTcpClient.class).setup().get();

        host.click(client.findViewById(R.id.tvExecute));
        assertEquals("Please enter the IP", ShadowToast.getTextOfLatestToast());
        type(client, R.id.etIp, "127.0.0.1");
        host.click(client.findViewById(R.id.tvExecute));
        assertEquals("Please enter the port number", ShadowToast.getTextOfLatestToast());
        // Sending before any connection is refused with a toast and starts no service.
        host.click(client.findViewById(R.id.imgSend));
        assertEquals("Not connected yet, please connect to the server first", ShadowToast.getTextOfLatestToast());
        assertFalse(host.isRunning(TcpClientService.class));

        host.clearAndCheck(client, tcpRow, Constants.TCP_CLIENT_SERVICE);
    }
}
