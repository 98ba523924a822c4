// Stand-in for the portal's API (https://portal.example/miniapp-api.php), run in the test JVM on a
// state read from a JSON file. The JVM's https proxy points here: it answers CONNECT and serves TLS as
// portal.example with a certificate that keytool makes and the JVM then trusts.
package portal;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Portal implements Closeable {
    private static SSLContext tls;
    /** Tests and the start may change it between requests. */
    public final JSONObject state;
    public final JSONObject devices = new JSONObject();
    private final ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    /** Told each request's action before it is answered, on the server's thread. */
    public volatile Consumer<String> onRequest = action -> {};

    public Portal(Path stateFile) throws Exception {
        state = new JSONObject(Files.readString(stateFile));
        HttpsURLConnection.setDefaultSSLSocketFactory(tls().getSocketFactory());
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        Thread thread = new Thread(this::serve);
        thread.setDaemon(true);
        thread.start();
    }

    @Override
    public void close() throws IOException {
        server.close();
    }

    private static synchronized SSLContext tls() throws Exception {
        if (tls != null) return tls;
        Path keys = Files.createTempDirectory("portal").resolve("portal.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keystore", keys.toString(), "-storepass",
            "portal", "-alias", "portal", "-keyalg", "EC", "-dname", "CN=portal.example", "-ext", "san=dns:portal.example")
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore store = KeyStore.getInstance(keys.toFile(), "portal".toCharArray());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509");
        keyManagers.init(store, "portal".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX");
        trustManagers.init(store);
        tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        return tls;
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                while (!line(socket.getInputStream()).isEmpty()) {}
                socket.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(UTF_8));
                Socket secure = tls.getSocketFactory().createSocket(socket, null, true);
                InputStream input = secure.getInputStream();
                String[] request = line(input).split(" ");
                Map<String, String> headers = new HashMap<>();
                for (String[] header; (header = line(input).split(":", 2)).length == 2; ) headers.put(header[0].toLowerCase(), header[1].trim());
                String body = new String(input.readNBytes(Integer.parseInt(headers.getOrDefault("content-length", "0"))), UTF_8);
                String action = request[1].startsWith("/miniapp-api.php?action=") ? request[1].substring(24) : "";
                onRequest.accept(action);
                JSONObject reply = new JSONObject().put("ok", false);
                int status = answer(request[0], action, headers, body, reply);
                byte[] data = reply.toString().getBytes(UTF_8);
                secure.getOutputStream().write(("HTTP/1.1 " + status + " X\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
                secure.getOutputStream().write(data);
                secure.close();
            } catch (Exception ex) {
                // The next connection is served.
            }
        }
    }

    private synchronized int answer(String method, String action, Map<String, String> headers, String body, JSONObject reply) throws Exception {
        boolean feed = action.equals("notifications_feed") && method.equals("GET");
        if (!feed && !(action.equals("notifications_device") && method.equals("POST"))) return 404;
        String session = headers.getOrDefault("cookie", "").replaceFirst(".*cylavia_session=([^;]*).*", "$1");
        String account = state.getJSONObject("sessions").optString(session, null);
        if (account == null) return 401;
        JSONObject data = state.getJSONObject("accounts").optJSONObject(account);
        if (data == null) {
            reply.put("auth_required", true);
            return 403;
        }
        if (feed) {
            JSONArray all = data.getJSONArray("notifications"), items = new JSONArray();
            for (int i = all.length() - 1; i >= 0; i--) items.put(all.get(i));
            reply.put("ok", true).put("account", account).put("epoch", data.get("epoch")).put("items", items);
            return 200;
        }
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(session.getBytes(UTF_8), "HmacSHA256"));
        if (!String.format("%064x", new BigInteger(1, mac.doFinal("cylavia-app-csrf-v1".getBytes(UTF_8)))).equals(headers.get("x-app-csrf"))) return 403;
        devices.put(account, new JSONObject(body));
        reply.put("ok", true);
        return 200;
    }

    private static String line(InputStream input) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int value; (value = input.read()) > 0 && value != '\n'; ) if (value != '\r') line.append((char) value);
        return line.toString();
    }
}
