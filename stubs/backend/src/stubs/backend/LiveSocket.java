/*
 * Part of the stand-in for the app's backend server (see BackendServer): one connection to the
 * live websocket /NZWS_war/live, and the live streams shared by all connections.
 *
 * Text commands as LiveHandler sends them: "cmd?name=value&..." (the command name ends at the first
 * '?' or '&'). Replies: {"command_type":"textMessage","cmd":...,"result":"ok"|"err","message":
 * error code or "","value":...}; ping answers command_type "ping" with a counter. A writer
 * (init_writer_multi / reinit_writer) sends binary RR frames (recording records, see Recording);
 * each usable RR beat becomes {"command_type":"liveDataMulti","liveDataMulti":"<JSON text of
 * {subjectId, data:[newest sample, previous sample]}>"}, sample = {seq: RR absolute time, stress,
 * cvt, is_event}, sent to every reader (init_reader_multi) whose user subscribed the subject
 * (add_subject_to_stream; subscriptions are kept per user, as GetAvailableStreams' isSubscribed
 * tells), and to the writer without subjectId (the app draws its own stream as subject 0).
 * close_writer ends the stream and sends {"command_type":"liveClose","subjectId":...} to its
 * readers. A writer whose socket drops keeps its stream for reinit_writer.
 */
package stubs.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.WebSocketListener;

public class LiveSocket implements WebSocketListener {

    /** RR intervals that the live stress and cvt are computed from. */
    private static final int RECENT_BEATS = 20;

    private static final class Stream {
        final String user;
        final int subjectId;
        final long traceTime;
        final String traceType;
        final List<Integer> recent = new ArrayList<>();
        LiveSocket writer;
        JsonObject lastSample;

        Stream(String user, int subjectId, long traceTime, String traceType) {
            this.user = user;
            this.subjectId = subjectId;
            this.traceTime = traceTime;
            this.traceType = traceType;
        }
    }

    // shared state, guarded by LiveSocket.class
    private static final Map<Integer, Stream> streams = new LinkedHashMap<>();
    private static final Map<String, Set<Integer>> subscriptions = new HashMap<>();
    private static final Set<LiveSocket> readers = new HashSet<>();

    private Session session;
    private Stream stream;
    private String readerUser;
    private int pings;

    static synchronized void reset() {
        streams.clear();
        subscriptions.clear();
        readers.clear();
    }

    /** The streams with a writer now whose subject the user has, as GetAvailableStreams answers them. */
    static synchronized JsonArray availableStreams(String user) {
        JsonArray out = new JsonArray();
        for (Stream s : streams.values()) {
            JsonObject subject = BackendServer.subject(user, s.subjectId);
            if (s.writer == null || subject == null)
                continue;
            JsonObject o = new JsonObject();
            o.addProperty("subjectId", s.subjectId);
            o.addProperty("traceTime", s.traceTime);
            o.addProperty("subjectName", subject.get("name").getAsString());
            o.addProperty("traceType", s.traceType);
            o.addProperty("isSubscribed", subscribed(user).contains(s.subjectId));
            out.add(o);
        }
        return out;
    }

    private static Set<Integer> subscribed(String user) {
        return subscriptions.computeIfAbsent(user, k -> new HashSet<>());
    }

    @Override
    public void onWebSocketConnect(Session session) {
        this.session = session;
    }

    @Override
    public void onWebSocketText(String text) {
        int end = text.length();
        for (char c : new char[] {'?', '&'})
            if (text.indexOf(c) >= 0)
                end = Math.min(end, text.indexOf(c));
        String cmd = text.substring(0, end);
        Map<String, String> p = new HashMap<>();
        try {
            for (String pair : text.substring(end).split("[?&]")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        synchronized (LiveSocket.class) {
            JsonObject reply;
            try {
                reply = command(cmd, p);
            } catch (NumberFormatException e) {
                reply = reply(cmd, "InvalidParameter", "");
            }
            System.out.println("LIVE " + cmd + " -> " + (reply.get("message").getAsString().isEmpty() ? "ok" : reply.get("message").getAsString()));
            send(reply);
        }
    }

    private JsonObject command(String cmd, Map<String, String> p) {
        if ("ping".equals(cmd)) {
            JsonObject o = reply(cmd, null, String.valueOf(System.currentTimeMillis()));
            o.addProperty("command_type", "ping");
            o.addProperty("counter", ++pings);
            return o;
        }
        if ("close_reader".equals(cmd)) {
            readers.remove(this);
            readerUser = null;
            return reply(cmd, null, "");
        }
        if ("close_writer".equals(cmd)) {
            if (stream == null)
                return reply(cmd, "NoLiveSession", "");
            if (streams.get(stream.subjectId) == stream) {
                streams.remove(stream.subjectId);
                JsonObject close = new JsonObject();
                close.addProperty("command_type", "liveClose");
                close.addProperty("subjectId", stream.subjectId);
                toReaders(stream.subjectId, close);
            }
            stream.writer = null;
            stream = null;
            return reply(cmd, null, "");
        }
        if (!cmd.equals("init_writer_multi") && !cmd.equals("reinit_writer") && !cmd.equals("init_reader_multi")
                && !cmd.equals("add_subject_to_stream") && !cmd.equals("remove_subject_from_stream"))
            return reply(cmd, "UnknownCommand", "");

        String user = BackendServer.userOf(p.get("token"));
        if (user == null)
            return reply(cmd, "InvalidAuthToken", "");
        if (cmd.equals("init_reader_multi")) {
            readerUser = user;
            readers.add(this);
            return reply(cmd, null, "");
        }
        int subjectId = Integer.parseInt(p.get("subject_id"));
        if (BackendServer.subject(user, subjectId) == null)
            return reply(cmd, "SubjectNotFound", "");
        switch (cmd) {
            case "init_writer_multi": {
                Stream s = new Stream(user, subjectId, Long.parseLong(p.get("trace_time")), p.get("trace_type"));
                Stream old = streams.put(subjectId, s);
                if (old != null && old.writer != null)
                    old.writer.stream = null;
                attach(s);
                return reply(cmd, null, "");
            }
            case "reinit_writer": {
                Stream s = streams.get(subjectId);
                if (s == null || !s.user.equals(user))
                    return reply(cmd, "NoLiveSession", "");
                if (s.writer != null && s.writer != this)
                    s.writer.stream = null;
                attach(s);
                return reply(cmd, null, "");
            }
            case "add_subject_to_stream":
                subscribed(user).add(subjectId);
                return reply(cmd, null, String.valueOf(subjectId));
            default: // remove_subject_from_stream
                subscribed(user).remove(subjectId);
                return reply(cmd, null, String.valueOf(subjectId));
        }
    }

    private void attach(Stream s) {
        if (stream != null && stream != s)
            stream.writer = null;
        stream = s;
        s.writer = this;
    }

    private static JsonObject reply(String cmd, String error, String value) {
        JsonObject o = new JsonObject();
        o.addProperty("command_type", "textMessage");
        o.addProperty("cmd", cmd);
        o.addProperty("result", error == null ? "ok" : "err");
        o.addProperty("message", error == null ? "" : error);
        o.addProperty("value", value);
        return o;
    }

    @Override
    public void onWebSocketBinary(byte[] payload, int offset, int len) {
        synchronized (LiveSocket.class) {
            if (stream == null)
                return;
            for (int[] record : Recording.parse(payload, offset, len)) {
                if (!Recording.hasRr(record))
                    continue;
                stream.recent.add(record[2]);
                if (stream.recent.size() > RECENT_BEATS)
                    stream.recent.remove(0);
                int[] live = Recording.live(stream.recent);
                JsonObject sample = new JsonObject();
                sample.addProperty("seq", record[3]);
                sample.addProperty("stress", live[0]);
                sample.addProperty("cvt", live[1]);
                sample.addProperty("is_event", (record[0] & Recording.FLAG_EVENT) != 0);
                JsonArray data = new JsonArray();
                data.add(sample);
                if (stream.lastSample != null)
                    data.add(stream.lastSample);
                stream.lastSample = sample;
                JsonObject multi = new JsonObject();
                multi.add("data", data);
                send(liveDataMulti(multi));
                multi.addProperty("subjectId", stream.subjectId);
                toReaders(stream.subjectId, liveDataMulti(multi));
            }
        }
    }

    private static JsonObject liveDataMulti(JsonObject multi) {
        JsonObject msg = new JsonObject();
        msg.addProperty("command_type", "liveDataMulti");
        msg.addProperty("liveDataMulti", multi.toString());
        return msg;
    }

    private static void toReaders(int subjectId, JsonObject msg) {
        for (LiveSocket r : readers)
            if (subscribed(r.readerUser).contains(subjectId))
                r.send(msg);
    }

    private void send(JsonObject msg) {
        try {
            if (session != null && session.isOpen())
                session.getRemote().sendString(msg.toString());
        } catch (Exception e) {
            System.out.println("LIVE send failed: " + e);
        }
    }

    @Override
    public void onWebSocketClose(int statusCode, String reason) {
        synchronized (LiveSocket.class) {
            readers.remove(this);
            if (stream != null)
                stream.writer = null;
            session = null;
        }
    }

    @Override
    public void onWebSocketError(Throwable cause) {
    }
}
