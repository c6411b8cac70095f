package app.console;

import jalbevia.ColorTemperature;
import jalbevia.FormatEntry;
import jalbevia.SourceEntry;

/**
 * Lookups over source, format and colour temperature entries, built once at class initialisation.
 */
public abstract class ChoiceOptions {
    public static final lookup.SourceLookup choicesA = closer.Closer.of(SourceEntry.values());
    public static final lookup.SourceLookup choicesB = closer.Closer.of(FormatEntry.values());
    public static final lookup.SourceLookup choicesC = closer.Closer.of(ColorTemperature.values());
    

}
