package stubserver;

import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.system.OsConstants;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLinux;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Section;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for what the app's VPN needs around it, under Robolectric (which gives none of it):
 * installPrograms() puts the stand-ins of its two native programs (stubs/native) where an install
 * puts native libraries; ShadowBuilder is the system's VPN set-up (VpnService.Builder): it records
 * what the app asks for and hands out a TUN device stand-in, a plain file opened read-write;
 * ShadowLocalSocket is the unix-domain socket the app sends that descriptor on (python3 does the
 * SCM_RIGHTS send); ShadowInetPton is libcore's inet_pton; Dns is the public DNS resolver, on this
 * machine. Tests register the shadows with {@code @Config(shadows = {VpnHost.ShadowBuilder.class,
 * VpnHost.ShadowLocalSocket.class, VpnHost.ShadowInetPton.class})}.
 */
public final class VpnHost {

    /** The settings of the last interface established, in the order the app gave them. */
    public static volatile List<String> settings;
    /** The file behind the last TUN descriptor handed out. */
    public static volatile File tun;
    private static final Map<FileDescriptor, File> FILES = new ConcurrentHashMap<>();

    private VpnHost() {
    }

    /** Installs liboknet.so and librouter.so into <dataDir>/lib and makes that nativeLibraryDir. */
    public static void installPrograms() throws IOException {
        android.content.pm.ApplicationInfo info = RuntimeEnvironment.getApplication().getApplicationInfo();
        Path lib = Files.createDirectories(Paths.get(info.dataDir, "lib"));
        for (String name : new String[]{"liboknet.so", "librouter.so"}) {
            Files.copy(Paths.get("stubs/native", name), lib.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            lib.resolve(name).toFile().setExecutable(true);
        }
        info.nativeLibraryDir = lib.toString();
    }

    @Implements(VpnService.Builder.class)
    public static class ShadowBuilder {
        @RealObject
        private VpnService.Builder builder;
        private final List<String> asked = new ArrayList<>();

        private VpnService.Builder ask(String setting) {
            asked.add(setting);
            return builder;
        }

        @Implementation
        protected VpnService.Builder setMtu(int mtu) {
            return ask("mtu " + mtu);
        }

        @Implementation
        protected VpnService.Builder setSession(String session) {
            return ask("session " + session);
        }

        @Implementation
        protected VpnService.Builder addAddress(String address, int prefixLength) {
            return ask("address " + address + "/" + prefixLength);
        }

        @Implementation
        protected VpnService.Builder addDnsServer(String address) {
            return ask("dns " + address);
        }

        @Implementation
        protected VpnService.Builder addRoute(String address, int prefixLength) {
            return ask("route " + address + "/" + prefixLength);
        }

        @Implementation
        protected VpnService.Builder addAllowedApplication(String packageName) {
            return ask("allow " + packageName);
        }

        @Implementation
        protected VpnService.Builder addDisallowedApplication(String packageName) {
            return ask("disallow " + packageName);
        }

        @Implementation
        protected ParcelFileDescriptor establish() {
            try {
                File file = File.createTempFile("tun", null);
                file.deleteOnExit();
                ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
                FILES.put(pfd.getFileDescriptor(), file);
                tun = file;
                settings = asked;
                return pfd;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implements(LocalSocket.class)
    public static class ShadowLocalSocket {
        private static final String SEND = "import os,socket,sys\n"
                + "os.chdir(os.path.dirname(sys.argv[1]))\n"
                + "s=socket.socket(socket.AF_UNIX);s.connect(os.path.basename(sys.argv[1]))\n"
                + "socket.send_fds(s,[bytes([int(sys.argv[2])])],[os.open(p,os.O_RDWR) for p in sys.argv[3:]])";
        private String path;
        private FileDescriptor[] fds = new FileDescriptor[0];

        @Implementation
        protected void connect(LocalSocketAddress endpoint) throws IOException {
            path = endpoint.getName();
            if (!new File(path).exists()) {
                throw new IOException("Connection refused: " + path);
            }
        }

        @Implementation
        protected void setFileDescriptorsForSend(FileDescriptor[] fds) {
            this.fds = fds;
        }

        @Implementation
        protected OutputStream getOutputStream() {
            return new OutputStream() {
                @Override
                public void write(int b) throws IOException {
                    List<String> cmd = new ArrayList<>(Arrays.asList("python3", "-c", SEND, path,
                            String.valueOf(b & 0xff)));
                    for (FileDescriptor fd : fds) {
                        cmd.add(FILES.get(fd).getPath());
                    }
                    fds = new FileDescriptor[0];
                    try {
                        Process p = new ProcessBuilder(cmd).redirectErrorStream(true)
                                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
                        if (p.waitFor() != 0) {
                            throw new IOException("Connection refused: " + path);
                        }
                    } catch (InterruptedException e) {
                        throw new IOException(e);
                    }
                }
            };
        }
    }

    /**
     * libcore's inet_pton, native under Robolectric: the address of a numeric IPv4 or IPv6 literal.
     * Static: the sandbox's one Linux object (Libcore.os) may have got its shadow, a plain
     * ShadowLinux, in an earlier test class without these shadows, and keeps it.
     */
    @Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
    public static class ShadowInetPton extends ShadowLinux {
        @Implementation
        protected static InetAddress inet_pton(int family, String address) throws IOException {
            boolean numeric = family == OsConstants.AF_INET ? address.matches("[0-9.]+") : address.contains(":");
            return numeric ? InetAddress.getByName(address) : null;
        }
    }

    /** Answers A queries on 127.0.0.1 for the names put in, NXDOMAIN for others. */
    public static class Dns implements Closeable {
        public final Map<String, String> names = new ConcurrentHashMap<>();
        private final DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());

        public Dns() throws IOException {
            Thread t = new Thread(this::serve, "dns-upstream");
            t.setDaemon(true);
            t.start();
        }

        public int port() {
            return socket.getLocalPort();
        }

        private void serve() {
            byte[] buf = new byte[512];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket in = new DatagramPacket(buf, buf.length);
                    socket.receive(in);
                    Message q = new Message(Arrays.copyOf(buf, in.getLength()));
                    Message a = new Message(q.getHeader().getID());
                    a.getHeader().setFlag(Flags.QR);
                    a.getHeader().setFlag(Flags.RA);
                    a.addRecord(q.getQuestion(), Section.QUESTION);
                    String ip = names.get(q.getQuestion().getName().toString());
                    if (ip == null) {
                        a.getHeader().setRcode(Rcode.NXDOMAIN);
                    } else {
                        a.addRecord(new ARecord(q.getQuestion().getName(), DClass.IN, 300,
                                InetAddress.getByName(ip)), Section.ANSWER);
                    }
                    byte[] out = a.toWire();
                    socket.send(new DatagramPacket(out, out.length, in.getSocketAddress()));
                } catch (IOException e) {
                    // closed, or a datagram that is no DNS query
                }
            }
        }

        @Override
        public void close() {
            socket.close();
        }
    }
}
