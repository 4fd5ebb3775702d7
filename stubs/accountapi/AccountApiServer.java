// Stand-in for the messenger's HTTPS account API (…/qtm/v3/mobile/index_new.php/<call>), written from
// the client's calls (LoginAccountActivity, ChangePasswordActivity, BaseActivity, QtmHelper).
// Run: java [-Dprosody.config=FILE] [-Dkeystore.password=P] AccountApiServer.java <port> <usersfile> <keystore.p12>
// The users file is read on every call and rewritten when a call changes it (new password, blocked
// device). check_update answers from update.txt beside it ("<version_code> <version_name> <apk file>",
// read on every call; absent: version 1, no apk), and GET /qtm/apk/<name> serves that apk. Each user's XMPP account on prosody gets the chat password the app derives,
// encrypt(password, aes_key), at start, on every successful login and on a password change.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AccountApiServer {

    static final String PREFIX = "/qtm/v3/mobile/index_new.php/";
    static final String APK_PREFIX = "/qtm/apk/";
    static final String HEADER = "# user password aes_key device_id chat_domain chat_port voip_domain voip_port change_password blocked";

    static Path usersFile;
    static String prosodyConfig;

    /** One line of the users file. */
    static final class User {
        String name, password, aesKey, device, chatDomain, voipDomain;
        int chatPort, voipPort;
        boolean changePassword, blocked;

        String line() {
            return String.join(" ", name, password, aesKey, device, chatDomain, String.valueOf(chatPort), voipDomain,
                    String.valueOf(voipPort), changePassword ? "1" : "0", blocked ? "1" : "0");
        }
    }

    /** An answer the handler sends; thrown to stop a call early. */
    static final class Answer extends Exception {
        final String body;

        Answer(String body) {
            super(body, null, false, false);
            this.body = body;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.err.println("usage: AccountApiServer <port> <usersfile> <keystore.p12>");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        usersFile = Path.of(args[1]);
        char[] storePass = System.getProperty("keystore.password", "changeit").toCharArray();
        prosodyConfig = System.getProperty("prosody.config");

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[2])) {
            keyStore.load(in, storePass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, storePass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        for (User u : readUsers()) {
            syncChatAccount(u);
        }

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PREFIX, AccountApiServer::handle);
        server.createContext(APK_PREFIX, AccountApiServer::serveApk);
        server.start();
        System.out.println("account API on https://127.0.0.1:" + port + PREFIX + " users " + usersFile);
    }

    static synchronized void handle(HttpExchange ex) throws IOException {
        String call = ex.getRequestURI().getPath().substring(PREFIX.length());
        int status = 200;
        String body;
        try {
            if (!"POST".equals(ex.getRequestMethod())) {
                status = 405;
                throw new Answer(topError("POST only"));
            }
            String data = formField(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "data");
            if (data == null) {
                status = 400;
                throw new Answer(topError("missing data"));
            }
            List<User> users = readUsers();
            switch (call) {
                case "authenticate_device": body = authenticate(users, data); break;
                case "change_password": body = changePassword(users, data); break;
                case "block": body = block(users, data); break;
                case "logout": body = logout(users, data); break;
                case "is_valid_friend": body = validFriend(users, data); break;
                case "send_feedback": body = feedback(users, data); break;
                case "check_update": body = checkUpdate(users, data, ex.getRequestHeaders().getFirst("Host")); break;
                default:
                    status = 404;
                    body = topError("unknown call " + call);
            }
        } catch (Answer a) {
            body = a.body;
        } catch (Exception e) {
            status = 500;
            body = topError("server error: " + e);
        }
        System.out.println(Instant.now() + " " + call + " -> " + status + " " + body);
        byte[] out = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- the calls ----

    /** {e,d,o} signed with hmac(password); answers the account data encrypted with that key. */
    static String authenticate(List<User> users, String data) throws Exception {
        Map<String, Object> req = Json.object(data);
        User u = byDeviceHash(users, (String) req.get("d"));
        if (u == null) {
            throw new Answer(topError("This device is not registered. Please contact admin for support."));
        }
        if (u.blocked) {
            throw new Answer(topError("This device has been blocked. Please contact admin for support."));
        }
        String key = hmac(u.device, u.password);
        if (!signedBy(req, u, key)) {
            throw new Answer(topError("Incorrect password."));
        }
        Map<String, Object> info = Json.object(decrypt((String) req.get("o"), key));
        System.out.println("  login " + u.name + " from " + info.get("device") + " sdk " + info.get("version") + " ip " + info.get("ip_address"));
        syncChatAccount(u);
        Map<String, Object> ans = new LinkedHashMap<>();
        ans.put("error", false);
        ans.put("username", u.name);
        ans.put("aes_key", u.aesKey);
        ans.put("voip_domain", u.voipDomain);
        ans.put("voip_port", u.voipPort);
        ans.put("chat_domain", u.chatDomain);
        ans.put("chat_port", u.chatPort);
        ans.put("change_password", u.changePassword);
        return dataAnswer(ans, key);
    }

    /** {e,d,o}: e signed with hmac(current password), o = enc({ip_address, epassword1, epassword2}, aes_key). */
    static String changePassword(List<User> users, String data) throws Exception {
        Map<String, Object> req = Json.object(data);
        User u = byDeviceHash(users, (String) req.get("d"));
        if (u == null) {
            throw new Answer(topError("This device is not registered. Please contact admin for support."));
        }
        if (!signedBy(req, u, hmac(u.device, u.password))) {
            return message(u, true, "The current password is wrong.");
        }
        Map<String, Object> p = Json.object(decrypt((String) req.get("o"), u.aesKey));
        if (!u.password.equals(decrypt((String) p.get("epassword1"), u.aesKey))) {
            return message(u, true, "The current password is wrong.");
        }
        String newPassword = decrypt((String) p.get("epassword2"), u.aesKey);
        if (newPassword.length() < 5 || newPassword.length() > 10 || newPassword.equals(u.password) || newPassword.contains(" ")) {
            return message(u, true, "The new password must have 5 to 10 characters, no spaces, and differ from the current one.");
        }
        u.password = newPassword;
        u.changePassword = false;
        writeUsers(users);
        syncChatAccount(u);
        return message(u, false, "Your password has been changed.");
    }

    /** Bare enc({device_id}, aes_key): the device is blocked. */
    static String block(List<User> users, String data) throws Exception {
        for (User u : users) {
            Map<String, Object> p = tryDecryptObject(data, u.aesKey);
            if (p != null && u.device.equals(p.get("device_id"))) {
                u.blocked = true;
                writeUsers(users);
                return message(u, false, "This device has been blocked.");
            }
        }
        throw new Answer(topError("Unknown device."));
    }

    /** Bare enc({username, device_id, password = chat password}, aes_key). */
    static String logout(List<User> users, String data) throws Exception {
        for (User u : users) {
            Map<String, Object> p = tryDecryptObject(data, u.aesKey);
            if (p == null || !u.name.equals(p.get("username"))) {
                continue;
            }
            if (!u.device.equals(p.get("device_id")) || !encrypt(u.password, u.aesKey).equals(p.get("password"))) {
                return message(u, true, "Logout refused: wrong device or password.");
            }
            System.out.println("  logout " + u.name);
            return message(u, false, "You have been logged out.");
        }
        throw new Answer(topError("Unknown user."));
    }

    /** {e,d,o}: o = enc({ip_address, user_name, friend_username}, aes_key). */
    static String validFriend(List<User> users, String data) throws Exception {
        Map<String, Object> req = Json.object(data);
        User u = signedUser(users, req);
        Map<String, Object> p = Json.object(decrypt((String) req.get("o"), u.aesKey));
        String friend = (String) p.get("friend_username");
        for (User f : users) {
            if (f.name.equals(friend) && f != u) {
                return message(u, false, "Friend found.");
            }
        }
        return message(u, true, "No user " + friend + " is registered.");
    }

    /** {e,d,o}: o = enc({ip_address, message}, aes_key); the message is appended to feedback.txt. */
    static String feedback(List<User> users, String data) throws Exception {
        Map<String, Object> req = Json.object(data);
        User u = signedUser(users, req);
        Map<String, Object> p = Json.object(decrypt((String) req.get("o"), u.aesKey));
        String text = String.valueOf(p.get("message")).replace('\n', ' ');
        Path file = usersFile.resolveSibling("feedback.txt");
        Files.writeString(file, Instant.now() + "\t" + u.name + "\t" + text + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return message(u, false, "Thank you for your feedback.");
    }

    /** {e,d,o}: o = enc({ip_address, version_code, version_name}, aes_key); answers the version served. */
    static String checkUpdate(List<User> users, String data, String host) throws Exception {
        Map<String, Object> req = Json.object(data);
        User u = signedUser(users, req);
        Map<String, Object> p = Json.object(decrypt((String) req.get("o"), u.aesKey));
        String[] update = served();
        int code = Integer.parseInt(update[0]);
        boolean newer = code > ((Number) p.get("version_code")).intValue();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", false);
        m.put("message", newer ? "Version " + update[1] + " is available." : "You are using the latest version");
        m.put("version_code", code);
        m.put("version_name", update[1]);
        m.put("url", update[2].isEmpty() ? "" : "https://" + host + APK_PREFIX + Path.of(update[2]).getFileName());
        return dataAnswer(m, u.aesKey);
    }

    /** version_code, version_name, apk path from update.txt; version 1 and no apk when absent. */
    static String[] served() throws IOException {
        Path file = usersFile.resolveSibling("update.txt");
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] f = line.trim().split("\\s+");
                if (!line.trim().isEmpty() && !line.trim().startsWith("#") && f.length >= 2) {
                    Path apk = f.length > 2 ? usersFile.resolveSibling(f[2]) : null;
                    return new String[]{f[0], f[1], apk == null ? "" : apk.toString()};
                }
            }
        }
        return new String[]{"1", "1.0", ""};
    }

    static synchronized void serveApk(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(APK_PREFIX.length());
        String apk = served()[2];
        byte[] out = null;
        if ("GET".equals(ex.getRequestMethod()) && !apk.isEmpty() && Path.of(apk).getFileName().toString().equals(name)
                && Files.exists(Path.of(apk))) {
            out = Files.readAllBytes(Path.of(apk));
        }
        System.out.println(Instant.now() + " GET apk " + name + " -> " + (out == null ? 404 : 200));
        if (out == null) {
            ex.sendResponseHeaders(404, -1);
            ex.close();
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    // ---- signing, as QtmHelper.addSignedParams/signHmac build it ----

    static User signedUser(List<User> users, Map<String, Object> req) throws Exception {
        User u = byDeviceHash(users, (String) req.get("d"));
        if (u == null) {
            throw new Answer(topError("This device is not registered. Please contact admin for support."));
        }
        if (u.blocked || !signedBy(req, u, hmac(u.device, u.password))) {
            throw new Answer(message(u, true, "Unable to authenticate. Please log in again."));
        }
        return u;
    }

    static User byDeviceHash(List<User> users, String hash) throws Exception {
        for (User u : users) {
            if (hex(MessageDigest.getInstance("SHA-256").digest(u.device.getBytes(StandardCharsets.UTF_8))).equals(hash)) {
                return u;
            }
        }
        return null;
    }

    /** "e" must decrypt, with the key the client derived from the password, to the device id. */
    static boolean signedBy(Map<String, Object> req, User u, String key) {
        try {
            return u.device.equals(decrypt((String) req.get("e"), key));
        } catch (Exception e) {
            return false;
        }
    }

    static String hmac(String deviceId, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(deviceId.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return hex(mac.doFinal(text.getBytes(StandardCharsets.UTF_8))).substring(0, 32);
    }

    static String hex(byte[] bytes) {
        return String.format("%0" + (bytes.length * 2) + "X", new BigInteger(1, bytes));
    }

    // ---- CryptoUtil's cipher: AES/CBC/PKCS5, key = UTF-8 bytes of the key text, IV = its first 16 bytes ----

    static Cipher cipher(int mode, String key) throws Exception {
        byte[] k = key.getBytes(StandardCharsets.UTF_8);
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(k, "AES"), new IvParameterSpec(Arrays.copyOf(k, 16)));
        return c;
    }

    static String encrypt(String plain, String key) throws Exception {
        return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(plain.getBytes(StandardCharsets.UTF_8)));
    }

    static String decrypt(String text, String key) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
    }

    static Map<String, Object> tryDecryptObject(String text, String key) {
        try {
            return Json.object(decrypt(text, key));
        } catch (Exception e) {
            return null;
        }
    }

    // ---- answers ----

    static String topError(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", true);
        m.put("message", message);
        return Json.write(m);
    }

    static String message(User u, boolean error, String message) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("error", error);
        m.put("message", message);
        return dataAnswer(m, u.aesKey);
    }

    static String dataAnswer(Map<String, Object> inner, String key) throws Exception {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("data", encrypt(Json.write(inner), key));
        return Json.write(m);
    }

    static String formField(String form, String name) {
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).equals(name)) {
                return URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    // ---- users file and prosody ----

    static List<User> readUsers() throws IOException {
        List<User> users = new ArrayList<>();
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\s+");
            if (f.length < 10) {
                throw new IOException("users file: 10 fields needed: " + line);
            }
            User u = new User();
            u.name = f[0];
            u.password = f[1];
            u.aesKey = f[2];
            u.device = f[3];
            u.chatDomain = f[4];
            u.chatPort = Integer.parseInt(f[5]);
            u.voipDomain = f[6];
            u.voipPort = Integer.parseInt(f[7]);
            u.changePassword = f[8].equals("1");
            u.blocked = f[9].equals("1");
            users.add(u);
        }
        return users;
    }

    static void writeUsers(List<User> users) throws IOException {
        StringBuilder sb = new StringBuilder(HEADER).append('\n');
        for (User u : users) {
            sb.append(u.line()).append('\n');
        }
        Path tmp = usersFile.resolveSibling(usersFile.getFileName() + ".tmp");
        Files.writeString(tmp, sb.toString(), StandardCharsets.UTF_8);
        Files.move(tmp, usersFile, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    /** Sets the user's XMPP password on prosody to the chat password the app derives. */
    static void syncChatAccount(User u) throws Exception {
        if (prosodyConfig == null) {
            return;
        }
        Process p = new ProcessBuilder("prosodyctl", "--config", prosodyConfig, "register", u.name, u.chatDomain,
                encrypt(u.password, u.aesKey)).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        if (p.waitFor() != 0) {
            throw new IOException("prosodyctl register " + u.name + " failed: " + out);
        }
    }

    /** Just enough JSON for these calls: objects, strings, numbers, booleans, null. */
    static final class Json {
        final String s;
        int i;

        Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Json j = new Json(text);
            Object v = j.value();
            j.ws();
            if (!(v instanceof Map) || j.i != text.length()) {
                throw new IllegalArgumentException("not a JSON object");
            }
            return (Map<String, Object>) v;
        }

        void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i) == ',') {
                        i++;
                    } else {
                        expect('}');
                        return m;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            if (start == i) {
                throw new IllegalArgumentException("bad JSON at " + i);
            }
            return Double.valueOf(s.substring(start, i));
        }

        void expect(char c) {
            if (s.charAt(i) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + i);
            }
            i++;
        }

        String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return sb.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': sb.append('\n'); break;
                        case 't': sb.append('\t'); break;
                        case 'r': sb.append('\r'); break;
                        case 'b': sb.append('\b'); break;
                        case 'f': sb.append('\f'); break;
                        case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: sb.append(e);
                    }
                } else {
                    sb.append(c);
                }
            }
        }

        static String write(Map<String, Object> m) {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<String, Object> e : m.entrySet()) {
                if (sb.length() > 1) {
                    sb.append(',');
                }
                quote(sb, e.getKey());
                sb.append(':');
                Object v = e.getValue();
                if (v instanceof String) {
                    quote(sb, (String) v);
                } else {
                    sb.append(v);
                }
            }
            return sb.append('}').toString();
        }

        static void quote(StringBuilder sb, String v) {
            sb.append('"');
            for (char c : v.toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        }
    }
}
