/*
 * Stand-in for a restaurant's server, which these machines cannot have: the calls that the app
 * makes (shared/JOBS.md), on the JDK's own HTTP server, with real state. Launch checks a staff
 * token and the cash-register password, opens a session and redirects to the role's screen; the
 * screen needs that session; push-register keeps device registrations per role; staff-action moves
 * tasks along their steps; courier-location keeps the fixes and answers the set minutes and duty.
 *
 * Start: java stubs/com/alvito/stubs/RestaurantServer.java --port 8080 --token waiter=<16+ chars>
 *        [--token <role>=<token> ...] [--password <cash-register password>] [--minutes 2] [--on-duty true]
 */
package com.alvito.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class RestaurantServer {
    /** Each first step of a staff action and the confirmation step that follows it. */
    private static final Map<String, String> NEXT = Map.of(
        "waiter:claim", "deliver", "courier:claim", "depart", "cleaning:start", "done");
    private static final Map<String, String> DONE_TITLE = Map.of(
        "claim", "İş sizde", "deliver", "Teslim edildi", "depart", "Yoldasınız",
        "start", "Temizlik başladı", "done", "Temizlendi");

    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    private final Map<String, String> tasks = new ConcurrentHashMap<>();
    private final List<String> fixes = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private volatile String password;
    private volatile int minutes = 2;
    private volatile boolean onDuty = true;

    public RestaurantServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        Map<String, String> roles = new LinkedHashMap<>();
        String pass = null;
        int minutes = 2;
        boolean duty = true;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--token": roles.put(value.substring(0, value.indexOf('=')), value.substring(value.indexOf('=') + 1)); break;
                case "--password": pass = value; break;
                case "--minutes": minutes = Integer.parseInt(value); break;
                case "--on-duty": duty = Boolean.parseBoolean(value); break;
                default: throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        RestaurantServer server = new RestaurantServer(port).password(pass).courier(minutes, duty);
        roles.forEach(server::token);
        server.start();
        System.out.println("Restaurant stand-in at " + server.site() + " for " + roles.keySet());
    }

    public RestaurantServer token(String role, String token) { tokens.put(role, token); return this; }
    /** Takes a role's token back: its launches then answer 403. */
    public RestaurantServer revoke(String role) { tokens.remove(role); return this; }
    public RestaurantServer password(String pass) { password = pass; return this; }
    public RestaurantServer courier(int minutes, boolean onDuty) { this.minutes = minutes; this.onDuty = onDuty; return this; }
    public RestaurantServer start() { server.start(); return this; }
    public void stop() { server.stop(0); }
    public String site() { return "http://127.0.0.1:" + server.getAddress().getPort(); }
    public Set<String> devices(String role) { return devices.getOrDefault(role, Set.of()); }
    public String task(String role, String id) { return tasks.get(role + ":" + id); }
    public synchronized List<String> fixes() { return new ArrayList<>(fixes); }

    private void handle(HttpExchange x) throws IOException {
        try {
            String path = x.getRequestURI().getPath();
            Map<String, String> form = "POST".equals(x.getRequestMethod()) ? form(x) : Map.of();
            if (path.equals("/api/client.php") && "action=launch".equals(x.getRequestURI().getQuery())) launch(x, form);
            else if (path.startsWith("/screens/") && path.endsWith(".php")) screen(x, path.substring(9, path.length() - 4));
            else if (path.equals("/api/push-register.php")) pushRegister(x, form);
            else if (path.equals("/api/staff-action.php")) staffAction(x, form);
            else if (path.equals("/api/courier-location.php")) courierLocation(x, form);
            else if (path.startsWith("/sounds/") && path.endsWith(".wav")) sound(x);
            else send(x, 404, "text/plain", "not found");
        } finally {
            x.close();
        }
    }

    private void launch(HttpExchange x, Map<String, String> form) throws IOException {
        String role = roleOf(form.get("token"));
        if (role == null) { send(x, 403, "text/plain", "Bağlantı geçersiz."); return; }
        String pass = password;
        if (role.equals("cashier") && pass != null && !pass.equals(form.get("password"))) {
            send(x, 401, "text/plain", "Kasa parolası gerekli.");
            return;
        }
        String session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(session, role);
        x.getResponseHeaders().add("Set-Cookie", "MKSESS=" + session + "; Path=/; HttpOnly");
        x.getResponseHeaders().add("Location", "/screens/" + role + ".php");
        send(x, 302, "text/plain", "");
    }

    private void screen(HttpExchange x, String role) throws IOException {
        String cookies = String.join(";", x.getRequestHeaders().getOrDefault("Cookie", List.of()));
        for (String cookie : cookies.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals("MKSESS") && role.equals(sessions.get(pair[1]))) {
                send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html><title>" + role + "</title><h1>" + role + "</h1>");
                return;
            }
        }
        send(x, 403, "text/plain", "Oturum yok.");
    }

    private void pushRegister(HttpExchange x, Map<String, String> form) throws IOException {
        String role = bearerRole(x, "X-MK-Access-Token");
        if (role == null || !role.equals(form.get("role"))) { json(x, 401, "{\"ok\":false,\"message\":\"Yetkisiz.\"}"); return; }
        String device = form.getOrDefault("device_token", "");
        Set<String> registered = devices.computeIfAbsent(role, r -> ConcurrentHashMap.newKeySet());
        switch (form.getOrDefault("action", "")) {
            case "register":
                if (device.isEmpty()) { json(x, 422, "{\"ok\":false,\"message\":\"Cihaz bildirim tokenı geçersiz.\"}"); return; }
                if (form.containsKey("previous_token")) registered.remove(form.get("previous_token"));
                registered.add(device);
                json(x, 200, "{\"ok\":true,\"push\":true,\"events\":true,\"message\":\"Bu telefon " + role + " bildirimlerine kaydoldu.\"}");
                return;
            case "unregister":
                registered.remove(device);
                json(x, 200, "{\"ok\":true}");
                return;
            case "test":
                if (!registered.contains(device)) { json(x, 409, "{\"ok\":false,\"message\":\"Bu telefon kayıtlı değil.\"}"); return; }
                json(x, 200, "{\"ok\":true,\"message\":\"Test bildirimi " + role + " için gönderildi.\"}");
                return;
            default:
                json(x, 400, "{\"ok\":false,\"message\":\"Bilinmeyen işlem.\"}");
        }
    }

    private void staffAction(HttpExchange x, Map<String, String> form) throws IOException {
        String role = bearerRole(x, null);
        if (role == null || !role.equals(form.get("role"))) { json(x, 401, "{\"ok\":false,\"message\":\"Yetkisiz.\"}"); return; }
        String act = form.getOrDefault("act", "");
        String ids = form.getOrDefault("ids", form.getOrDefault("task", ""));
        if (ids.isEmpty() || !DONE_TITLE.containsKey(act)) { json(x, 422, "{\"ok\":false,\"message\":\"İş belirtilmedi.\"}"); return; }
        // A first step needs a task that no one has taken; a confirmation step needs the first step.
        String first = NEXT.containsKey(role + ":" + act) ? null
            : NEXT.entrySet().stream().filter(e -> e.getValue().equals(act) && e.getKey().startsWith(role + ":"))
                .map(e -> e.getKey().substring(role.length() + 1)).findFirst().orElse("?");
        synchronized (tasks) {
            for (String id : ids.split(",")) {
                if (!Objects.equals(tasks.get(role + ":" + id), first)) {
                    json(x, 409, "{\"ok\":false,\"title\":\"İşlem yapılamadı\",\"message\":\"İş " + id + " bu adım için uygun değil.\"}");
                    return;
                }
            }
            for (String id : ids.split(",")) tasks.put(role + ":" + id, act);
        }
        String next = NEXT.get(role + ":" + act);
        json(x, 200, "{\"ok\":true,\"title\":\"" + DONE_TITLE.get(act) + "\",\"message\":\"İş " + ids + ": " + act + "\""
            + (next == null ? "" : ",\"next\":{\"category\":\"mk." + role + "." + next + "\",\"act\":{\"a\":\"" + next
                + "\",\"ids\":\"" + ids + "\"}}") + "}");
    }

    private void courierLocation(HttpExchange x, Map<String, String> form) throws IOException {
        String role = bearerRole(x, "X-MK-Courier-Token");
        if (!"courier".equals(role)) { json(x, 401, "{\"ok\":false}"); return; }
        synchronized (this) {
            fixes.add(form.get("latitude") + "," + form.get("longitude") + "," + form.get("accuracy"));
        }
        json(x, 200, "{\"ok\":true,\"minutes\":" + minutes + ",\"on_duty\":" + onDuty + "}");
    }

    /** A short 8-bit tone made on the spot. */
    private void sound(HttpExchange x) throws IOException {
        int samples = 4000;
        ByteArrayOutputStream wav = new ByteArrayOutputStream();
        wav.writeBytes("RIFF".getBytes(StandardCharsets.US_ASCII));
        le(wav, 36 + samples, 4);
        wav.writeBytes("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        le(wav, 16, 4); le(wav, 1, 2); le(wav, 1, 2); le(wav, 8000, 4); le(wav, 8000, 4); le(wav, 1, 2); le(wav, 8, 2);
        wav.writeBytes("data".getBytes(StandardCharsets.US_ASCII));
        le(wav, samples, 4);
        for (int i = 0; i < samples; i++) wav.write((int) (128 + 90 * Math.sin(2 * Math.PI * 700 * i / 8000.0)));
        x.getResponseHeaders().add("Content-Type", "audio/wav");
        x.sendResponseHeaders(200, wav.size());
        try (OutputStream out = x.getResponseBody()) { wav.writeTo(out); }
    }

    private static void le(ByteArrayOutputStream out, int value, int bytes) {
        for (int i = 0; i < bytes; i++) out.write(value >> (8 * i));
    }

    private String bearerRole(HttpExchange x, String header) {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) return null;
        String token = auth.substring(7);
        if (header != null && !token.equals(x.getRequestHeaders().getFirst(header))) return null;
        return roleOf(token);
    }

    private String roleOf(String token) {
        if (token == null) return null;
        for (Map.Entry<String, String> e : tokens.entrySet()) if (e.getValue().equals(token)) return e.getKey();
        return null;
    }

    private static Map<String, String> form(HttpExchange x) throws IOException {
        Map<String, String> result = new HashMap<>();
        String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            result.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return result;
    }

    private static void json(HttpExchange x, int status, String body) throws IOException {
        send(x, status, "application/json; charset=utf-8", body);
    }

    private static void send(HttpExchange x, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = x.getResponseBody()) { out.write(bytes); }
    }
}
