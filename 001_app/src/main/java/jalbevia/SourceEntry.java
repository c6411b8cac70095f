package jalbevia;

/** Input sources of the JalbeVia picture HAL; id is the code the HAL takes. */
public enum SourceEntry {
    SOURCE_TV(0), SOURCE_AV1(1), SOURCE_AV2(2), SOURCE_YPBPR1(3), SOURCE_YPBPR2(4),
    SOURCE_HDMI1(5), SOURCE_HDMI2(6), SOURCE_HDMI3(7), SOURCE_HDMI4(8), SOURCE_VGA(9),
    SOURCE_MPEG(10), SOURCE_DTV(11), SOURCE_SVIDEO(12), SOURCE_IPTV(13), SOURCE_DUMMY(14),
    SOURCE_SPDIF(15), SOURCE_ADTV(16), SOURCE_MAX(17);

    public final int id;

    SourceEntry(int id) {
        this.id = id;
    }
}
