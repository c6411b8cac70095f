package adb;

/**
 * The two shell modules that switch device interfaces on and off: settings (wifi) and system
 * properties (usb, remote IR).
 */
public final class InterfaceModules {
    public final SettingsModule settings;
    public final SystemPropertiesModule properties;

    public InterfaceModules() {
        this(SettingsModule.getInstance(), SystemPropertiesModule.getInstance());
    }

    public InterfaceModules(SettingsModule settings, SystemPropertiesModule properties) {
        this.settings = settings;
        this.properties = properties;
    }
}
