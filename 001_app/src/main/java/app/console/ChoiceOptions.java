package app.console;

import jalbevia.ColorTemperature;
import jalbevia.FormatEntry;
import jalbevia.SourceEntry;

/**
 * Lookups over source, format and colour temperature entries, built once at class initialisation.
 */
public abstract class ChoiceOptions {
    public static final kotlin.enums.EnumEntries choicesA = kotlin.enums.EnumEntriesKt.enumEntries(SourceEntry.values());
    public static final kotlin.enums.EnumEntries choicesB = kotlin.enums.EnumEntriesKt.enumEntries(FormatEntry.values());
    public static final kotlin.enums.EnumEntries choicesC = kotlin.enums.EnumEntriesKt.enumEntries(ColorTemperature.values());
    

}
