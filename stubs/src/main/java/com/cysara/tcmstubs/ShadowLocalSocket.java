// Stand-in: a Robolectric shadow of android.net.LocalSocket, whose native far side these machines
// lack. A RESERVED name is a Unix-domain socket file of that name in the folder that the system
// property "reserved.socket.dir" gives (default /dev/socket, as on a device).
package com.cysara.tcmstubs;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.InputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.SocketChannel;
import java.nio.file.Path;

@Implements(LocalSocket.class)
public class ShadowLocalSocket {
    private SocketChannel channel;

    @Implementation
    protected void connect(LocalSocketAddress endpoint) throws IOException {
        // Only RESERVED names connect in this stub, unlike LocalSocket, which also connects
        // ABSTRACT and FILESYSTEM names.
        if (endpoint.getNamespace() != LocalSocketAddress.Namespace.RESERVED) {
            throw new IOException("only RESERVED names are served here: " + endpoint.getName());
        }
        Path path = Path.of(System.getProperty("reserved.socket.dir", "/dev/socket"),
                endpoint.getName());
        SocketChannel opened = SocketChannel.open(StandardProtocolFamily.UNIX);
        try {
            opened.connect(UnixDomainSocketAddress.of(path));
        } catch (IOException e) {
            opened.close();
            throw e;
        }
        // No "already connected" check is made here, unlike LocalSocket.
        channel = opened;
    }

    @Implementation
    protected InputStream getInputStream() throws IOException {
        return Channels.newInputStream(channel);
    }

    @Implementation
    protected void close() throws IOException {
        if (channel != null) {
            channel.close();
        }
    }
}
