/*
 * Tests DomainResolver.resolve() end to end under Robolectric, with a loopback HttpServer standing
 * in for every https host. The static block starts the server once and installs a URL stream
 * handler that sends each https URL to it. Tests then fill the shared replies map and read back
 * the requests list and dnsAccept that handle() records. Each test builds a fresh resolver whose
 * public key is swapped for the test key, so lists signed with TEST_KEY verify and lists signed
 * with OTHER_KEY do not.
 */
package top.anime11.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPrivateKey;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAPrivateKeySpec;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs resolve() as an app calls it. There is no internet here, so a loopback server answers for
 * the hosts that the class names: https://HOST/PATH is opened as http://127.0.0.1:PORT/HOST/PATH.
 * Lists are signed with a test key, whose public half replaces the resolver's hard-coded one.
 */
@RunWith(RobolectricTestRunner.class)
public class DomainResolverTest {

    /**
     * Paths as handle() sees them, with the host first; the third test expects the three sources
     * to be asked in this order, then the DNS query.
     */
    private static final String SOURCE_1 =
            "/raw.githubusercontent.com/example-user/example-repo/main/domains.json";
    private static final String SOURCE_2 =
            "/cdn.jsdelivr.net/gh/example-user/example-repo@main/domains.json";
    private static final String SOURCE_3 =
            "/gitlab.com/example-user/example-repo/-/raw/main/domains.json";
    private static final String DNS = "/cloudflare-dns.com/dns-query";
    /**
     * Domain the last test expects back, and saved, when nothing gives a usable list.
     */
    private static final String FALLBACK = "fallback-domain.example";

    private static final EdDSANamedCurveSpec CURVE = EdDSANamedCurveTable.getByName("Ed25519");
    /**
     * Each seed is filled with one repeated byte, which gives two fixed key pairs that differ;
     * only TEST_KEY's public half goes into the resolver.
     */
    private static final EdDSAPrivateKeySpec TEST_KEY = keySpec((byte) 1);
    private static final EdDSAPrivateKeySpec OTHER_KEY = keySpec((byte) 2);

    /** Replies by "METHOD /HOST/PATH"; anything not listed answers 503. */
    private static final Map<String, String[]> replies = new HashMap<>();
    /** Each request seen, as "METHOD /HOST/PATH", in order. */
    private static final List<String> requests = new ArrayList<>();
    /**
     * Accept header of the last DNS request, checked by the third test.
     */
    private static String dnsAccept;

    static {
        // Runs once per class load, because URL.setURLStreamHandlerFactory can be set only once in
        // a JVM and throws an Error on a second call.
        startServer();
    }

    private Context context;

    @Before
    public void setUp() {
        // These collections are static and shared by all tests, so each test starts with no
        // replies and an empty request log.
        replies.clear();
        requests.clear();
        dnsAccept = null;
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void resolveReturnsFirstLiveDomainOfSignedListAndSavesIt() throws Exception {
        // a.test has no reply and so answers 503; the test expects that to count as dead and the
        // 404 from b.test to count as live.
        reply("GET " + SOURCE_1, 200, signed(TEST_KEY, "a11", "a.test", "b.test"));
        reply("HEAD /b.test/robots.txt", 404, "");

        assertEquals("b.test", resolver().resolve());
        assertEquals("b.test", prefs().getString("last_domain", null));
        assertEquals(Arrays.asList("GET " + SOURCE_1, "HEAD /a.test/robots.txt",
                "HEAD /b.test/robots.txt"), requests);
    }

    @Test
    public void liveCachedDomainIsReturnedWithoutAskingAnySource() throws Exception {
        prefs().edit().putString("last_domain", "cached.test").commit();
        // A redirect counts as live, and the request log shows that no source is fetched.
        reply("HEAD /cached.test/robots.txt", 301, "");

        assertEquals("cached.test", resolver().resolve());
        assertEquals(Arrays.asList("HEAD /cached.test/robots.txt"), requests);
    }

    @Test
    public void faultySourcesArePassedOverInOrderThenTxtRecordGivesTheList() throws Exception {
        // Each source fails a different check: a 500 status despite a valid body, a signature made
        // with the wrong key, and an app field other than a11.
        reply("GET " + SOURCE_1, 500, signed(TEST_KEY, "a11", "one.test"));
        reply("GET " + SOURCE_2, 200, signed(OTHER_KEY, "a11", "two.test"));
        reply("GET " + SOURCE_3, 200, signed(TEST_KEY, "zz", "three.test"));
        String[] ps = signedParts(TEST_KEY, "a11", "txt.test");
        // The DoH JSON carries the TXT data with its own quotes, escaped inside the JSON string,
        // and the record joins payload and signature with a dot.
        String data = "\\\"" + ps[0] + "." + ps[1] + "\\\"";
        reply("GET " + DNS, 200, "{\"Answer\":[{\"type\":16,\"data\":\"" + data + "\"}]}");
        reply("HEAD /txt.test/robots.txt", 200, "");

        assertEquals("txt.test", resolver().resolve());
        assertEquals("txt.test", prefs().getString("last_domain", null));
        assertEquals(Arrays.asList("GET " + SOURCE_1, "GET " + SOURCE_2, "GET " + SOURCE_3,
                "GET " + DNS, "HEAD /txt.test/robots.txt"), requests);
        assertEquals("application/dns-json", dnsAccept);
    }

    @Test
    public void deadFallbackIsStillReturnedAndSavedWhenNothingVerifies() throws Exception {
        // No replies are set, so every request gets 503; the fallback is still returned and saved,
        // and its probe is the last request.
        assertEquals(FALLBACK, resolver().resolve());
        assertEquals(FALLBACK, prefs().getString("last_domain", null));
        assertEquals("HEAD /" + FALLBACK + "/robots.txt", requests.get(requests.size() - 1));
    }

    // ===== Helpers =====

    private DomainResolver resolver() throws Exception {
        DomainResolver resolver = new DomainResolver(context);
        // Replaces the resolver's built-in key by reflection so that the test-signed lists verify;
        // this stops working if the field is renamed.
        Field field = DomainResolver.class.getDeclaredField("publicKey");
        field.setAccessible(true);
        field.set(resolver, new EdDSAPublicKey(new EdDSAPublicKeySpec(TEST_KEY.getA(), CURVE)));
        return resolver;
    }

    private SharedPreferences prefs() {
        // Must match the preference file and the last_domain key that the resolver writes, since
        // the tests assert on them.
        return context.getSharedPreferences("domain_prefs", Context.MODE_PRIVATE);
    }

    private static void reply(String request, int code, String body) {
        replies.put(request, new String[] {String.valueOf(code), body});
    }

    private static EdDSAPrivateKeySpec keySpec(byte fill) {
        byte[] seed = new byte[32];
        Arrays.fill(seed, fill);
        return new EdDSAPrivateKeySpec(seed, CURVE);
    }

    /** Returns {p, s}: the base64url payload and the base64url signature of its text. */
    private static String[] signedParts(EdDSAPrivateKeySpec key, String app, String... domains)
            throws Exception {
        // Built by hand with no escaping, so the app and domain strings must not contain quotes.
        String payload = "{\"app\":\"" + app + "\",\"domains\":[\""
                + String.join("\",\"", domains) + "\"]}";
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String p = b64.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        EdDSAEngine engine = new EdDSAEngine(MessageDigest.getInstance("SHA-512"));
        engine.initSign(new EdDSAPrivateKey(key));
        // The signature covers the base64url text p, not the raw JSON bytes.
        engine.update(p.getBytes(StandardCharsets.UTF_8));
        return new String[] {p, b64.encodeToString(engine.sign())};
    }

    private static String signed(EdDSAPrivateKeySpec key, String app, String... domains)
            throws Exception {
        String[] ps = signedParts(key, app, domains);
        return "{\"p\":\"" + ps[0] + "\",\"s\":\"" + ps[1] + "\"}";
    }

    private static void startServer() {
        try {
            // Port 0 lets the OS pick a free port, which is read back below.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", DomainResolverTest::handle);
            server.start();
            int port = server.getAddress().getPort();
            // Returning null for other protocols leaves their default handlers in place.
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null
                    : new URLStreamHandler() {
                        @Override
                        protected URLConnection openConnection(URL u) throws IOException {
                            // The host becomes the first path segment; getFile keeps any query,
                            // which handle() ignores because it keys requests on the path alone.
                            return new URL("http", "127.0.0.1", port,
                                    "/" + u.getHost() + u.getFile()).openConnection();
                        }
                    });
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        requests.add(request);
        if (request.equals("GET " + DNS)) {
            dnsAccept = exchange.getRequestHeaders().getFirst("Accept");
        }
        String[] reply = replies.getOrDefault(request, new String[] {"503", ""});
        byte[] body = reply[1].getBytes(StandardCharsets.UTF_8);
        // A length of -1 tells HttpServer there is no body, which a HEAD reply requires; otherwise
        // the exact byte length is sent.
        boolean empty = body.length == 0 || exchange.getRequestMethod().equals("HEAD");
        exchange.sendResponseHeaders(Integer.parseInt(reply[0]), empty ? -1 : body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
