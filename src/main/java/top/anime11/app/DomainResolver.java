package top.anime11.app;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import net.i2p.crypto.eddsa.EdDSAEngine;
import net.i2p.crypto.eddsa.EdDSAPublicKey;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec;
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable;
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * DomainResolver — resolves a working domain for the app.
 *
 * Flow:
 *   1. HTTP GET to fetch the Ed25519-signed domain list
 *      (sources are tried one after another until one succeeds)
 *   2. Verify the signature against the hardcoded public key
 *   3. If signature verification fails — the data is rejected
 *   4. Check the actual domain: HTTP HEAD request
 *   5. If dead — try next domain in list
 *
 * Signed payload format:
 * {
 *   "p": "<base64url(json_payload)>",
 *   "s": "<base64url(Ed25519_signature_of_p)>"
 * }
 *
 * Payload json_payload:
 * {
 *   "app": "a11",
 *   "domains": ["..."]
 * }
 */
public class DomainResolver {

    private static final String TAG = "DomainResolver";
    private static final String APP_CODE = "a11";
    private static final String PREFS_NAME = "domain_prefs";
    private static final String KEY_LAST_DOMAIN = "last_domain";
    private static final String FALLBACK_DOMAIN = "fallback-domain.example";

    // Public key for Ed25519 signature verification (32 bytes, Base64)
    private static final String PUBLIC_KEY_B64 =
            "0ymgWysp0paSvpADzgqECOvQVlRAM24c0USPpEDvmgI=";


    // Domain list sources — (raw.githubusercontent tried first)
    private static final String[] SOURCES = {
            "https://raw.githubusercontent.com/example-user/example-repo/main/domains.json",
            "https://cdn.jsdelivr.net/gh/example-user/example-repo@main/domains.json",
            "https://gitlab.com/example-user/example-repo/-/raw/main/domains.json",
    };

    private final Context context;
    private final EdDSAPublicKey publicKey;

    public DomainResolver(Context context) {
        this.context = context;

        // Load the fixed public key
        EdDSANamedCurveSpec spec = EdDSANamedCurveTable.getByName("Ed25519");
        // The key is decoded once per instance and reused for every verification.
        byte[] keyBytes = Base64.decode(PUBLIC_KEY_B64, Base64.DEFAULT);
        EdDSAPublicKeySpec keySpec = new EdDSAPublicKeySpec(keyBytes, spec);
        this.publicKey = new EdDSAPublicKey(keySpec);
    }

    /**
     * Resolve the best alive domain.
     * This method performs network I/O — MUST NOT be called from UI thread.
     */
    public String resolve() {
        // 1. Check last working domain from SharedPreferences
        String lastDomain = getLastDomain();
        // The cached domain is probed before anything else, so a live cache skips all list
        // fetching.
        if (lastDomain != null && isDomainAlive(lastDomain)) {
            return lastDomain;
        }

        // 2. Fetch domain list (sources tried in order)
        List<String> domains = fetchDomainList();
        // A missing or empty list becomes a single fallback entry, so the probe loop below always
        // has something to try.
        if (domains == null || domains.isEmpty()) {
            domains = new ArrayList<>();
            domains.add(FALLBACK_DOMAIN);
        }

        // 3. Find alive domain
        for (String domain : domains) {
            if (isDomainAlive(domain)) {
                saveLastDomain(domain);
                return domain;
            }
        }

        // 4. All domains dead — return fallback anyway
        saveLastDomain(FALLBACK_DOMAIN);
        return FALLBACK_DOMAIN;
    }

    /**
     * Fetch and verify the domain list.
     * Tries the sources one after another, returns the first successfully verified list.
     */
    private List<String> fetchDomainList() {
        // Try each source — return on first success
        for (String source : SOURCES) {
            // Each source is isolated, so an exception or a rejected list moves on to the next
            // source.
            try {
                // The 5000 ms applies separately to connecting and to each read, not to the whole
                // request.
                String body = httpGet(source, 5000);
                if (body != null) {
                    List<String> domains = parseAndVerify(body);
                    if (domains != null) {
                        return domains;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Source failed: " + source, e);
            }
        }

        // Last resort: try TXT record
        return fetchFromTxt();
    }

    /**
     * Fetch signed JSON from TXT record via Cloudflare DNS.
     * The TXT contains: <base64url_payload>.<base64url_signature>
     */
    private List<String> fetchFromTxt() {
        try {
            String url = "https://cloudflare-dns.com/dns-query?name=records.txt-lookup.example&type=TXT";
            String response = httpGetWithHeader(url, "Accept", "application/dns-json", 5000);
            if (response == null) return null;

            JSONObject json = new JSONObject(response);
            JSONArray answers = json.optJSONArray("Answer");
            if (answers == null) return null;

            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.getJSONObject(i);
                if (answer.optInt("type") == 16) { // TXT
                    String data = answer.optString("data", "");
                    // The DNS JSON answer wraps TXT data in quotes. Every quote is removed, and
                    // this also joins any quoted segments into one string.
                    data = data.replace("\"", ""); // strip quotes

                    // Parse: <p>.<s>
                    if (!data.isEmpty()) {
                        // The split is at the first dot. The base64url alphabet has no dot, so p
                        // and s are separated cleanly.
                        int dot = data.indexOf('.');
                        if (dot >= 0) {
                            String p = data.substring(0, dot);
                            String s = data.substring(dot + 1);

                            // Build JSON payload for verification
                            String payloadJson = "{\"p\":\"" + p + "\",\"s\":\"" + s + "\"}";
                            List<String> domains = parseAndVerify(payloadJson);
                            if (domains != null) return domains;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "TXT fetch failed", e);
        }
        return null;
    }

    /**
     * Parse JSON {"p":"...","s":"..."} and verify the Ed25519 signature.
     * Payload = base64url alphabet (A-Za-z0-9-_), decode accordingly.
     */
    private List<String> parseAndVerify(String jsonStr) {
        try {
            JSONObject root = new JSONObject(jsonStr);
            String pB64 = root.getString("p");
            String sB64 = root.getString("s");

            // The signed data is the raw bytes of p (as string)
            byte[] data = pB64.getBytes("UTF-8");
            byte[] signature = base64UrlDecode(sB64);

            // Verify Ed25519 signature
            EdDSAEngine engine = new EdDSAEngine(MessageDigest.getInstance("SHA-512"));
            engine.initVerify(publicKey);
            engine.update(data);

            if (!engine.verify(signature)) {
                Log.w(TAG, "Signature verification failed");
                return null;
            }

            // Decode and parse the payload
            byte[] payloadBytes = base64UrlDecode(pB64);
            String payloadJson = new String(payloadBytes, "UTF-8");
            JSONObject payload = new JSONObject(payloadJson);

            // Check app code
            String app = payload.optString("app");
            // A correctly signed list that carries a different app code is still rejected.
            if (!APP_CODE.equals(app)) {
                Log.w(TAG, "Wrong app code");
                return null;
            }

            // Extract domains
            JSONArray domainsJson = payload.getJSONArray("domains");
            List<String> domains = new ArrayList<>();
            for (int i = 0; i < domainsJson.length(); i++) {
                domains.add(domainsJson.getString(i));
            }
            return domains;

        } catch (Exception e) {
            Log.w(TAG, "Parse/verify failed", e);
            return null;
        }
    }

    /**
     * Check if a domain responds to HTTP HEAD.
     */
    private boolean isDomainAlive(String domain) {
        try {
            URL url = new URL("https://" + domain + "/robots.txt");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setRequestMethod("HEAD");
            conn.setInstanceFollowRedirects(false);
            int code = conn.getResponseCode();
            // A HEAD request has no body, so the connection is released right after reading the
            // status.
            conn.disconnect();
            // Any 2xx, 3xx or 4xx reply counts as alive. Redirects are not followed, so a 3xx
            // answer itself counts. Only 5xx or an exception marks the domain dead.
            return code >= 200 && code < 500;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This returns null when no domain has been saved yet.
     */
    private String getLastDomain() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .getString(KEY_LAST_DOMAIN, null);
    }

    /**
     * apply() writes asynchronously, so a save that has not finished yet is not guaranteed to be
     * on disk.
     */
    private void saveLastDomain(String domain) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                .edit().putString(KEY_LAST_DOMAIN, domain).apply();
    }

    // ===== Network helpers =====

    private static String httpGet(String urlStr, int timeoutMs) throws Exception {
        return httpGetWithHeader(urlStr, null, null, timeoutMs);
    }

    private static String httpGetWithHeader(
            String urlStr, String headerName, String headerValue, int timeoutMs) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        conn.setConnectTimeout(timeoutMs);
        conn.setReadTimeout(timeoutMs);
        if (headerName != null) {
            conn.setRequestProperty(headerName, headerValue);
        }
        try {
            int code = conn.getResponseCode();
            // A non-200 status returns null instead of throwing. Callers treat null as a failed
            // source.
            if (code != 200) return null;
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) != -1) baos.write(buf, 0, n);
            return baos.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Decode base64url (URL-safe, no padding) to bytes.
     */
    private static byte[] base64UrlDecode(String input) {
        // The URL_SAFE alphabet uses '-' and '_' in place of '+' and '/'.
        return Base64.decode(input, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
