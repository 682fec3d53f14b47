/*
 * Wraps a socket.io client for one session: ClientNodeInit builds the socket and routes each
 * server event to a ClientCallback, connect opens it, and disconnect drops the listeners and
 * closes it. ClientNodeInit must run before connect or disconnect, because both use the socket it
 * creates. The callback must be set before events arrive, because every listener calls it
 * directly.
 */
package fr.if5.lcc_messenger;

import java.net.URISyntaxException;

import io.socket.client.IO;
import io.socket.client.Socket;

public class ClientNode {
    private Socket socket;
    private ClientCallback callback;

    public interface ClientCallback {
        void onMessage(String message);
        void onAlerte(String message);
        void onConnect();
        void onDisconnect(String reason);
        void onConnectError(String reason);
        void onPing();
    }

    public void ClientNodeInit(String id_session, String url) throws URISyntaxException {
        IO.Options options = new IO.Options();
        // The session id travels as the session query parameter of the handshake, which the server
        // reads to tell sessions apart.
        options.query = "session=" + id_session;
        socket = IO.socket(url, options);
        socket.on("message", args -> callback.onMessage(String.valueOf(args[0])));
        socket.on("alerte", args -> callback.onAlerte(String.valueOf(args[0])));
        socket.on(Socket.EVENT_CONNECT, args -> callback.onConnect());
        socket.on(Socket.EVENT_DISCONNECT, args -> callback.onDisconnect(String.valueOf(args[0])));
        // A connect error carries an Exception, so only its message reaches the callback, for
        // example xhr poll error when the handshake is refused.
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> callback.onConnectError(((Exception) args[0]).getMessage()));
        socket.on(Socket.EVENT_PING, args -> callback.onPing());
    }

    public void setClientCallback(ClientCallback callback) {
        this.callback = callback;
    }

    public void connect() {
        socket.connect();
    }

    /** Closes the connection without calling back. */
    public void disconnect() {
        socket.off();
        socket.disconnect();
    }
}
