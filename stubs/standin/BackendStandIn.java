/*
 * Stand-in for the organisation's backend, the server that enrols and commands devices. Not a
 * rebuild: one small HTTP server on 127.0.0.1 serving the endpoints the app calls under
 * /v2/android/, with in-memory state that a run sets and reads through the Java methods below.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

import org.json.JSONArray;
import org.json.JSONObject;
import org.pcap4j.packet.DnsPacket;

public final class BackendStandIn {

    /** One enrolled (or enrolling) device, by the uid the app generated. */
    public static final class Device {
        public String uid;
        public String email;
        public String pin;
        public String token;
        public String publicKey;
        public final List<JSONObject> commands = new ArrayList<>();
    }

    /** One call the app made, with its query parameters and body. */
    public static final class Call {
        public String path;
        public Map<String, String> query;
        public String body;
        public String uid;
    }

    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final List<String> mdmKeys = new ArrayList<>();
    private final Map<String, int[]> verdicts = new ConcurrentHashMap<>();
    private final Set<String> unanswered = ConcurrentHashMap.newKeySet();
    private final Map<String, String> dnsNames = new ConcurrentHashMap<>();
    private final List<Call> calls = new ArrayList<>();
    private JSONObject policy = new JSONObject();
    private JSONObject motd = new JSONObject();
    private JSONObject certPinning = new JSONObject();
    private int unknownAction = 0;
    private int uploadAction = 0;
    private long uploadLimit = Long.MAX_VALUE;
    private String retryAfter;
    private volatile CountDownLatch uploadReply;

    private BackendStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v2/android/", this::handle);
    }

    public static BackendStandIn start() throws Exception {
        BackendStandIn backend = new BackendStandIn();
        backend.motd.put("motd", "");
        backend.certPinning.put("domains", new JSONObject());
        backend.server.start();
        return backend;
    }

    public void stop() {
        server.stop(0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/v2/android/";
    }

    // ---- what a run sets ----

    public synchronized void acceptMdmKey(String key) {
        mdmKeys.add(key);
    }

    public synchronized void setPolicy(JSONObject policy) {
        this.policy = policy;
    }

    public synchronized void setMotd(JSONObject motd) {
        this.motd = motd;
    }

    public synchronized void setCertPinning(JSONObject certPinning) {
        this.certPinning = certPinning;
    }

    /** The verdict apk/query gives for an APK's sha256. */
    public void setVerdict(String sha256, int score, int reputation, int action) {
        verdicts.put(sha256, new int[]{score, reputation, action});
    }

    /** A hash apk/query leaves out of its answer. */
    public void leaveUnanswered(String sha256) {
        unanswered.add(sha256);
    }

    /** The action apk/query gives for a hash that has no verdict yet (score 0). */
    public synchronized void setUnknownAction(int action) {
        unknownAction = action;
    }

    /** The action apk/send answers with, and the size above which it answers 413. */
    public synchronized void setUpload(int action, long limit) {
        uploadAction = action;
        uploadLimit = limit;
    }

    /** apk/send replies wait until the returned latch is counted down. */
    public CountDownLatch holdUploads() {
        return uploadReply = new CountDownLatch(1);
    }

    /** While set, every call is answered 503 with this Retry-After header ("" for none); null ends it. */
    public synchronized void setUnavailable(String retryAfter) {
        this.retryAfter = retryAfter;
    }

    public void setDnsAddress(String name, String ipv4) {
        dnsNames.put(name.toLowerCase(), ipv4);
    }

    /** Queues a command for the device; command/get hands it out once. */
    public synchronized void queueCommand(String uid, long id, int action, String data) throws Exception {
        JSONObject command = new JSONObject().put("commandid", id).put("action", action);
        if (data != null) {
            command.put("data", data);
        }
        device(uid).commands.add(command);
    }

    /** A device already enrolled (as email sign-in or MDM enrolment leaves it); returns its token. */
    public synchronized String enrol(String uid, String email, String publicKey) {
        Device d = device(uid);
        d.email = email;
        d.publicKey = publicKey;
        d.token = Base64.getUrlEncoder().withoutPadding().encodeToString(random.generateSeed(18));
        return d.token;
    }

    // ---- what a run reads ----

    public synchronized Device device(String uid) {
        return devices.computeIfAbsent(uid, u -> {
            Device d = new Device();
            d.uid = u;
            return d;
        });
    }

    /** The PIN issued at enroll/email1 for this email, as the mail to the user would carry it. */
    public synchronized String pinFor(String email) {
        for (Device d : devices.values()) {
            if (email.equals(d.email) && d.pin != null) {
                return d.pin;
            }
        }
        return null;
    }

    /** Every call so far to this path (e.g. "command/fail"), oldest first. */
    public synchronized List<Call> calls(String path) {
        List<Call> found = new ArrayList<>();
        for (Call c : calls) {
            if (c.path.equals(path)) {
                found.add(c);
            }
        }
        return found;
    }

    /**
     * A push message for the device, in the data form MessagingService decrypts: "data" is the
     * AES key wrapped with the device's RSA public key (OAEP, SHA-256) followed by the AES-GCM
     * ciphertext and tag of {"details": details}; "nonce" is the GCM IV. Both Base64.
     */
    public synchronized Map<String, String> pushMessage(String uid, JSONObject details) throws Exception {
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new X509EncodedKeySpec(Base64.getMimeDecoder().decode(device(uid).publicKey)));
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        SecretKey aesKey = generator.generateKey();
        byte[] iv = new byte[12];
        random.nextBytes(iv);

        Cipher rsa = Cipher.getInstance("RSA/ECB/OAEPPadding");
        rsa.init(Cipher.ENCRYPT_MODE, key, new OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT));
        byte[] wrapped = rsa.doFinal(aesKey.getEncoded());
        Cipher aes = Cipher.getInstance("AES/GCM/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new GCMParameterSpec(128, iv));
        byte[] sealed = aes.doFinal(new JSONObject().put("details", details).toString().getBytes(StandardCharsets.UTF_8));

        byte[] data = new byte[wrapped.length + sealed.length];
        System.arraycopy(wrapped, 0, data, 0, wrapped.length);
        System.arraycopy(sealed, 0, data, wrapped.length, sealed.length);
        Map<String, String> message = new HashMap<>();
        message.put("data", Base64.getEncoder().encodeToString(data));
        message.put("nonce", Base64.getEncoder().encodeToString(iv));
        return message;
    }

    // ---- the HTTP side ----

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring("/v2/android/".length());
            byte[] body = readAll(exchange.getRequestBody());
            Call call = new Call();
            call.path = path;
            call.query = query(exchange.getRequestURI().getRawQuery());
            call.body = new String(body, StandardCharsets.UTF_8);
            call.uid = credentialsUid(exchange);
            synchronized (this) {
                calls.add(call);
            }
            CountDownLatch held = uploadReply;
            if (held != null && path.equals("apk/send")) {
                held.await();
            }
            if (!path.startsWith("enroll/") && call.uid == null) {
                reply(exchange, 403, "{\"error\":\"unknown device\"}");
                return;
            }
            answer(exchange, call, body);
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "{\"error\":\"" + e + "\"}");
        }
    }

    private synchronized void answer(HttpExchange exchange, Call call, byte[] body) throws Exception {
        if (retryAfter != null) {
            if (!retryAfter.isEmpty()) {
                exchange.getResponseHeaders().set("Retry-After", retryAfter);
            }
            reply(exchange, 503, "Busy");
            return;
        }
        switch (call.path) {
            case "enroll/email1": {
                JSONObject json = new JSONObject(call.body);
                Device d = device(json.getString("uid"));
                d.email = json.getString("email");
                d.pin = String.format("%06d", random.nextInt(1000000));
                reply(exchange, 200, "{}");
                return;
            }
            case "enroll/email2": {
                JSONObject json = new JSONObject(call.body);
                Device d = devices.get(json.optString("uid"));
                if (d == null || d.pin == null || !d.pin.equals(json.optString("pin"))) {
                    reply(exchange, 401, "Invalid PIN");
                    return;
                }
                enrolled(exchange, d, json);
                return;
            }
            case "enroll/mdm": {
                JSONObject json = new JSONObject(call.body);
                if (!mdmKeys.contains(json.optString("mdmKey"))) {
                    reply(exchange, 403, "Refused");
                    return;
                }
                Device d = device(json.getString("uid"));
                d.email = json.optString("email");
                enrolled(exchange, d, json);
                return;
            }
            case "params":
                reply(exchange, 200, policy.toString());
                return;
            case "apk/query": {
                JSONObject hashes = new JSONObject(call.body).getJSONObject("hashs");
                JSONObject out = new JSONObject();
                for (Iterator<String> it = hashes.keys(); it.hasNext(); ) {
                    String sha = it.next();
                    if (unanswered.contains(sha)) {
                        continue;
                    }
                    int[] v = verdicts.getOrDefault(sha, new int[]{0, 0, unknownAction});
                    out.put(sha, new JSONObject().put("score", v[0]).put("reputation", v[1]).put("action", v[2]));
                }
                reply(exchange, 200, new JSONObject().put("code", 0).put("hashs", out).toString());
                return;
            }
            case "apk/send":
                reply(exchange, body.length > uploadLimit ? 413 : 200,
                        new JSONObject().put("action", uploadAction).toString());
                return;
            case "apk/uninstalled":
                reply(exchange, 200, "{\"code\":0}");
                return;
            case "command/get": {
                Device d = device(call.uid);
                JSONArray list = new JSONArray(d.commands);
                d.commands.clear();
                reply(exchange, 200, new JSONObject().put("commands", list).toString());
                return;
            }
            case "motd":
                reply(exchange, 200, motd.toString());
                return;
            case "certpinning":
                reply(exchange, 200, certPinning.toString());
                return;
            case "dns-query":
                exchange.getResponseHeaders().set("Content-Type", "application/dns-message");
                reply(exchange, 200, DnsStandIn.answer(DnsPacket.newPacket(body, 0, body.length), dnsNames));
                return;
            case "deviceinfo":
            case "scanfile":
            case "command/success":
            case "command/likelysuccess":
            case "command/fail":
            case "password/fail":
            case "password/success":
            case "password/changed":
                reply(exchange, 200, "{}");
                return;
            default:
                reply(exchange, 404, "Not found");
        }
    }

    private void enrolled(HttpExchange exchange, Device d, JSONObject json) throws Exception {
        d.publicKey = json.getString("publickey");
        byte[] secret = new byte[24];
        random.nextBytes(secret);
        d.token = Base64.getUrlEncoder().withoutPadding().encodeToString(secret);
        reply(exchange, 200, new JSONObject().put("token", d.token).toString());
    }

    /** The uid of the Basic credentials when they are ones this server issued, else null. */
    private synchronized String credentialsUid(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        Device d = devices.get(pair[0]);
        return d != null && d.token != null && pair.length == 2 && d.token.equals(pair[1]) ? d.uid : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        reply(exchange, code, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
