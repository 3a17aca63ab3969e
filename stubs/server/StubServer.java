/*
 * Stand-in for the app's web API (a server we cannot have): the user/session service
 * (service.example, portal.example), the camera lists and camera pages (cameras.example,
 * cams.example, cams.portal.example), favourites, comments (city.portal.example), the web
 * sign-in service (login.example) and the preview images. JDK only, data held in memory.
 *
 * One account: login "demo", password "demo123". One signed-in state for the whole server:
 * POST .../api/me/login with the right password or GET login.example/auth/vk.com?destination=X
 * opens it (the latter by way of the service's central host id.region.example, which sets a cookie
 * of its own, then on to X), GET .../api/logout ends it. A web view's GET
 * portal.example/api/me/cookieon sets the session cookie and goes on to the web login page,
 * portal.example/api/login/webview. Home cameras and favourites answer 403 while signed out.
 * For tests, POST /stub/fail (path, code) makes the next request for the path answer that status.
 *
 * Run: java stubs/server/StubServer.java <keystore.p12> <password>
 * Listens on 127.0.0.1:80 (http) and 127.0.0.1:443 (https) with the same handlers, prints READY,
 * stops when stdin closes.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Every request on both listeners goes through handle, which runs route while holding the class
 * lock, so the shared static cams, favourites, comments, sign-in state and failNext map change
 * under one thread at a time, and any RuntimeException thrown while routing becomes an empty 400.
 * Route strips one trailing slash, parses the query and, for POST, the body into repeatable name
 * lists, then first takes a one-shot status from failNext before matching the path. Answers pass
 * through json, whose write turns maps into objects, lists into arrays and every other value into
 * a quoted string, so numbers are sent as strings too. Main calls seed before either listener
 * starts, so the data is in place before READY is printed.
 */
public class StubServer {
    static final String IMG = "http://cams.example/img/";
    static final String LOGIN = "demo", PASSWORD = "demo123", NICK = "Демо", SEX = "m";
    static final String[] PLACES = {"Площадь", "Набережная", "Парк", "Вокзал", "Мост"};
    static final String[][] HOUSES = {{"1", "ул. Садовая, 5"}, {"2", "пр. Мира, 12"}, {"3", "ул. Лесная, 3"}};
    static final String[] HOME_TITLES = {"Подъезд", "Двор", "Парковка"};

    // camera id -> camera fields (public ones first, then home ones)
    static final Map<String, Map<String, Object>> cams = new LinkedHashMap<>();
    static final List<String> publicIds = new ArrayList<>(), homeIds = new ArrayList<>();
    static final List<String> favorites = new ArrayList<>(); // camera ids, in the user's order
    static final Map<String, List<Map<String, Object>>> comments = new HashMap<>(); // oldest first
    static final SimpleDateFormat DATE = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    static boolean signedIn = false;
    static final Map<String, Integer> failNext = new HashMap<>(); // path -> status its next request gets
    static String session = UUID.randomUUID().toString().replace("-", "");

    public static void main(String[] args) throws Exception {
        seed();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(args[0])) {
            ks.load(in, args[1].toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[1].toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", StubServer::handle);
            s.setExecutor(Executors.newCachedThreadPool());
            s.start();
        }
        System.out.println("READY");
        System.out.flush();
        while (System.in.read() != -1) {
        }
        System.exit(0);
    }

    static void seed() {
        long now = System.currentTimeMillis();
        for (int i = 1; i <= 25; i++) {
            String id = String.valueOf(100 + i);
            Map<String, Object> c = cam(id, PLACES[i % PLACES.length] + " " + i, i % 4 == 0 ? "4" : "16", i % 4 == 0 ? "3" : "9");
            c.put("views", String.valueOf(i == 1 ? 12345 : i * 37));
            c.put("place", "Центр");
            c.put("description", "Вид на " + c.get("title"));
            c.put("house", house("0", "city.example"));
            if (i != 5) c.put("moigorod_id", "mg" + id); // camera 105 has none: the app drops it
            publicIds.add(id);
        }
        int n = 1;
        for (int h = 0; h < HOUSES.length; h++) {
            for (int k = 0; k < (h == 2 ? 2 : 3); k++) {
                String id = String.valueOf(200 + n++);
                Map<String, Object> c = cam(id, HOME_TITLES[k] + " " + (k + 1), "16", "9");
                c.put("description", HOUSES[h][1] + ", камера " + (k + 1));
                c.put("house", house(HOUSES[h][0], HOUSES[h][1]));
                homeIds.add(id);
            }
        }
        favorites.add("102");
        favorites.add("201");
        for (int i = 0; i < 23; i++) addComment("101", i % 2 == 0 ? "Иван" : "Мария", i % 2 == 0 ? "m" : "f",
                "Комментарий " + (i + 1), new Date(now - (23 - i) * 3600_000L));
        addComment("103", "Иван", "m", "Хороший вид", new Date(now - 2 * 86400_000L));
        addComment("103", "Мария", "f", "Согласна", new Date(now - 600_000L));
    }

    static Map<String, Object> cam(String id, String title, String x, String y) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("id", id);
        c.put("title", title);
        c.put("ratio", List.of(x, y));
        c.put("image", IMG + "cam" + id + ".png");
        c.put("image_medium", IMG + "cam" + id + ".png");
        c.put("image_small", IMG + "cam" + id + ".png");
        c.put("hls", "http://cams.example/hls/" + id + ".m3u8");
        c.put("status", "publish");
        cams.put(id, c);
        return c;
    }

    static Map<String, Object> house(String id, String addr) {
        Map<String, Object> h = new LinkedHashMap<>();
        h.put("id", id);
        h.put("addr", addr);
        return h;
    }

    static void addComment(String cam, String nick, String sex, String text, Date date) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("nickname", nick);
        c.put("sex", sex);
        c.put("avatar", IMG + "user_" + nick.hashCode() + ".png");
        c.put("text", text);
        synchronized (DATE) {
            c.put("date_create", DATE.format(date));
        }
        comments.computeIfAbsent(cam, k -> new ArrayList<>()).add(c);
    }

    // A camera as the app reads it, with the fields that depend on the current state.
    static Map<String, Object> view(String id) {
        Map<String, Object> c = new LinkedHashMap<>(cams.get(id));
        c.put("is_favorit", String.valueOf(signedIn && favorites.contains(id)));
        c.put("comment_count", String.valueOf(comments.getOrDefault(id, List.of()).size()));
        return c;
    }

    static List<Object> favoriteList() {
        List<Object> out = new ArrayList<>();
        for (int i = 0; i < favorites.size(); i++) {
            Map<String, Object> c = view(favorites.get(i));
            c.put("order", String.valueOf(i + 1));
            out.add(c);
        }
        return out;
    }

    static <T> List<T> page(List<T> all, Map<String, List<String>> q) {
        int offset = Math.min(Integer.parseInt(one(q, "offset", "0")), all.size());
        int limit = Integer.parseInt(one(q, "limit", String.valueOf(all.size())));
        return new ArrayList<>(all.subList(offset, Math.min(all.size(), offset + limit)));
    }

    static Map<String, Object> user() {
        Map<String, Object> u = new LinkedHashMap<>();
        u.put("is_user_logged_in", String.valueOf(signedIn));
        if (signedIn) {
            u.put("login", LOGIN);
            u.put("nickname", NICK);
            u.put("avatar", IMG + "avatar.png");
            u.put("sex", SEX);
            u.put("default_city", "city.example");
        }
        return u;
    }

    static void handle(HttpExchange ex) throws IOException {
        try {
            synchronized (StubServer.class) {
                route(ex);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 400, null, null);
        } finally {
            ex.close();
        }
    }

    static void route(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
        boolean post = ex.getRequestMethod().equals("POST");
        Map<String, List<String>> q = form(ex.getRequestURI().getRawQuery());
        Map<String, List<String>> f = post ? form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)) : q;
        Integer failure = failNext.remove(path);
        if (failure != null) {
            send(ex, failure, null, null);
            return;
        }

        if (path.equals("/api/me")) {
            json(ex, 200, user());
        } else if (path.equals("/api/me/cookieon") && "portal.example".equals(ex.getRequestHeaders().getFirst("Host"))) {
            // Only the app's web view opens the portal's cookieon: set the cookie, go on to the web login.
            setCookie(ex);
            redirect(ex, "http://portal.example/api/login/webview");
        } else if (path.equals("/api/login/webview")) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body>Вход</body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/me/cookieon") || path.equals("/rest/me/cookieon")) {
            setCookie(ex);
            json(ex, 200, user());
        } else if (path.equals("/api/me/login") && post) {
            Map<String, Object> r = new LinkedHashMap<>();
            if (LOGIN.equals(one(f, "login", null)) && PASSWORD.equals(one(f, "password", null))) {
                signIn(ex);
                r.put("success", "true");
            } else {
                r.put("success", "false");
                r.put("error", "Неверный логин или пароль");
            }
            json(ex, 200, r);
        } else if (path.equals("/api/logout")) {
            signedIn = false;
            json(ex, 200, Map.of("success", "true"));
        } else if (path.equals("/auth/vk.com")) {
            String dest = one(q, "destination", null);
            if (dest == null) {
                send(ex, 400, null, null);
                return;
            }
            signIn(ex);
            redirect(ex, "http://id.region.example/sso?destination=" + URLEncoder.encode(dest, StandardCharsets.UTF_8));
        } else if (path.equals("/sso")) {
            // The sign-in service's central host keeps a cookie of its own, then sends the browser on.
            ex.getResponseHeaders().add("Set-Cookie", "SSO=" + session + "; Path=/");
            redirect(ex, one(q, "destination", "/"));
        } else if (path.equals("/api/camera/public")) {
            List<Object> out = new ArrayList<>();
            for (String id : page(publicIds, q)) out.add(view(id));
            json(ex, 200, out);
        } else if (path.equals("/api/camera/home")) {
            if (!signedIn) { send(ex, 403, null, null); return; }
            List<Object> out = new ArrayList<>();
            for (String id : page(homeIds, q)) out.add(view(id));
            json(ex, 200, out);
        } else if (path.startsWith("/api/camera/all/")) {
            String id = path.substring("/api/camera/all/".length());
            if (!cams.containsKey(id)) send(ex, 404, null, null);
            else if (homeIds.contains(id) && !signedIn) send(ex, 403, null, null);
            else json(ex, 200, view(id));
        } else if (path.startsWith("/api/get_house_cams/")) {
            if (!signedIn) { send(ex, 403, null, null); return; }
            String house = path.substring("/api/get_house_cams/".length());
            List<Object> out = new ArrayList<>();
            for (String id : homeIds) {
                if (((Map<?, ?>) cams.get(id).get("house")).get("id").equals(house)) out.add(view(id));
            }
            json(ex, 200, out);
        } else if (path.equals("/api/favorit")) {
            if (!signedIn) { send(ex, 403, null, null); return; }
            if (!post) {
                json(ex, 200, page(favoriteList(), q));
            } else if (f.containsKey("newOrder[]")) {
                List<String> order = new ArrayList<>();
                for (String id : f.get("newOrder[]")) if (favorites.contains(id) && !order.contains(id)) order.add(id);
                for (String id : favorites) if (!order.contains(id)) order.add(id);
                favorites.clear();
                favorites.addAll(order);
                json(ex, 200, favoriteList());
            } else {
                String id = one(f, "stream", "");
                boolean known = cams.containsKey(id);
                if (known && !favorites.remove(id)) favorites.add(id);
                json(ex, 200, Map.of("status", String.valueOf(known)));
            }
        } else if (path.startsWith("/rest/get_comments/")) {
            String[] p = path.substring("/rest/get_comments/".length()).split("/");
            List<Map<String, Object>> all = new ArrayList<>(comments.getOrDefault(p[0], List.of()));
            Collections.reverse(all); // newest first
            int offset = Math.min(p.length > 1 ? Integer.parseInt(p[1]) : 0, all.size());
            json(ex, 200, new ArrayList<Object>(all.subList(offset, Math.min(all.size(), offset + 10))));
        } else if (path.equals("/rest/add_comment") && post) {
            String id = one(f, "stream", ""), text = one(f, "text", "").trim();
            boolean ok = cams.containsKey(id) && !text.isEmpty();
            if (ok) addComment(id, NICK, SEX, text, new Date());
            json(ex, 200, Map.of("success", String.valueOf(ok)));
        } else if (path.equals("/stub/fail") && post) {
            // For tests: the next request for the path gets the status, as from a failing server.
            failNext.put(one(f, "path", ""), Integer.valueOf(one(f, "code", "500")));
            json(ex, 200, Map.of());
        } else if (path.startsWith("/img/") && path.endsWith(".png")) {
            send(ex, 200, "image/png", png(path));
        } else {
            send(ex, 404, null, null);
        }
    }

    static void signIn(HttpExchange ex) {
        signedIn = true;
        session = UUID.randomUUID().toString().replace("-", "");
        setCookie(ex);
    }

    static void setCookie(HttpExchange ex) {
        ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + session + "; Path=/");
    }

    // A small solid-colour PNG, its colour taken from the path.
    static byte[] png(String path) throws IOException {
        BufferedImage img = new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xff) / 255f, 0.5f, 0.8f);
        for (int x = 0; x < 32; x++) for (int y = 0; y < 18; y++) img.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // Query string or form body: name -> values in order (a name may repeat, as newOrder[] does).
    static Map<String, List<String>> form(String s) {
        Map<String, List<String>> m = new HashMap<>();
        if (s == null || s.isEmpty()) return m;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            m.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
        }
        return m;
    }

    static String one(Map<String, List<String>> m, String k, String def) {
        return m.containsKey(k) ? m.get(k).get(0) : def;
    }

    static void json(HttpExchange ex, int code, Object o) throws IOException {
        StringBuilder sb = new StringBuilder();
        write(sb, o);
        send(ex, code, "application/json; charset=utf-8", sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    static void write(StringBuilder sb, Object o) {
        if (o instanceof Map) {
            sb.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) sb.append(',');
                first = false;
                write(sb, String.valueOf(e.getKey()));
                sb.append(':');
                write(sb, e.getValue());
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            for (int i = 0; i < ((List<?>) o).size(); i++) {
                if (i > 0) sb.append(',');
                write(sb, ((List<?>) o).get(i));
            }
            sb.append(']');
        } else {
            sb.append('"');
            for (char ch : String.valueOf(o).toCharArray()) {
                if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
                else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                else sb.append(ch);
            }
            sb.append('"');
        }
    }

    static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, null, null);
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
