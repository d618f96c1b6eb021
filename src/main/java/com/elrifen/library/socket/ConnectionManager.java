/*
 * Holds one shared manager that owns an SSH connection and passes its connect, failure and command
 * events on to a single settable handler. Events that arrive while no handler is set are dropped.
 */
package com.elrifen.library.socket;

import com.elrifen.library.log.BaseComponent;

public class ConnectionManager extends BaseComponent {

    // singleton instance
    public static volatile ConnectionManager instance;

    // controll ssh connection; its events go on to the listener
    public final SshEventSource.Listener sshCallback = new SshEventSource.Listener() {
        @Override
        public void onConnected() {
            if (listener != null) listener.onSshConnected();
        }

        @Override
        public void onConnectFailed() {
            if (listener != null) listener.onSshConnectFailed();
        }

        @Override
        public void onCommandSuccess(String tag, String output) {
            if (listener != null) listener.onSshCommandSuccess(tag, output);
        }

        @Override
        public void onCommandError(String tag) {
            if (listener != null) listener.onSshCommandError(tag);
        }
    };

    /**
     * sshCallback is declared above this field, so it is already set when the connection is built
     * with it.
     */
    public SshEventSource connection = new SshConnection(sshCallback);

    public SshHandler listener;

    /**
     * hook to get ConnectionManager instance
     *
     * @return manager
     */
    public static ConnectionManager getInstance() {
        // Both null checks run under the class lock, so concurrent first calls still create only
        // one instance.
        synchronized (ConnectionManager.class) {
            // create instance
            if (instance == null) {
                synchronized (ConnectionManager.class) {
                    // create instance
                    if (instance == null) {
                        instance = new ConnectionManager();
                    }
                }
            }
        }
        return instance;
    }

    public void setListener(SshHandler listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        // The cast throws ClassCastException if connection was replaced by another SshEventSource
        // type.
        return ((SshConnection)connection).isConnected();
    }
}
