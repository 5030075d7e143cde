package hu.talrato.gatemanager.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the gate web server (a server that commands other machines, not rebuilt): a small
 * HTTPS server on 127.0.0.1:443 (gate.example through stubs/hosts) whose certificate, in
 * stubs/gate-server/gate-server.p12, chains to the app's assets/load-der_gsm0.crt. It answers the
 * POSTs to /gate/control_gate.php as the screens parse them: "<aes>" or a wrong password gets
 * "AES=" + 32 characters + a number, the password is checked by decoding it with that number, an
 * authenticated "?" lists the user's devices from stubs/gate-server/devices.tsv (P409 + JSON), a
 * command is queued (P408) and reported done on the next poll (P400ABAC). Unknown users (P611),
 * devices (P614) and a missing e-mail (P161) get the codes the screens handle.
 */
public class GateServer {
    /** Each device's switches: mac_addr, pIO or command, and time. */
    public final List<String> switched = new CopyOnWriteArrayList<>();

    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, List<JSONObject>> devices = new HashMap<>();
    private final Map<String, Integer> challenges = new ConcurrentHashMap<>();
    private final Map<String, String> queued = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    public GateServer start() throws Exception {
        for (String line : Files.readAllLines(Paths.get("stubs/gate-server/devices.tsv"))) {
            if (line.startsWith("#")) continue;
            String[] f = line.split("\t");
            passwords.put(f[0], f[1]);
            List<JSONObject> list = devices.computeIfAbsent(f[0], k -> new ArrayList<>());
            if (f.length > 2) {
                list.add(new JSONObject().put("mac_place", f[2]).put("mac_addr", f[3]).put("localname", f[4])
                        .put("pID", Long.parseLong(f[5])).put("pIO", Long.parseLong(f[6])).put("setmaxtime", Integer.parseInt(f[7])));
            }
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/gate-server/gate-server.p12")) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/gate/control_gate.php", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        byte[] reply;
        try {
            reply = answer(form).getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private String answer(Map<String, String> form) throws JSONException {
        String email = form.getOrDefault("email", "");
        if (email.isEmpty()) return "P161";
        if (!passwords.containsKey(email)) return "P611";
        Integer number = challenges.get(email);
        String password = form.getOrDefault("password", "");
        if (number == null || password.equals("<aes>") || !decode(number, password).equals(passwords.get(email))) {
            number = random.nextInt(Integer.MAX_VALUE);
            challenges.put(email, number);
            StringBuilder salt = new StringBuilder();
            for (int i = 0; i < 32; i++) salt.append(Integer.toHexString(random.nextInt(16)));
            return "AES=" + salt + number;
        }
        if ("?".equals(form.get("pID")) || "?".equals(form.get("macaddr"))) {
            return "P409" + new JSONObject().put("MAC", new JSONArray(devices.get(email)));
        }
        JSONObject device = find(email, form);
        if (device == null) return "P614";
        if (form.containsKey("c") || form.containsKey("timer")) {
            String what = form.containsKey("timer") ? device.getLong("pIO") + ";" + form.get("timer") : form.get("c");
            queued.put(email, device.getString("mac_addr") + ";" + what);
            return "P408";
        }
        String done = queued.remove(email);
        if (done == null) return "P602";
        switched.add(done);
        return "P400ABAC";
    }

    /** The user's device that the request names by pID (and pIO) or by macaddr. */
    private JSONObject find(String email, Map<String, String> form) throws JSONException {
        for (JSONObject d : devices.get(email)) {
            boolean byId = String.valueOf(d.getLong("pID")).equals(form.get("pID"))
                    && (!form.containsKey("pIO") || String.valueOf(d.getLong("pIO")).equals(form.get("pIO")));
            if (byId || d.getString("mac_addr").equals(form.get("macaddr"))) return d;
        }
        return null;
    }

    /**
     * Reverses the app's password encoding: hex bytes XORed with the number's bytes in turn; the
     * first is the seed, then each random byte whose bit 1 is set is followed by a character
     * XORed with the seed, any other by a filler byte.
     */
    static String decode(int number, String hex) {
        int n = hex.length() / 2;
        if (n == 0 || hex.length() % 2 != 0 || !hex.matches("[0-9a-fA-F]*")) return "";
        int[] b = new int[n];
        for (int i = 0; i < n; i++) {
            b[i] = Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16) ^ ((number >> (8 * (i % 4))) & 0xFF);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i + 1 < n; i += 2) {
            if ((b[i] & 2) == 2) sb.append((char) ((b[i + 1] ^ b[0]) & 0xFF));
        }
        return sb.toString();
    }
}
