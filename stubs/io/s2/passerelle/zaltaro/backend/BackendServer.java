package io.s2.passerelle.zaltaro.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.eclipse.paho.client.mqttv3.MqttException;

/**
 * Stand-in for the app's REST backend, which can't be had: a small HTTP server on loopback (port
 * chosen at start) serving the endpoints the app's services call, with state in memory. Users log
 * in with passwords and get access/refresh tokens (also set as the SESSION cookie); contact search,
 * invitations, user settings, calls, pictures, KPIs, history and bug reports work on the data they
 * are given. mqttHost/mqttPort in login replies name the broker this server was given; they also
 * carry the tenant's settings, theme and id. Through its MQTT side (BackendMessaging) it publishes
 * its users' presence and rings callees' apps with calls.
 * The app reaches it through its server setting; start it from tests or with main().
 */
public class BackendServer {

    public static final String BASE_PATH = "/support/api";
    /** Lifetime of an access token in seconds, and of a QR access token in milliseconds. */
    public static final int EXPIRES_IN = 3600;
    public static final long QR_TOKEN_MS = 30000;
    /** The one tenant this backend serves (its id names the tenant's presence topics). */
    public static final String TENANT = "tenant-1";
    /** The tenant's settings (option flags, dictionary texts) and theme, which login replies carry. */
    public final JsonObject tenantSettings = json("{\"options\":{\"enableDataStorageConsent\":true},\"dictionary\":{"
            + "\"GDPR\":\"<b>Privacy</b>: calls, chats and pictures are processed to give you support.\","
            + "\"data_storage_consent\":\"May pictures and files of your calls be stored?\","
            + "\"KPI\":{\"NPS\":\"How likely are you to recommend this support?\"}}}");
    public final JsonObject tenantTheme = json("{\"primaryColour\":\"#FFFFFF\",\"primaryBackgroundColour\":\"#00695C\","
            + "\"primaryHighlightBackgroundColour\":\"#26A69A\"}");

    private static final Pattern PATH = Pattern.compile("/+");

    private final String mqttHost;
    private final int mqttPort;
    private HttpServer server;
    private final SecureRandom random = new SecureRandom();
    private final byte[] startCodeKey = new byte[16];
    private final AtomicLong ids = new AtomicLong(1000);

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, JsonObject> groups = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> qrTokens = new HashMap<>();
    private final Map<String, Account> invitationTokens = new HashMap<>();
    private final Map<String, CallState> calls = new HashMap<>();
    private final Map<String, Picture> pictures = new HashMap<>();
    /** Apps' MQTT client ids, registered by their notification token updates, with their users. */
    private final Map<String, Account> clients = new HashMap<>();
    private final Set<String> onlineClients = new HashSet<>();
    /** The MQTT side, joined to this server by its constructor. */
    BackendMessaging messaging;
    /** Invitations sent (e-mail or sms would carry them), newest last. */
    public final List<JsonObject> outbox = new ArrayList<>();
    public final List<String> bugReports = new ArrayList<>();

    public static class Account {
        public String id;
        public String username;
        public String password;
        public String firstName;
        public String lastName;
        public String email;
        public String phoneNumber;
        public String language;
        public boolean guest;
        public boolean gpsEnabled;
        public boolean gdprAccepted;
        public boolean saveDataNotAllowed;
    }

    private static class Session {
        String accessToken;
        String refreshToken;
        String clientId;
        Account account;
        long expiresAt;
    }

    private static class CallState {
        String sessionId;
        String token;
        int apiKey;
        String state = "CREATED";
        String created;
        String updated;
        int participants;
        JsonObject wrapper;
        String correlationId;
        /** The participant who set the call up (its caller), as the Call bean's organizer. */
        JsonObject organizer;
        /** The apps ringing for this call that have not accepted or refused it. */
        final List<String> ringing = new ArrayList<>();
        final List<JsonElement> kpis = new ArrayList<>();
        final List<JsonElement> history = new ArrayList<>();
    }

    private static class Picture {
        String id;
        String filename;
        String sessionId;
        byte[] data;
    }

    private static class Reply extends Exception {
        final int status;

        Reply(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    public BackendServer(String mqttHost, int mqttPort) {
        this.mqttHost = mqttHost;
        this.mqttPort = mqttPort;
        random.nextBytes(startCodeKey);
    }

    public synchronized BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext(BASE_PATH, this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The server URL the app's server setting takes. */
    public String getUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":"
                + server.getAddress().getPort() + BASE_PATH;
    }

    public synchronized Account addUser(String username, String password, String firstName, String lastName) {
        Account account = new Account();
        account.id = String.valueOf(ids.incrementAndGet());
        account.username = username;
        account.password = password;
        account.firstName = firstName;
        account.lastName = lastName;
        account.email = username.contains("@") ? username : null;
        accounts.put(account.id, account);
        return account;
    }

    /** The KPIs (such as a rating) reported for the call of this session. */
    public synchronized List<JsonElement> kpis(String sessionId) {
        return new ArrayList<>(calls.get(sessionId).kpis);
    }

    /** Adds a support group that contact searches find; its members are user ids. */
    public synchronized String addSupportGroup(String name, String... memberIds) {
        JsonObject group = new JsonObject();
        String id = String.valueOf(ids.incrementAndGet());
        group.addProperty("dtype", "SUPPORTGROUP");
        group.addProperty("id", id);
        group.addProperty("name", name);
        JsonArray members = new JsonArray();
        for (String member : memberIds) {
            JsonObject m = new JsonObject();
            m.addProperty("id", member);
            members.add(m);
        }
        group.add("groupMembers", members);
        groups.put(id, group);
        return id;
    }

    /** Encrypts a start code the way the codes in invitation links are; decrypt/remote undoes it. */
    public String encryptStartCode(String startCode) {
        try {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(startCodeKey, "AES"), new GCMParameterSpec(128, iv));
            byte[] sealed = cipher.doFinal(startCode.getBytes(StandardCharsets.UTF_8));
            return Base64.getUrlEncoder().encodeToString(ByteBuffer.allocate(12 + sealed.length).put(iv).put(sealed).array());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String decryptStartCode(String code) throws Reply {
        try {
            byte[] all = Base64.getUrlDecoder().decode(code.trim());
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(startCodeKey, "AES"), new GCMParameterSpec(128, all, 0, 12));
            return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Reply(400, "invalid code");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = PATH.matcher(exchange.getRequestURI().getPath().substring(BASE_PATH.length())).replaceAll("/");
        byte[] body = exchange.getRequestBody().readAllBytes();
        int status = 200;
        Object result;
        try {
            synchronized (this) {
                result = route(exchange, exchange.getRequestMethod(), path, new String(body, StandardCharsets.UTF_8));
            }
        } catch (Reply reply) {
            status = reply.status;
            result = reply.getMessage();
        } catch (RuntimeException e) {
            status = 400;
            result = String.valueOf(e.getMessage());
        }
        byte[] out = result instanceof byte[] ? (byte[]) result
                : (result instanceof String ? (String) result : new Gson().toJson((JsonElement) result))
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", result instanceof JsonElement
                ? "application/json; charset=utf-8" : result instanceof byte[] ? "application/octet-stream" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private Object route(HttpExchange ex, String method, String path, String body) throws Reply {
        Matcher m;
        switch (method + " " + path) {
            case "POST /security/oauth/token":
                return token(ex, json(body));
            case "POST /security/validate/token":
                return validate(ex, json(body));
            case "POST /security/decrypt/remote":
                return decryptStartCode(body);
            case "GET /security/ping":
                return "pong";
            case "POST /security/notificationtoken/update":
                clients.put(string(json(body), "clientID"), session(ex).account);
                return "";
            case "POST /user/contactlist":
                return contactList(session(ex), json(body));
            case "POST /user/invite/external":
                return inviteExternal(session(ex), json(body));
            case "POST /user/invite/supportcall":
                return inviteSupportCall(session(ex), json(body));
            case "GET /user/accesstoken":
                return accessToken(session(ex));
            case "GET /user/settings":
                return settings(session(ex).account);
            case "PUT /user/settings": {
                Account account = session(ex).account;
                JsonObject settings = json(body);
                account.gdprAccepted = settings.has("gdprAccepted") && settings.get("gdprAccepted").getAsBoolean();
                account.saveDataNotAllowed = settings.has("saveDataNotAllowed") && settings.get("saveDataNotAllowed").getAsBoolean();
                return settings(account);
            }
            case "POST /user/bugreport":
                session(ex);
                bugReports.add(body);
                return "";
            case "POST /setupCall":
                return setupCall(ex, form(body));
            case "POST /notify":
                return notifyCall(JsonParser.parseString(body).getAsJsonArray());
            case "POST /createPicture":
                return createPicture(form(body));
            default:
        }
        if ((m = Pattern.compile("/security/oauth/token/([^/]+)").matcher(path)).matches() && method.equals("DELETE")) {
            String clientId = m.group(1);
            boolean removed = sessions.values().removeIf(s -> s.clientId.equals(clientId));
            presence(clientId, false);
            clients.remove(clientId);
            ex.getResponseHeaders().add("Set-Cookie", "SESSION=; Path=/; Max-Age=0");
            if (!removed) {
                throw new Reply(404, "unknown client");
            }
            return "true";
        }
        Matcher call = Pattern.compile("/call/([^/]+)(/.*)?").matcher(path);
        if (call.matches()) {
            CallState state = call(call.group(1));
            String rest = call.group(2) == null ? "" : call.group(2);
            if (rest.isEmpty() && method.equals("GET")) {
                return callJson(state);
            } else if (rest.isEmpty() && method.equals("DELETE")) {
                state.state = "ENDED";
                state.updated = now();
                cancel(state);
                return "true";
            } else if (rest.equals("/participant") && method.equals("DELETE")) {
                state.participants = Math.max(0, state.participants - 1);
                state.updated = now();
                return callJson(state);
            } else if (rest.equals("/history") && method.equals("PUT")) {
                state.history.add(JsonParser.parseString(body));
                return "";
            } else if (rest.endsWith("/participant") && method.equals("PUT")) {
                if (!rest.equals("/" + state.token + "/participant")) {
                    throw new Reply(403, "invalid token");
                }
                state.participants++;
                state.state = "STARTED";
                state.updated = now();
                JsonObject added = new JsonObject();
                added.add("call", callJson(state));
                JsonObject participant = new JsonObject();
                participant.addProperty("id", String.valueOf(ids.incrementAndGet()));
                added.add("participant", participant);
                return added;
            }
        }
        if ((m = Pattern.compile("/callrecord/([^/]+)/kpi").matcher(path)).matches() && method.equals("PUT")) {
            for (JsonElement kpi : JsonParser.parseString(body).getAsJsonArray()) {
                call(m.group(1)).kpis.add(kpi);
            }
            return "";
        }
        if ((m = Pattern.compile("/(?:picture|video|document)/download/([^/]+)/(original/)?([^/]+)").matcher(path)).matches()) {
            Picture picture = picture(m.group(1));
            if (m.group(2) != null) {
                return getUrl() + "/picture/download/" + picture.id + "/" + picture.filename;
            }
            return picture.data;
        }
        if ((m = Pattern.compile("/picture/([^/]+)").matcher(path)).matches() && method.equals("GET")) {
            Picture picture = picture(m.group(1));
            JsonObject json = new JsonObject();
            json.addProperty("id", picture.id);
            json.addProperty("filename", picture.filename);
            return json;
        }
        throw new Reply(404, "Not Found");
    }

    private Object token(HttpExchange ex, JsonObject request) throws Reply {
        String grant = string(request, "grant_type");
        String clientId = string(request, "clientID");
        Account account;
        if ("password".equals(grant)) {
            account = null;
            for (Account a : accounts.values()) {
                if (a.username.equalsIgnoreCase(string(request, "username")) && a.password != null
                        && a.password.equals(string(request, "password"))) {
                    account = a;
                }
            }
        } else if ("authorization_code".equals(grant)) {
            Session qr = qrTokens.remove(string(request, "access_token"));
            account = qr != null && qr.expiresAt > System.currentTimeMillis() ? qr.account : null;
        } else if ("refresh_token".equals(grant)) {
            Session old = sessions.get(string(request, "access_token"));
            account = old != null && old.clientId.equals(clientId) ? old.account : null;
            if (account != null) {
                sessions.remove(old.accessToken);
            }
        } else {
            throw new Reply(400, "unsupported grant_type");
        }
        if (account == null || clientId == null) {
            throw new Reply(401, "Unauthorized");
        }
        Session session = newSession(ex, account, clientId, UUID.randomUUID().toString());
        JsonObject reply = loginReply(account);
        reply.addProperty("access_token", session.accessToken);
        reply.addProperty("token_type", "bearer");
        reply.addProperty("expires_in", EXPIRES_IN);
        reply.addProperty("refresh_token", session.refreshToken);
        return reply;
    }

    /** Accepts a live access token or an invitation link's token, and opens a session with it. */
    private Object validate(HttpExchange ex, JsonObject request) throws Reply {
        String token = string(request, "access_token");
        Session live = sessions.get(token);
        Account account = live != null && live.expiresAt > System.currentTimeMillis()
                ? live.account : invitationTokens.get(token);
        if (account == null || string(request, "clientID") == null) {
            throw new Reply(401, "Unauthorized");
        }
        newSession(ex, account, string(request, "clientID"), token);
        return loginReply(account);
    }

    private Session newSession(HttpExchange ex, Account account, String clientId, String accessToken) {
        Session session = new Session();
        session.accessToken = accessToken;
        session.refreshToken = UUID.randomUUID().toString();
        session.clientId = clientId;
        session.account = account;
        session.expiresAt = System.currentTimeMillis() + EXPIRES_IN * 1000L;
        sessions.put(accessToken, session);
        ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + accessToken + "; Path=/; HttpOnly");
        return session;
    }

    private JsonObject loginReply(Account account) {
        JsonObject reply = new JsonObject();
        reply.addProperty("mqttHost", mqttHost);
        reply.addProperty("mqttPort", mqttPort);
        reply.add("user", userJson(account));
        reply.add("settings", tenantSettings);
        reply.add("theme", tenantTheme);
        reply.addProperty("tenant", TENANT);
        return reply;
    }

    /** The session of the request: its bearer token or SESSION cookie that names a live session. */
    private Session session(HttpExchange ex) throws Reply {
        List<String> tokens = new ArrayList<>();
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7)) {
            tokens.add(auth.substring(7).trim());
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        for (int i = 0; cookies != null && i < cookies.size(); i++) {
            for (String cookie : cookies.get(i).split("[;,]")) {
                if (cookie.trim().startsWith("SESSION=")) {
                    tokens.add(cookie.trim().substring(8));
                }
            }
        }
        for (String token : tokens) {
            Session session = sessions.get(token);
            if (session != null && session.expiresAt > System.currentTimeMillis()) {
                return session;
            }
        }
        throw new Reply(401, "Unauthorized");
    }

    private JsonObject userJson(Account account) {
        JsonObject user = new JsonObject();
        user.addProperty("id", account.id);
        user.addProperty("name", account.username);
        user.addProperty("firstName", account.firstName);
        user.addProperty("lastName", account.lastName);
        user.addProperty("email", account.email);
        user.addProperty("phoneNumber", account.phoneNumber);
        user.addProperty("language", account.language);
        user.addProperty("gpsEnabled", account.gpsEnabled);
        JsonArray roles = new JsonArray();
        JsonObject role = new JsonObject();
        role.addProperty("name", account.guest ? "GUEST" : "USER");
        roles.add(role);
        user.add("roles", roles);
        return user;
    }

    private JsonObject settings(Account account) {
        JsonObject settings = new JsonObject();
        settings.addProperty("gdprAccepted", account.gdprAccepted);
        settings.addProperty("saveDataNotAllowed", account.saveDataNotAllowed);
        return settings;
    }

    private Object accessToken(Session session) {
        Session qr = new Session();
        qr.accessToken = UUID.randomUUID().toString();
        qr.account = session.account;
        qr.expiresAt = System.currentTimeMillis() + QR_TOKEN_MS;
        qrTokens.put(qr.accessToken, qr);
        JsonObject token = new JsonObject();
        token.addProperty("accessToken", qr.accessToken);
        return token;
    }

    /** Users other than the caller and support groups that match every expression, paged. */
    private Object contactList(Session session, JsonObject criteria) {
        List<JsonObject> candidates = new ArrayList<>();
        for (Account account : accounts.values()) {
            if (account != session.account && !account.guest) {
                JsonObject user = userJson(account);
                user.addProperty("dtype", "User");
                candidates.add(user);
            }
        }
        candidates.addAll(groups.values());
        JsonArray expressions = criteria.has("expressions") && criteria.get("expressions").isJsonArray()
                ? criteria.getAsJsonArray("expressions") : new JsonArray();
        JsonArray found = new JsonArray();
        int first = integer(criteria, "firstResult", 0);
        int max = integer(criteria, "maxResults", Integer.MAX_VALUE);
        int index = 0;
        for (JsonObject candidate : candidates) {
            boolean matches = true;
            for (JsonElement e : expressions) {
                matches &= matches(candidate, e.getAsJsonObject());
            }
            if (matches && index++ >= first && found.size() < max) {
                found.add(candidate);
            }
        }
        return found;
    }

    private boolean matches(JsonObject candidate, JsonObject expression) {
        String path = string(expression, "path");
        String operator = string(expression, "operator");
        String value = string(expression, "value");
        boolean user = "User".equals(string(candidate, "dtype"));
        String field;
        if ("users".equals(path) || "groups".equals(path)) {
            if (user != "users".equals(path)) {
                return false;
            }
            field = string(candidate, "id");
        } else if ("name".equals(path)) {
            field = string(candidate, "name") + (user ? " " + string(candidate, "firstName") + " " + string(candidate, "lastName") : "");
        } else {
            field = string(candidate, path);
        }
        if (field == null || operator == null) {
            return false;
        }
        switch (operator) {
            case "IN":
                for (String id : (value == null ? "" : value).replaceAll("[\\[\\]\"\\s]", "").split(",")) {
                    if (id.equals(field)) {
                        return true;
                    }
                }
                return false;
            case "EQUAL":
                return field.equals(value);
            case "EQUAL_IC":
                return field.equalsIgnoreCase(value);
            case "STARTS_IC":
                return value != null && field.toLowerCase(Locale.ROOT).startsWith(value.toLowerCase(Locale.ROOT));
            case "CONTAINS":
            case "LIKE":
                return value != null && field.contains(value);
            case "CONTAINS_IC":
            case "LIKE_IC":
                return value != null && field.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            default:
                return false;
        }
    }

    /**
     * With an "id", re-invites that external contact; else creates a guest user from
     * firstName/lastName/email. The invitation link's token is put in the outbox.
     */
    private Object inviteExternal(Session session, JsonObject request) throws Reply {
        Account guest;
        if (request.has("id")) {
            guest = accounts.get(string(request, "id"));
            if (guest == null || !guest.guest) {
                throw new Reply(404, "unknown contact");
            }
        } else {
            if (string(request, "email") == null) {
                throw new Reply(400, "email required");
            }
            guest = addUser(string(request, "email"), null, string(request, "firstName"), string(request, "lastName"));
            guest.guest = true;
            guest.phoneNumber = string(request, "phoneNumber");
        }
        String token = UUID.randomUUID().toString();
        invitationTokens.put(token, guest);
        JsonObject mail = new JsonObject();
        mail.addProperty("from", session.account.id);
        mail.addProperty("to", guest.email);
        mail.addProperty("replyEmail", string(request, "replyEmail"));
        mail.addProperty("token", token);
        outbox.add(mail);
        return userJson(guest);
    }

    /** Invites the requester to a support call with the caller: the link carries an encrypted start code. */
    private Object inviteSupportCall(Session session, JsonObject request) throws Reply {
        Account requester = accounts.get(string(request, "requester"));
        if (requester == null) {
            throw new Reply(404, "unknown requester");
        }
        JsonObject startCode = new JsonObject();
        startCode.addProperty("requester", requester.id);
        startCode.addProperty("operator", session.account.id);
        JsonObject message = new JsonObject();
        message.addProperty("from", session.account.id);
        message.addProperty("to", requester.id);
        message.addProperty("channel", string(request, "channel"));
        if ("sms".equals(string(request, "channel"))) {
            message.addProperty("phoneNumber", requester.phoneNumber);
        }
        message.addProperty("language", string(request, "language"));
        message.addProperty("code", encryptStartCode(startCode.toString()));
        outbox.add(message);
        return "";
    }

    /**
     * A start code is a JSON object naming users ("requester", "operator"); it opens a call
     * session. Unreadable codes answer "notfound"; unknown users give a wrapper with error CALL0012.
     */
    private Object setupCall(HttpExchange ex, Map<String, String> form) {
        String startCode = form.get("startcode");
        JsonObject code;
        try {
            code = JsonParser.parseString(startCode).getAsJsonObject();
        } catch (RuntimeException e) {
            return "notfound";
        }
        Session session = null;
        try {
            session = session(ex);
        } catch (Reply ignored) {
            // a start code alone may open a call
        }
        JsonObject wrapper = new JsonObject();
        wrapper.addProperty("startCode", startCode);
        wrapper.addProperty("macAddress", form.get("macaddress"));
        if (form.get("contextData") != null) {
            wrapper.add("contextData", JsonParser.parseString(form.get("contextData")));
        }
        for (String key : new String[]{"requester", "operator"}) {
            if (code.has(key) && !accounts.containsKey(string(code, key))) {
                JsonObject error = new JsonObject();
                error.addProperty("code", "CALL0012");
                error.addProperty("message", "Unknown contact " + string(code, key));
                wrapper.add("error", error);
            }
        }
        if (!wrapper.has("error")) {
            CallState call = new CallState();
            call.sessionId = UUID.randomUUID().toString();
            call.token = UUID.randomUUID().toString();
            call.apiKey = 1 + random.nextInt(999999);
            call.created = now();
            call.updated = call.created;
            call.wrapper = wrapper;
            calls.put(call.sessionId, call);
            Account user = session != null ? session.account : accounts.get(string(code, "requester"));
            if (user != null) {
                wrapper.addProperty("id", Long.parseLong(user.id));
                wrapper.addProperty("username", user.username);
                wrapper.addProperty("nickname", user.firstName + " " + user.lastName);
                wrapper.addProperty("gpsEnabled", user.gpsEnabled);
                call.organizer = new JsonObject();
                call.organizer.addProperty("id", String.valueOf(ids.incrementAndGet()));
                call.organizer.add("user", userJson(user));
            }
            wrapper.addProperty("sessionId", call.sessionId);
            wrapper.addProperty("token", call.token);
            wrapper.addProperty("apiKey", call.apiKey);
            wrapper.addProperty("currentStatus", "ONLINE");
            wrapper.addProperty("openInvitations", 0);
        }
        JsonArray reply = new JsonArray();
        reply.add(wrapper);
        return reply;
    }

    /** Takes the status the app reports for its call and answers with the stored wrapper. */
    private Object notifyCall(JsonArray wrappers) {
        JsonObject sent = wrappers.get(0).getAsJsonObject();
        CallState call = calls.get(string(sent, "sessionId"));
        JsonObject wrapper;
        if (call == null) {
            wrapper = sent;
            JsonObject error = new JsonObject();
            error.addProperty("code", "CALL0012");
            error.addProperty("message", "Unknown call");
            wrapper.add("error", error);
        } else {
            wrapper = call.wrapper;
            wrapper.remove("error");
            if (sent.has("currentStatus")) {
                wrapper.add("currentStatus", sent.get("currentStatus"));
                call.state = "OFFLINE".equals(string(sent, "currentStatus")) ? "ENDED" : call.state;
            }
            call.updated = now();
            if ("CONNECTED".equals(string(sent, "currentStatus")) && call.correlationId == null) {
                ring(call);
            } else if ("ENDED".equals(call.state)) {
                cancel(call);
            }
        }
        JsonArray reply = new JsonArray();
        reply.add(wrapper);
        return reply;
    }

    /**
     * Once the caller's app is connected, sends the call request to the registered apps of the start
     * code's operator, or else of its subject group's members.
     */
    private void ring(CallState call) {
        JsonObject code = json(string(call.wrapper, "startCode"));
        JsonObject group = groups.get(string(code, "subject"));
        List<String> callees = new ArrayList<>();
        if (code.has("operator")) {
            callees.add(string(code, "operator"));
        } else if (group != null) {
            for (JsonElement member : group.getAsJsonArray("groupMembers")) {
                callees.add(string(member.getAsJsonObject(), "id"));
            }
        }
        call.correlationId = UUID.randomUUID().toString();
        for (Map.Entry<String, Account> client : clients.entrySet()) {
            String clientId = client.getKey();
            Account callee = client.getValue();
            if (callees.contains(callee.id) && !callee.id.equals(string(call.wrapper, "id"))) {
                JsonObject request = new JsonObject();
                request.addProperty("operatorId", Long.parseLong(callee.id));
                request.add("technicianId", call.wrapper.get("id"));
                request.addProperty("technicianPhoto", false);
                request.addProperty("nickname", string(call.wrapper, "nickname"));
                request.addProperty("userName", string(call.wrapper, "username"));
                request.addProperty("correlationId", call.correlationId);
                request.addProperty("sessionId", call.sessionId);
                request.addProperty("token", call.token);
                request.addProperty("apiKey", String.valueOf(call.apiKey));
                request.addProperty("data", string(call.wrapper, "contextData"));
                if (group != null) {
                    request.addProperty("groupId", Long.parseLong(string(group, "id")));
                    request.addProperty("groupName", string(group, "name"));
                }
                JsonObject message = new JsonObject();
                message.add("data", request);
                publish("client/" + clientId + "/call/received", message, false);
                call.ringing.add(clientId);
            }
        }
    }

    /** A callee's answer on its call/state topic: the call takes it. */
    synchronized void answer(String clientId, String payload) {
        JsonObject answer = json(payload);
        for (CallState call : calls.values()) {
            if (call.ringing.contains(clientId) && call.correlationId.equals(string(answer, "correlationId"))) {
                call.state = string(answer, "content");
                call.updated = now();
                if (!"AVAILABLE".equals(call.state)) {
                    call.ringing.remove(clientId);
                }
            }
        }
    }

    /** Tells the apps still ringing for the call that it is cancelled. */
    private void cancel(CallState call) {
        JsonObject cancelled = new JsonObject();
        cancelled.addProperty("type", "CALL_STATE");
        cancelled.addProperty("content", "CANCELLED");
        cancelled.addProperty("correlationId", call.correlationId);
        for (String clientId : call.ringing) {
            publish("client/" + clientId + "/call/received", cancelled, false);
        }
        call.ringing.clear();
    }

    /**
     * An app completed its handshake (up), or its last will came or it logged out: its user is
     * published Online while any of the user's apps is, else Offline.
     */
    synchronized void presence(String clientId, boolean up) {
        Account account = clients.get(clientId);
        if (account != null && (up ? onlineClients.add(clientId) : onlineClients.remove(clientId))) {
            boolean online = false;
            for (String id : onlineClients) {
                online |= clients.get(id) == account;
            }
            JsonObject status = new JsonObject();
            status.addProperty("status", online ? "Online" : "Offline");
            publish("client/tenant/" + TENANT + "/user/" + account.id + "/status", status, true);
        }
    }

    private void publish(String topic, JsonObject payload, boolean retained) {
        try {
            if (messaging != null) {
                messaging.publish(topic, payload.toString(), retained);
            }
        } catch (MqttException e) {
            // the broker is gone: apps get no messages anyway
        }
    }

    private Object createPicture(Map<String, String> form) throws Reply {
        if (form.get("picture") == null || form.get("filename") == null) {
            throw new Reply(400, "picture and filename required");
        }
        Picture picture = new Picture();
        picture.id = String.valueOf(ids.incrementAndGet());
        picture.filename = form.get("filename");
        picture.sessionId = form.get("sessionid");
        picture.data = Base64.getMimeDecoder().decode(form.get("picture"));
        pictures.put(picture.id, picture);
        return "updated|" + picture.id;
    }

    private JsonObject callJson(CallState call) {
        JsonObject json = new JsonObject();
        json.addProperty("callID", call.sessionId);
        json.addProperty("state", call.state);
        json.addProperty("creationTS", call.created);
        json.addProperty("lastUpdateTS", call.updated);
        json.addProperty("streamCount", call.participants);
        json.addProperty("apiKey", call.apiKey);
        json.add("organizer", call.organizer);
        return json;
    }

    private CallState call(String sessionId) throws Reply {
        CallState call = calls.get(sessionId);
        if (call == null) {
            throw new Reply(404, "Not Found");
        }
        return call;
    }

    private Picture picture(String id) throws Reply {
        Picture picture = pictures.get(id);
        if (picture == null) {
            throw new Reply(404, "Not Found");
        }
        return picture;
    }

    private static String now() {
        return java.time.Instant.now().toString();
    }

    private static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    private static String string(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    private static int integer(JsonObject json, String key, int fallback) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsInt();
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    /**
     * Starts the server: args are the MQTT broker's host and port, then users as
     * name:password[:first:last]. Prints the server URL for the app's server setting.
     */
    public static void main(String[] args) throws IOException {
        BackendServer server = new BackendServer(args.length > 0 ? args[0] : "127.0.0.1",
                args.length > 1 ? Integer.parseInt(args[1]) : 1883).start();
        for (int i = 2; i < args.length; i++) {
            String[] user = args[i].split(":");
            server.addUser(user[0], user[1], user.length > 2 ? user[2] : user[0], user.length > 3 ? user[3] : "");
        }
        System.out.println(server.getUrl());
    }
}
