package com.example.usung.toolkit;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.usung.toolkit.bean.ServerMsg;

import org.litepal.LitePal;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Does Android's part for the app's Services, which Robolectric only records: a started Service is
 * built, created and given the start command (later starts reach the same instance), it is listed
 * among the running services while it runs, and it is destroyed when the app or the Service itself
 * stops it. Bus messages posted from the Services' threads reach the screens as the main looper runs.
 */
public class ServiceHost {
    private final Map<String, ServiceController<? extends Service>> running = new LinkedHashMap<>();
    private int startId;

    /** Handles what the app asked of the host so far, then runs the main looper. */
    public void pump() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            destroy(intent.getComponent().getClassName());
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                controller = Robolectric.buildService(serviceClass(name), new Intent(intent)).create();
                running.put(name, controller);
                listRunning();
            } else {
                controller.withIntent(new Intent(intent));
            }
            controller.startCommand(0, ++startId);
        }
        for (String name : new ArrayList<>(running.keySet())) {
            if (shadowOf(running.get(name).get()).isStoppedBySelf()) {
                destroy(name);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen that the app last asked for, which must be of the given class. */
    public <T extends Activity> T nextActivity(Class<T> screen) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Clicks a view as a user does, then lets the host answer. */
    public void click(View view) {
        assertTrue(view.performClick());
        pump();
    }

    /** Pumps until the condition holds, failing after 20 s. */
    public void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        pump();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
            pump();
        }
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The screen's message list: how many it shows, and the text of the last. */
    public static int count(Activity screen) {
        return ((ListView) screen.findViewById(R.id.listView)).getAdapter().getCount();
    }

    public static String lastMessage(Activity screen) {
        ListView list = screen.findViewById(R.id.listView);
        int count = list.getAdapter().getCount();
        return count == 0 ? null : ((ServerMsg) list.getAdapter().getItem(count - 1)).getMsg();
    }

    /** A row of the main screen's list. */
    public static View row(Activity main, int position) {
        return ((ListView) main.findViewById(R.id.listView)).getChildAt(position);
    }

    public static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Types a line into the screen's send box and clicks send. */
    public void send(Activity screen, String line) {
        type(screen, R.id.etSendMsg, line);
        click(screen.findViewById(R.id.imgSend));
    }

    /** Clicks and waits until the screen shows one more message than before. */
    public void clickAndWaitForMessage(Activity screen, int id) throws InterruptedException {
        int before = count(screen);
        click(screen.findViewById(id));
        waitFor("a new message", () -> count(screen) > before);
    }

    /** Clear on a tool screen empties its list, its stored rows and its row on the main screen. */
    public void clearAndCheck(Activity screen, View mainRow, int serverType) {
        click(screen.findViewById(R.id.imgClear));
        assertEquals(0, count(screen));
        assertTrue(LitePal.where("serverType = ?", String.valueOf(serverType)).find(ServerMsg.class).isEmpty());
        assertEquals("Display results", text(mainRow, R.id.tvMsg));
    }

    public boolean isRunning(Class<? extends Service> service) {
        return running.containsKey(service.getName());
    }

    public <T extends Service> T service(Class<T> service) {
        return service.cast(running.get(service.getName()).get());
    }

    /** Stops every Service still running, as Android does when the test's process ends. */
    public void stopAll() {
        for (String name : new ArrayList<>(running.keySet())) {
            destroy(name);
        }
    }

    private void destroy(String name) {
        ServiceController<? extends Service> controller = running.remove(name);
        if (controller != null) {
            listRunning();
            controller.destroy();
        }
    }

    private void listRunning() {
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (String name : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(RuntimeEnvironment.getApplication(), name);
            infos.add(info);
        }
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setServices(infos);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(String name) {
        try {
            return (Class<? extends Service>) Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
