// Stand-in for the app's back end, which is not in the tree: a small HTTP server on this machine's
// loopback that answers the requests the app sends, computed from them and from its own small data
// (a few locations, one brand, their flag images, a few web sites). It issues the client certificate
// the app registers for, and, standing for the subscription service, it always refuses: no
// subscription is valid and no code is accepted. It keeps the client's protection log: while the log
// runs, the client is taken to visit one of the sites every few minutes, and the trackers and unsafe
// sites of those visits are the log's data. A test source: it is never part of the app.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Certificate;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    /** Site id, country code, city, country, latitude, longitude, the flag's three stripes (top down). */
    private static final String[][] LOCATIONS = {
            {"de-fra", "DE", "Frankfurt", "Germany", "50.11", "8.68", "000000", "dd0000", "ffce00"},
            {"nl-ams", "NL", "Amsterdam", "Netherlands", "52.37", "4.90", "ae1c28", "ffffff", "21468b"},
            {"at-vie", "AT", "Vienna", "Austria", "48.21", "16.37", "c8102e", "ffffff", "c8102e"},
            {"ee-tll", "EE", "Tallinn", "Estonia", "59.44", "24.75", "0072ce", "000000", "ffffff"},
    };
    /** Operator key, name, printed name, country, the mobile networks (MCC+MNC) its SIMs carry. */
    private static final String[][] OPERATORS = {
            {"6661001", "Northwind Mobile", "Northwind", "EE", "24801,24802"},
            {"6661002", "Westlink", "Westlink Telecom", "NL", "20404"},
    };
    /** Web sites: the site, then the trackers it carries; a site with none is unsafe. */
    private static final String[][] SITES = {
            {"news.example", "ads.example", "metrics.example"},
            {"shop.example", "ads.example", "pixel.example"},
            {"video.example", "metrics.example"},
            {"prize.example"},
            {"mail.example"},
    };
    /** Seconds between two visits, how long a protection log runs, and how long its data stays after. */
    private static final long VISIT = 600L;
    private static final long LOG_DURATION = 86400L;
    private static final long LOG_KEPT = 7L * 86400L;
    private static final String BRAND = "vpn";
    private static final Pattern FLAG = Pattern.compile("/clp-data/0/flags/globe/0/(\\d{1,3})x(\\d{1,3})/(\\w+)\\.png");
    private static final AlgorithmIdentifier SHA256_RSA =
            new AlgorithmIdentifier(PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
    private static final X500Name CA_NAME = new X500Name("CN=Stand-in back end CA");

    /** The message of the day the server configuration carries, when a test sets one or a run gives one (-Dmotd=JSON). */
    public static volatile JSONObject motd;
    private static String url;
    private static KeyPair caKey;
    private static byte[] caCert;
    private static long serial;
    /** The protection log: its start, end and expiry (seconds), and up to when its data was sent; no log when logEnd is 0. */
    private static long logStart;
    private static long logEnd;
    private static long logExp;
    private static long logSent;

    private BackendServer() {
    }

    /** Starts the server once, on 127.0.0.1 and a free port, and gives its base URL. */
    public static synchronized String start() throws Exception {
        if (url == null) {
            String given = System.getProperty("motd", "");
            motd = given.isEmpty() ? motd : new JSONObject(given);
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            caKey = generator.generateKeyPair();
            caCert = issue(CA_NAME, caKey.getPublic().getEncoded());
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", BackendServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(task -> {
                Thread thread = new Thread(task, "backend");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            url = "http://127.0.0.1:" + server.getAddress().getPort();
        }
        return url;
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher flag = FLAG.matcher(path);
            if (flag.matches()) {
                String[] location = find(1, flag.group(3));
                if (location == null) {
                    send(exchange, 404, "text/plain", "no such flag".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/png", flag(location, Integer.parseInt(flag.group(1)), Integer.parseInt(flag.group(2))));
                }
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject answer;
            if (path.equals("/register")) {
                answer = register(request);
            } else if (path.equals("/a/serverconfig")) {
                answer = serverConfig(exchange);
            } else if (path.equals("/a/clientstatus")) {
                answer = clientStatus();
            } else if (path.equals("/a/deactivate")) { // the status, with the features of no operator login
                answer = clientStatus();
                answer.getJSONObject("sub").put("features", new JSONObject().put("operator-id", ""));
            } else if (path.equals("/a/protlog")) {
                answer = protectionLog(request.getString("state"));
            } else if (path.equals("/a/protlogdata")) {
                answer = protectionLogData();
            } else if (path.equals("/a/activate") || path.equals("/a/redeem")) {
                answer = refusal("InvalidToken", "code not accepted: " + request.optString("code"));
            } else if (path.startsWith("/a/")) {
                answer = refusal("SubNotExt", "no valid subscription");
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                return;
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception badRequest) {
            send(exchange, 400, "text/plain", String.valueOf(badRequest).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The certificate for the client's public key, named by the key's digest, and the CA's own. */
    private static JSONObject register(JSONObject request) throws Exception {
        byte[] key = Base64.getDecoder().decode(request.getString("key"));
        String hex = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(key)));
        String clientId = hex.substring(0, 4) + "-" + hex.substring(4, 8) + "-" + hex.substring(8, 12);
        Base64.Encoder base64 = Base64.getEncoder();
        return new JSONObject().put("chain", new JSONArray()
                .put(base64.encodeToString(issue(new X500Name("O=Stand-in,CN=" + clientId), key)))
                .put(base64.encodeToString(caCert)));
    }

    /** A certificate signed by the CA, valid for a year from an hour ago. */
    private static synchronized byte[] issue(X500Name subject, byte[] publicKey) throws Exception {
        long now = System.currentTimeMillis();
        V3TBSCertificateGenerator generator = new V3TBSCertificateGenerator();
        generator.setSerialNumber(new ASN1Integer(++serial));
        generator.setSignature(SHA256_RSA);
        generator.setIssuer(CA_NAME);
        generator.setSubject(subject);
        generator.setStartDate(new Time(new Date(now - 3600000L)));
        generator.setEndDate(new Time(new Date(now + 365L * 86400000L)));
        generator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(publicKey));
        TBSCertificate tbs = generator.generateTBSCertificate();
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(caKey.getPrivate());
        signature.update(tbs.getEncoded());
        return Certificate.getInstance(new DERSequence(new ASN1Encodable[]{tbs, SHA256_RSA, new DERBitString(signature.sign())}))
                .getEncoded();
    }

    /**
     * The sites, one group a country, the nearest site (one in the country of the request's
     * language, else the first), the operators whose customers log in through their own sign-in
     * page (not served here), and the brand; addresses are the one the request came to.
     */
    private static JSONObject serverConfig(HttpExchange exchange) throws JSONException {
        String host = exchange.getLocalAddress().getAddress().getHostAddress();
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
        String language = exchange.getRequestHeaders().getFirst("Accept-Language");
        Matcher country = Pattern.compile("[a-z]{2,3}[-_]([A-Z]{2})").matcher(language != null ? language : "");
        String[] nearest = country.lookingAt() && find(1, country.group(1)) != null ? find(1, country.group(1)) : LOCATIONS[0];
        JSONArray groups = new JSONArray();
        JSONArray sites = new JSONArray();
        for (String[] location : LOCATIONS) {
            groups.put(new JSONObject().put("group", location[1]).put("display-name", location[3]));
            sites.put(new JSONObject().put("id", location[0]).put("group", location[1])
                    .put("display-name-short", location[2])
                    .put("display-name-long", location[3] + ", " + location[2])
                    .put("display-name-line1", location[2]).put("display-name-line2", location[3])
                    .put("dns", host).put("flag-id", location[1]).put("rev-id", "1")
                    .put("ui-location", new JSONObject().put("latitude", Double.parseDouble(location[4]))
                            .put("longitude", Double.parseDouble(location[5]))));
        }
        JSONObject brand = new JSONObject()
                .put("colors", new JSONObject().put("menu-background", "#21468b").put("banner-background", "#ffffff")
                        .put("banner-text", "#000000"))
                .put("urls", new JSONObject().put("support", base + "/support").put("store", base + "/store"))
                .put("strings", new JSONObject().put("printed-name", "Stand-in VPN"));
        JSONObject operators = new JSONObject();
        for (String[] operator : OPERATORS) {
            operators.put(operator[0], new JSONObject().put("activation-url", base + "/login/" + operator[0])
                    .put("operator-name", operator[1]).put("printed-name", operator[2]).put("login-logo-id", operator[0])
                    .put("country", operator[3]).put("hni", new JSONArray(operator[4].split(","))));
        }
        return new JSONObject().put("groups", groups).put("sites", sites).put("operators", operators)
                .put("auto-selection", new JSONObject().put("nearest-site", nearest[0]).put("country", nearest[1]))
                .put("default", new JSONObject().put("id", LOCATIONS[0][0])).put("motd", motd)
                .put("config", new JSONObject().put("brands", new JSONObject().put(BRAND, brand))
                        .put("prot-log-duration", LOG_DURATION));
    }

    /**
     * Turns the protection log on (a new one unless one runs), clears it (a new one) or turns it
     * off, and answers its times. (The app reads its status and on/off switch under names that it
     * hides; they are not sent.)
     */
    private static synchronized JSONObject protectionLog(String state) throws JSONException {
        long now = System.currentTimeMillis() / 1000L;
        if (state.equals("Off")) {
            logEnd = 0L;
        } else if (state.equals("Clear") || logEnd == 0L || logExp < now) {
            logStart = now;
            logEnd = now + LOG_DURATION;
            logExp = logEnd + LOG_KEPT;
            logSent = now;
        } else if (!state.equals("On")) {
            throw new JSONException("no such state: " + state);
        }
        boolean on = logEnd != 0L;
        return new JSONObject().put("logStart", on ? logStart : 0L).put("logEnd", on ? logEnd : 0L).put("logExp", on ? logExp : 0L);
    }

    /**
     * The log's events not sent yet, up to now, and when the next data is due (0 once the whole
     * log was sent).
     */
    private static synchronized JSONObject protectionLogData() throws JSONException {
        long now = System.currentTimeMillis() / 1000L;
        if (logEnd == 0L || logExp < now) {
            return refusal("NoLog", "no protection log");
        }
        long until = Math.min(now, logEnd);
        JSONArray events = events(logSent, until);
        logSent = until;
        long next = Math.min(logStart + ((until - logStart) / VISIT + 1) * VISIT, logEnd);
        return new JSONObject().put("events", events).put("nextDataTime", until < logEnd ? next : 0L);
    }

    /**
     * The events of the log's visits from {@code from} until {@code until}: one for each tracker
     * of the site visited, or one for an unsafe site.
     */
    private static JSONArray events(long from, long until) throws JSONException {
        JSONArray events = new JSONArray();
        for (long visit = (from - logStart + VISIT - 1) / VISIT; logEnd != 0L && logStart + visit * VISIT < until; visit++) {
            String[] site = SITES[(int) (visit % SITES.length)];
            if (site.length == 1) {
                events.put(new JSONObject().put("site", site[0]).put("unsafe", true));
            }
            for (int i = 1; i < site.length; i++) {
                events.put(new JSONObject().put("site", site[0]).put("tracker", site[i]));
            }
        }
        return events;
    }

    /**
     * The client status: no subscription (no fail time), at the server's time, and the protection
     * counts: the trackers and unsafe sites met in the protection log so far.
     */
    private static synchronized JSONObject clientStatus() throws JSONException {
        long now = System.currentTimeMillis() / 1000L;
        JSONObject sub = new JSONObject().put("subscriptionCreated", 0).put("subscriptionEnds", 0).put("failTime", 0)
                .put("subscriptionType", "none").put("subscriptionSource", "").put("disableReason", "");
        JSONArray events = events(logStart, Math.min(now, logEnd));
        int unsafe = 0;
        for (int i = 0; i < events.length(); i++) {
            unsafe += events.getJSONObject(i).has("unsafe") ? 1 : 0;
        }
        JSONObject stats = new JSONObject().put("antiTracking", events.length() - unsafe).put("browsingProtection", unsafe);
        return new JSONObject().put("now", now).put("sub", sub).put("stats", stats);
    }

    private static JSONObject refusal(String reason, String detail) throws JSONException {
        return new JSONObject().put("reason", reason)
                .put("error", new JSONObject().put("code", 403).put("detail", detail).put("reason", reason));
    }

    /** The location whose field equals the value (ignoring case), or null. */
    private static String[] find(int field, String value) {
        for (String[] location : LOCATIONS) {
            if (location[field].equalsIgnoreCase(value)) {
                return location;
            }
        }
        return null;
    }

    /** The location's flag as a PNG of three horizontal stripes. */
    private static byte[] flag(String[] location, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(Math.max(width, 1), Math.max(height, 3), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            int rgb = Integer.parseInt(location[6 + y * 3 / image.getHeight()], 16);
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
