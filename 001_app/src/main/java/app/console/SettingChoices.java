package app.console;

/**
 * Lookups built once, at class initialisation, from each type's values() array.
 */
public abstract class SettingChoices {

    public static final kotlin.enums.EnumEntries modeOptions = kotlin.enums.EnumEntriesKt.enumEntries(com.droidlogic.app.SystemControlManager.SourceInput.values());
    public static final kotlin.enums.EnumEntries sizeOptions = kotlin.enums.EnumEntriesKt.enumEntries(com.droidlogic.app.SystemControlManager.TvinTransFmt.values());
    public static final kotlin.enums.EnumEntries formatOptions = kotlin.enums.EnumEntriesKt.enumEntries(com.droidlogic.app.SystemControlManager.ColorTemp.values());
    

}
