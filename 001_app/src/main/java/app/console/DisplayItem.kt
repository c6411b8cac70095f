package app.console

/** One display of the device, by its display number (0 is the main one). */
class DisplayItem(@JvmField val displayNum: Int)
