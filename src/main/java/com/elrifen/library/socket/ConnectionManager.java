package com.elrifen.library.socket;

import com.elrifen.library.log.BaseComponent;

public class ConnectionManager extends BaseComponent {

    // singleton instance
    public static volatile ConnectionManager instance;

    // controll ssh connection
    public final SshEventSource.Listener emptyCallback = new SshEventSource.Listener() {};

    public SshEventSource connection = new SshConnection(emptyCallback);

    public SshHandler listener;

    /**
     * hook to get ConnectionManager instance
     *
     * @return manager
     */
    public static ConnectionManager getInstance() {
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
        boolean isConnected = ((SshConnection)connection).isConnected();
        return isConnected;
    }
}
