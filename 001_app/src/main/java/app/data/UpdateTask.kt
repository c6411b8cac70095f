package app.data

/**
 * One package update as reported: the package, the version it starts from and the one it goes
 * to, and its state (1 queued, 2 downloading, 3 download failed, 4 downloaded, 6 installing,
 * 7 install failed, 8 installed, 9 waiting for its install time).
 */
data class UpdateTask(val pkg: String, val from: String, val to: String, val status: Int)
