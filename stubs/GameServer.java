// GameServer: a plain stand-in for the game's web server (index.php). The real server can't be
// had here and is not rebuilt: this answers the protocol as the client (MainActivity) defines it
// in sendHttpRequest / getHttpResponse and SendHttpUploadRequest / getHttpUploadResponse,
// doing the real work on players kept in memory (lost when it stops).
//
// Run: java stubs/GameServer.java [PORT]   (default 8089, binds 127.0.0.1 only)
// The client's fixed URL reaches it through the JVM proxy settings (http.proxyHost/Port), so
// requests carry an absolute URI; every path is answered and the query read from the URI.
//
// Answer: HTTP 200, one line {"metadata":{"returnedcode":C,"message":"..."},"data":[...]}
// with C = 1 for success and C = 0 for an error the client shows.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public class GameServer
{
    // same order as the client's HTTP_ACTION: the wire sends the ordinal
    enum Action {CHECK_PLAYER, GET_PLAYER, UPDATE_PLAYER, CREATE_PLAYER,
                 DELETE_PLAYER, GET_RANK, SET_SCORE, RESET_PASSWORD}

    static final class Player
    {
        String _login, _password, _email; // login as created, plain password
        long _score = -1;                 // best score, -1 until one is recorded
    }

    // players by lowercased login; guarded by synchronized (_players)
    private final Map<String, Player> _players = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        GameServer game = new GameServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", game::handle);
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.start();
        System.out.println("GameServer listening on 127.0.0.1:" + port);
        System.out.flush();
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String answer;
        try
        {
            byte[] body = exchange.getRequestBody().readAllBytes(); // empty JSON body: ignored
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            synchronized (_players)
            {
                if (!query.containsKey("action") && type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data"))
                    answer = upload(body, type);
                else
                    answer = act(query);
            }
        }
        catch (RuntimeException e)
        {
            // an error answer (returnedcode 0) with its message
            answer = reply(0, String.valueOf(e.getMessage()), List.of());
        }
        byte[] out = answer.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody())
        {
            os.write(out);
        }
    }

    // one action of sendHttpRequest
    private String act(Map<String, String> q)
    {
        Action action;
        try
        {
            action = Action.values()[Integer.parseInt(q.getOrDefault("action", ""))];
        }
        catch (RuntimeException e)
        {
            throw new IllegalArgumentException("bad action: " + q.getOrDefault("action", "(none)"));
        }
        String login = q.getOrDefault("login", "");
        switch (action)
        {
            case GET_PLAYER:
                return reply(1, "player found", List.of(describe(check(q))));
            case CREATE_PLAYER:
            {
                String plain = decodePassword(login, q.getOrDefault("password", ""), 0);
                if (login.isEmpty() || plain.isEmpty())
                    throw new IllegalArgumentException("login and password are required");
                if (_players.containsKey(key(login)))
                    throw new IllegalArgumentException("login already exists: " + login);
                Player p = new Player();
                p._login = login;
                p._password = plain;
                p._email = q.getOrDefault("email", "");
                _players.put(key(login), p);
                return reply(1, "player created", List.of(describe(p)));
            }
            case UPDATE_PLAYER:
            {
                Player p = check(q);
                String plain = decodePassword(login, q.getOrDefault("newpassword", ""), 0);
                if (!plain.isEmpty())
                    p._password = plain;
                p._email = q.getOrDefault("email", "");
                return reply(1, "player updated",
                             List.of(object("password", encodePassword(p._login, p._password, 1), "email", p._email)));
            }
            case DELETE_PLAYER:
            {
                Player p = check(q);
                _players.remove(key(p._login));
                return reply(1, "player deleted", List.of(object("login", p._login)));
            }
            case GET_RANK:
            {
                List<Player> sorted = new ArrayList<>(_players.values());
                sorted.sort((a, b) -> a._score != b._score ? Long.compare(b._score, a._score)
                                                           : a._login.compareToIgnoreCase(b._login));
                List<Object> data = new ArrayList<>();
                for (Player p : sorted)
                    data.add(object("login", p._login, "score", p._score));
                return reply(1, "ranking", data);
            }
            case SET_SCORE:
            {
                Player p = check(q);
                Long score = parseScore(q.getOrDefault("score", ""));
                if (score == null)
                    throw new IllegalArgumentException("bad score: " + q.get("score"));
                p._score = Math.max(p._score, score); // keep the best
                return reply(1, "score recorded", List.of(object("score", p._score, "rank", rank(p))));
            }
            case RESET_PASSWORD:
            {
                Player p = _players.get(key(login));
                if (p == null)
                    throw new IllegalArgumentException("unknown login: " + login);
                // the stand-in sends no mail and keeps the password as it is
                return reply(1, "password reset accepted (stand-in: no mail sent)", List.of(object("login", p._login)));
            }
            default:
                // CHECK_PLAYER is never sent by the client, which defines no fields for it
                throw new IllegalArgumentException("action not supported: " + action);
        }
    }

    // multipart upload of the saved score file (lines written by scoreSave)
    private String upload(byte[] body, String type)
    {
        int at = type.toLowerCase(Locale.ROOT).indexOf("boundary=");
        if (at < 0)
            throw new IllegalArgumentException("no multipart boundary");
        String boundary = type.substring(at + 9).split(";")[0].trim().replace("\"", "");
        String text = new String(body, ISO_8859_1);
        List<Object> recorded = new ArrayList<>();
        Pattern uploadName = Pattern.compile("(?i)[;\\s]name=\"?upload\"?(;|\\s|$)");
        for (String part : text.split(Pattern.quote("--" + boundary)))
        {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0 || !uploadName.matcher(part.substring(0, head)).find())
                continue;
            String content = new String(part.substring(head + 4).getBytes(ISO_8859_1), UTF_8);
            for (String line : content.split("\r?\n"))
            {
                // login|password|gameid|score|round|date|checksum
                String[] f = line.split("\\|", -1);
                if (f.length < 4)
                    continue;
                Player p = _players.get(key(f[0]));
                if (p == null || !p._password.equals(decodePassword(f[0], f[1], 0)))
                    continue;
                Long score = parseScore(f[3]);
                if (score == null)
                    continue;
                p._score = Math.max(p._score, score); // keep the best
                recorded.add(object("login", p._login, "score", score));
            }
        }
        if (recorded.isEmpty())
            throw new IllegalArgumentException("no score could be recorded");
        return reply(1, recorded.size() + " score(s) recorded", recorded);
    }

    // the player named by login, if the password matches
    private Player check(Map<String, String> q)
    {
        String login = q.getOrDefault("login", "");
        Player p = _players.get(key(login));
        if (p == null)
            throw new IllegalArgumentException("unknown login: " + login);
        if (!p._password.equals(decodePassword(login, q.getOrDefault("password", ""), 0)))
            throw new IllegalArgumentException("wrong password");
        return p;
    }

    // players are found by login compared case-insensitively
    private static String key(String login)
    {
        return login.toLowerCase(Locale.ROOT);
    }

    private int rank(Player p)
    {
        int rank = 1;
        for (Player o : _players.values())
            if (o._score > p._score)
                rank++;
        return rank;
    }

    private Map<String, Object> describe(Player p)
    {
        return object("login", p._login, "password", encodePassword(p._login, p._password, 1),
                      "email", p._email, "score", p._score, "rank", rank(p));
    }

    // the score, or null if it is not a number
    private static Long parseScore(String s)
    {
        return s.trim().matches("-?\\d{1,18}") ? Long.valueOf(s.trim()) : null;
    }

    private static Map<String, String> parseQuery(String raw)
    {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&"))
            {
                if (pair.isEmpty())
                    continue;
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, UTF_8), URLDecoder.decode(v, UTF_8));
            }
        return q;
    }

    // JSON output
    private static Map<String, Object> object(Object... kv)
    {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String reply(int code, String message, List<?> data)
    {
        return "{\"metadata\":{\"returnedcode\":" + code + ",\"message\":" + json(message) + "},\"data\":" + json(data) + "}";
    }

    private static String json(Object v)
    {
        StringBuilder sb = new StringBuilder();
        if (v instanceof Number)
            return v.toString();
        if (v instanceof Map<?, ?> m)
        {
            for (Map.Entry<?, ?> e : m.entrySet())
                sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
            return sb.length() == 0 ? "{}" : sb.append('}').toString();
        }
        if (v instanceof List<?> l)
        {
            for (Object o : l)
                sb.append(sb.length() == 0 ? "[" : ",").append(json(o));
            return sb.length() == 0 ? "[]" : sb.append(']').toString();
        }
        sb.append('"');
        for (char c : String.valueOf(v).toCharArray())
            if (c == '"' || c == '\\')
                sb.append('\\').append(c);
            else if (c < 0x20 || c == 0x2028 || c == 0x2029)
                sb.append(String.format("\\u%04x", (int) c));
            else
                sb.append(c);
        return sb.append('"').toString();
    }

    // the wire's password transform, same logic as the client's encodePassword / decodePassword
    static String encodePassword(String login, String password, int offset)
    {
        return transform(login, password, offset, true);
    }

    static String decodePassword(String login, String password, int offset)
    {
        return transform(login, password, offset, false);
    }

    // odd positions shift digits/letters forward (encode) or back (decode); even positions are
    // mirrored around the shift; other characters pass unchanged
    private static String transform(String login, String password, int offset, boolean encode)
    {
        int decode = offset + 1;
        for (char c : login.toLowerCase().toCharArray())
            decode += c;
        char[] in = password.toCharArray(), out = new char[in.length];
        for (int i = 0; i < in.length; i++)
        {
            char c = in[i];
            // digits, upper case and lower case letters each turn within their own range
            int base = c > '/' && c < ':' ? '0' : c > '@' && c < '[' ? 'A' : c > '`' && c < '{' ? 'a' : -1;
            if (base < 0)
            {
                out[i] = c;
                continue;
            }
            int size = base == '0' ? 10 : 26, v = c - base, d = decode % size;
            if ((i + offset) % 2 != 0)
                out[i] = (char) (base + (encode ? (v + d) % size : (v - d + size) % size));
            else
                out[i] = (char) (base + size - 1 - (encode ? (v - d + size) % size : (v + size - d) % size));
        }
        return new String(out);
    }
}
