/*
 * Stand-in for the app's backend server: the HTTP JSON API under /NZWS_war/ (what WcfHandler calls)
 * and the live websocket at /NZWS_war/live (LiveSocket), both served by Jetty on one port of
 * 127.0.0.1. Users with password, functions, subjects and device aliases come from
 * stubs/backend/users.json (read from the working directory); tokens, uploads and live streams are
 * kept in memory. Errors answer HTTP 200 with {"errorCode": ...}, as WcfHandler reads them.
 *
 * Run:   mvn -q test-compile exec:java -Dexec.mainClass=stubs.backend.BackendServer -Dexec.classpathScope=test -Dbackend.port=PORT
 *        (the port may also be the first argument; default 8080, 0 = any free port; the base URL for
 *        the app's server-url setting is printed. -Dexec.args would also reach the build's aapt step.)
 * Tests: int port = BackendServer.start(0); BackendServer.getBaseUrl(); BackendServer.stop();
 *        BackendServer.setDown(true/false) (port closed, state kept); BackendServer.uploads().
 * Auth tokens expire after backend.authTokenTtlMs (system property, default one hour).
 */
package stubs.backend;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

public class BackendServer {

    public static final String USERS_FILE = "stubs/backend/users.json";

    /** A login: its login token stays valid while the server runs, its auth token is replaced. */
    static final class Login {
        final String user, loginToken = newToken();
        String authToken;
        long issuedAt;

        Login(String user) {
            this.user = user;
        }
    }

    /** One stored upload. */
    static final class Upload {
        final String user;
        final Map<String, String> params = new HashMap<>();
        final byte[] data;
        final double[] figures;

        Upload(String user, byte[] data, double[] figures) {
            this.user = user;
            this.data = data;
            this.figures = figures;
        }
    }

    private static final SecureRandom random = new SecureRandom();
    private static Server server;
    private static int port;
    private static JsonObject users = new JsonObject();
    private static final Map<String, Login> logins = new HashMap<>();
    private static final Map<String, Login> authTokens = new HashMap<>();
    static final List<Upload> uploads = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("backend.port", 8080));
        System.out.println("Backend stand-in listening, server url: " + getBaseUrl());
        server.join();
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) and returns the bound port. */
    public static synchronized int start(int port) throws Exception {
        stop();
        try (Reader r = new FileReader(USERS_FILE)) {
            users = new Gson().fromJson(r, JsonObject.class).getAsJsonObject("users");
        }
        logins.clear();
        authTokens.clear();
        uploads.clear();
        LiveSocket.reset();

        Server s = new Server();
        ServerConnector connector = new ServerConnector(s);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        s.addConnector(connector);
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath("/NZWS_war");
        context.addServlet(new ServletHolder(new WebSocketServlet() {
            @Override
            public void configure(WebSocketServletFactory factory) {
                factory.setCreator((req, resp) -> {
                    // AndroidAsync asks for a subprotocol; accept what the client names
                    if (!req.getSubProtocols().isEmpty())
                        resp.setAcceptedSubProtocol(req.getSubProtocols().get(0));
                    return new LiveSocket();
                });
            }
        }), "/live");
        context.addServlet(new ServletHolder(new Api()), "/*");
        s.setHandler(context);
        s.start();
        server = s;
        BackendServer.port = connector.getLocalPort();
        return BackendServer.port;
    }

    public static synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** Closes (true) or reopens (false) the port, keeping logins and uploads: the server goes down and comes back. */
    public static synchronized void setDown(boolean down) throws Exception {
        ServerConnector connector = (ServerConnector) server.getConnectors()[0];
        connector.setPort(port);
        if (down)
            connector.stop();
        else
            connector.start();
    }

    /** The query parameters of each stored upload, oldest first. */
    public static synchronized List<Map<String, String>> uploads() {
        List<Map<String, String>> list = new ArrayList<>();
        for (Upload upload : uploads)
            list.add(upload.params);
        return list;
    }

    /** The URL for the app's server-url setting, e.g. http://127.0.0.1:8080/NZWS_war/ */
    public static synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + port + "/NZWS_war/";
    }

    static String newToken() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte v : b)
            sb.append(String.format("%02x", v));
        return sb.toString();
    }

    private static synchronized String issueAuthToken(Login login) {
        if (login.authToken != null)
            authTokens.remove(login.authToken);
        login.authToken = newToken();
        login.issuedAt = System.currentTimeMillis();
        authTokens.put(login.authToken, login);
        return login.authToken;
    }

    /** The user name of a known, unexpired auth token, else null. */
    static synchronized String userOf(String authToken) {
        Login login = authToken == null ? null : authTokens.get(authToken);
        if (login != null && System.currentTimeMillis() - login.issuedAt > Long.getLong("backend.authTokenTtlMs", 3600000L)) {
            authTokens.remove(authToken);
            login = null;
        }
        return login == null ? null : login.user;
    }

    static synchronized JsonObject user(String name) {
        JsonElement u = name == null ? null : users.get(name);
        return u == null ? null : u.getAsJsonObject();
    }

    /** The user's subject with this id, else null. */
    static JsonObject subject(String user, int id) {
        for (JsonElement s : user(user).getAsJsonArray("subjects"))
            if (s.getAsJsonObject().get("id").getAsInt() == id)
                return s.getAsJsonObject();
        return null;
    }

    static JsonObject error(String code) {
        JsonObject o = new JsonObject();
        o.addProperty("errorCode", code);
        return o;
    }

    /** The HTTP API: /NZWS_war/ACTION?parameters, answering JSON. */
    static class Api extends HttpServlet {
        @Override
        protected void service(HttpServletRequest req, HttpServletResponse resp) throws IOException {
            String action = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
            // the query string only: an upload's body is no form
            MultiMap<String> query = new MultiMap<>();
            if (req.getQueryString() != null)
                UrlEncoded.decodeUtf8To(req.getQueryString(), query);
            JsonObject out;
            try {
                out = call(action, query, req);
            } catch (NumberFormatException e) {
                out = error("InvalidParameter");
            }
            System.out.println("HTTP " + req.getMethod() + " " + action + " -> " + (out == null ? "404" : out.has("errorCode") ? out.get("errorCode").getAsString() : "ok"));
            if (out == null) {
                resp.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().write(out.toString());
        }

        private JsonObject call(String action, MultiMap<String> query, HttpServletRequest req) throws IOException {
            JsonObject o = new JsonObject();
            String userName = query.getString("userName");
            switch (action) {
                case "Auth": {
                    JsonObject u = user(userName);
                    if (u == null || !u.get("password").getAsString().equals(query.getString("password")))
                        return error("UsernameOrPasswordInvalid");
                    Login login = new Login(userName);
                    synchronized (BackendServer.class) {
                        logins.put(login.loginToken, login);
                    }
                    o.addProperty("authToken", issueAuthToken(login));
                    o.addProperty("loginToken", login.loginToken);
                    o.add("functions", u.get("functions"));
                    return o;
                }
                case "GetAuthToken": {
                    Login login;
                    synchronized (BackendServer.class) {
                        login = logins.get(query.getString("loginToken"));
                    }
                    if (login == null || !login.user.equals(userName))
                        return error("LoginTokenExpired");
                    o.addProperty("authToken", issueAuthToken(login));
                    return o;
                }
                case "ResetPassword":
                    return user(userName) == null ? error("UserNotFound") : o;
                case "GetFunctions": case "GetSubjects": case "GetDeviceAlias": case "GetAvailableStreams": case "UploadData":
                    break;
                default:
                    return null;
            }

            String name = userOf(query.getString("token"));
            if (name == null)
                return error("InvalidAuthToken");
            JsonObject u = user(name);
            switch (action) {
                case "GetFunctions":
                    return u.getAsJsonObject("functions");
                case "GetSubjects":
                    o.add("subjects", u.get("subjects"));
                    return o;
                case "GetDeviceAlias": {
                    // deviceList: serial numbers separated by commas, semicolons or spaces
                    String list = query.getString("deviceList");
                    List<String> serials = Arrays.asList((list == null ? "" : list).split("[,;\\s]+"));
                    JsonArray aliases = new JsonArray();
                    for (JsonElement a : u.getAsJsonArray("deviceAliases"))
                        if (serials.contains(a.getAsJsonObject().get("serialNo").getAsString()))
                            aliases.add(a);
                    o.add("aliases", aliases);
                    return o;
                }
                case "GetAvailableStreams":
                    o.add("streams", LiveSocket.availableStreams(name));
                    return o;
                default: { // UploadData
                    int subjectId = Integer.parseInt(query.getString("subject_id"));
                    Long.parseLong(query.getString("trace_time"));
                    if (subject(name, subjectId) == null)
                        return error("SubjectNotFound");
                    byte[] data = readAll(req.getInputStream());
                    if (data.length == 0)
                        return error("NoData");
                    Upload upload = new Upload(name, data, Recording.figures(data));
                    for (String p : new String[] {"subject_id", "trace_time", "samples", "format", "tz", "trace_type", "filter_setting"})
                        upload.params.put(p, query.getString(p));
                    synchronized (BackendServer.class) {
                        uploads.add(upload);
                    }
                    String[] names = {"cvt", "confidence", "hrMean", "cardiacReserve", "crChange"};
                    for (int i = 0; i < names.length; i++)
                        o.addProperty(names[i], Math.round(upload.figures[i] * 100) / 100.0);
                    return o;
                }
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; )
            out.write(buf, 0, n);
        return out.toByteArray();
    }
}
