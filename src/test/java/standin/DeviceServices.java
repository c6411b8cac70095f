package standin;

import android.os.IBinder;
import android.os.ServiceManager;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * The device's service registry, for every test and the start (robolectric.properties), where
 * Robolectric 4.18.1 keeps none: its addService does nothing and its listServices gives null.
 * Added binders are found and listed beside Robolectric's own services.
 */
@Implements(ServiceManager.class)
public class DeviceServices extends ShadowServiceManager {
    private static final Map<String, IBinder> ADDED = new ConcurrentHashMap<>();

    @Implementation
    protected static void addService(String name, IBinder service) {
        ADDED.put(name, service);
    }

    @Implementation
    protected static IBinder getService(String name) {
        IBinder b = ADDED.get(name);
        return b != null ? b : ShadowServiceManager.getService(name);
    }

    @Implementation
    protected static String[] listServices() {
        TreeSet<String> names = new TreeSet<>(binderServices.keySet());
        names.addAll(ADDED.keySet());
        return names.toArray(new String[0]);
    }
}
