package app.network

/** An observer of interface and route changes (the network-change workaround's listeners). */
interface NetworkListener
