package com.elrifen.library.socket;

/**
 * Listener of the SSH link: connect results and the output of queued commands.
 */
public interface SshHandler {

    void onSshConnected();

    void onSshConnectFailed();

    /**
     * The tag is passed back with the response of a queued command.
     */
    void onSshCommandSuccess(String tag, String response);

    void onSshCommandError(String tag);
}
