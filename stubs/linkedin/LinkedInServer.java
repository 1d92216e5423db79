// Stand-in for LinkedIn's OAuth 2 sign-in and v1 people/shares API (www.linkedin.com, api.linkedin.com): HTTPS on 127.0.0.1 with a self-signed certificate.
package linkedin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Serves, for one registered client (id, secret):
 * GET /uas/oauth2/authorization  - the signed-in user allows: 302 to redirect_uri?code=..&state=..
 * GET /uas/oauth2/accessToken    - trades an issued, unused code (same client, secret, redirect) for a token
 * GET /v1/people/~:(fields)      - the configured profile's requested fields, for a token it issued
 * POST /v1/people/~/shares       - records a share (JSON, also form-encoded) for a token it issued
 * GET /media/picture.png         - the profile picture (PNG)
 * A run maps the host names to 127.0.0.1 with -Djdk.net.hosts.file=stubs/linkedin/hosts and calls
 * trustCertificate() so that the JVM's HTTPS trusts this server. The URLs have no port, so it listens on 443
 * (root, or net.ipv4.ip_unprivileged_port_start=443).
 */
public class LinkedInServer
{
    public static final String PICTURE_URL = "https://www.linkedin.com/media/picture.png";

    // PKCS12 (password "changeit"), EC P-256, CN/SAN www.linkedin.com and api.linkedin.com, made once with keytool.
    private static final String KEYSTORE = "MIIENAIBAzCCA94GCSqGSIb3DQEHAaCCA88EggPLMIIDxzCCAS4GCSqGSIb3DQEHAaCCAR8EggEbMIIBFzCCARMGCyqGSIb3DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBT/kqxJPIEiB48DdmsSoCrU9CpvJAICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEDUU7xmn1Iv9gEcltH8KRdsEUNAzI8Uimf6eyU+/EnIDrq0CpYMt7roQtIWvb7ghdmoZ2tVeXln8TrNCXlbMXiZG6aZBxakwVvonG3ZrCSQBCp5tCaW4qLeUqjGNJzf+rW7FMUQwHwYJKoZIhvcNAQkUMRIeEABsAGkAbgBrAGUAZABpAG4wIQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzUyMDYxODU5MjCCApEGCSqGSIb3DQEHBqCCAoIwggJ+AgEAMIICdwYJKoZIhvcNAQcBMGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBR85kM7AHajQA9GlaZ0HwSovYL3XQICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEEnxLeAKpMCn10DpcVGzLDKAggIAXSSzo9n0mjsEt7o+xQur/xI2z8mQCGoAT5Xs5G2RwyFJRw5h1iQ0t/z6iuZIQRZkCYpbmQkIVY2ZIe0XL0OQNegVo3DV9FBQyEOEOG/vxOP5Nd1Uss1J0M1P02iI9cxxSpE1dmHCL4ioTE35EOzLZqr6m1VLes5UquuKLKP0BSRUSRS7Lg91nrO13/FkshSL38HsZnMXzQjl12UZoLdvExlN0yVxwc4qbA9A5IgnWgJDtWCRtGT7HV3j/hQMfWVc3opw8R9dpJLTQ8CbdphIoKOUL1X1jsoerw3I0C5fE/g2/TH2EWhkjtwQKaNtfMKZg51Ei7ONHJLfsX1woEFZRDPpG4vUL/rR0SY26nsAU6H8Whgx70zPbueqj3xcjJZfHygfUORC3EO55pwPdYwKePtP2q8jM6k9C2dicO5EuvwLGs0Khi3wvMu7NMr0bOtR8GMeJ0WiuDrqHw4F91B9NvZPKDRCZO/4k2ZDt6AlVGTgcXiZwODhJe2aekFhM810fZieIOrN/raENoDVZi/9UdxArf9ZVr3ZYyG1nTG2W2LnKAdACbNaQ4XH3N07XWR5nZ/CtIhLUpZ2pJcf1pihxOyISsrq/xnQtJYSwLmCkGP1Qbr40vWx9ndxlbN9R6+ZMYsezTiLQFSa9lVemF/PMVH3a3n7+YlXdOyJDVlk3MQwTTAxMA0GCWCGSAFlAwQCAQUABCAKB1Lk11wNQge6A4Pe3U6p86SOvtb/jLwOGfqUk/nTHAQUnoOsxdpqunEtcFd4MWXhw8Br/xoCAicQ";
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final String _clientId;
    private final String _clientSecret;
    private final HashMap<String, String> _profile = new HashMap<>();
    private byte[] _picture;
    private final HashMap<String, String> _codes = new HashMap<>();
    private final HashSet<String> _tokens = new HashSet<>();
    private final ArrayList<String> _shares = new ArrayList<>();
    private HttpsServer _server;

    public LinkedInServer(String clientId, String clientSecret)
    {
        _clientId = clientId;
        _clientSecret = clientSecret;
    }

    /** A profile field by its API name, e.g. "email-address", "public-profile-url", "first-name". */
    public synchronized void setProfileField(String name, String value)
    {
        _profile.put(name, value);
    }

    /** The profile picture; with one set, "picture-url" is answered with PICTURE_URL. */
    public synchronized void setPicture(byte[] png)
    {
        _picture = png;
    }

    /** A plain PNG (a square in one colour) for setPicture. */
    public static byte[] createPicture(int size, int rgb) throws IOException
    {
        BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** The JSON of every share posted so far. */
    public synchronized List<String> getShares()
    {
        return new ArrayList<>(_shares);
    }

    public void start(int port) throws Exception
    {
        SSLContext context = SSLContext.getInstance("TLS");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        context.init(keys.getKeyManagers(), null, null);
        _server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(context));
        _server.createContext("/", this::handle);
        _server.start();
    }

    public void stop()
    {
        _server.stop(0);
    }

    /** Makes this JVM's HTTPS (default SSLContext and HttpsURLConnection) trust this server's certificate. */
    public static void trustCertificate() throws Exception
    {
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("linkedin", keyStore().getCertificate("linkedin"));
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    /** What the browser does with the sign-in page: requests it and returns where it redirects to. */
    public static String follow(String url) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        try {
            return connection.getHeaderField("Location");
        } finally {
            connection.disconnect();
        }
    }

    private static KeyStore keyStore() throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEYSTORE)), PASSWORD);
        return store;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        HashMap<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        try {
            if (path.equals("/uas/oauth2/authorization")) {
                String redirect = query.get("redirect_uri");
                String result;
                // Unlike LinkedIn, which shows a sign-in and consent page and only redirects to
                // URLs registered for the app, this stub redirects at once to whatever
                // redirect_uri is given, as if the user had allowed.
                if (_clientId.equals(query.get("client_id")) && "code".equals(query.get("response_type"))) {
                    String code = UUID.randomUUID().toString();
                    // An issued code stays valid until it is traded, however long that takes,
                    // whereas LinkedIn's authorization codes expire after a short time.
                    _codes.put(code, redirect);
                    result = "code=" + code;
                } else {
                    result = "error=unauthorized_client";
                }
                exchange.getResponseHeaders().set("Location", redirect + "?" + result + "&state=" + URLEncoder.encode(query.get("state"), "UTF-8"));
                reply(exchange, 302, null, null);
            } else if (path.equals("/uas/oauth2/accessToken")) {
                String code = query.get("code");
                String redirect = code == null ? null : _codes.remove(code);
                if (redirect == null || !redirect.equals(query.get("redirect_uri")) || !"authorization_code".equals(query.get("grant_type"))
                        || !_clientId.equals(query.get("client_id")) || !_clientSecret.equals(query.get("client_secret"))) {
                    reply(exchange, 400, "application/json", "{\"error\":\"invalid_request\"}");
                    return;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                // Tokens are kept for the life of the server and never run out, so the expires_in
                // value sent back is never enforced, unlike LinkedIn, whose tokens stop working
                // after that period.
                _tokens.add(token);
                reply(exchange, 200, "application/json", "{\"expires_in\":5184000,\"access_token\":\"" + token + "\"}");
            } else if (path.startsWith("/v1/people/")) {
                if (!_tokens.contains(query.get("oauth2_access_token"))) {
                    reply(exchange, 401, "application/json", "{\"status\":401,\"message\":\"Invalid access token.\"}");
                } else if (path.equals("/v1/people/~/shares") && exchange.getRequestMethod().equals("POST")) {
                    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
                    if (!body.startsWith("{")) body = URLDecoder.decode(body.substring(body.indexOf('=') + 1), "UTF-8");
                    JsonObject share = JsonParser.parseString(body).getAsJsonObject();
                    if (!share.has("visibility")) {
                        reply(exchange, 400, "application/json", "{\"status\":400,\"message\":\"visibility is required\"}");
                        return;
                    }
                    _shares.add(share.toString());
                    reply(exchange, 201, "application/json", "{\"updateKey\":\"UPDATE-" + _shares.size() + "\"}");
                } else if (path.startsWith("/v1/people/~:(") && path.endsWith(")")) {
                    JsonObject profile = new JsonObject();
                    for (String field : path.substring(14, path.length() - 1).split(",")) {
                        String value = field.equals("picture-url") ? (_picture != null ? PICTURE_URL : null) : _profile.get(field);
                        if (value != null) profile.addProperty(camelCase(field), value);
                    }
                    reply(exchange, 200, "application/json", profile.toString());
                } else {
                    reply(exchange, 404, null, null);
                }
            } else if (path.equals("/media/picture.png") && _picture != null) {
                exchange.getResponseHeaders().set("Content-Type", "image/png");
                exchange.sendResponseHeaders(200, _picture.length);
                exchange.getResponseBody().write(_picture);
                exchange.close();
            } else {
                reply(exchange, 404, null, null);
            }
        } catch (RuntimeException ex) {
            reply(exchange, 400, null, null);
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException
    {
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static HashMap<String, String> parse(String query) throws IOException
    {
        HashMap<String, String> values = new HashMap<>();
        if (query == null) return values;
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) values.put(URLDecoder.decode(pair.substring(0, index), "UTF-8"), URLDecoder.decode(pair.substring(index + 1), "UTF-8"));
        }
        return values;
    }

    /** "email-address" -> "emailAddress", as the API names fields in JSON. */
    private static String camelCase(String field)
    {
        StringBuilder builder = new StringBuilder();
        for (String part : field.split("-")) {
            builder.append(builder.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
        }
        return builder.toString();
    }
}
