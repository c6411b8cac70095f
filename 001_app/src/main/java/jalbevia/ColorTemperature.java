package jalbevia;

public enum ColorTemperature {
    COLOR_TEMP_STANDARD(0), COLOR_TEMP_WARM(1),
    COLOR_TEMP_COLD(2), COLOR_TEMP_USER(3),
    COLOR_TEMP_MAX(4);

    /**
     * Explicit code, equal to each constant's ordinal in declaration order.
     */
    public final int value;

    ColorTemperature(final int value) {
        this.value = value;
    }
}
