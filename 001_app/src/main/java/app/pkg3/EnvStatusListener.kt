package app.pkg3

/**
 * Puts a DeviceService's IPkgCallback clients on the env-switch status broadcast.
 */
class EnvStatusListener(@JvmField val service: DeviceService)
