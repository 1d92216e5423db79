// Stand-in for the app's backend server: a real HTTP server on loopback keeping accounts, profiles, resources, agenda, likes, shares, games and actions in memory.
package backend;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import jalredor.FTMessage;
import jalredor.FTMessageConverter;
import jalredor.FTProperties;
import jalredor.FTResponse;
import jalredor.valueObjects.FTResponseResource;

/**
 * POST / with the form field "message" (a message as the app's FTMessageConverter writes it)
 * answers with one message; GET /resources/NAME serves a stored file. Its seed (projects,
 * metadata, questions, a demo account, game rules) is stubs/backend/seed.json and its bundled
 * files are stubs/backend/resources/, both read from the working directory (the project root).
 * Requests are served one at a time, so the state needs no locks.
 */
public class BackendServer {

    /** The same key as Globals.interfaceEncryptionKey(). */
    static final String EncryptionKey = "p865-interface-key";
    static final File DataDirectory = new File("stubs/backend");

    private static BackendServer _instance;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 8865);
        System.out.println("Backend stand-in on http://127.0.0.1:" + _instance._server.getAddress().getPort() + "/");
    }

    public static synchronized void start(int port) throws IOException {
        stop();
        _instance = new BackendServer(port);
    }

    public static synchronized void stop() {
        if (_instance != null) {
            _instance._server.stop(0);
            _instance = null;
        }
    }

    //region "State"
    static class User {
        int id, roleId;
        String identifier = UUID.randomUUID().toString(), loginName, password;
        boolean isConfirmed;
        FTResponseResource photo;
        Map<Integer, String> metadatas = new HashMap<>();
        Map<String, String> answers = new HashMap<>();
    }

    private final HttpServer _server;
    private final FTMessageConverter _converter = new FTMessageConverter();
    private final Map<String, Object> _seed;
    private final Map<Integer, User> _users = new LinkedHashMap<>();
    private final Map<String, byte[]> _resources = new HashMap<>();
    private final Map<String, FTProperties> _actions = new LinkedHashMap<>();
    private final Map<Integer, LinkedHashMap<String, String>> _events = new HashMap<>();
    private final Map<Integer, LinkedHashSet<String>> _likes = new HashMap<>();
    private final List<String[]> _containersSent = new ArrayList<>();
    private final List<String[]> _passwordResets = new ArrayList<>();
    //endregion

    @SuppressWarnings("unchecked")
    private BackendServer(int port) throws IOException {
        _converter.setEncryptionKey(EncryptionKey);
        try (Reader reader = new FileReader(new File(DataDirectory, "seed.json"))) {
            _seed = new Gson().fromJson(reader, Map.class);
        }
        for (Map<String, Object> seedUser : (List<Map<String, Object>>) _seed.get("users")) {
            User user = newUser(((Number) seedUser.get("roleId")).intValue());
            user.loginName = (String) seedUser.get("loginName");
            user.password = (String) seedUser.get("password");
            user.isConfirmed = Boolean.TRUE.equals(seedUser.get("isConfirmed"));
            for (Map.Entry<String, Object> entry : ((Map<String, Object>) seedUser.get("metadatas")).entrySet())
                user.metadatas.put(Integer.parseInt(entry.getKey()), (String) entry.getValue());
        }
        File[] files = new File(DataDirectory, "resources").listFiles();
        if (files != null)
            for (File file : files)
                _resources.put(file.getName(), Files.readAllBytes(file.toPath()));
        _server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.createContext("/", this::serve);
        _server.start();
    }

    //region "HTTP"
    private void serve(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] body;
        String contentType = "text/plain; charset=UTF-8";
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/resources/")) {
                body = _resources.get(path.substring("/resources/".length()));
                contentType = "application/octet-stream";
                if (body == null) {
                    code = 404;
                    body = new byte[0];
                }
            } else {
                String form = new String(exchange.getRequestBody().readAllBytes(), "UTF-8"), message = null;
                for (String pair : form.split("&"))
                    if (pair.startsWith("message="))
                        message = URLDecoder.decode(pair.substring("message=".length()), "UTF-8");
                FTMessage request = _converter.convertStringToMessage(message);
                if (request == null) {
                    code = 400;
                    body = new byte[0];
                } else {
                    body = _converter.convertMessageToString(handle(request)).getBytes("UTF-8");
                }
            }
        } catch (Exception e) {
            code = 500;
            body = String.valueOf(e).getBytes("UTF-8");
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
    //endregion

    //region "Requests"
    @SuppressWarnings("unchecked")
    private FTResponse handle(FTMessage request) throws Exception {
        Map<String, Object> p = request.getProperties();
        User user = _users.get(number(p.get("userId")));
        String type = request.getClassIdentifier();
        if (type.equals("RequestLogin")) {
            for (User candidate : _users.values())
                if (candidate.loginName != null && candidate.loginName.equalsIgnoreCase((String) p.get("identifier"))
                        && candidate.password.equals(p.get("password")))
                    return responseUser(candidate);
            return response("FTResponse", 1);
        }
        if (type.equals("RequestRegister")) {
            if (Boolean.TRUE.equals(p.get("guest")))
                return responseUser(newUser(6));
            String loginName = (String) p.get("identifier"), password = (String) p.get("password");
            if (loginName == null || loginName.trim().isEmpty() || password == null || password.isEmpty() || userWithLoginName(loginName) != null)
                return response("FTResponse", 1);
            // A guest who registers keeps the account, now with a login.
            User registered = user != null && user.roleId == 6 ? user : newUser(3);
            registered.roleId = 3;
            registered.loginName = loginName.trim();
            registered.password = password;
            return responseUser(registered);
        }
        if (type.equals("RequestPassword")) {
            String mail = (String) p.get("mail");
            for (User candidate : _users.values())
                if (mail != null && (mail.equalsIgnoreCase(candidate.loginName) || candidate.metadatas.containsValue(mail))) {
                    _passwordResets.add(new String[] { String.valueOf(candidate.id), mail, UUID.randomUUID().toString() });
                    return response("FTResponse", 0);
                }
            return response("FTResponse", 1);
        }
        if (type.equals("RequestList")) {
            FTResponse list = response("ResponseList", 0);
            ArrayList<Object> responses = new ArrayList<>();
            for (Object item : (List<Object>) p.get("requests"))
                responses.add(item instanceof FTMessage ? handle((FTMessage) item) : response("FTResponse", 1));
            list.setProperty("responses", responses);
            return list;
        }
        if (user == null)
            return type.equals("RequestUser") || type.equals("RequestUserUpdate") ? emptyResponseUser() : response("FTResponse", 1);
        switch (type) {
            case "RequestUser":
                return responseUser(user);
            case "RequestUserUpdate":
                return updateUser(user, (FTProperties) p.get("user"));
            case "RequestResourceUpload":
                return upload((String) p.get("data"), (String) p.get("extension"));
            case "RequestAction":
                // An action sent again (its answer was lost) is stored once.
                _actions.put((String) p.get("identifier"), request);
                return response("FTResponse", 0);
            case "RequestContainer":
                _containersSent.add(new String[] { String.valueOf(user.id), (String) p.get("identifier") });
                return response("FTResponse", 0);
            case "RequestEvent": {
                FTProperties event = (FTProperties) p.get("event");
                LinkedHashMap<String, String> agenda = _events.computeIfAbsent(user.id, k -> new LinkedHashMap<>());
                String identifier = (String) event.getProperty("identifier");
                agenda.remove(identifier);
                if (Boolean.TRUE.equals(event.getProperty("isInAgenda")))
                    agenda.put(identifier, (String) event.getProperty("className"));
                return response("FTResponse", 0);
            }
            case "RequestEvents": {
                FTResponse response = response("ResponseEvents", 0);
                ArrayList<Object> events = new ArrayList<>();
                for (Map.Entry<String, String> entry : _events.getOrDefault(user.id, new LinkedHashMap<>()).entrySet()) {
                    FTResponse event = response("ResponseEvent", 0);
                    event.setProperty("identifier", entry.getKey());
                    event.setProperty("className", entry.getValue());
                    event.setProperty("isInAgenda", true);
                    events.add(event);
                }
                response.setProperty("events", events);
                return response;
            }
            case "RequestLike": {
                FTProperties like = (FTProperties) p.get("like");
                LinkedHashSet<String> likes = _likes.computeIfAbsent(user.id, k -> new LinkedHashSet<>());
                if (Boolean.TRUE.equals(like.getProperty("isLike")))
                    likes.add((String) like.getProperty("targetIdentifier"));
                else
                    likes.remove(like.getProperty("targetIdentifier"));
                return response("FTResponse", 0);
            }
            case "RequestLikes": {
                FTResponse response = response("ResponseLikes", 0);
                ArrayList<Object> likes = new ArrayList<>();
                for (String target : _likes.getOrDefault(user.id, new LinkedHashSet<>())) {
                    FTResponse like = response("ResponseLike", 0);
                    like.setProperty("targetIdentifier", target);
                    likes.add(like);
                }
                // Per target, the likes of the other users: the app adds its own.
                HashMap<String, Object> likesGlobal = new HashMap<>();
                for (Map.Entry<Integer, LinkedHashSet<String>> entry : _likes.entrySet())
                    for (String target : entry.getValue())
                        likesGlobal.merge(target, entry.getKey() == user.id ? 0 : 1, (a, b) -> (Integer) a + (Integer) b);
                response.setProperty("likes", likes);
                response.setProperty("likesGlobal", likesGlobal);
                return response;
            }
            case "RequestShares": {
                FTResponse response = response("ResponseShares", 0);
                HashMap<String, Object> shares = new HashMap<>();
                for (FTProperties action : _actions.values())
                    if (number(action.getProperty("action")) == 1004 && action.getProperty("targetIdentifier") != null)
                        shares.merge((String) action.getProperty("targetIdentifier"), 1, (a, b) -> (Integer) a + (Integer) b);
                response.setProperty("shares", shares);
                return response;
            }
            case "RequestGames":
                return games();
            default:
                return response("FTResponse", 2);
        }
    }

    private User newUser(int roleId) {
        User user = new User();
        user.id = _users.size() + 1;
        user.roleId = roleId;
        _users.put(user.id, user);
        return user;
    }

    private User userWithLoginName(String loginName) {
        for (User user : _users.values())
            if (user.loginName != null && user.loginName.equalsIgnoreCase(loginName.trim()))
                return user;
        return null;
    }

    @SuppressWarnings("unchecked")
    private FTResponse updateUser(User user, FTProperties update) {
        if (update == null)
            return response("FTResponse", 3);
        user.isConfirmed = Boolean.TRUE.equals(update.getProperty("isConfirmed"));
        user.metadatas.clear();
        for (FTProperties metadata : (List<FTProperties>) update.getProperty("metadatas"))
            if (metadata.getProperty("value") != null)
                user.metadatas.put(number(metadata.getProperty("id")), (String) metadata.getProperty("value"));
        user.answers.clear();
        for (FTProperties question : (List<FTProperties>) update.getProperty("questions"))
            if (question.getProperty("answer") != null)
                user.answers.put((String) question.getProperty("identifier"), (String) question.getProperty("answer"));
        // No photo in the update removes it.
        FTProperties photo = (FTProperties) update.getProperty("photo");
        user.photo = photo == null ? null : resource((String) photo.getProperty("hash"), (String) photo.getProperty("extension"));
        return responseUser(user);
    }

    private FTResponse upload(String data, String extension) throws Exception {
        if (data == null || extension == null)
            return response("FTResponse", 1);
        byte[] bytes = Base64.getDecoder().decode(data);
        String hash = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
        _resources.put(hash + "." + extension, bytes);
        return resource(hash, extension);
    }

    private FTResponseResource resource(String hash, String extension) {
        FTResponseResource resource = new FTResponseResource();
        resource.setStatusCode(0);
        resource.setHash(hash);
        resource.setExtension(extension);
        byte[] bytes = _resources.get(hash + "." + extension);
        try {
            BufferedImage image = bytes == null ? null : ImageIO.read(new ByteArrayInputStream(bytes));
            if (image != null) {
                resource.setPixelWidth(image.getWidth());
                resource.setPixelHeight(image.getHeight());
            }
        } catch (IOException e) {
            // not an image
        }
        return resource;
    }

    /**
     * Game results from the stored actions: per user and game, the distinct targets of the rule's
     * action (and screen class), with points per target and a badge per reached count.
     */
    @SuppressWarnings("unchecked")
    private FTResponse games() {
        Map<String, Object> games = (Map<String, Object>) _seed.get("games");
        List<Object> badgeCounts = (List<Object>) games.get("badgeCounts");
        int pointsPerCount = number(games.get("pointsPerCount"));
        HashMap<String, Object> results = new HashMap<>();
        for (User user : _users.values()) {
            HashMap<String, Object> userResults = new HashMap<>();
            for (Map<String, Object> rule : (List<Map<String, Object>>) games.get("rules")) {
                LinkedHashSet<Object> targets = new LinkedHashSet<>();
                for (FTProperties action : _actions.values())
                    if (number(action.getProperty("userId")) == user.id && number(action.getProperty("action")) == number(rule.get("action"))
                            && (rule.get("data") == null || rule.get("data").equals(action.getProperty("data"))))
                        targets.add(action.getProperty("targetIdentifier"));
                if (targets.isEmpty())
                    continue;
                int badge = 0;
                for (Object badgeCount : badgeCounts)
                    if (targets.size() >= number(badgeCount))
                        badge++;
                FTResponse result = response("ResponseResult", 0);
                result.setProperty("count", targets.size());
                result.setProperty("badge", badge);
                result.setProperty("points", targets.size() * pointsPerCount);
                userResults.put(String.valueOf(number(rule.get("game"))), result);
            }
            if (!userResults.isEmpty())
                results.put(String.valueOf(user.id), userResults);
        }
        FTResponse response = response("ResponseGames", 0);
        response.setProperty("results", results);
        return response;
    }

    @SuppressWarnings("unchecked")
    private FTResponse responseUser(User user) {
        FTResponse response = emptyResponseUser();
        response.setStatusCode(0);
        response.setProperty("userId", user.id);
        response.setProperty("identifier", user.identifier);
        response.setProperty("roleId", user.roleId);
        response.setProperty("isConfirmed", user.isConfirmed);
        response.setProperty("photo", user.photo);
        ArrayList<Object> metadatas = (ArrayList<Object>) response.getProperty("metadatas");
        for (Map<String, Object> seedMetadata : (List<Map<String, Object>>) _seed.get("metadatas")) {
            FTResponse metadata = message("ResponseMetadata", seedMetadata);
            metadata.setProperty("value", user.metadatas.get(number(seedMetadata.get("id"))));
            metadatas.add(metadata);
        }
        ArrayList<Object> questions = (ArrayList<Object>) response.getProperty("questions");
        for (Map<String, Object> seedQuestion : (List<Map<String, Object>>) _seed.get("questions")) {
            FTResponse question = message("ResponseQuestion", seedQuestion);
            if (seedQuestion.get("answers") != null) {
                ArrayList<Object> answers = new ArrayList<>();
                for (Map<String, Object> seedAnswer : (List<Map<String, Object>>) seedQuestion.get("answers"))
                    answers.add(message("ResponseQuestionAnswer", seedAnswer));
                question.setProperty("answers", answers);
            }
            question.setProperty("answer", user.answers.get((String) seedQuestion.get("identifier")));
            questions.add(question);
        }
        ArrayList<Object> projects = (ArrayList<Object>) response.getProperty("projects");
        for (Map<String, Object> seedProject : (List<Map<String, Object>>) _seed.get("projects"))
            projects.add(message("ResponseProject", seedProject));
        return response;
    }

    /** Status 1 (unknown user), with the lists the app reads always present. */
    private FTResponse emptyResponseUser() {
        FTResponse response = response("ResponseUser", 1);
        response.setProperty("metadatas", new ArrayList<Object>());
        response.setProperty("questions", new ArrayList<Object>());
        response.setProperty("projects", new ArrayList<Object>());
        return response;
    }

    /** A message with the seed entry's plain values (numbers stay JSON numbers). */
    private FTResponse message(String classIdentifier, Map<String, Object> values) {
        FTResponse message = response(classIdentifier, 0);
        for (Map.Entry<String, Object> entry : values.entrySet())
            if (!(entry.getValue() instanceof List || entry.getValue() instanceof Map))
                message.setProperty(entry.getKey(), entry.getValue() instanceof Number ? (Object) ((Number) entry.getValue()).intValue() : entry.getValue());
        return message;
    }

    private static FTResponse response(String classIdentifier, int statusCode) {
        FTResponse response = new FTResponse();
        response.setProperty("ClassIdentifier", classIdentifier);
        response.setStatusCode(statusCode);
        return response;
    }

    private static int number(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : -1;
    }
    //endregion
}
