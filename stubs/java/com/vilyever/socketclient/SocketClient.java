// A small stand-in replacement for AndroidSocketClient's SocketClient (com.vilyever.socketclient),
// written for this project. A TCP client over java.net.Socket: connect() connects in the background,
// delegates hear onConnected/onDisconnected on the main thread, sendData writes the bytes as they are.
// It never reads the socket (the app reads getRunningSocket()'s input stream itself).
package com.vilyever.socketclient;

import android.os.Handler;
import android.os.Looper;

import com.vilyever.socketclient.helper.SocketClientAddress;
import com.vilyever.socketclient.helper.SocketClientDelegate;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SocketClient {
    private enum State { Disconnected, Connecting, Connected }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final SocketClientAddress address = new SocketClientAddress();
    private final List<SocketClientDelegate> delegates = new ArrayList<SocketClientDelegate>();
    private final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "SocketClient-send");
            t.setDaemon(true);
            return t;
        }
    });
    private Socket runningSocket = new Socket();
    private boolean tcpNoDelay;
    private State state = State.Disconnected;
    private String charsetName = "UTF-8";

    public SocketClient() {
    }

    public SocketClientAddress getAddress() {
        return address;
    }

    /** The socket connect() will use (or is using); a fresh one after each disconnect. */
    public synchronized Socket getRunningSocket() {
        return runningSocket;
    }

    public synchronized boolean isConnected() {
        return state == State.Connected;
    }

    /** Kept only for the caller; this client sends bytes, not text. */
    public SocketClient setCharsetName(String charsetName) {
        this.charsetName = charsetName;
        return this;
    }

    public SocketClient registerSocketClientDelegate(SocketClientDelegate delegate) {
        synchronized (delegates) {
            if (delegate != null && !delegates.contains(delegate)) delegates.add(delegate);
        }
        return this;
    }

    /** Connects in the background with the address's timeout; does nothing unless disconnected. */
    public void connect() {
        final Socket socket;
        synchronized (this) {
            if (state != State.Disconnected) return;
            state = State.Connecting;
            socket = runningSocket;
            try {
                tcpNoDelay = socket.getTcpNoDelay(); // kept for the fresh socket after a disconnect
            } catch (IOException ignored) {
            }
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect(new InetSocketAddress(address.getRemoteIP(), address.getRemotePort()),
                            address.getConnectionTimeout());
                } catch (Exception e) {
                    lost(socket);
                    return;
                }
                synchronized (SocketClient.this) {
                    if (socket != runningSocket || state != State.Connecting) {
                        closeQuietly(socket); // disconnect() was called meanwhile and has reported
                        return;
                    }
                    state = State.Connected;
                }
                tellDelegates(true);
            }
        }, "SocketClient-connect").start();
    }

    /** Writes the bytes unchanged, in call order, on a background thread. A failed write disconnects. */
    public void sendData(final byte[] data) {
        if (data == null) return;
        final Socket socket;
        synchronized (this) {
            if (state != State.Connected) return;
            socket = runningSocket;
        }
        sender.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.getOutputStream().write(data);
                    socket.getOutputStream().flush();
                } catch (IOException e) {
                    lost(socket);
                }
            }
        });
    }

    /** Closes the socket, tells the delegates onDisconnected and prepares a fresh socket. */
    public void disconnect() {
        Socket socket;
        synchronized (this) {
            if (state == State.Disconnected) return;
            socket = runningSocket;
        }
        lost(socket);
    }

    /** Ends the given socket's connection once: fresh socket, state Disconnected, delegates told. */
    private void lost(Socket socket) {
        synchronized (this) {
            if (socket != runningSocket) return;
            closeQuietly(socket);
            runningSocket = new Socket();
            try {
                if (tcpNoDelay) runningSocket.setTcpNoDelay(true);
            } catch (IOException ignored) {
            }
            state = State.Disconnected;
        }
        tellDelegates(false);
    }

    private void tellDelegates(final boolean connected) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                List<SocketClientDelegate> copy;
                synchronized (delegates) {
                    copy = new ArrayList<SocketClientDelegate>(delegates);
                }
                for (SocketClientDelegate d : copy) {
                    if (connected) d.onConnected(SocketClient.this);
                    else d.onDisconnected(SocketClient.this);
                }
            }
        });
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
