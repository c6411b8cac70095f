package wifi

/**
 * The wifi console's name for a saved network: the same object the wifi module sends and takes.
 */
typealias WifiConfiguration = SavedWifiConfig
