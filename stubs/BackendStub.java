/*
 * Serves HTTP on the loopback address. start wraps one BackendStub in a handler that sleeps in 10
 * ms steps while hold is set, then passes each request to handle, which routes it by path; any
 * exception becomes a 500 reply carrying the exception text. Every request reloads
 * settings.properties with ${base} replaced by the request's Host header, and rereads
 * catalogue.txt through rows, so edits there take effect without a restart. Member points are
 * loaded from members.txt once, when the object is built, and after that they live only in memory,
 * along with the once-only awards and the per-app_uid device maps. award pays the point.<kind>
 * amount once per member, kind and tag, and returns an empty string when it pays nothing. Replies
 * are built as nested maps and lists, turned into text by toJson, and written by send with a fixed
 * Content-Length.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 앱 백엔드 API 대역 서버 (stand-in).
 *
 * Stands in for the app's backend API (ServerConfig.serverUrl + /API6.0/*.php), a server that
 * can't be had here. It listens on 127.0.0.1 only and answers the requests the app sends with the
 * fields the app's parsers read, computed from the request and from the data files in its data
 * directory (settings.properties, catalogue.txt, members.txt, app_script.js, img/*.png).
 * What it records (devices, push agreement, receipts, points) stays in memory; crash reports from
 * app_debug.php are also appended to run/crash.log beside the data directory (gitignored).
 * "expire" is always "Y": the service-expiry check stays in force, this stand-in grants nothing.
 *
 * Run:   java stubs/BackendStub.java 8765 [stubs/data]   then the app with -Dbyapps.server=http://127.0.0.1:8765
 * Tests: HttpServer s = BackendStub.start(0, Paths.get("stubs/data")); int port = s.getAddress().getPort(); ... s.stop(0);
 * Java 8 syntax on purpose, so tests can compile it.
 */
public class BackendStub {
    /** While true, requests wait as on a slow network (tests: the app draws its first screen before answers come). */
    public static volatile boolean hold;
    /** Every request seen, as "path {params}", in arrival order. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    private final Path data;
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>(); // app_uid → recorded values
    private final Map<String, Integer> points = new ConcurrentHashMap<String, Integer>();                        // mem_id → points
    private final Set<String> awarded = Collections.synchronizedSet(new HashSet<String>());                    // "mem|kind|tag" given once
    private final List<String> crashes = Collections.synchronizedList(new ArrayList<String>());               // last crash reports

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("BackendStub on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /** Starts the stand-in on 127.0.0.1 (port 0 = any free port); read the port from the returned server. */
    public static HttpServer start(int port, Path dataDir) throws IOException {
        final BackendStub stub = new BackendStub(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    while (hold) Thread.sleep(10);
                    stub.handle(ex);
                } catch (Exception e) {
                    stub.send(ex, 500, "text/plain", String.valueOf(e));
                }
            }
        });
        server.start();
        return server;
    }

    private BackendStub(Path dataDir) throws IOException {
        data = dataDir;
        for (String[] m : rows("members.txt")) points.put(m[0], toInt(m[1]));
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = params(ex);
        calls.add(path + " " + p);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        Properties set = settings(base);
        String uid = get(p, "app_uid"), mem = get(p, "mem_id"), op = get(p, "op"), appOp = get(p, "app_op");
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        Map<String, String> device = device(uid);

        if (path.matches("/API6\\.0/app_script(\\.ALPHA|\\.DEV)?\\.php")) {
            device.put("script_at", today);
            send(ex, 200, "application/javascript", read("app_script.js"));
        } else if (path.matches("/img/[a-z0-9_]+\\.png") && Files.exists(data.resolve(path.substring(1)))) {
            send(ex, 200, "image/png", Files.readAllBytes(data.resolve(path.substring(1))));
        } else if (path.matches("/|/shop/(index|product)\\.html|/exec/front/Member/logout/")) {
            // 쇼핑몰 홈; 로그아웃 페이지는 로그인 쿠키(login.login_cookie)를 만료시킨다
            if (path.startsWith("/exec/") || p.containsKey("logout")) loginCookies(ex, set, true);
            shop(ex, base, get(p, "no"));
        } else if (path.equals("/API6.0/app_log.php")) {
            keep(device, p, "device_id", "mem_id", "push_agree", "app_ver", "app_gaid");
            Map<String, Object> r = obj();
            for (String k : new TreeSet<String>(set.stringPropertyNames())) if (k.indexOf('.') < 0) r.put(k, set.getProperty(k));
            String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(Files.getLastModifiedTime(data.resolve("settings.properties")).toMillis()));
            r.put("code", "1");
            r.put("update", stamp.equals(get(p, "update")) ? "" : stamp); // 설정이 바뀐 경우에만 새 값
            r.put("point", "" + point(mem));
            r.put("expire", "Y"); // 서비스 만료 검사는 그대로 둔다
            json(ex, result(r));
        } else if (path.equals("/API6.0/push_token.php")) {
            keep(device, p, "device_id");
            send(ex, 200, "text/plain", "ok");
        } else if (path.equals("/API6.0/push_state.php")) {
            String key = op.equals("") ? "push" : op;
            device.put("push_" + key, get(p, "push_agree"));
            keep(device, p, "device_id", "mem_id");
            String label = set.getProperty("pushop." + key, key);
            String msg = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " " + label
                    + (get(p, "push_agree").equals("1") ? " 수신에 동의하셨습니다." : " 수신을 거부하셨습니다.");
            send(ex, 200, "text/plain", URLEncoder.encode(msg, "UTF-8"));
        } else if (path.equals("/API6.0/push_checker.php")) {
            if (appOp.equals("rvc") || appOp.equals("retarget_push")) { // 수신 기록
                device.put(appOp, appOp.equals("rvc") ? get(p, "msg_type") + ":" + get(p, "msg_idx") : get(p, "send_no"));
                send(ex, 200, "text/plain", "ok");
            } else if (appOp.equals("retarget_click")) {
                device.put("retarget_click", get(p, "retarget_url"));
                json(ex, obj("point", "" + point(mem), "msg", award(set, mem, "retarget_click", today)));
            } else { // 푸시 열람
                device.put("push_open", get(p, "msg_idx"));
                String msg = get(p, "msg_idx").equals("") ? "" : award(set, mem, "push_open", get(p, "msg_idx"));
                json(ex, result(obj("code", get(p, "msg_idx").equals("") ? "0" : "1", "point", "" + point(mem), "msg", msg, "msg_pop", "0")));
            }
        } else if (path.equals("/API6.0/app_landing.php")) {
            json(ex, landing(set, base, toInt(get(p, "next"))));
        } else if (path.equals("/API6.0/app_retarget_check_new.php")) {
            if (op.equals("fetch")) json(ex, retarget(set, device, toInt(get(p, "send_no")), get(p, "send_code")));
            else if (appOp.equals("mai_click")) json(ex, obj("point", "" + point(mem), "msg", award(set, mem, "mai_click", get(p, "retarget_idx"))));
            else json(ex, obj("result", 0, "next_retarget_time", 0, "message", "unknown op: " + op + appOp));
        } else if (path.equals("/API6.0/check_app_point.php")) {
            String msg;
            if (!points.containsKey(mem)) msg = "회원 정보를 찾을 수 없습니다.";
            else if (op.equals("attend")) {
                msg = award(set, mem, "attend", today);
                msg = msg.equals("") ? "오늘은 이미 출석체크를 하셨습니다." : "출석체크 완료! " + msg;
            } else if (op.equals("custom")) {
                int n = toInt(get(p, "ridx"));
                if (n > 0) add(mem, n);
                msg = n > 0 ? n + " 포인트가 적립되었습니다." : "적립할 포인트가 없습니다.";
            } else {
                msg = award(set, mem, "reward", op);
                if (msg.equals("")) msg = "이미 적립된 이벤트입니다.";
            }
            json(ex, obj("point", "" + point(mem), "msg", msg, "msg_pop", "0"));
        } else if (path.equals("/API6.0/login_cert_self.php")) {
            boolean known = points.containsKey(mem); // app_op cert / auto_cert
            String msg = known ? award(set, mem, "login", today) : "등록되지 않은 회원입니다.";
            Map<String, Object> r = obj("code", known ? "1" : "0", "app_point", "" + point(mem), "msg", msg, "msg_pop", "0");
            if (known) {
                device.put("mem_id", mem);
                for (String k : set.stringPropertyNames()) if (k.startsWith("login.")) r.put(k.substring(6), set.getProperty(k));
            }
            json(ex, result(r));
        } else if (path.equals("/API6.0/app_common_stat.php")) {
            device.put("stat", get(p, "stat_data"));
            json(ex, result(obj("code", get(p, "stat_data").equals("") ? "0" : "1", "msg", "")));
        } else if (path.equals("/API6.0/register_tester.php")) {
            boolean again = "Y".equals(device.put("tester", "Y"));
            keep(device, p, "device_id");
            json(ex, result(uid.equals("") ? obj("code", "0", "msg", "기기 정보가 없습니다.")
                    : obj("code", "1", "msg", again ? "이미 테스터로 등록된 기기입니다." : "테스터로 등록되었습니다.")));
        } else if (path.equals("/API6.0/app_debug.php")) {
            String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + uid + "] " + get(p, "crash") + "\n";
            crashes.add(line);
            if (crashes.size() > 20) crashes.remove(0);
            Path run = data.toAbsolutePath().getParent().resolve("run");
            Files.createDirectories(run);
            Files.write(run.resolve("crash.log"), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            send(ex, 200, "text/plain", "ok");
        } else if ((path.equals("/API6.0/app_popup.php") || path.equals("/API6.0/app_finish_popup.php")) && op.equals("click_pop")) {
            device.put("click_pop", path.substring(8) + ":" + get(p, "idx"));
            send(ex, 200, "text/plain", "ok");
        } else if (path.equals("/API6.0/app_popup.php") || path.equals("/API6.0/app_finish_popup.php")) {
            String pre = path.contains("finish") ? "epop_" : "spop_";
            send(ex, 200, "text/html", html(set.getProperty("page." + path.substring(8, path.length() - 4)),
                    "<a href=\"" + set.getProperty(pre + "url") + "\"><img src=\"" + set.getProperty(pre + "img") + "\" width=\"100%\"></a>"));
        } else if (path.equals("/API6.0/check_banner_point.php")) {
            String msg = points.containsKey(mem) ? award(set, mem, "banner", get(p, "rid")) : "회원 정보를 찾을 수 없습니다.";
            send(ex, 200, "text/html", html(set.getProperty("page.check_banner_point"),
                    (msg.equals("") ? "이미 적립된 배너입니다." : msg) + "<br>" + point(mem) + " P"));
        } else if (path.matches("/API6\\.0/(news_feed|push_feed|app_coupon|reward_list|viewed_items|app_retarget_cart|app_feedback)\\.php")) {
            String name = path.substring(8, path.length() - 4);
            send(ex, 200, "text/html", html(name, set.getProperty("page." + name, "")
                    + (get(p, "pidx").equals("") ? "" : "<br>pidx " + get(p, "pidx"))));
        } else if (path.equals("/member/login.html")) {
            login(ex, set, get(p, "member_id"), get(p, "member_passwd"), p.containsKey("auto"));
        } else {
            send(ex, 404, "text/plain", "not found: " + path);
        }
    }

    /** app_landing.php: header keys from landing.*, banners on page 1, products paged by "next" ("0" = no more). */
    private Map<String, Object> landing(Properties set, String base, int page) throws IOException {
        Map<String, Object> r = obj();
        for (String k : set.stringPropertyNames()) if (k.startsWith("landing.") && !k.equals("landing.page_size")) r.put(k.substring(8), set.getProperty(k));
        List<Object> banners = new ArrayList<Object>(), products = new ArrayList<Object>();
        for (String[] c : rows("catalogue.txt")) {
            if (c[0].equals("banner")) banners.add(obj("img", base + "/img/" + c[1] + ".png", "link", c[2].replace("${base}", base)));
            if (c[0].equals("product")) products.add(obj("title", c[2], "price", c[3], "img", base + "/img/" + c[4] + ".png",
                    "link", base + "/shop/product.html?no=" + c[1]));
        }
        int size = Math.max(1, toInt(set.getProperty("landing.page_size", "10")));
        page = Math.max(1, page);
        int from = Math.min((page - 1) * size, products.size()), to = Math.min(from + size, products.size());
        r.put("banner", page == 1 ? banners : new ArrayList<Object>());
        r.put("products", new ArrayList<Object>(products.subList(from, to)));
        r.put("next", to < products.size() ? "" + (page + 1) : "0");
        return r;
    }

    /** app_retarget_check_new.php op=fetch: 1 with the step's message, 2 when the device refused retarget pushes, else 0. */
    private Map<String, Object> retarget(Properties set, Map<String, String> device, int sendNo, String sendCode) throws IOException {
        boolean known = false;
        for (String[] c : rows("catalogue.txt")) if (c[0].equals("product") && c[1].equals(sendCode)) known = true;
        String msg = set.getProperty("retarget.msg." + sendNo);
        if (!known || msg == null) return obj("result", 0, "next_retarget_time", 0, "message", !known ? "unknown send_code: " + sendCode : "no step " + sendNo);
        if ("0".equals(device.get("push_retarget"))) return obj("result", 2, "next_retarget_time", 0, "message", "retarget push refused");
        device.put("retarget_sent", sendNo + ":" + sendCode);
        return obj("result", 1, "retarget_msg", msg, "next_retarget_time", toInt(set.getProperty("retarget.next." + sendNo, "0")));
    }

    /**
     * The shop's login page (LoginActivity opens it): a member id and password form. A member of members.txt gets
     * the shop's login cookies (login.login_cookie) and the page sends byapps://loginCert?id, or
     * byapps://autoLoginCert?{mid,pw,tid} with 자동 로그인 checked; anyone else gets the form again.
     */
    private void login(HttpExchange ex, Properties set, String id, String pw, boolean auto) throws IOException {
        for (String[] m : rows("members.txt")) {
            if (id.equals("") || !m[0].equals(id) || m.length < 3 || !m[2].equals(pw)) continue;
            loginCookies(ex, set, false);
            String go = auto ? "autoLoginCert?" + URLEncoder.encode(toJson(obj("mid", id, "pw", pw, "tid", "1")), "UTF-8") : "loginCert?" + id;
            send(ex, 200, "text/html", html("로그인", "<script>location.href='byapps://" + go + "';</script>"));
            return;
        }
        send(ex, 200, "text/html", html("로그인", (id.equals("") ? "" : "<p>아이디 또는 비밀번호가 맞지 않습니다.</p>")
                + "<form method=\"post\">아이디 <input name=\"member_id\"><br>비밀번호 <input name=\"member_passwd\" type=\"password\"><br>"
                + "<label><input type=\"checkbox\" name=\"auto\"> 자동 로그인</label><br><button>로그인</button></form>"));
    }

    /** Sets the shop's login cookies (login.login_cookie, "name" or "name=value"), or expires them. */
    private static void loginCookies(HttpExchange ex, Properties set, boolean expire) {
        for (String c : set.getProperty("login.login_cookie").split("\\|")) {
            ex.getResponseHeaders().add("Set-Cookie", (expire ? c.split("=")[0] + "=; Max-Age=0" : c.contains("=") ? c : c + "=1") + "; path=/");
        }
    }

    /** Shop pages the home URL and product links point at. */
    private void shop(HttpExchange ex, String base, String no) throws IOException {
        StringBuilder b = new StringBuilder();
        for (String[] c : rows("catalogue.txt")) {
            if (!c[0].equals("product") || (!no.equals("") && !no.equals(c[1]))) continue;
            b.append("<p><a href=\"").append(base).append("/shop/product.html?no=").append(c[1]).append("\"><img src=\"").append(base)
                    .append("/img/").append(c[4]).append(".png\" width=\"120\"><br>").append(c[2]).append(" ").append(c[3]).append("</a></p>");
        }
        if (b.length() == 0) send(ex, 404, "text/plain", "no product " + no);
        else send(ex, 200, "text/html", html(no.equals("") ? "shop" : no, b.toString()));
    }

    private String award(Properties set, String mem, String kind, String tag) {
        int n = toInt(set.getProperty("point." + kind, "0"));
        if (!points.containsKey(mem) || n <= 0 || !awarded.add(mem + "|" + kind + "|" + tag)) return "";
        add(mem, n);
        return n + " 포인트가 적립되었습니다.";
    }

    private void add(String mem, int n) {
        synchronized (points) {
            points.put(mem, point(mem) + n);
        }
    }

    private int point(String mem) {
        Integer n = points.get(mem);
        return n == null ? 0 : n;
    }

    private Map<String, String> device(String uid) {
        Map<String, String> d = devices.get(uid);
        if (d == null) {
            devices.putIfAbsent(uid, new ConcurrentHashMap<String, String>());
            d = devices.get(uid);
        }
        return d;
    }

    private static void keep(Map<String, String> device, Map<String, String> p, String... keys) {
        for (String k : keys) if (p.containsKey(k)) device.put(k, p.get(k));
    }

    private Properties settings(String base) throws IOException {
        Properties set = new Properties();
        set.load(new StringReader(read("settings.properties").replace("${base}", base)));
        return set;
    }

    /** Data lines split by "|", without comments and blank lines. */
    private List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : read(file).split("\n")) {
            if (line.trim().equals("") || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            for (int i = 0; i < f.length; i++) f[i] = f[i].trim();
            rows.add(f);
        }
        return rows;
    }

    private String read(String file) throws IOException {
        return new String(Files.readAllBytes(data.resolve(file)), StandardCharsets.UTF_8);
    }

    /** Query string and form body (application/x-www-form-urlencoded, UTF-8) together. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) body.write(buf, 0, n);
        String q = ex.getRequestURI().getRawQuery();
        Map<String, String> p = new LinkedHashMap<String, String>();
        for (String kv : ((q == null ? "" : q) + "&" + body.toString("UTF-8")).split("&")) {
            if (kv.equals("")) continue;
            int i = kv.indexOf('=');
            p.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
        }
        return p;
    }

    private static String get(Map<String, String> p, String key) {
        return p.containsKey(key) ? p.get(key) : "";
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> result(Map<String, Object> row) {
        return obj("result", Collections.singletonList(row));
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + title + "</title></head><body><h3>" + title + "</h3>" + body + "</body></html>";
    }

    /** Map → object, List → array, Number → number, anything else → string. */
    private static String toJson(Object o) {
        StringBuilder b = new StringBuilder();
        if (o instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) b.append(b.length() == 0 ? "{" : ",").append(toJson(e.getKey())).append(":").append(toJson(e.getValue()));
            return b.length() == 0 ? "{}" : b.append("}").toString();
        }
        if (o instanceof List) {
            for (Object v : (List<?>) o) b.append(b.length() == 0 ? "[" : ",").append(toJson(v));
            return b.length() == 0 ? "[]" : b.append("]").toString();
        }
        if (o instanceof Number) return o.toString();
        for (char c : String.valueOf(o).toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return "\"" + b + "\"";
    }

    private void json(HttpExchange ex, Map<String, Object> body) throws IOException {
        send(ex, 200, "application/json", toJson(body));
    }

    private void send(HttpExchange ex, int status, String type, Object body) throws IOException {
        byte[] bytes = body instanceof byte[] ? (byte[]) body : String.valueOf(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type.startsWith("image/") ? type : type + "; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
