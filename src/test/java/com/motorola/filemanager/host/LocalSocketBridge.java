/*
 * Backs android.net.LocalSocket in tests with a java.nio Unix-domain SocketChannel held in
 * mChannel. connect opens and connects that channel, the stream getters wrap it, and close shuts
 * it. connect has to come first: before it, getInputStream and getOutputStream throw an
 * IOException.
 */
package com.motorola.filemanager.host;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import com.motorola.filemanager.stub.RemoteFolderDaemon;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Paths;

/**
 * Robolectric shadow that gives android.net.LocalSocket a real Unix-domain socket. The device's
 * "/dev/socket/remote_folder_d" is connected to the socket the remotefolder.socket setting names
 * (the RemoteFolderDaemon stand-in); any other name is taken as a path of this machine.
 * Install with @Config(shadows = LocalSocketBridge.class).
 */
@Implements(LocalSocket.class)
public class LocalSocketBridge {
    public static final String DAEMON_SOCKET = "/dev/socket/remote_folder_d";

    /**
     * Stays null until connect succeeds and is never reset, so isConnected, channel() and close
     * all key off it.
     */
    private SocketChannel mChannel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // A second connect on the same socket throws here, so an already open channel is neither
        // replaced nor left dangling.
        if (mChannel != null) {
            throw new IOException("already connected");
        }
        String name = endpoint.getName();
        // Only the exact name DAEMON_SOCKET is redirected to RemoteFolderDaemon.socketPath(). Any
        // other name, such as "/tmp/x.sock", is opened as that host path. SocketChannel.open with
        // an address connects before returning, blocking until it succeeds or throws.
        mChannel = SocketChannel.open(UnixDomainSocketAddress.of(DAEMON_SOCKET.equals(name)
                ? RemoteFolderDaemon.socketPath() : Paths.get(name)));
    }

    @Implementation
    protected void connect(LocalSocketAddress endpoint, int timeout) throws IOException {
        // The timeout is ignored, and the call blocks as the plain connect does.
        connect(endpoint);
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        // Each call wraps the one channel in a new stream, and closing the stream also closes the
        // channel.
        return Channels.newInputStream(channel());
    }

    @Implementation
    protected OutputStream getOutputStream() throws IOException {
        return Channels.newOutputStream(channel());
    }

    @Implementation
    protected boolean isConnected() {
        return mChannel != null && mChannel.isConnected();
    }

    @Implementation
    protected void close() throws IOException {
        if (mChannel != null) {
            // mChannel is left set, so a later connect on this socket still throws "already
            // connected".
            mChannel.close();
        }
    }

    private SocketChannel channel() throws IOException {
        if (mChannel == null) {
            throw new IOException("socket not connected");
        }
        return mChannel;
    }
}
