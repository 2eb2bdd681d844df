// Stands in for the operator's activation gateway: an HTTPS server on 127.0.0.1 taking the form
// POST (from=<number>&key=Activate|Deactivate&text=...) that the activation-SMS screen and the
// settings send. It answers 200 when it takes the request (a number and a known key) and then
// tells the subscriber side (the voicemail platform) to activate or deactivate
// that number; otherwise 400. Its certificate is self-signed, made with the JDK's keytool under
// target/; trust() adds it to this JVM's trusted certificates, as a phone trusts its operator's
// CA (the host's ShadowDevice does so before the app starts).
package com.dormeren.stubs;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public final class ActivationGateway implements Closeable {

    /** The subscriber side the gateway drives: activates or deactivates a number. */
    public interface Subscribers {
        void activate(String number, boolean on);
    }

    private static final String PASS = "gateway";
    private static final File STORE = new File("target/activation-gateway-v2.p12");

    private final HttpsServer server;
    private final Subscribers subscribers;
    private final List<String> requests = new ArrayList<>();

    public ActivationGateway(Subscribers subscribers) throws Exception {
        this.subscribers = subscribers;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
        server.setHttpsConfigurator(new HttpsConfigurator(context(true)));
        server.createContext("/activation", this::handle);
        server.start();
    }

    /** The address the app's service_setup parameters vvg_address_ip_* must hold. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/activation";
    }

    /** The form bodies received, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    private void handle(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = ex.getRequestBody()) {
            in.transferTo(body);
        }
        String form = body.toString(StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String pair : form.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) {
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.ISO_8859_1),
                        URLDecoder.decode(kv[1], StandardCharsets.ISO_8859_1));
            }
        }
        String number = fields.getOrDefault("from", "");
        String key = fields.get("key");
        boolean taken = "POST".equals(ex.getRequestMethod()) && !number.isEmpty()
                && ("Activate".equals(key) || "Deactivate".equals(key));
        synchronized (this) {
            requests.add(form);
        }
        if (taken) {
            subscribers.activate(number, "Activate".equals(key));
        }
        byte[] answer = (taken ? "OK" : "Bad request").getBytes(StandardCharsets.ISO_8859_1);
        ex.sendResponseHeaders(taken ? 200 : 400, answer.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** Makes this JVM's default TLS context (the phone's) trust the gateway's certificate too. */
    public static void trust() throws Exception {
        SSLContext phone = context(false);
        SSLContext.setDefault(phone);
        HttpsURLConnection.setDefaultSSLSocketFactory(phone.getSocketFactory());
    }

    private static synchronized SSLContext context(boolean server) throws Exception {
        if (!STORE.exists()) {
            STORE.getParentFile().mkdirs();
            Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "gateway", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", STORE.getPath(), "-storepass", PASS, "-keypass", PASS).inheritIO().start();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(STORE)) {
            ks.load(in, PASS.toCharArray());
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        if (server) {
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, PASS.toCharArray());
            ctx.init(kmf.getKeyManagers(), null, null);
        } else {
            KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(System.getProperty("java.home") + "/lib/security/cacerts")) {
                trusted.load(in, null);
            }
            trusted.setCertificateEntry("operator-gateway", ks.getCertificate("gateway"));
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(trusted);
            ctx.init(null, tmf.getTrustManagers(), null);
        }
        return ctx;
    }
}
