package monitor

/** What a screen frame check found (see DetectionResult). */
enum class DetectionState {
    NORMAL,
    BLACK,
    MONOCHROME,
    FROZEN,
}
