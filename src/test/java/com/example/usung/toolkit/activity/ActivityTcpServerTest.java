/*
 * Drives the TCP server screen under Robolectric with real loopback sockets. open types a port and
 * clicks the execute button, and join connects a client and waits until the screen shows both its
 * arrival and its first line. The first test checks broadcasts, three ways a client can leave, and
 * shutdown. The second covers a busy port, an empty port, sending while closed, and the history
 * clear. tearDown stops every service started through the ServiceHost field, so one test's server
 * does not outlive it.
 */
package com.example.usung.toolkit.activity;

import android.view.View;
import android.widget.ListView;

import com.example.usung.toolkit.MainActivity;
import com.example.usung.toolkit.R;
import com.example.usung.toolkit.ServiceHost;
import com.example.usung.toolkit.bean.Constants;
import com.example.usung.toolkit.servers.TcpServerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import static com.example.usung.toolkit.ServiceHost.count;
import static com.example.usung.toolkit.ServiceHost.lastMessage;
import static com.example.usung.toolkit.ServiceHost.row;
import static com.example.usung.toolkit.ServiceHost.text;
import static com.example.usung.toolkit.ServiceHost.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class ActivityTcpServerTest {
    /**
     * One helper per test instance; it does the clicks, the waits and the service checks, and
     * tearDown stops every service started through it.
     */
    private final ServiceHost host = new ServiceHost();

    @After
    public void tearDown() {
        host.stopAll();
    }

    private ActivityTcpServer open(int port) throws Exception {
        // Builds a fresh screen on each call, run through setup to the resumed state, so the port
        // typed next replaces whatever the field held by default. The click returns once the
        // screen has posted its resulting message, whether that is success or failure.
        ActivityTcpServer screen = Robolectric.buildActivity(ActivityTcpServer.class).setup().get();
        type(screen, R.id.etPort, String.valueOf(port));
        host.clickAndWaitForMessage(screen, R.id.tvExecute);
        return screen;
    }

    /** A client of the server: it connects, says a line and waits until the screen shows it. */
    private Socket join(ActivityTcpServer screen, int port, String line) throws Exception {
        Socket client = new Socket("127.0.0.1", port);
        // A ten-second read timeout makes a readLine that never gets its line fail the test
        // instead of hanging it.
        client.setSoTimeout(10000);
        // The wait for the join comes first because several clients in turn send the same line,
        // bye. Once the last message has become the join text, the next wait can pass only on this
        // client's new line, not on an earlier one.
        host.waitFor("the join", () -> " 127.0.0.1 joined".equals(lastMessage(screen)));
        // With autoflush on, println sends the line and its separator at once.
        new PrintWriter(client.getOutputStream(), true).println(line);
        host.waitFor("the client's line", () -> line.equals(lastMessage(screen)));
        return client;
    }

    private static String readLine(Socket client) throws Exception {
        // Blocks until a whole line arrives or the socket's timeout passes, and returns null if
        // the server ended the stream first.
        return new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
    }

    @Test
    public void openExchangeWithClientsAndClose() throws Exception {
        // Binding port 0 lets the system pick a free port, and closing it straight away lets the
        // app's server bind that same number.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        ActivityTcpServer screen = open(port);
        assertEquals("Local IP: " + screen.getHostIP(), text(screen, R.id.tvIp));
        assertEquals("Server opened", lastMessage(screen));
        assertEquals("Close server", text(screen, R.id.tvExecute));

        Socket first = join(screen, port, "hello");
        ListView list = screen.findViewById(R.id.listView);
        // The adapter's last position holds the newest message, the client's hello, and its name
        // view shows the sender's address.
        View shown = list.getAdapter().getView(count(screen) - 1, null, list);
        assertEquals("127.0.0.1", text(shown, R.id.tvName));
        Socket second = join(screen, port, "hey");

        // The screen's send goes to every connected client, so both open sockets read the same
        // line.
        host.send(screen, "hi all");
        assertEquals("hi all", readLine(first));
        assertEquals("hi all", readLine(second));
        // Three more clients leave in three ways: this one sends QuitServer and is dropped by the
        // server, the next closes its socket normally, and the last resets the connection. After
        // each, the screen must report the disconnect.
        new PrintWriter(join(screen, port, "bye").getOutputStream(), true).println("QuitServer");
        host.waitFor("the quit", () -> " 127.0.0.1 disconnected".equals(lastMessage(screen)));
        join(screen, port, "bye").close();
        host.waitFor("the close", () -> " 127.0.0.1 disconnected".equals(lastMessage(screen)));
        Socket reset = join(screen, port, "bye");
        // Linger on with a zero timeout makes close send a TCP reset instead of an orderly close,
        // so the server sees the connection fail rather than end.
        reset.setSoLinger(true, 0);
        reset.close();
        host.waitFor("the reset", () -> " 127.0.0.1 disconnected".equals(lastMessage(screen)));

        // Clicking while open closes the server. Each client still connected then reads
        // ServiceClose as its next line, after the hi all it already consumed.
        host.click(screen.findViewById(R.id.tvExecute));
        assertEquals("ServiceClose", readLine(first));
        assertEquals("ServiceClose", readLine(second));
        // The closed message arrives after the click returns, so it is waited for.
        host.waitFor("the shutdown", () -> "Server closed".equals(lastMessage(screen)));
        assertEquals("Open server", text(screen, R.id.tvExecute));
        assertFalse(host.isRunning(TcpServerService.class));
    }

    @Test
    public void portInUseEmptyPortAndSendWhileClosedAreRefusedAndClearEmptiesHistory() throws Exception {
        // The try block keeps the port bound while the screen tries it, so the open fails, and
        // leaving the block frees the port again.
        try (ServerSocket taken = new ServerSocket(0)) {
            ActivityTcpServer screen = open(taken.getLocalPort());
            assertEquals("Failed to open server", lastMessage(screen));
            assertEquals("Open server", text(screen, R.id.tvExecute));
        }
        // Runs queued work first, so the service check sees the state after the failed open has
        // been handled.
        host.pump();
        assertFalse(host.isRunning(TcpServerService.class));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new main screen reads the stored history, so the TCP server row, at position 5, shows
        // the failure recorded above.
        View serverRow = row(main, 5);
        assertEquals("Failed to open server", text(serverRow, R.id.tvMsg));
        ActivityTcpServer screen = Robolectric.buildActivity(ActivityTcpServer.class).setup().get();
        // With an empty port the click is refused with a toast, and nothing starts.
        type(screen, R.id.etPort, "");
        host.click(screen.findViewById(R.id.tvExecute));
        assertEquals("Please enter the port number", ShadowToast.getTextOfLatestToast());
        host.click(screen.findViewById(R.id.imgSend));
        assertEquals("The server is not open yet, please open the server first", ShadowToast.getTextOfLatestToast());
        assertFalse(host.isRunning(TcpServerService.class));

        // The helper is given the row taken from the main screen, so the clear done on this screen
        // can be checked against it for this service type.
        host.clearAndCheck(screen, serverRow, Constants.TCP_SERVER_SERVICE);
    }
}
