// Stand-in: the system daemon that serves the reserved local socket "tcm". It binds <folder>/tcm,
// accepts any number of clients, writes each line of its standard input to every client as the
// line's bytes alone, and at end of input closes every connection and exits.
// Run: java -cp stubs/target/classes com.cysara.tcmstubs.TcmDaemon <folder>
package com.cysara.tcmstubs;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TcmDaemon implements Closeable {
    private final ServerSocketChannel server;
    private final List<SocketChannel> clients = new CopyOnWriteArrayList<>();

    /** Binds folder/tcm, replacing a stale file, and accepts clients on a thread of its own. */
    public TcmDaemon(Path folder) throws IOException {
        Path path = folder.resolve("tcm");
        Files.deleteIfExists(path);
        server = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        server.bind(UnixDomainSocketAddress.of(path));
        Thread acceptor = new Thread(this::accept, "tcm-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void accept() {
        try {
            for (;;) {
                SocketChannel client = server.accept();
                clients.add(client);
                System.out.println("tcm: a client connected, " + clients.size() + " in all");
                Thread watcher = new Thread(() -> watch(client), "tcm-client");
                watcher.setDaemon(true);
                watcher.start();
            }
        } catch (IOException closed) {
            // the server was closed
        }
    }

    /** Clients never write, so a read returns only when the client leaves. */
    private void watch(SocketChannel client) {
        try {
            while (client.read(ByteBuffer.allocate(1)) >= 0) {
                // nothing is expected from a client
            }
        } catch (IOException gone) {
            // closed here or by the client
        }
        if (clients.remove(client)) {
            System.out.println("tcm: a client left, " + clients.size() + " in all");
        }
    }

    /** How many clients are connected now. */
    public int clientCount() {
        return clients.size();
    }

    /** Writes the message's bytes alone to every client, dropping those that have gone. */
    public void send(String message) {
        byte[] encoded = message.getBytes(StandardCharsets.UTF_8);
        for (SocketChannel client : clients) {
            try {
                ByteBuffer bytes = ByteBuffer.wrap(encoded);
                while (bytes.hasRemaining()) {
                    client.write(bytes);
                }
            } catch (IOException gone) {
                clients.remove(client);
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        for (SocketChannel client : clients) {
            client.close();
        }
        clients.clear();
    }

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[0]);
        try (TcmDaemon daemon = new TcmDaemon(folder);
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            System.out.println("tcm: serving " + folder.resolve("tcm"));
            for (String line; (line = in.readLine()) != null; ) {
                daemon.send(line);
            }
        }
    }
}
