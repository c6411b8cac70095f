package app.console;

/**
 * Lookups built once, at class initialisation, from each type's values() array.
 */
public abstract class SettingChoices {

    public static final lookup.SourceLookup modeOptions = closer.Closer.of(com.droidlogic.app.s_2.values());
    public static final lookup.SourceLookup sizeOptions = closer.Closer.of(com.droidlogic.app.t_2.values());
    public static final lookup.SourceLookup formatOptions = closer.Closer.of(com.droidlogic.app.w_2.values());
    

}
