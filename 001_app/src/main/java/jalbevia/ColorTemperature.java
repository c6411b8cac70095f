package jalbevia;

public enum ColorTemperature {
    COLOR_TEMP_STANDARD(0), COLOR_TEMP_WARM(1),
    COLOR_TEMP_COLD(2), COLOR_TEMP_USER(3),
    COLOR_TEMP_MAX(4);

    /**
     * Explicit code, equal to each constant's ordinal in declaration order.
     */
    public final int value;
    /** The same code under the name PictureControl reads. */
    public final int id;

    ColorTemperature(final int value) {
        this.value = value;
        this.id = value;
    }
}
