/*
 * Stand-in for the management server the agent talks to: the GSLB lookup service, the pinning
 * service (leaf certificates), the MDM API (devices, policies, reports), the migration licence
 * proxy and the update CDN. An okhttp MockWebServer on 127.0.0.1:443 (HTTPS with the certificate
 * and key in this folder's resources) whose dispatcher keeps devices, policies and reports in
 * memory and answers from each request. Policies it is given (IncomingPolicy JSON) are signed
 * hex SHA256withRSAandMGF1 over Base64(content) with the key of the MDM certificate it hands out
 * for enrollment (mdm.pem). Prints each request and each report.
 */
package host;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.okhttp.Protocol;
import com.squareup.okhttp.internal.tls.OkHostnameVerifier;
import com.squareup.okhttp.mockwebserver.Dispatcher;
import com.squareup.okhttp.mockwebserver.MockResponse;
import com.squareup.okhttp.mockwebserver.MockWebServer;
import com.squareup.okhttp.mockwebserver.RecordedRequest;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Each request is answered by its method and path alone: no caller is authenticated, and the Host
 * header matters only as the endpoint a GSLB lookup returns. Devices, policies and reports live
 * only in this JVM's memory, so each run starts with no devices and with only the policies read
 * from -Dhost.policies.
 */
public class ManagementServer extends Dispatcher {

    static final List<String> SERVICES = List.of("segd-api", "umc-cdn", "segp-api", "myknoxapi");
    static final Pattern DEVICE = Pattern.compile(".*/devices/(migration/)?([^/?]+)");
    private static ManagementServer running;

    public final Map<String, JsonObject> devices = new ConcurrentHashMap<>();
    public final List<JsonObject> policies = new CopyOnWriteArrayList<>();
    public final List<String> reports = new CopyOnWriteArrayList<>();
    /** When set, the CSR a certificate PUT is answered with instead of the one sent. */
    public volatile String csrReply;
    private final MockWebServer server = new MockWebServer();

    /**
     * Starts the server once (policies from -Dhost.policies, a folder or file of IncomingPolicy
     * JSON, or of PolicyInfo JSON served with the signature it gives) and sets what Android's
     * defaults give and the JVM lacks: okhttp's hostname verifier as the default one and the
     * server's CA in the "AndroidCAStore" key store.
     */
    public static synchronized ManagementServer start() throws Exception {
        if (running == null) {
            HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
            Security.addProvider(new AndroidCAStore());
            ManagementServer s = new ManagementServer();
            String dir = System.getProperty("host.policies");
            File[] files = dir == null ? new File[0] : new File(dir).isDirectory() ? new File(dir).listFiles() : new File[] {new File(dir)};
            for (File f : files) {
                String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
                if (text.contains("\"content\"")) {
                    s.policies.add(JsonParser.parseString(text).getAsJsonObject()); // a PolicyInfo: served as signed
                } else {
                    s.addPolicy(f.getName().replaceFirst("\\.json$", ""), text);
                }
            }
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setKeyEntry("server", key("server.key"), new char[0], new Certificate[] {cert("server.pem")});
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, new char[0]);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(kmf.getKeyManagers(), null, null);
            s.server.useHttps(tls.getSocketFactory(), false);
            s.server.setProtocols(List.of(Protocol.HTTP_1_1));
            s.server.setDispatcher(s);
            s.server.start(InetAddress.getByName("localhost"), 443); // the address stubs/hosts gives
            System.out.println("[server] management server on https://" + InetAddress.getByName("localhost").getHostAddress() + ":443");
            running = s;
        }
        return running;
    }

    /** Adds a policy (IncomingPolicy JSON) signed with the MDM certificate's key. */
    public void addPolicy(String name, String content) throws Exception {
        Signature signer = Signature.getInstance("RSASSA-PSS");
        signer.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
        signer.initSign(key("mdm.key"));
        signer.update(Base64.getEncoder().encode(content.getBytes(StandardCharsets.UTF_8)));
        StringBuilder hex = new StringBuilder();
        for (byte b : signer.sign()) {
            hex.append(String.format("%02x", b));
        }
        JsonObject p = new JsonObject();
        p.addProperty("name", name);
        p.addProperty("description", "policy " + name);
        p.addProperty("content", content);
        p.addProperty("signature", hex.toString());
        policies.add(p);
    }

    /** The MDM certificate (PEM) handed out for enrollment; the server's certificate issued it. */
    public static String mdmCertificate() throws Exception {
        return resource("mdm.pem");
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        String body = request.getUtf8Body();
        System.out.println("[server] " + request.getRequestLine() + (body.isEmpty() ? "" : " " + body));
        try {
            return answer(request, request.getMethod(), request.getPath(), body);
        } catch (RuntimeException e) {
            System.out.println("[server] bad request: " + e);
            return error(400, String.valueOf(e));
        }
    }

    private MockResponse answer(RecordedRequest request, String method, String path, String body) throws RuntimeException {
        String host = request.getHeader("Host").replaceFirst(":\\d+$", "");
        Matcher device = DEVICE.matcher(path);
        // The leaf-certificate list holds only the server's own certificate, and its URLs are that
        // certificate's DNS subject alternative names (entries of type 2), each at port 443.
        if (path.equals("/service/umc/leafcert")) {
            JsonArray urls = new JsonArray();
            for (List<?> san : sans()) {
                urls.add(san.get(1) + ":443");
            }
            JsonObject data = new JsonObject();
            data.add("CA", new JsonArray());
            data.getAsJsonArray("CA").add(resource("server.pem").replace("\n", ""));
            data.add("URL", urls);
            JsonObject reply = new JsonObject();
            reply.add("data", new JsonArray());
            reply.getAsJsonArray("data").add(data);
            return json(200, reply);
        } else if (path.startsWith("/KnoxGSLB/lookup/")) {
            String service = path.substring("/KnoxGSLB/lookup/".length());
            if (!SERVICES.contains(service)) {
                return error(404, "unknown service " + service);
            }
            if (!JsonParser.parseString(body).getAsJsonObject().getAsJsonObject("data").has("deviceid")) {
                return error(400, "no deviceid");
            }
            return new MockResponse().setBody("{\"service\":\"" + service + "\",\"endpoint\":[{\"protocol\":\"https\",\"url\":\""
                    + host + "\",\"port\":443}]}");
        } else if (device.matches() && method.equals("PUT")) {
            JsonObject d = JsonParser.parseString(body).getAsJsonObject();
            d.addProperty("id", device.group(2));
            if (!d.has("profile") || d.get("profile").isJsonNull()) {
                d.add("profile", new JsonObject());
            }
            // A new CSR (pem dropped) is answered with that CSR and the device's certificate as issued.
            JsonObject c = d.get("certificate") instanceof JsonObject o ? o : new JsonObject();
            JsonObject old = devices.get(device.group(2));
            // No CSR is signed here. A PUT that carries a CSR but no pem, for a device already
            // stored with a certificate, gets back the stored pem as if newly issued, with
            // csrReply in place of its CSR when that is set. A first PUT has no stored device, so
            // it keeps whatever certificate it sent.
            if (c.has("csr") && (!c.has("pem") || c.get("pem").isJsonNull()) && old != null && old.get("certificate") instanceof JsonObject) {
                c.addProperty("csr", csrReply != null ? csrReply : c.get("csr").getAsString());
                c.add("pem", old.getAsJsonObject("certificate").get("pem"));
            }
            devices.put(device.group(2), d);
            return json(200, d);
        } else if (device.matches() && device.group(1) == null && (method.equals("GET") || method.equals("DELETE"))) {
            JsonObject d = method.equals("GET") ? devices.get(device.group(2)) : devices.remove(device.group(2));
            return d == null ? error(404, "no device " + device.group(2)) : method.equals("GET") ? json(200, d) : new MockResponse().setResponseCode(204);
        } else if (path.matches(".*/policies(\\?.*)?")) {
            JsonObject reply = new JsonObject();
            reply.add("elements", new JsonArray());
            policies.forEach(reply.getAsJsonArray("elements")::add);
            return json(200, reply);
        } else if (path.endsWith("/reports") && method.equals("POST")) {
            JsonObject report = JsonParser.parseString(body).getAsJsonObject();
            reports.add(report.toString());
            System.out.println("[server] report " + report);
            return json(201, report);
        } else if (path.endsWith("/users/migration") && method.equals("POST")) {
            String seed = sha256(body);
            return new MockResponse().setBody("{\"device\":{\"licenses\":[{\"title\":\"KLM\",\"key\":\"KLM-" + seed.substring(0, 16)
                    + "\"},{\"title\":\"ELM\",\"key\":\"ELM-" + seed.substring(16, 32) + "\"}]}}");
        } else if (path.endsWith(".pem")) {
            return new MockResponse().setBody(resource("server.pem"));
        } else if (method.equals("HEAD") || method.equals("GET")) {
            byte[] apk = apk();
            String version = System.getProperty("host.apkVersion", "1.0.0"); // empty: no version header
            MockResponse r = version.isEmpty() ? new MockResponse() : new MockResponse().setHeader("x-amz-meta-apk-version", version);
            return method.equals("HEAD") ? r.setHeader("Content-Length", apk.length) : r.setBody(new okio.Buffer().write(apk));
        }
        return error(404, "no route " + method + " " + path);
    }

    private static byte[] apk() {
        try {
            String f = System.getProperty("host.apk");
            return f == null ? new byte[0] : Files.readAllBytes(new File(f).toPath());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static MockResponse json(int code, JsonObject o) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(o.toString());
    }

    private static MockResponse error(int code, String description) {
        JsonObject e = new JsonObject();
        e.addProperty("error_code", code);
        e.addProperty("error_description", description);
        JsonObject o = new JsonObject();
        o.add("error", e);
        return json(code, o);
    }

    private static java.util.Collection<List<?>> sans() {
        try {
            return cert("server.pem").getSubjectAlternativeNames().stream().filter(s -> s.get(0).equals(2)).toList();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String sha256(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String resource(String name) {
        try (InputStream in = ManagementServer.class.getResourceAsStream(name)) {
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static X509Certificate cert(String name) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(resource(name).getBytes(StandardCharsets.US_ASCII)));
    }

    static PrivateKey key(String name) throws Exception {
        String b64 = resource(name).replaceAll("-----[^-]+-----|\\s", "");
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(b64)));
    }
}
