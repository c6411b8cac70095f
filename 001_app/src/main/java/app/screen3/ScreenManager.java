package app.screen3;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemProperties;

import com.dorsazo.data.ConfigInfo;
import com.dorsazo.data.ScreenInfo;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.binding.ParcelDecoder;
import app.callback.PolicyTask;
import app.core.ConfigDispatcher;
import app.data.ScreenFetchState;
import app.dispatch.CommandRouter;
import app.dispatch.DispatchConfigStore;
import app.dispatch.DispatchListener;
import app.dispatch.DispatchNotifier;
import com.dorsazo.data.DispatchVersion;
import app.im.ImManager;
import app.netcore.NetCoreException;
import app.runtime.AppGlobals;
import app.runtime.BaseModule;
import app.screen.SystemApiProxy;
import app.screen2.ScreenEventListener;
import app.shell.LogSender;
import ashy.earl.common.util.ListenerList;
import dorsazo.client.KeyValueStore;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlinx.serialization.builtins.BuiltinSerializersKt;

/**
 * The screen this device shows as, kept in step with the cloud: its ScreenInfo and raw screen text
 * (get_screen_info), its config info (get_ds_func_config_info) merged with the debug configs set on
 * the console, the fetch state, the LAN ip and network type, the rotation chosen for this model, and
 * the listeners told of every change. State lives under this object's lock; cloud calls run on the
 * API scope and results come back there.
 */
public final class ScreenManager extends BaseModule {
    public static final String EMPTY_SCREEN = "{\"data\":[{}]}";

    public static final ScreenManager instance = new ScreenManager();
    public static final ScreenManager shared = instance;
    public static final Lazy<ScreenManager> sharedLazy = LazyKt.lazyOf(instance);

    public ScreenInfo screenInfo;
    public String screenString;
    public String screenJson;
    public ConfigInfo configInfo;
    public ConfigInfo debugConfigInfo = ConfigInfo.EMPTY;
    public ScreenFetchState state = new ScreenFetchState();
    public String mEnvToken = "";
    public String lanIp = "";
    public String netType = "";
    public Boolean rotationRaw;
    public Boolean forceSupportRotate;
    public ScreenRotator rotationStrategy;
    public final LinkedHashMap<String, ScreenRotator> rotators = new LinkedHashMap<>();
    public SystemApiProxy lanIpReporter;
    public ScreenResult pendingScreen;
    public PolicyTask pendingJob;
    public PolicyTask configJob;
    public boolean needConfigInfo;
    public boolean ready;
    public boolean loaded;
    public boolean hasNetwork;
    public final ListenerList<ScreenEventListener> screenListeners = new ListenerList<>();
    public final ListenerList<ConfigDispatcher> configListeners = new ListenerList<>();
    /** Downloads of config resources still running, by url. */
    public final Map<String, Object> resourceCache = Collections.synchronizedMap(new HashMap<>());
    public final Map<String, Object> downloadTasks = resourceCache;
    /** Told by the bind notifier when the screen was bound or unbound elsewhere. */
    public final Runnable bindListener = () -> requestScreenInfo("bind-changed");
    private boolean displayListening;
    /** Run once the dispatch versions are loaded: fetch screen and config info (DeferredInitTask does the same). */
    public final Runnable initListener = () -> {
        requestScreenInfo("dispatch-init");
        needConfigInfo = true;
        checkConfigInfo("dispatch-init");
    };
    /** The dispatch version of get_screen_info / get_ds_func_config_info changed: refetch (DispatchNotifier kind 2). */
    public final DispatchListener versionListener = new DispatchListener() {
        @Override
        public void onVersionChanged(DispatchVersion version) {
            new DispatchNotifier(2, ScreenManager.this).onVersionsChanged(version);
        }

        @Override
        public void onSubVersionChanged(long screenId, DispatchVersion version) {
            new DispatchNotifier(2, ScreenManager.this).onVersionsChanged(version);
        }
    };

    private ScreenManager() {
    }

    public static ScreenManager get() {
        return instance;
    }

    public static ScreenManager getInstance() {
        return instance;
    }

    public static ScreenManager getSharedLazy() {
        return sharedLazy.getValue();
    }

    /** Where the dispatch versions are kept (ServerApp registers initListener/versionListener there). */
    public DispatchConfigStore getVersionManager() {
        return DispatchConfigStore.Companion.get();
    }

    public KeyValueStore getStorage() {
        return KeyValueStore.Companion.get();
    }

    public KeyValueStore getKvStore() {
        return getStorage();
    }

    public PackageManager getPackageManager() {
        return AppGlobals.getAppContext().getPackageManager();
    }

    /** The screen's state as one view: screenInfo, screenString and mergedConfig. */
    public ScreenManager getScreenState() {
        return this;
    }

    public synchronized ScreenInfo getScreenInfo() {
        return screenInfo;
    }

    public ScreenInfo screenInfo() {
        return getScreenInfo();
    }

    public ScreenInfo getCurrentScreenInfo() {
        return getScreenInfo();
    }

    public ScreenInfo currentScreen() {
        return getScreenInfo();
    }

    public synchronized ScreenFetchState getFetchState() {
        return state;
    }

    /** The cloud's configs with the console's debug configs over them. */
    public synchronized ConfigInfo getMergedConfig() {
        ConfigInfo base = configInfo != null ? configInfo : ConfigInfo.EMPTY;
        if (debugConfigInfo.configs.isEmpty()) return base;
        return base.plus(debugConfigInfo);
    }

    public void addScreenListener(ScreenEventListener listener) {
        AppGlobals.getMainScope().post(() -> {
            screenListeners.add(listener);
            return Unit.INSTANCE;
        });
    }

    public void addConfigListener(ConfigDispatcher listener) {
        configListeners.add(listener);
    }

    @Override
    public void init() {
        ImManager.Companion.getInstance().addMessageListener(new CommandRouter(this, 5));
        // The screen info is fetched again each time the IM connection comes online (state 5).
        ImManager.Companion.getInstance().addStateListener(new app.pkg3.OnlineStatusListener(this, 1));
        loadRotators();
        ConfigInfo debug = getStorage().read("screen_debug_config_info", ConfigInfo.Companion.serializer());
        if (debug != null) debugConfigInfo = debug;
        // The stored screen is read on the worker loop and handed to didInited on the API scope.
        AppGlobals.getWorkerLoop().post(new ScreenTaskRef(0, this, ScreenManager.class, "loadStored", "loadStored()V", 0, 1));
    }

    private void loadRotators() {
        rotators.clear();
        for (int variant = 0; variant <= 14; variant++) {
            DeviceRotation rotation = new DeviceRotation("device-" + variant, variant);
            rotators.put(rotation.screenName, rotation);
        }
        ScreenRotator[] others = {new ModelRotateScreen("model-p212"), new Tx3288Rotation(), new ModelT982Rotation("model-t982")};
        for (ScreenRotator r : others) rotators.put(r.screenName, r);
        NormalRotator normal = new NormalRotator("normal");
        rotators.put(normal.screenName, normal);
        ScreenRotator picked = normal;
        for (ScreenRotator r : rotators.values()) {
            if (r.supportsRotation()) {
                picked = r;
                break;
            }
        }
        rotationStrategy = picked;
    }

    /** Start from what was stored (or fetched): kind 17 of ScreenCallbackAdapter does the work. */
    public void didInited(ScreenInitResult data) {
        forceSupportRotate = data.rotation;
        new app.netcore2.ScreenCallbackAdapter(1, this, ScreenManager.class, "didInited",
                "didInited(Lapp/screen3/ScreenInitResult;)V", 0, 17).invoke(data);
        markInited();
        startDisplayListener();
    }

    public void initImpl2() {
        applyRotation();
        applySystemConfig2();
    }

    private void startDisplayListener() {
        if (displayListening) return;
        displayListening = true;
        DisplayManager dm = (DisplayManager) AppGlobals.getAppContext().getSystemService(Context.DISPLAY_SERVICE);
        if (dm != null) dm.registerDisplayListener(new DisplayChangeListener(this), null);
    }

    // ---- screen info ----

    public void requestScreenInfo(String reason) {
        ParcelDecoder.logInfo("screen", null, "ScreenManager~ requestScreenInfo by " + reason, null);
        AppGlobals.getMainScope().post(() -> {
            PolicyTask old = pendingJob;
            if (old != null) old.cancel();
            pendingJob = new ScreenAction(this, 0).runRequest(new ScreenResultCallback(this, 0), AppGlobals.getBgScope(), app.netcore.EngineBase.retryHandler);
            return Unit.INSTANCE;
        });
    }

    public void syncScreen() {
        requestScreenInfo("sync");
    }

    public static void onScreenInfoReceived(ScreenManager manager, ScreenResult result, NetCoreException error) {
        manager.pendingJob = null;
        if (error != null || result == null) {
            manager.updateState(new ScreenFetchState("error", String.valueOf(error), android.os.SystemClock.uptimeMillis()));
            return;
        }
        if (manager.pendingScreen != null || manager.screenInfo == null) {
            manager.pendingScreen = result;
        }
        manager.applyBindSwitch2(result);
    }

    /** Takes a fetched screen as the current one, stores it and tells the listeners. */
    public void applyBindSwitch2(ScreenResult result) {
        pendingScreen = null;
        ScreenInfo info = result.info != null ? result.info : ScreenInfo.EMPTY;
        String json = result.json != null ? result.json : EMPTY_SCREEN;
        ScreenInfo old;
        synchronized (this) {
            old = screenInfo;
            screenInfo = info;
            screenString = json;
            screenJson = sanitizeConfigJson(json);
            if (!info.envToken.isEmpty()) mEnvToken = info.envToken;
        }
        KeyValueStore store = getStorage();
        store.putObject("screen_info", BuiltinSerializersKt.getNullable(ScreenInfo.Companion.serializer()), info);
        store.putString("screen_string", json);
        store.putString("screen_parse_version", "3");
        if (result.info == null) {
            updateState(new ScreenFetchState("registering", "", android.os.SystemClock.uptimeMillis()));
            openUnbindUi2();
        } else {
            updateState(new ScreenFetchState("ok", "", android.os.SystemClock.uptimeMillis()));
        }
        if (!info.equals(old)) {
            notifyScreenChanged(info, json);
            if (old == null || old.orientation != info.orientation) applyRotation();
            if (old != null && old.bind && !info.bind) openUnbindUi2();
        }
    }

    private void notifyScreenChanged(ScreenInfo info, String json) {
        AppGlobals.getMainScope().post(() -> {
            for (ScreenEventListener l : new ArrayList<>(screenListeners.getItems())) l.onScreenChanged(info, json);
            return Unit.INSTANCE;
        });
    }

    public void updateState(ScreenFetchState fetchState) {
        synchronized (this) {
            state = fetchState;
        }
        AppGlobals.getMainScope().post(() -> {
            for (ScreenEventListener l : new ArrayList<>(screenListeners.getItems())) l.onFetchStateChanged(fetchState);
            return Unit.INSTANCE;
        });
    }

    /** A network change or such: refetch when the last fetch did not succeed. */
    public void updateState(String reason) {
        ScreenFetchState current = getFetchState();
        if (!"ok".equals(current.getType())) requestScreenInfo(reason);
    }

    /** Removes what the players need not see from the screen text (the owner's contact data). */
    public static String sanitizeConfigJson(String json) {
        if (json == null) return null;
        try {
            JSONObject root = new JSONObject(json);
            JSONArray data = root.optJSONArray("data");
            if (data != null) {
                for (int i = 0; i < data.length(); i++) {
                    JSONObject one = data.optJSONObject(i);
                    if (one == null) continue;
                    JSONObject owner = one.optJSONObject("owner_shop");
                    if (owner != null) {
                        owner.remove("contact_email");
                        owner.remove("shop_phone_number");
                        owner.remove("contact_username");
                    }
                    one.remove("pin_no");
                }
            }
            return root.toString();
        } catch (Throwable e) {
            return json;
        }
    }

    // ---- config info ----

    public void checkConfigInfo(String reason) {
        if (!needConfigInfo) return;
        needConfigInfo = false;
        ParcelDecoder.logInfo("screen", null, "ScreenManager~ checkConfigInfo by " + reason, null);
        AppGlobals.getMainScope().post(() -> {
            PolicyTask old = configJob;
            if (old != null) old.cancel();
            configJob = new ScreenAction(this, 1).runRequest(new ScreenResultCallback(this, 1), AppGlobals.getBgScope(), app.netcore.EngineBase.retryHandler);
            return Unit.INSTANCE;
        });
    }

    public static void onConfigInfoReceived(ScreenManager manager, ConfigInfo info, NetCoreException error) {
        manager.configJob = null;
        if (error != null || info == null) {
            manager.needConfigInfo = true;
            return;
        }
        synchronized (manager) {
            manager.configInfo = info;
        }
        manager.getStorage().putObject("screen_config_info", BuiltinSerializersKt.getNullable(ConfigInfo.Companion.serializer()), info);
        manager.dispatchConfig();
    }

    private void dispatchConfig() {
        ConfigInfo merged = getMergedConfig();
        AppGlobals.getMainScope().post(() -> {
            for (ConfigDispatcher l : new ArrayList<>(configListeners.getItems())) l.dispatch(merged);
            updateDefaultResources();
            applyHdmiUsbControl();
            return Unit.INSTANCE;
        });
    }

    public void setConfig(String key, String value) {
        setDebugConfig(key, value);
    }

    public void setDebugConfig(String key, String value) {
        synchronized (this) {
            HashMap<String, String> configs = new HashMap<>(debugConfigInfo.configs);
            configs.put(key, value);
            debugConfigInfo = new ConfigInfo(debugConfigInfo.version, configs);
        }
        getStorage().putObject("screen_debug_config_info", ConfigInfo.Companion.serializer(), debugConfigInfo);
        dispatchConfig();
    }

    public void removeDebugConfig(String key) {
        synchronized (this) {
            HashMap<String, String> configs = new HashMap<>(debugConfigInfo.configs);
            if (configs.remove(key) == null) return;
            debugConfigInfo = new ConfigInfo(debugConfigInfo.version, configs);
        }
        getStorage().putObject("screen_debug_config_info", ConfigInfo.Companion.serializer(), debugConfigInfo);
        dispatchConfig();
    }

    /** Where a config resource (default_play image or video) is kept once downloaded. */
    public File downloadFile(String url) {
        return getCacheFile(Integer.toHexString(url.hashCode()) + "_" + new File(url).getName());
    }

    public File getCacheFile(String name) {
        File dir = new File(AppGlobals.getAppContext().getFilesDir(), "screen_res");
        dir.mkdirs();
        return new File(dir, name);
    }

    /** Lists the default_play files the config names that are not here yet. */
    public void updateDefaultResources() {
        JSONObject item = getMergedConfig().get("default_play");
        if (item == null) return;
        for (String key : new String[] {"img_url_h", "img_url_v", "video_url_h", "video_url_v", "video_url_v1"}) {
            String url = item.optString(key);
            if (url.isEmpty() || downloadFile(url).exists() || resourceCache.containsKey(url)) continue;
            resourceCache.put(url, key);
            ParcelDecoder.logInfo("screen", null, "ScreenManager~ default resource missing: " + key + " -> " + url, null);
        }
    }

    /** hdmi_usb_control: {"usb_enable":0/1, "sound_enable":0/1}. */
    public void applyHdmiUsbControl() {
        JSONObject item = getMergedConfig().get("hdmi_usb_control");
        if (item == null) return;
        if (item.has("usb_enable")) applyUsbEnable("config", item.optInt("usb_enable", 1) == 1);
        if (item.has("sound_enable")) applySoundEnable("config", item.optInt("sound_enable", 1) == 1);
    }

    public void applySystemConfig2() {
        JSONObject volume = getMergedConfig().get("volume");
        if (volume != null && volume.has("volume")) changeVolume(volume.optInt("volume", 50), "config");
    }

    /** Volume 0 to 100 onto the music stream. */
    public static void changeVolume(int volume, String reason) {
        AudioManager am = (AudioManager) AppGlobals.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null) return;
        int max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int v = Math.max(0, Math.min(100, volume)) * max / 100;
        ParcelDecoder.logInfo("screen", null, "ScreenManager~ changeVolume by " + reason + ": " + volume + " -> " + v + "/" + max, null);
        am.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
    }

    public static void applyUsbEnable(String reason, boolean enable) {
        ParcelDecoder.logInfo("screen", null, "ScreenManager~ applyUsbEnable by " + reason + ": " + enable, null);
        try {
            SystemProperties.set("persist.sys.usb.enable", enable ? "1" : "0");
        } catch (Throwable e) {
            ParcelDecoder.logWarning("screen", null, "ScreenManager~ applyUsbEnable failed: " + e, null);
        }
    }

    public static void applySoundEnable(String reason, boolean enable) {
        ParcelDecoder.logInfo("screen", null, "ScreenManager~ applySoundEnable by " + reason + ": " + enable, null);
        AudioManager am = (AudioManager) AppGlobals.getAppContext().getSystemService(Context.AUDIO_SERVICE);
        if (am != null) am.setStreamMute(AudioManager.STREAM_MUSIC, !enable);
    }

    // ---- rotation ----

    public void applyRotation() {
        ScreenInfo info = getScreenInfo();
        ScreenRotator rotator = rotationStrategy;
        if (info == null || rotator == null || info.orientation == 0) return;
        Boolean force = forceSupportRotate;
        boolean supported = force != null ? force : rotator.isRotationSupported();
        if (!supported) {
            ParcelDecoder.logInfo("screen", null, "ScreenManager~ rotate not supported by " + rotator.getRotatorName(), null);
            return;
        }
        rotator.rotate(info.orientation);
    }

    public void changeSupportRotate(Boolean force, LogSender sender) {
        forceSupportRotate = force;
        getStorage().putString("screen_force_support_rotate", force == null ? null : force.toString());
        sender.info("force support rotate: " + force);
        applyRotation();
    }

    // ---- LAN ip ----

    public void checkLanip() {
        refreshLanIp();
    }

    /** Stores the device's IPv4 address and network type when they changed. */
    public void refreshLanIp() {
        String ip = "";
        String type = "";
        try {
            Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
            while (nis != null && nis.hasMoreElements() && ip.isEmpty()) {
                NetworkInterface ni = nis.nextElement();
                if (ni.isLoopback() || !ni.isUp()) continue;
                for (Enumeration<InetAddress> as = ni.getInetAddresses(); as.hasMoreElements(); ) {
                    InetAddress a = as.nextElement();
                    if (a instanceof Inet4Address) {
                        ip = a.getHostAddress();
                        String name = ni.getName();
                        type = name.startsWith("wlan") ? "wifi" : name.startsWith("eth") ? "ethernet" : name.startsWith("rmnet") || name.startsWith("ccmni") ? "mobile" : name;
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            ParcelDecoder.logWarning("screen", null, "ScreenManager~ refreshLanIp failed: " + e, null);
        }
        boolean changed;
        synchronized (this) {
            changed = !ip.equals(lanIp) || !type.equals(netType);
            lanIp = ip;
            netType = type;
        }
        if (changed) {
            KeyValueStore store = getStorage();
            store.putString("screen_lan_ip", ip);
            store.putString("screen_network_type3", type);
        }
    }

    // ---- unbind ui ----

    /** Opens the launcher's unbind (bind code) screen when the screen is not bound. */
    public void openUnbindUi2() {
        ScreenInfo info = getScreenInfo();
        if (info != null && info.bind) return;
        Intent intent = new Intent("com.dorsazo.action.SHOW_UNBIND");
        intent.setPackage("com.dorsazo.launch");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            AppGlobals.getAppContext().startActivity(intent);
        } catch (Throwable e) {
            ParcelDecoder.logWarning("screen", null, "ScreenManager~ openUnbindUi failed: " + e, null);
        }
    }

    public void checkUnbindUiOpened() {
        checkUnbindUiOpened2(this);
    }

    public static void checkUnbindUiOpened2(ScreenManager manager) {
        ScreenInfo info = manager.getScreenInfo();
        if (info == null || !info.bind) manager.openUnbindUi2();
    }

    public String getAppVersion(PackageManager pm, String packageName) {
        try {
            PackageInfo pi = pm.getPackageInfo(packageName, 0);
            return pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "ScreenManager(" + screenInfo + ", state=" + state + ", model=" + Build.MODEL + ")";
    }
}
