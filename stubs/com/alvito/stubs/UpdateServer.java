/*
 * Stand-in for the app's update server: answers release.json under /download/android/ over HTTPS
 * from its settings. The app's address (downloads.example) stays as written; the JVM is pointed at
 * this machine by -Djdk.net.hosts.file=stubs/hosts, and trusts the certificate that
 * scripts/android-resources.sh makes for that name (javax.net.ssl.keyStore and trustStore).
 *
 * Start (as root, for port 443): java -Djavax.net.ssl.keyStore=target/stub-tls/downloads.p12
 *   -Djavax.net.ssl.keyStorePassword=changeit stubs/com/alvito/stubs/UpdateServer.java 2 "2.0" "Notes" 1
 */
package com.alvito.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

public final class UpdateServer {
    private final HttpsServer server;
    private volatile String release = "{}";

    public UpdateServer() throws IOException, NoSuchAlgorithmException {
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/download/android/release.json", x -> {
            byte[] body = release.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "application/json");
            x.sendResponseHeaders(200, body.length);
            try (OutputStream out = x.getResponseBody()) { out.write(body); }
        });
    }

    public static void main(String[] args) throws Exception {
        long code = Long.parseLong(args[0]);
        UpdateServer server = new UpdateServer()
            .release(code, args[1], "AlviTo-" + code + ".apk", args[2], Long.parseLong(args[3])).start();
        System.out.println("Update stand-in at https://downloads.example/download/android/release.json");
    }

    /** The release that release.json announces; apk as the app's name rule wants it is "AlviTo-<code>.apk". */
    public UpdateServer release(long versionCode, String versionName, String apk, String notes, long minVersionCode) {
        release = "{\"version_code\":" + versionCode + ",\"version_name\":\"" + versionName + "\",\"apk\":\"" + apk
            + "\",\"notes\":\"" + notes + "\",\"min_version_code\":" + minVersionCode + "}";
        return this;
    }

    public UpdateServer start() { server.start(); return this; }
    public void stop() { server.stop(0); }
}
