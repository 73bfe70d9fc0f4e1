/*
 * Stand-in for the device's remote-folder daemon, the system service behind the Unix socket
 * /dev/socket/remote_folder_d that serializable/RemoteFolderClient talks to. On a device it mounts
 * CIFS/NFS shares under /storage/rfsN; this one "mounts" a share by making the mount folder a
 * symbolic link to a folder of this machine that stands for the share.
 *
 * Settings (system properties):
 *   remotefolder.socket    path of the Unix socket it listens on (default <java.io.tmpdir>/remote_folder_d);
 *                          the host's LocalSocket bridge connects "/dev/socket/remote_folder_d" here.
 *   remotefolder.shares    root folder holding HOST/SHARE folders; HOST/SHARE.password (a plain file
 *                          beside the share) holds the password the share expects, empty or absent = any.
 *   remotefolder.mountroot folder that stands for /storage (default /storage): "/storage/rfsN" is
 *                          linked as <mountroot>/rfsN. With the default the app's own File calls on
 *                          /storage/rfsN reach the share; the folder is created when missing (root).
 *
 * Wire format, as RemoteFolderClient frames it: each command is the raw bytes of one string with no
 * separator, its arguments split on spaces (mount's options on commas) where no backslash escapes
 * them; each reply is one write of at most 256 bytes, matched by the app on substrings.
 */
package com.motorola.filemanager.stub;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RemoteFolderDaemon implements Closeable {
    public static final String SOCKET_SETTING = "remotefolder.socket";
    public static final String SHARES_SETTING = "remotefolder.shares";
    public static final String MOUNTROOT_SETTING = "remotefolder.mountroot";
    private static final String STORAGE = "/storage/";

    private final Path mSocket;
    private final Path mSharesRoot;
    private final Path mMountRoot;
    private ServerSocketChannel mServer;

    public RemoteFolderDaemon(Path socket, Path sharesRoot, Path mountRoot) {
        mSocket = socket;
        mSharesRoot = sharesRoot;
        mMountRoot = mountRoot;
    }

    /** The socket path the settings name; the LocalSocket bridge connects here too. */
    public static Path socketPath() {
        return Paths.get(System.getProperty(SOCKET_SETTING,
                System.getProperty("java.io.tmpdir") + "/remote_folder_d"));
    }

    /** Starts a daemon on the socket, shares and mount root the settings name. */
    public static RemoteFolderDaemon startFromSettings() throws IOException {
        String shares = System.getProperty(SHARES_SETTING);
        RemoteFolderDaemon daemon = new RemoteFolderDaemon(socketPath(),
                shares == null ? null : Paths.get(shares),
                Paths.get(System.getProperty(MOUNTROOT_SETTING, "/storage")));
        daemon.start();
        return daemon;
    }

    /** Runs the daemon on its own until the process is ended. */
    public static void main(String[] args) throws IOException, InterruptedException {
        startFromSettings();
        Thread.currentThread().join();
    }

    /** Listens on the socket; each connection is served on its own thread. */
    public void start() throws IOException {
        Files.deleteIfExists(mSocket);
        mServer = ServerSocketChannel.open(StandardProtocolFamily.UNIX);
        mServer.bind(UnixDomainSocketAddress.of(mSocket));
        Thread acceptor = new Thread(() -> {
            while (mServer.isOpen()) {
                try {
                    SocketChannel client = mServer.accept();
                    Thread t = new Thread(() -> serve(client), "remote_folder_d client");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "remote_folder_d");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    @Override
    public void close() throws IOException {
        if (mServer != null) {
            mServer.close();
        }
        Files.deleteIfExists(mSocket);
    }

    private void serve(SocketChannel client) {
        try (SocketChannel c = client) {
            InputStream in = Channels.newInputStream(c);
            OutputStream out = Channels.newOutputStream(c);
            byte[] buff = new byte[4096];
            int count;
            while ((count = in.read(buff)) >= 0) {
                String reply = answer(new String(buff, 0, count, StandardCharsets.UTF_8));
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException e) {
            // client went away
        }
    }

    /** The reply to one command: mount, mount_status or unmount. */
    public synchronized String answer(String command) {
        List<String> args = split(command.replace("\0", "").trim(), ' ');
        if (args.size() == 2 && args.get(0).equals("mount_status")) {
            Path point = mapMountPoint(unescape(args.get(1)));
            return Files.isSymbolicLink(point) && Files.isDirectory(point) ? "Mounted" : "Not mounted";
        }
        if (args.size() == 2 && args.get(0).equals("unmount")) {
            Path point = mapMountPoint(unescape(args.get(1)));
            try {
                if (Files.isSymbolicLink(point)) {
                    Files.delete(point);
                    return "Success";
                }
                return "Operation failed: " + args.get(1) + " is not mounted";
            } catch (IOException e) {
                return "Operation failed: " + e.getMessage();
            }
        }
        if (args.size() > 0 && args.get(0).equals("mount")) {
            return mount(args);
        }
        return "Operation failed: unknown command";
    }

    // mount -t TYPE -o username=U,password=P[,domain=D] -p //HOST/SHARE -m MOUNTPOINT
    private String mount(List<String> args) {
        Map<String, String> flags = new HashMap<String, String>();
        for (int i = 1; i + 1 < args.size(); i += 2) {
            flags.put(args.get(i), args.get(i + 1));
        }
        String source = unescape(flags.get("-p"));
        String point = unescape(flags.get("-m"));
        if (source == null || point == null || !source.startsWith("//")
                || source.indexOf('/', 2) < 0) {
            return "Operation failed: usage: mount -t type -o options -p //host/share -m folder";
        }
        String host = source.substring(2, source.indexOf('/', 2));
        String share = source.substring(source.indexOf('/', 2) + 1);
        String password = "";
        String options = flags.get("-o");
        if (options != null) {
            for (String option : split(options, ',')) {
                if (option.startsWith("password=")) {
                    password = unescape(option.substring("password=".length()));
                }
            }
        }

        if (mSharesRoot == null || host.isEmpty() || !Files.isDirectory(mSharesRoot.resolve(host))) {
            return "mount error: could not resolve address for " + host + ": Name or service not known";
        }
        Path shareDir = mSharesRoot.resolve(host).resolve(share);
        if (share.isEmpty() || !Files.isDirectory(shareDir)) {
            return "mount error(2): No such file or directory";
        }
        Path passwordFile = shareDir.resolveSibling(shareDir.getFileName() + ".password");
        try {
            if (Files.isRegularFile(passwordFile)) {
                String expected = new String(Files.readAllBytes(passwordFile), StandardCharsets.UTF_8)
                        .replaceAll("[\r\n]+$", "");
                if (!expected.isEmpty() && !expected.equals(password)) {
                    return "mount error(13): Permission denied";
                }
            }
            Path link = mapMountPoint(point);
            Files.createDirectories(link.getParent());
            Files.deleteIfExists(link);
            Files.createSymbolicLink(link, shareDir.toAbsolutePath());
            return "Success";
        } catch (IOException e) {
            return "Operation failed: " + e;
        }
    }

    /** "/storage/rfsN" lives under the mount root; any other folder is taken as it is. */
    private Path mapMountPoint(String folder) {
        if (folder.startsWith(STORAGE)) {
            return mMountRoot.resolve(folder.substring(STORAGE.length()));
        }
        return Paths.get(folder);
    }

    /** Splits on the separator where no backslash escapes it; the escapes stay for unescape(). */
    private static List<String> split(String line, char separator) {
        List<String> args = new ArrayList<String>();
        StringBuilder arg = new StringBuilder();
        for (int i = 0; i < line.length(); i++) {
            char ch = line.charAt(i);
            if (ch == '\\' && i + 1 < line.length()) {
                arg.append(ch).append(line.charAt(++i));
            } else if (ch == separator) {
                if (arg.length() > 0) {
                    args.add(arg.toString());
                    arg.setLength(0);
                }
            } else {
                arg.append(ch);
            }
        }
        if (arg.length() > 0) {
            args.add(arg.toString());
        }
        return args;
    }

    /** "\x" is the character x: the app escapes spaces, commas and other separators in its values. */
    private static String unescape(String arg) {
        return arg == null ? null : arg.replaceAll("\\\\(.)", "$1");
    }
}
