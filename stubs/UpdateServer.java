/*
 * Stand-in for the app's update server, updates.player.example, which cannot be had here. It is
 * not that server: it serves the files of one folder over HTTPS on port 443 under /.apk/webview/,
 * the path the app asks for (version.txt with the latest version name, DS-Templates.apk with the
 * app). Its certificate, in stubs/update-server.p12 (password "changeit"), was made with
 *   keytool -genkeypair -alias update -keyalg RSA -keysize 2048 -validity 7300
 *     -dname CN=updates.player.example -ext SAN=dns:updates.player.example -storetype PKCS12
 *
 * Run from the project root: java stubs/UpdateServer.java <folder>
 * The app reaches it when a hosts file maps updates.player.example to 127.0.0.1 and the key store
 * is trusted (see README.md).
 */

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class UpdateServer {

    private static final String PREFIX = "/.apk/webview/";
    private static final char[] PASSWORD = "changeit".toCharArray();

    public static void main(String[] args) throws Exception {
        Path folder = Paths.get(args[0]).toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/update-server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress(443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PREFIX, exchange -> {
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(PREFIX.length())).normalize();
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file);
                exchange.getResponseHeaders().set("Content-Type", file.toString().endsWith(".apk")
                        ? "application/vnd.android.package-archive" : "text/plain");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        System.out.println("Update server: https://updates.player.example" + PREFIX + " serves " + folder);
    }
}
