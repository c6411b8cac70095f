package app.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.shell.ServerShellCommandsTest.type;

import android.content.Context;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import com.dorsazo.server.TestServerApp;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

/** "earl:phone" on a box with mobile network, through the ValbeRen stand-in's telephony modules. */
@RunWith(RobolectricTestRunner.class)
@Config(application = PhoneCommandTest.MobileServerApp.class)
public class PhoneCommandTest {

    /** The server on a build that says it supports mobile network: PhoneManager joins its command. */
    public static class MobileServerApp extends TestServerApp {
        @Override
        public void onCreate() {
            ShadowSystemProperties.override("persist.sys.support.mobile_network", "true");
            super.onCreate();
        }
    }

    @Test(timeout = 60_000)
    public void phoneShowsAndSetsMobileData() throws Exception {
        TestServerApp.runFor(300);
        assertEquals("Current subscription: empty\n", type("phone"));
        assertEquals("E: No active subscription", type("earl phone setData true"));

        Context ctx = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(ctx.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(3).setDisplayName("demo-carrier").buildSubscriptionInfo());
        TelephonyManager tm = ctx.getSystemService(TelephonyManager.class);
        Shadows.shadowOf(tm).setTelephonyManagerForSubscriptionId(3, tm);
        Shadows.shadowOf(tm).setLine1Number("+8613800000000");
        assertEquals("Set data enabled: true", type("phone setData true"));
        String state = type("phone");
        assertTrue(state, state.startsWith("Current subscription: ") && state.contains("demo-carrier"));
        assertTrue(state, state.endsWith("\nDataEnabled: true\ndeviceId: +8613800000000\n"));
        assertEquals("Set data enabled: false", type("phone setData false"));
        assertTrue(type("phone").contains("\nDataEnabled: false\n"));
        // the network change seen at start is in the connection history
        String history = type("phone history");
        assertTrue(history, history.matches("Phone connection history\\(1 records\\):\n [-/:.\\d]+\\| O Switch to network: LinkInfo\\(.*\\)\n"));
    }
}
