package com.renvenex.romance;

/**
 * Events that MediaService reports to the screen bound last, one method per event. A screen
 * overrides only the events it shows.
 */
interface PlaybackListener {
    default void onConnecting() { }
    default void onPlaying() { }
    default void onPaused() { }
    default void onStopped() { }
    default void onFinished() { }
    default void onError() { }
    default void onReset() { }
    /**
     * The auto-stop fired: the screens close.
     */
    default void onCloseRequested() { }
}
