// Stand-in for the app's PHP backend (userPanel): a small working replacement, written from the
// app's callers, that serves what the screens ask of it. Users come from users.csv beside this file;
// tokens, sessions and SMS codes are made and checked here, and each SMS is printed in its place.
// Start it alone from the project folder: java stubs/backend/Backend.java 18080
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Backend {
    static final String USERS = "stubs/backend/users.csv";

    /** The app version the backend announces as android_update_code. */
    public static volatile int androidUpdateCode = Integer.getInteger("android.update.code", 1);

    private final SecureRandom random = new SecureRandom();
    /** mobile to {password, national id, full name} */
    private final Map<String, String[]> users = new ConcurrentHashMap<>();
    /** token to mobile */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** session id to token */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    /** pending SMS code to mobile */
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final HttpServer server;

    private Backend(int port) throws IOException {
        for (String line : Files.readAllLines(Paths.get(USERS), StandardCharsets.UTF_8)) {
            String[] f = line.split(",");
            if (!line.startsWith("#") && f.length == 4) {
                users.put(f[0], new String[]{f[1], f[2], f[3]});
            }
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/userPanel/php/script.php", this::script);
        server.createContext("/userPanel/php/app/script.php", this::appScript);
        server.createContext("/userPanel/logout", this::logout);
        server.start();
    }

    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
        System.out.println("Backend stand-in on http://127.0.0.1:" + args[0] + "/userPanel/");
    }

    private void script(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String mobile = form.getOrDefault("mobile", "");
        String[] user = users.get(mobile);
        switch (form.getOrDefault("action", "")) {
            case "LoginWithStaticPassword":
                if (user != null && user[0].equals(form.get("password"))) {
                    String session = newSession(mobile);
                    exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + session + "; path=/");
                    reply(exchange, "{\"status\":1,\"token\":" + quote(sessions.get(session)) + "}");
                } else {
                    fail(exchange, "شماره همراه یا رمز عبور نادرست است.");
                }
                break;
            case "GetUserDetails":
                String owner = tokens.get(exchange.getRequestHeaders().getFirst("user-token") + "");
                if (owner != null) {
                    String[] details = users.get(owner);
                    String updateUrl = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/update/";
                    reply(exchange, "{\"status\":1,\"response\":{\"fullname\":" + quote(details[2])
                            + ",\"national_id\":" + quote(details[1]) + ",\"avatar\":\"\""
                            + ",\"android_update_code\":" + androidUpdateCode
                            + ",\"update_url\":" + quote(updateUrl) + "}}");
                } else {
                    fail(exchange, "نشست شما به پایان رسیده است.");
                }
                break;
            case "UserLoginForm":
                String[] known = users.get(form.getOrDefault("mobileNumber", ""));
                if (known != null) {
                    String code = String.valueOf(10000 + random.nextInt(90000));
                    codes.put(code, form.get("mobileNumber"));
                    System.out.println("SMS to " + form.get("mobileNumber") + ": code " + code);
                    reply(exchange, "{\"status\":1,\"response\":{\"fullname\":" + quote(known[2]) + "}}");
                } else {
                    fail(exchange, "این شماره در سامانه ثبت نشده است.");
                }
                break;
            case "GetNewStaticPassword2":
                if (user != null && user[1].equals(form.get("national_code"))) {
                    user[0] = String.valueOf(100000 + random.nextInt(900000));
                    System.out.println("SMS to " + mobile + ": password " + user[0]);
                    reply(exchange, "{\"status\":1,\"response\":\"رمز عبور جدید برای شما پیامک شد.\"}");
                } else {
                    fail(exchange, "شماره همراه و کد ملی با هم مطابقت ندارند.");
                }
                break;
            default:
                fail(exchange, "درخواست نامعتبر است.");
        }
    }

    private void appScript(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange);
        String mobile = "VerificationCodeForm".equals(form.get("action"))
                ? codes.remove(form.getOrDefault("verificationCode", "")) : null;
        if (mobile != null) {
            String session = newSession(mobile);
            reply(exchange, "{\"status\":1,\"token\":" + quote(sessions.get(session))
                    + ",\"cookie\":{\"PHPSESSID\":" + quote(session) + "}}");
        } else {
            fail(exchange, "کد تایید نادرست است.");
        }
    }

    private void logout(HttpExchange exchange) throws IOException {
        String cookie = exchange.getRequestHeaders().getFirst("cookie");
        for (String pair : (cookie == null ? "" : cookie).split(";")) {
            String[] kv = pair.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals("PHPSESSID") && sessions.containsKey(kv[1])) {
                tokens.remove(sessions.remove(kv[1]));
            }
        }
        reply(exchange, "{\"status\":1}");
    }

    /** A new token and session for the user; returns the session id. */
    private String newSession(String mobile) {
        String token = UUID.randomUUID().toString();
        String session = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, mobile);
        sessions.put(session, token);
        return session;
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
        return form;
    }

    private static void fail(HttpExchange exchange, String message) throws IOException {
        reply(exchange, "{\"status\":0,\"response\":" + quote(message) + "}");
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
