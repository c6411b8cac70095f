package app.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import app.bridge.MessageListener;
import app.core.ServerState;
import app.netcore2.NetCoreManager;
import cloud.CloudServer;
import com.dorsazo.server.TestServerApp;
import com.dorsazo.server.app.DorsazoServer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * The booted server's IM session against the cloud stand-in's chat: login info from the CS node
 * (GetLoginInfoCommand), login as "signage-server", a pushed command reaching its handler, the
 * "im" command and the ping with its im-alive alarm, a new login after the chat drops the
 * connection or the network changes, and reload_lookup_env (public envs only).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestServerApp.class)
public class ImSessionTest {

    /** Runs the main loop until [cond] holds (bounded). */
    public static boolean await(BooleanSupplier cond, long ms) throws Exception {
        return com.dorsazo.server.monitor.BootedServer.until(cond, ms);
    }

    /** A network with internet, as NetCoreCloudTest gives it; then waits for the IM login (state 5). */
    public static ImManager loggedIn() throws Exception {
        ImManager im = ImManager.getInstance();
        assertTrue("IM logged in, state " + im.state, await(() -> im.state == 5, 25_000));
        return im;
    }

    /** Sends [line] as `am broadcast -a sample.dev.cmd --es cmd LINE` does; returns the replies (shell-adb log). */
    static String typeLine(String line) throws Exception {
        int before = ShadowLog.getLogsForTag("shell-adb").size();
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("sample.dev.cmd").putExtra("cmd", line));
        StringBuilder out = new StringBuilder();
        await(() -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("shell-adb");
            out.setLength(0);
            for (int i = before; i < logs.size(); i++) out.append(logs.get(i).msg.replaceFirst("^\\[im#\\d+] ", "")).append('\n');
            return out.length() > 0;
        }, 10_000);
        return out.toString();
    }

    public static String user() {
        return String.valueOf(NetCoreManager.getInstance().getUserCache().peek().userId);
    }

    @Test(timeout = 60_000)
    public void logsInTakesCommandsPingsAndLogsInAgain() throws Exception {
        ImManager im = loggedIn();
        CloudServer cloud = TestServerApp.cloud;
        String user = user();
        assertEquals(List.of(user + "@" + cloud.xmppDomain() + "/signage-server"), cloud.chatResources(user));

        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertTrue(cloud.pushCommand(user, "{\"cmd\":\"change_volume\",\"volume\":80}"));
        assertTrue(await(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 80 * max / 100, 10_000));

        // the "im" command (typed as adb's cmd broadcast): status, the message history, the ping gap
        String status = typeLine("im");
        assertTrue(status, status.startsWith("IM status: logined\ngap: 300000ms\nserver: Server(domain=" + cloud.xmppDomain()));
        String history = typeLine("im history -c 1");
        assertTrue(history, history.startsWith("last 1 im messages:\n") && history.contains(" - cloud@" + cloud.xmppDomain()
                + " - [@ds_control@][[##json##:{\"cmd\":\"change_volume\",\"volume\":80}]]\n"));
        assertEquals("Unsupported ping gap[10], support range: [30, 1800]\n", typeLine("im setGap 10"));
        // a new gap pings now, and the ping's answer sets the im-alive alarm 100 ms before the next
        assertEquals("IM ping gap set to 30\n", typeLine("im setGap 30"));
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        assertTrue(await(() -> {
            ShadowAlarmManager.ScheduledAlarm next = alarms.peekNextScheduledAlarm();
            long left = next == null ? 0 : next.triggerAtTime - SystemClock.elapsedRealtime();
            return left > 20_000 && left <= 29_900
                    && "com.dorsazo.server.im-alive".equals(Shadows.shadowOf(next.operation).getSavedIntent().getAction());
        }, 10_000));
        // the alarm going off (DorsazoServer started with im-alive) pings now: the alarm moves on
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Robolectric.buildService(DorsazoServer.class, Shadows.shadowOf(alarm.operation).getSavedIntent()).create().startCommand(0, 1);
        assertTrue(await(() -> alarms.peekNextScheduledAlarm().triggerAtTime > alarm.triggerAtTime, 10_000));

        // The chat drops the connection: the device logs in again on its own (connect_error, then
        // connecting and logined again).
        List<Integer> states = new CopyOnWriteArrayList<>();
        im.addStateListener(new MessageListener() {
            @Override public void onStateChanged(int state) { states.add(state); }
            @Override public void onNewMsg(String from, String msg) {}
        });
        assertEquals(1, cloud.dropChat(user));
        assertTrue("logged in again " + states, await(() -> states.equals(List.of(7, 4, 5)), 20_000));
        assertEquals(1, cloud.chatResources(user).size());
        // the network goes and comes back: a new connection and login
        states.clear();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("offline " + states, await(() -> !states.isEmpty() && im.state != 5, 10_000));
        long back = SystemClock.elapsedRealtime();
        Shadows.shadowOf(cm).setActiveNetworkInfo(network);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue("logged in again " + states, await(() -> im.state == 5 && states.contains(4), 20_000));
        // the chat goes silent (once the login's first ping is answered: it moved the alarm on):
        // the ping (the alarm's, now) times out and the device logs in again
        assertTrue(await(() -> alarms.peekNextScheduledAlarm().triggerAtTime >= back + 29_900, 10_000));
        states.clear();
        cloud.silenceChat(true);
        Robolectric.buildService(DorsazoServer.class, new Intent("com.dorsazo.server.im-alive")).create().startCommand(0, 1);
        assertTrue("ping failed " + states, await(() -> states.contains(7), 15_000));
        cloud.silenceChat(false);
        assertTrue("logged in again " + states, await(() -> im.state == 5, 30_000));

        // reload_lookup_env, in a public env, fetches the lookup again (the cloud dropped a group)
        ServerState.serverToken = "public";
        cloud.setGroups("US", "GC", "CS", "NTP", "BLOCK");
        NetCoreManager m = NetCoreManager.getInstance();
        assertTrue(cloud.pushCommand(user, "{\"cmd\":\"reload_lookup_env\"}"));
        assertTrue(await(() -> m.getLookupCache().peek().nodeOf("UGCBE").isEmpty(), 15_000));
    }
}
