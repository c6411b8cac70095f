package app.data

/** A screen app as the reporter keeps it: the same record as AppInfo. */
typealias AppPackageInfo = AppInfo
