/*
 * Forum server stand-in (not the real forum server): a small JDK-only HTTP server on 127.0.0.1
 * that answers the app's forum client (app.service.ForumService) from a data file, read anew on
 * each request: categories and forums XML, a forum's topics, topic search, sign-in, the signed-in
 * user's conversations by page and size, and new conversations, which it appends to the file.
 * Errors answer <error>message</error> with an error status.
 *
 * Run: java stubs/ForumServer.java [port, default 8765] [data file, default stubs/forum-data.txt]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ForumServer {
    private final Path data;
    private final HttpServer server;
    /** Session token to user id. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        new ForumServer(port, Paths.get(args.length > 1 ? args[1] : "stubs/forum-data.txt"));
        System.out.println("Forum server stand-in on http://127.0.0.1:" + port);
    }

    public ForumServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static class Refused extends Exception {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        byte[] body;
        String type = "text/xml; charset=utf-8";
        try {
            if (path.startsWith("/files/")) {
                body = Files.readAllBytes(data.resolveSibling(Paths.get(path).getFileName()));
                type = "image/png";
            } else {
                Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
                boolean post = "POST".equals(exchange.getRequestMethod());
                if (post) {
                    params.putAll(params(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                }
                String user = sessions.get(String.valueOf(exchange.getRequestHeaders().getFirst("X-Token")));
                String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
                body = answer(path, post, params, user, base).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Refused ex) {
            status = ex.status;
            body = ("<error>" + xml(ex.getMessage()) + "</error>").getBytes(StandardCharsets.UTF_8);
        } catch (IOException ex) {
            status = 404;
            body = "<error>Not found</error>".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private String answer(String path, boolean post, Map<String, String> params, String user, String base)
            throws IOException, Refused {
        StringBuilder out = new StringBuilder();
        switch (path) {
            case "/categories":
                for (String[] c : rows("category")) {
                    out.append(element("category", "id", c[1], "name", c[2]));
                }
                return "<categories>" + out + "</categories>";
            case "/forums":
                for (String[] f : rows("forum")) {
                    out.append(element("forum", "id", f[1], "parent", f[2], "name", f[3], "url", f[4],
                            "accessible", f[5]));
                }
                return "<forums>" + out + "</forums>";
            case "/topics":
            case "/search":
                String query = params.getOrDefault("q", "").toLowerCase();
                for (String[] t : rows("topic")) {
                    if (path.equals("/topics") ? t[2].equals(params.get("forum"))
                            : t[3].toLowerCase().contains(query)) {
                        out.append(element("topic", "id", t[1], "title", t[3], "author", t[4]));
                    }
                }
                return "<topics>" + out + "</topics>";
            case "/signin":
                for (String[] u : rows("user")) {
                    if (u[2].equals(params.get("username")) && u[3].equals(params.get("password"))) {
                        String token = UUID.randomUUID().toString();
                        sessions.put(token, u[1]);
                        return element("session", "token", token);
                    }
                }
                throw new Refused(401, "Wrong username or password");
            case "/conversations":
                if (user == null) {
                    throw new Refused(401, "Please sign in to see your conversations");
                }
                return post ? newConversation(params, user) : conversations(params, user, base);
            default:
                throw new Refused(404, "Not found");
        }
    }

    /** The user's conversations, newest first, page (from 0) of the given size. */
    private String conversations(Map<String, String> params, String user, String base) throws IOException {
        Map<String, String[]> users = new HashMap<>();
        for (String[] u : rows("user")) {
            users.put(u[1], u);
        }
        List<String[]> mine = new ArrayList<>();
        for (String[] c : rows("conversation")) {
            if (Arrays.asList(c[5].split(",")).contains(user)) {
                mine.add(c);
            }
        }
        mine.sort((a, b) -> Long.compare(Long.parseLong(b[4]), Long.parseLong(a[4])));
        int size = Integer.parseInt(params.get("size"));
        int from = Math.min(mine.size(), Integer.parseInt(params.get("page")) * size);
        StringBuilder out = new StringBuilder("<conversations>");
        for (String[] c : mine.subList(from, Math.min(mine.size(), from + size))) {
            out.append(element("conversation", "id", c[1], "title", c[3], "author", c[2], "updated", c[4])
                    .replace("/>", ">"));
            for (String id : c[5].split(",")) {
                String[] u = users.get(id);
                out.append(element("participant", "id", id, "username", u[2], "icon",
                        u[4].isEmpty() ? "" : base + u[4]));
            }
            out.append("</conversation>");
        }
        return out + "</conversations>";
    }

    private synchronized String newConversation(Map<String, String> params, String user)
            throws IOException, Refused {
        StringBuilder participants = new StringBuilder(user);
        for (String name : params.getOrDefault("to", "").split(",")) {
            String id = null;
            for (String[] u : rows("user")) {
                if (u[2].equals(name.trim())) {
                    id = u[1];
                }
            }
            if (id == null) {
                throw new Refused(400, "Unknown recipient: " + name.trim());
            }
            participants.append(',').append(id);
        }
        String title = params.getOrDefault("title", "").replaceAll("[|\\r\\n]", " ").trim();
        if (title.isEmpty()) {
            throw new Refused(400, "A conversation needs a title");
        }
        int id = 0;
        for (String[] c : rows("conversation")) {
            id = Math.max(id, Integer.parseInt(c[1]));
        }
        String line = String.join("|", "conversation", String.valueOf(id + 1), user, title,
                String.valueOf(System.currentTimeMillis()), participants,
                params.getOrDefault("text", "").replaceAll("[|\\r\\n]", " "));
        Files.write(data, (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        return element("conversation", "id", String.valueOf(id + 1));
    }

    private List<String[]> rows(String kind) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] fields = line.split("\\|", -1);
            if (fields[0].equals(kind)) {
                rows.add(fields);
            }
        }
        return rows;
    }

    private static Map<String, String> params(String query) {
        Map<String, String> params = new HashMap<>();
        if (query != null && !query.isEmpty()) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    private static String element(String name, String... attributes) {
        StringBuilder out = new StringBuilder("<").append(name);
        for (int i = 0; i < attributes.length; i += 2) {
            out.append(' ').append(attributes[i]).append("=\"").append(xml(attributes[i + 1])).append('"');
        }
        return out.append("/>").toString();
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
