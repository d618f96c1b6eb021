package com.elrifen.library.socket;

/**
 * Source of SSH link events.
 */
public interface SshEventSource {

    /**
     * Every event has an empty default, so a listener overrides only what it needs.
     */
    interface Listener {
        /**
         * Defaults are empty, so an event whose method is not overridden is dropped without
         * notice.
         */
        default void onConnected() {
        }

        default void onConnectFailed() {
        }

        default void onDisconnected() {
        }

        /**
         * The tag is passed to both the success and the error callback.
         */
        default void onCommandSuccess(String tag, String output) {
        }

        default void onCommandError(String tag) {
        }
    }
}
