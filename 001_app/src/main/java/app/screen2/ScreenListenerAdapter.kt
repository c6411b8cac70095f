package app.screen2

/** The screen listener the bridges register, picked by kind (see ScreenEventDispatcher). */
typealias ScreenListenerAdapter = ScreenEventDispatcher
