// Stand-in for the app's update server (updates.example) and media server (media.example), which can't be had here.
// An HTTPS proxy on 127.0.0.1, reached through the JVM's proxy setting (-Dhttps.proxyHost=127.0.0.1
// -Dhttps.proxyPort=PORT): it takes CONNECT HOST:443, speaks TLS for HOST itself and answers GET /PATH with the
// file FOLDER/HOST/PATH, 404 where there is none. Its certificate for both hosts is made once with the JDK's keytool
// in KEYS; the app's JVM trusts it with -Djavax.net.ssl.trustStore=KEYS -Djavax.net.ssl.trustStorePassword=PASSWORD.
// Run: java stubs/UpdateServer.java FOLDER PORT
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class UpdateServer {
    public static final String KEYS = "target/stub-keys.p12";
    public static final String PASSWORD = "update-server";

    public static ServerSocket serve(Path folder, int port) throws Exception {
        Path keyFile = Path.of(KEYS);
        if (!Files.exists(keyFile)) {
            Files.createDirectories(keyFile.getParent());
            new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
                    "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=updates.example", "-validity", "3650",
                    "-ext", "SAN=dns:updates.example,dns:media.example", "-keystore", KEYS, "-storepass", PASSWORD)
                    .inheritIO().start().waitFor();
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keyFile.toFile(), PASSWORD.toCharArray()), PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    String host = target(socket).split(":")[0];
                    socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                    SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(socket, null, socket.getPort(), false);
                    secure.setUseClientMode(false);
                    String path = target(secure);
                    System.out.println("SERVER: GET https://" + host + path);
                    Path file = folder.resolve(host + path);
                    boolean found = Files.isRegularFile(file);
                    byte[] body = found ? Files.readAllBytes(file) : new byte[0];
                    OutputStream out = secure.getOutputStream();
                    out.write(((found ? "HTTP/1.1 200 OK" : "HTTP/1.1 404 Not Found")
                            + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n").getBytes());
                    out.write(body);
                    secure.close();
                } catch (Exception e) {
                    if (!server.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "UpdateServer").start();
        return server;
    }

    /** Reads a request's head from the socket and gives its target: HOST:PORT for CONNECT, /PATH for GET. */
    private static String target(Socket socket) throws IOException {
        BufferedReader head = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        String target = head.readLine().split(" ")[1];
        while (!head.readLine().isEmpty()) {
        }
        return target;
    }

    public static void main(String[] args) throws Exception {
        serve(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("Serving " + args[0] + " on 127.0.0.1:" + args[1]);
    }
}
