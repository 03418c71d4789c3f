/*
 * Each exchange runs on a daemon pool thread through handle. It reads the whole body and parses it
 * as a JSON object unless the content type is multipart, then takes the token and device_no
 * headers, with device_no falling back to the body. A /lookup call goes to lookup; an /api path
 * marked by failNext gets an HTTP 500; other /api paths go to api; everything else goes to file.
 * api and file run under the server's lock, as do the synchronized test hooks, so the in-memory
 * maps change one request at a time. api answers the public calls first and the rest only for a
 * token that maps to a live user, else errorCode 1002. An unknown path gives 1404, and any
 * exception a 1500 envelope with HTTP 200.
 */
package stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the app's backend: the HTTPS API behind Config.url (every /api/... call of the
 * client, answered as {errorCode, msg, data} with HTTP 200), the address lookup behind
 * Config.searchUrl, and the few pages and files the app loads from the base url. State lives in
 * memory (accounts, tokens, devices, e-mail outbox, node catalogue, exclusive nodes, orders,
 * referral income, withdrawals, ads); the catalogue, plans and ads come from seed.json. Billing is
 * not rebuilt: orders stay unpaid and no recharge card is valid until test code calls markPaid or
 * addCard. The certificate in server.p12 is issued by the CA shipped as src/main/assets/ca.cer.
 */
public class ApiServer {

    static class User {
        int id, cls, eCls, eNodeNum, status = 1, bought, warning, verified, parent;
        String email, pw, reset, name, invite, brand = "", device = "", headimg = "";
        String clsName = "", eClsName = "", verifyToken = "";
        boolean tourist, welfare = true;
        double money;
        long clsExpire, eClsExpire, banExpire, reg;
    }

    static class Req {
        String path, query = "", token, device;
        JSONObject body = new JSONObject();
        byte[] raw;
        HttpExchange ex;
        User user;

        String h(String name) { return ex.getRequestHeaders().getFirst(name); }
        String s(String k) { String v = body.getString(k); return v == null ? "" : v.trim(); }
    }

    static final SecureRandom RND = new SecureRandom();

    HttpsServer http;
    ExecutorService pool;
    String base;
    final JSONObject seed, config, earn, pay;
    final Map<Integer, User> users = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>(), devices = new HashMap<>();
    final Map<String, String[]> codes = new HashMap<>();
    final List<JSONObject> outbox = new ArrayList<>(), events = new ArrayList<>(), incomes = new ArrayList<>(),
            buys = new ArrayList<>(), withdrawals = new ArrayList<>();
    final Map<Integer, JSONObject> countries = new LinkedHashMap<>(), nodes = new LinkedHashMap<>(),
            exNodes = new LinkedHashMap<>(), adStats = new HashMap<>();
    final Map<Integer, Long> changed = new HashMap<>(), deletedNodes = new HashMap<>(), deletedCountries = new HashMap<>();
    final Map<Integer, Integer> exOwner = new HashMap<>();
    final Map<Integer, String> exBound = new HashMap<>();
    final Map<String, JSONObject> plans = new LinkedHashMap<>(), orders = new LinkedHashMap<>(), cards = new HashMap<>();
    final Map<String, byte[]> uploads = new HashMap<>();
    long catalogueTs = now();
    int seq, lastUserId;
    String lookupTarget, lookupExit, lookupFrom, failNext;

    ApiServer(JSONObject seed) {
        this.seed = seed;
        config = seed.getJSONObject("config");
        earn = seed.getJSONObject("earn");
        pay = seed.getJSONObject("pay");
        for (Object o : seed.getJSONArray("countries")) putCountry((JSONObject) o);
        for (Object o : seed.getJSONArray("nodes")) putNode((JSONObject) o);
        for (Object g : seed.getJSONArray("exclusive"))
            for (Object n : ((JSONObject) g).getJSONArray("nodes")) exNodes.put(((JSONObject) n).getIntValue("id"), (JSONObject) n);
        for (Object o : seed.getJSONArray("plans")) plans.put(((JSONObject) o).getString("id"), (JSONObject) o);
    }

    // ---------------------------------------------------------------- start, stop, addresses

    public static ApiServer start(int port, Path seedFile) throws Exception {
        ApiServer s = new ApiServer(JSON.parseObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8)));
        Path p12 = seedFile.toAbsolutePath().resolveSibling("server.p12");
        if (!Files.exists(p12)) p12 = Paths.get("stubs/server/server.p12");
        char[] pass = "changeit".toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(p12)) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        s.http = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.http.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.http.createContext("/", s::handle);
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.start();
        s.base = "https://127.0.0.1:" + s.http.getAddress().getPort();
        return s;
    }

    public String url() { return base; }

    public String searchUrl() { return base + "/lookup"; }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        ApiServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443,
                Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.json"));
        System.out.println("API server at " + s.url() + "  (lookup: " + s.searchUrl() + ")");
    }

    // ---------------------------------------------------------------- test hooks

    /** Every mail "sent" so far: {to, type: "code"|"reset", code|password, time}. */
    public synchronized List<JSONObject> outbox() { return new ArrayList<>(outbox); }

    /** The latest verification code mailed to this address, or null. */
    public synchronized String latestCode(String email) {
        for (int i = outbox.size() - 1; i >= 0; i--) {
            JSONObject m = outbox.get(i);
            if (m.getString("to").equalsIgnoreCase(email) && "code".equals(m.getString("type"))) return m.getString("code");
        }
        return null;
    }

    /** Pays an unpaid order as its provider would: applies the plan, adds a buy record, pays referral income. */
    public synchronized boolean markPaid(String pid) {
        JSONObject o = orders.get(pid);
        User u = o == null ? null : users.get(o.getIntValue("user"));
        if (u == null || o.getIntValue("status") != 0) return false;
        o.put("status", 1);
        o.put("paid_at", now());
        JSONObject plan = plans.get(o.getString("plan"));
        apply(u, plan);
        buy(u, plan, pid);
        double amount = Double.parseDouble(plan.getString("amount"));
        JSONArray rates = earn.getJSONArray("rates");
        User a = users.get(u.parent);
        for (int level = 1; a != null && level <= rates.size(); level++, a = users.get(a.parent)) {
            double get = Math.round(amount * rates.getDoubleValue(level - 1) * 100) / 100.0;
            a.money += get;
            JSONObject r = new JSONObject();
            r.put("user", a.id); r.put("from", u.id); r.put("level", level); r.put("type", "buy");
            r.put("ref_get", get); r.put("datetime", now()); r.put("user_name", u.name);
            incomes.add(r);
        }
        return true;
    }

    /** Adds a recharge card that grants the seed plan planId once. */
    public synchronized void addCard(String code, String planId) {
        if (!plans.containsKey(planId)) throw new IllegalArgumentException("no plan " + planId);
        JSONObject c = new JSONObject();
        c.put("plan", planId);
        cards.put(code, c);
    }

    /** Lets time pass on the user's plans: each ends within secondsLeft (negative = already ended); never lengthens one. */
    public synchronized void shortenPlan(int userId, long secondsLeft) {
        User u = users.get(userId);
        u.clsExpire = Math.min(u.clsExpire, now() + secondsLeft);
        u.eClsExpire = Math.min(u.eClsExpire, now() + secondsLeft);
    }

    /** status 1 normal, -1 banned for good, 2 banned until banExpire (unix s). */
    public synchronized void setBan(int userId, int status, long banExpire) {
        users.get(userId).status = status;
        users.get(userId).banExpire = banExpire;
    }

    public synchronized void setWarning(int userId, int warning) { users.get(userId).warning = warning; }

    public synchronized void setVerifyToken(int userId, String verifyToken) { users.get(userId).verifyToken = verifyToken; }

    /** The lookup answers this base url, or "0" (try again later); null = this server's url(). */
    public synchronized void setLookup(String baseUrlOrZero) { lookupTarget = baseUrlOrZero; lookupExit = null; }

    /** The lookup answers transit "-1" with this emergency page in header exit. */
    public synchronized void setLookupExit(String exitUrl) { lookupExit = exitUrl; }

    /** The base url the last lookup request carried in its transit cookie. */
    public synchronized String lookupFrom() { return lookupFrom; }

    /** The next call of this API path gets HTTP 500, which the app takes as a network error (once). */
    public synchronized void failNext(String path) { failNext = path; }

    synchronized boolean failing(String path) { boolean f = path.equals(failNext); if (f) failNext = null; return f; }

    /** Live popup ads (seed "ads"); changes show in the next /api/adLink. */
    public JSONArray ads() { return seed.getJSONArray("ads"); }

    /** Live E1 settings (version_int, email_verify, addresses ...); changes show in the next /api/baseConfig. */
    public JSONObject config() { return config; }

    /** Live earn settings (withdraw_type, lowest_withdraw, rates, levels); changes show in the next call. */
    public JSONObject earn() { return earn; }

    /** Creates a registered account (no plan); inviteCode may be null. */
    public synchronized int createUser(String email, String passwd, String inviteCode) {
        User u = newUser("");
        u.email = email.toLowerCase(Locale.ROOT);
        u.name = u.email;
        u.pw = hash(passwd);
        u.parent = inviter(inviteCode);
        return u.id;
    }

    /** A new session token for the user, as a log in gives. */
    public synchronized String tokenFor(int userId) { return issue(users.get(userId)); }

    /** user_info as /api/user/getUserInfo answers it, or null. */
    public synchronized JSONObject userInfo(int userId) { User u = users.get(userId); return u == null ? null : info(u); }

    public synchronized Integer userIdByToken(String token) { return tokens.get(token); }

    public synchronized Integer userIdByEmail(String email) { User u = byEmail(email); return u == null ? null : u.id; }

    public synchronized Integer touristOf(String deviceNo) { return devices.get(deviceNo); }

    /** The id of the user who invited this one (0 = none). */
    public synchronized int parentOf(int userId) { return users.get(userId).parent; }

    public synchronized String inviteCode(int userId) { return users.get(userId).invite; }

    /** Order {pid, user, plan, amount, status 0|1, method, created}, or null. */
    public synchronized JSONObject order(String pid) { return orders.get(pid); }

    public synchronized List<JSONObject> orders(int userId) { return mine(new ArrayList<>(orders.values()), userId); }

    public synchronized List<JSONObject> withdrawals(int userId) { return mine(withdrawals, userId); }

    /** Settles a withdrawal: 2 done, 0 refused (with reason; the money goes back). */
    public synchronized void setWithdrawStatus(int id, int status, String reason) {
        for (JSONObject w : withdrawals)
            if (w.getIntValue("id") == id) {
                if (status == 0 && w.getIntValue("status") == 1) users.get(w.getIntValue("user")).money += w.getDoubleValue("money");
                w.put("status", status);
                w.put("reason", reason == null ? "" : reason);
            }
    }

    /** {pop_times, finish_times, click_times, close_times} summed from /api/uploadAdInfo. */
    public synchronized JSONObject adStats(int adId) { return adStats.get(adId); }

    /** Logged events of a kind: "record" (heartbeat), "login" (saveLoginInfo), "page" (/redirect/...), "auth" (userAuth/notify). */
    public synchronized List<JSONObject> events(String kind) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject e : events) if (kind.equals(e.getString("kind"))) r.add(e);
        return r;
    }

    /** Adds or replaces a catalogue node (NODE shape); modifyNodeData reports it. */
    public synchronized void putNode(JSONObject node) {
        int id = node.getIntValue("id");
        nodes.put(id, node);
        deletedNodes.remove(id);
        changed.put(id, bump());
    }

    public synchronized void removeNode(int id) {
        if (nodes.remove(id) != null) deletedNodes.put(id, bump());
    }

    // ---------------------------------------------------------------- HTTP plumbing

    void handle(HttpExchange ex) throws IOException {
        try {
            Req q = new Req();
            q.ex = ex;
            q.path = ex.getRequestURI().getPath();
            if (ex.getRequestURI().getRawQuery() != null) q.query = ex.getRequestURI().getRawQuery();
            q.raw = ex.getRequestBody().readAllBytes();
            String ct = q.h("Content-Type");
            if (ct == null || !ct.startsWith("multipart/")) {
                String text = new String(q.raw, StandardCharsets.UTF_8).trim();
                if (text.startsWith("{")) q.body = JSON.parseObject(text);
            }
            q.token = q.h("token");
            q.device = q.h("device_no");
            if (q.device == null || q.device.isEmpty()) q.device = q.s("device_no");
            if (q.path.equals("/lookup")) {
                lookup(ex);
            } else if (q.path.startsWith("/api/") && failing(q.path)) {
                send(ex, 500, "text/plain", "down".getBytes(StandardCharsets.UTF_8));
            } else if (q.path.startsWith("/api/")) {
                JSONObject r;
                synchronized (this) {
                    q.user = q.token == null ? null : users.get(tokens.get(q.token));
                    r = api(q);
                }
                send(ex, 200, "application/json;charset=utf-8", JSON.toJSONString(r, SerializerFeature.WriteMapNullValue).getBytes(StandardCharsets.UTF_8));
            } else {
                String[] type = {"text/html;charset=utf-8"};
                byte[] b;
                synchronized (this) {
                    b = file(q, type);
                }
                if (b == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                else send(ex, 200, type[0], b);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 200, "application/json", "{\"errorCode\":1500,\"msg\":\"server error\",\"data\":null}".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] b) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, b.length == 0 ? -1 : b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** GET searchUrl: cookie transit=b64(current base) in; headers transit and exit out. */
    void lookup(HttpExchange ex) throws IOException {
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        synchronized (this) {
            if (cookie != null)
                for (String c : cookie.split(";"))
                    if (c.trim().startsWith("transit=")) {
                        try {
                            lookupFrom = new String(Base64.getMimeDecoder().decode(c.trim().substring(8)), StandardCharsets.UTF_8);
                        } catch (IllegalArgumentException e) {
                            lookupFrom = null;
                        }
                    }
            if (lookupExit != null) {
                ex.getResponseHeaders().set("transit", "-1");
                ex.getResponseHeaders().set("exit", b64(lookupExit));
            } else {
                ex.getResponseHeaders().set("transit", "0".equals(lookupTarget) ? "0" : b64(lookupTarget == null ? base : lookupTarget));
            }
        }
        send(ex, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
    }

    /** Pages, pictures, uploads and the update file; null = 404. */
    byte[] file(Req q, String[] type) throws IOException, WriterException {
        String p = q.path;
        if (uploads.containsKey(p)) {
            type[0] = "image/jpeg";
            return uploads.get(p);
        }
        if (p.equals("/wap/pay.html")) {
            JSONObject o = orders.get(param(q.query, "pid"));
            return page(o == null ? "订单不存在" : "订单 " + o.getString("pid") + "：" + (o.getIntValue("status") == 1 ? "已支付" : "未支付"));
        }
        if (seed.getJSONArray("pages").contains(p)) {
            if (p.startsWith("/redirect/")) event("page", users.get(tokens.get(param(q.query, "token"))), q.device).put("path", p);
            return page(p);
        }
        String[] qr = p.startsWith("/static/qr/") && p.endsWith(".png") ? p.substring(11, p.length() - 4).split("_") : new String[0];
        boolean png = qr.length == 2 && orders.containsKey(qr[0]) && pay.getIntValue(qr[1]) == 1;
        for (Object o : seed.getJSONArray("banners")) png |= p.equals(((JSONObject) o).getString("img"));
        for (Object o : seed.getJSONArray("ads")) png |= p.equals(((JSONObject) o).getString("path"));
        if (png) {
            BufferedImage img = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
            // Banners, ads and QR paths get a 16×16 PNG of one flat colour taken from the path's
            // hash, not a real picture; only a QR path of a known order with an enabled method is
            // replaced by a real QR code below.
            for (int i = 0; i < 256; i++) img.setRGB(i % 16, i / 16, p.hashCode() | 0x404040);
            if (qr.length == 2) { // the order's pay page for that method, a QR code as big as the scan screen shows it (250 dp)
                BitMatrix m = new QRCodeWriter().encode(base + "/wap/pay.html?pid=" + qr[0] + "&method=" + qr[1], BarcodeFormat.QR_CODE, 250, 250);
                img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0 : 0xFFFFFF);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            type[0] = "image/png";
            return out.toByteArray();
        }
        if (p.equals(config.getString("android_addr"))) {
            type[0] = "application/vnd.android.package-archive";
            // The update file is 22 fixed bytes, not a built APK, so it cannot be installed.
            byte[] emptyZip = new byte[22];
            emptyZip[0] = 'P'; emptyZip[1] = 'K'; emptyZip[2] = 5; emptyZip[3] = 6;
            return emptyZip;
        }
        return null;
    }

    /**
     * Every page is a bare HTML document whose title and only paragraph are the given text, such
     * as the request path or an order status line, inserted without HTML escaping.
     */
    static byte[] page(String title) {
        return ("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><p>"
                + title + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- the API

    JSONObject api(Req q) throws Exception {
        User u = q.user;
        switch (q.path) {
            case "/api/baseConfig": {
                JSONObject d = new JSONObject(new LinkedHashMap<>(config));
                for (String k : d.keySet()) if (d.get(k) instanceof String) d.put(k, abs(d.getString(k)));
                return ok(d);
            }
            case "/api/tourist": return tourist(q);
            case "/api/login": return login(q);
            case "/api/register": return register(q);
            case "/api/send": return send(q);
            case "/api/password/forget": {
                User f = byEmail(q.s("email"));
                if (f == null) return err("该邮箱未注册");
                String np = randomText(10, "abcdefghijkmnpqrstuvwxyz23456789");
                f.reset = hash(np);
                // The new password is only recorded in the outbox; no mail leaves this server, and
                // tests read it back through outbox().
                mail(f.email, "reset", "password", np);
                return ok(null);
            }
            case "/api/logout":
                if (q.token != null) tokens.remove(q.token);
                return ok(null);
            case "/api/adLink": {
                JSONArray list = new JSONArray();
                for (Object o : seed.getJSONArray("ads")) {
                    JSONObject a = new JSONObject(new LinkedHashMap<>((JSONObject) o));
                    a.put("url", abs(a.getString("url")));
                    if (a.getLongValue("end_time") > now()) list.add(a);
                }
                JSONObject d = new JSONObject();
                d.put("connect", list);
                return ok(d);
            }
            case "/api/node/dynamicNodeData": {
                JSONObject d = new JSONObject();
                d.put("free_nodes", nodeList("free"));
                d.put("recommended_nodes", nodeList("recommended"));
                d.put("not_recommended_nodes", nodeList("not_recommended"));
                return res(u == null ? 1002 : 0, u == null ? "登录已失效" : "ok", d);
            }
        }
        if (u == null) return res(1002, "登录已失效，请重新登录", null);
        switch (q.path) {
            case "/api/init": {
                JSONObject d = new JSONObject();
                d.put("token", q.token);
                return ok(d);
            }
            case "/api/user/getUserInfo": {
                JSONObject d = new JSONObject();
                d.put("user_info", info(u));
                return ok(d);
            }
            case "/api/password/reset":
                if (u.pw == null) return err("请先绑定邮箱");
                if (!hash(q.s("passwd")).equals(u.pw)) return err("原密码错误");
                if (q.s("newpasswd").length() < 8) return err("密码至少8位");
                u.pw = hash(q.s("newpasswd"));
                return ok(null);
            case "/api/user/updateUserInfo":
                if (q.s("passwd").length() < 8) return err("密码至少8位");
                u.pw = hash(q.s("passwd"));
                return ok(null);
            case "/api/deleteUser":
                users.remove(u.id);
                tokens.values().removeIf(id -> id == u.id);
                devices.values().removeIf(id -> id == u.id);
                for (Integer n : new ArrayList<>(exOwner.keySet())) if (exOwner.get(n) == u.id) freeNode(n);
                for (User c : users.values()) if (c.parent == u.id) c.parent = 0;
                return ok(null);
            case "/api/ip/recordV6": {
                if (!q.device.isEmpty()) u.device = q.device;
                event("record", u, q.device);
                JSONObject d = new JSONObject();
                d.put("timestamp", now());
                d.put("ban", u.status == -1 || u.status == 2 && u.banExpire > now() ? 1 : 0);
                d.put("warning", u.warning);
                d.put("verifyToken", u.verifyToken);
                return ok(d);
            }
            case "/api/initV6": {
                int w = u.welfare ? 1 : 0;
                u.welfare = false;
                return ok(w);
            }
            case "/api/userAuth/notify":
                event("auth", u, q.device).put("result", q.body.get("user_auth_result"));
                if (q.body.getIntValue("user_auth_result") == 1) {
                    u.verified = 1;
                    u.verifyToken = "";
                }
                return ok(null);
            case "/api/user/saveLoginInfo": {
                JSONObject e = event("login", u, q.device);
                for (String h : new String[]{"device-model", "is-root", "version-int", "device-type", "oaid", "ssid", "mac"})
                    e.put(h, q.h(h));
                return ok(null);
            }
            case "/api/user/headImage": return headImage(q, u);
            case "/api/invite/inviteInfo": {
                JSONObject d = new JSONObject();
                d.put("invitation", "##" + u.invite + "##");
                d.put("inviteUrl", base + "/redirect/register?code=" + u.invite);
                d.put("imageBg", "");
                return ok(d);
            }
            case "/api/ads": return ok(seed.getJSONArray("banners"));
            case "/api/uploadAdInfo": {
                Object d = q.body.get("data");
                JSONArray list = d instanceof JSONArray ? (JSONArray) d : JSON.parseArray(String.valueOf(d));
                for (Object o : list) {
                    JSONObject a = (JSONObject) o;
                    JSONObject t = adStats.computeIfAbsent(a.getIntValue("ad_id"), k -> new JSONObject());
                    for (String k : new String[]{"pop_times", "finish_times", "click_times", "close_times"})
                        t.put(k, t.getIntValue(k) + a.getIntValue(k));
                }
                return ok(null);
            }
            case "/api/node/modifyNodeData": return modifyNodeData(q.body.getLongValue("timestamp"));
            case "/api/node/exclusiveNodeData": {
                JSONArray groups = new JSONArray();
                for (Object o : seed.getJSONArray("exclusive")) {
                    JSONObject g = (JSONObject) o, r = new JSONObject();
                    JSONArray list = new JSONArray();
                    for (Object n : g.getJSONArray("nodes")) list.add(exNode(((JSONObject) n).getIntValue("id"), u, q.device));
                    r.put("id", g.get("id"));
                    r.put("country_zh", g.get("country_zh"));
                    r.put("nodes", list);
                    groups.add(r);
                }
                return ok(groups);
            }
            case "/api/node/addExclusiveNode":
            case "/api/node/freeExclusiveNode":
            case "/api/node/bindExclusiveNode":
            case "/api/node/unbindExclusiveNode":
            case "/api/node/checkExclusiveNode": return exclusive(q, u);
            case "/api/earn/getDataV6": {
                JSONObject d = new JSONObject();
                d.put("profit", round(u.money));
                d.put("profit_total", income(u.id, 0, 0));
                d.put("profit_month", income(u.id, 0, LocalDate.now().withDayOfMonth(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond()));
                d.put("profit_today", income(u.id, 0, today()));
                int fans = 0;
                for (User f : users.values()) if (level(f, u.id) > 0 && f.reg >= today()) fans++;
                d.put("fans_today", String.valueOf(fans));
                d.put("withdraw_type", earn.getString("withdraw_type"));
                d.put("lowest_withdraw", earn.getDoubleValue("lowest_withdraw"));
                return ok(d);
            }
            case "/api/earn/fansList": {
                JSONObject d = new JSONObject();
                JSONArray classData = new JSONArray();
                int all = 0;
                for (int l = 1; l <= levels(); l++) {
                    List<JSONObject> fans = fans(u.id, l);
                    int todayNum = 0;
                    for (JSONObject f : fans) if (f.getLongValue("reg_date") >= today()) todayNum++;
                    all += fans.size();
                    JSONObject c = new JSONObject();
                    c.put("flevel", l);
                    c.put("flevel_name", earn.getJSONArray("levels").getString(l - 1));
                    c.put("total_get", money(income(u.id, l, 0)));
                    c.put("today_get", money(income(u.id, l, today())));
                    c.put("total_num", fans.size());
                    c.put("today_num", todayNum);
                    c.put("data", fans.subList(0, Math.min(10, fans.size())));
                    classData.add(c);
                }
                User p = users.get(u.parent);
                d.put("fans_num", all);
                d.put("parent_name", p == null ? "" : p.name);
                d.put("classData", classData);
                return ok(d);
            }
            case "/api/earn/addFansList": return ok(page(fans(u.id, q.body.getIntValue("flevel")), q.body, 10));
            case "/api/earn/incomeList": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject r : mine(incomes, u.id)) {
                    JSONObject x = new JSONObject();
                    for (String k : new String[]{"type", "ref_get", "datetime", "user_name"}) x.put(k, r.get(k));
                    list.add(x);
                }
                return ok(page(list, q.body, 15));
            }
            case "/api/user/proxyList": {
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject f : fans(u.id, 1)) {
                    User c = users.get(f.getIntValue("id"));
                    JSONObject x = new JSONObject();
                    x.put("email", c.email == null ? c.name : c.email);
                    x.put("total", f.get("total_profit"));
                    x.put("reg_date", c.reg);
                    list.add(x);
                }
                return ok(page(list, q.body, 15));
            }
            case "/api/record/transaction": return ok(strip(mine(buys, u.id)));
            case "/api/user/withdraw": return withdraw(q, u);
            case "/api/user/withdrawList": return ok(page(strip(mine(withdrawals, u.id)), q.body, 10));
            case "/api/code/payV2": {
                JSONObject plan = null;
                for (JSONObject p : plans.values()) if (p.getString("amount").equals(q.s("amount"))) plan = p;
                if (plan == null) return err("套餐不存在");
                String pid = "P" + now() + (++seq);
                JSONObject o = new JSONObject();
                o.put("pid", pid); o.put("user", u.id); o.put("plan", plan.getString("id"));
                o.put("amount", plan.getString("amount")); o.put("status", 0); o.put("method", ""); o.put("created", now());
                orders.put(pid, o);
                JSONObject d = new JSONObject();
                d.put("pid", pid);
                for (String m : new String[]{"alipay", "wechat", "paypal", "pay_type"}) d.put(m, pay.getIntValue(m));
                d.put("url", base + "/api/code/notify?pid=" + pid);
                d.put("alipay_pic", pay.getIntValue("alipay") == 1 ? base + "/static/qr/" + pid + "_alipay.png" : "");
                d.put("wechat_pic", pay.getIntValue("wechat") == 1 ? base + "/static/qr/" + pid + "_wechat.png" : "");
                d.put("ysf_pic", "");
                return ok(d);
            }
            case "/api/code/getPayInfo": {
                JSONObject o = orders.get(q.s("pid"));
                if (o == null || o.getIntValue("user") != u.id) return err("订单不存在");
                if (o.getIntValue("status") == 1) return err("订单已支付");
                if (pay.getIntValue(q.s("method")) != 1) return err("不支持该支付方式");
                o.put("method", q.s("method"));
                if (q.s("method").equals("wechat")) { // the app-pay fields of a WeChat prepay order (no WeChat merchant here)
                    JSONObject w = new JSONObject(new LinkedHashMap<>());
                    w.put("partnerid", "0000000000"); w.put("prepayid", "wx" + o.getString("pid")); w.put("noncestr", randomText(16, "0123456789abcdef"));
                    // The sign is a SHA-256 of these fields' JSON text, made without any merchant
                    // key, not a WeChat Pay signature, which is computed over the sorted key=value
                    // pairs with the merchant's key.
                    w.put("timestamp", String.valueOf(now())); w.put("package", "Sign=WXPay"); w.put("sign", hash(w.toJSONString()).toUpperCase(Locale.ROOT));
                    return ok(w);
                }
                return ok(base + "/wap/pay.html?pid=" + o.getString("pid") + "&method=" + q.s("method"));
            }
            case "/api/code/notify": {
                String pid = param(q.query, "pid");
                JSONObject o = orders.get(pid.isEmpty() ? q.s("pid") : pid);
                if (o == null || o.getIntValue("user") != u.id) return err("订单不存在");
                JSONObject d = new JSONObject();
                d.put("pid", o.getString("pid"));
                d.put("status", o.getIntValue("status"));
                return o.getIntValue("status") == 1 ? ok(d) : res(1001, "订单未支付", d);
            }
            case "/api/code/codepost": {
                JSONObject c = cards.get(q.s("code"));
                if (c == null || c.containsKey("used_by")) return err("卡密无效或已被使用");
                c.put("used_by", u.id);
                c.put("used_at", now());
                JSONObject plan = plans.get(c.getString("plan"));
                apply(u, plan);
                buy(u, plan, q.s("code"));
                JSONObject d = new JSONObject();
                d.put("msg", "充值成功：" + plan.getString("class_name") + " " + plan.getIntValue("days") + "天");
                return ok(d);
            }
        }
        return res(1404, "unknown call " + q.path, null);
    }

    JSONObject tourist(Req q) {
        if (q.device.isEmpty()) return res(1999, "请登录", null);
        Integer id = devices.get(q.device);
        User u = id == null ? null : users.get(id);
        if (u != null && !u.tourist) return res(1999, "该设备已绑定账号，请登录", null);
        boolean fresh = u == null;
        if (fresh) {
            u = newUser(q.h("device-model"));
            u.tourist = true;
            u.name = "u" + u.id;
            u.parent = inviter(q.s("code"));
            devices.put(q.device, u.id);
        }
        u.device = q.device;
        JSONObject d = new JSONObject(), i = new JSONObject();
        i.put("tourist", 1);
        d.put("token", issue(u));
        d.put("is_new", fresh ? 1 : 0);
        d.put("user_info", i);
        return ok(d);
    }

    JSONObject login(Req q) {
        User u = byEmail(q.s("email"));
        String h = hash(q.s("passwd"));
        if (u == null || !(h.equals(u.pw) || h.equals(u.reset))) return err("邮箱或密码错误");
        if (h.equals(u.reset)) u.pw = u.reset;
        u.reset = null;
        if (!q.device.isEmpty()) u.device = q.device;
        JSONObject d = new JSONObject();
        d.put("token", issue(u));
        return res(0, "登录成功", d);
    }

    JSONObject register(Req q) {
        String email = q.s("email").toLowerCase(Locale.ROOT), pw = q.s("passwd");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err("邮箱格式不正确");
        if (pw.length() < 8) return err("密码至少8位");
        if (byEmail(email) != null) return err("该邮箱已注册");
        if (config.getIntValue("email_verify") == 1) {
            String[] c = codes.get(email);
            if (c == null || !c[0].equals(q.s("emailcode")) || Long.parseLong(c[1]) < now()) return err("验证码错误或已过期");
            codes.remove(email);
        }
        Integer id = devices.get(q.device);
        User u = id == null ? null : users.get(id);
        if (u == null || !u.tourist) u = newUser(q.h("device-model"));
        u.tourist = false;
        u.email = email;
        u.name = email;
        u.pw = hash(pw);
        if (!q.device.isEmpty()) u.device = q.device;
        JSONObject d = new JSONObject();
        d.put("token", issue(u));
        return res(0, "注册成功", d);
    }

    JSONObject send(Req q) {
        String email = q.s("email").toLowerCase(Locale.ROOT);
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) return err("邮箱格式不正确");
        if (byEmail(email) != null) return err("该邮箱已注册");
        String code = randomText(6, "0123456789");
        codes.put(email, new String[]{code, String.valueOf(now() + 600)});
        // The code is only recorded in the outbox, where latestCode finds it; nothing is mailed.
        mail(email, "code", "code", code);
        return ok(null);
    }

    JSONObject headImage(Req q, User u) {
        String ct = q.h("Content-Type"), boundary = ct == null ? null : param(ct.replace("; ", "&").replace(";", "&"), "boundary");
        if (boundary == null || boundary.isEmpty()) return err("上传失败");
        String all = new String(q.raw, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote("--" + boundary.replace("\"", "")))) {
            int i = part.indexOf("\r\n\r\n");
            if (i < 0 || !part.substring(0, i).contains("name=\"image\"")) continue;
            String content = part.substring(i + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            if (content.isEmpty()) break;
            String path = "/upload/head/" + u.id + "_" + (++seq) + ".jpg";
            uploads.put(path, content.getBytes(StandardCharsets.ISO_8859_1));
            u.headimg = path;
            JSONObject d = new JSONObject();
            d.put("path", base + path);
            return ok(d);
        }
        return err("上传失败");
    }

    JSONObject modifyNodeData(long since) {
        JSONArray dc = new JSONArray(), cc = new JSONArray(), dn = new JSONArray(), cn = new JSONArray();
        for (Map.Entry<Integer, Long> e : deletedCountries.entrySet()) if (e.getValue() > since) dc.add(idOnly(e.getKey()));
        for (Map.Entry<Integer, Long> e : deletedNodes.entrySet()) if (e.getValue() > since) dn.add(idOnly(e.getKey()));
        for (JSONObject c : countries.values()) if (since == 0 || changed.get(-c.getIntValue("id")) > since) cc.add(c);
        for (JSONObject n : nodes.values()) if (since == 0 || changed.get(n.getIntValue("id")) > since) cn.add(n);
        JSONObject d = new JSONObject(), c = new JSONObject(), n = new JSONObject();
        c.put("delete_countrys", dc);
        c.put("create_countrys", cc);
        n.put("delete_nodes", dn);
        n.put("create_nodes", cn);
        d.put("timestamp", catalogueTs);
        d.put("countrys", c);
        d.put("nodes", n);
        return ok(d);
    }

    JSONObject exclusive(Req q, User u) {
        int id = q.body.getIntValue("node_id");
        if (!exNodes.containsKey(id)) return err("节点不存在");
        Integer owner = exOwner.get(id);
        boolean mine = owner != null && owner == u.id;
        switch (q.path) {
            case "/api/node/addExclusiveNode": {
                if (eCls(u) < 1) return err("请先开通独享会员");
                if (mine) return err("已添加该节点");
                if (owner != null) return err("该节点已被占用");
                int n = 0;
                for (int o : exOwner.values()) if (o == u.id) n++;
                if (n >= u.eNodeNum) return err("独享节点数量已达上限");
                exOwner.put(id, u.id);
                return ok(null);
            }
            case "/api/node/freeExclusiveNode":
                if (!mine) return err("未添加该节点");
                freeNode(id);
                return ok(null);
            case "/api/node/bindExclusiveNode":
                if (!mine) return err("请先添加该节点");
                if (q.device.isEmpty()) return err("设备号缺失");
                for (Map.Entry<Integer, Integer> e : exOwner.entrySet())
                    if (e.getValue() == u.id && q.device.equals(exBound.get(e.getKey()))) exBound.remove(e.getKey());
                exBound.put(id, q.device);
                return ok(null);
            case "/api/node/unbindExclusiveNode":
                if (!mine) return err("未添加该节点");
                exBound.remove(id);
                return ok(null);
            default:
                if (!mine) return err("请先添加该节点");
                if (q.device.isEmpty() || !q.device.equals(exBound.get(id))) return err("请先将该节点绑定到本设备");
                if (eCls(u) < 1) return err("独享会员已过期");
                return ok(exNode(id, u, q.device));
        }
    }

    JSONObject withdraw(Req q, User u) {
        String type = q.s("type");
        if (type.isEmpty() || !Arrays.asList(earn.getString("withdraw_type").split(",")).contains(type)) return err("不支持该提现方式");
        if (q.s("name").isEmpty() || q.s("account_name").isEmpty() || type.equals("bank") && q.s("bank_account").isEmpty())
            return err("请完善提现信息");
        if (u.pw == null) return err("请先绑定邮箱并设置密码");
        if (!hash(q.s("passwd")).equals(u.pw)) return err("密码错误");
        double amount = round(u.money);
        if (amount <= 0 || amount < earn.getDoubleValue("lowest_withdraw")) return err("余额不足，最低提现" + money(earn.getDoubleValue("lowest_withdraw")));
        JSONObject w = new JSONObject();
        w.put("id", withdrawals.size() + 1); w.put("user", u.id); w.put("type", type); w.put("name", q.s("name"));
        w.put("account_name", q.s("account_name")); w.put("bank_account", q.s("bank_account"));
        w.put("money", money(amount)); w.put("status", 1); w.put("reason", ""); w.put("addtime", now());
        withdrawals.add(w);
        u.money = round(u.money - amount);
        return ok(null);
    }

    // ---------------------------------------------------------------- state helpers

    User newUser(String brand) {
        User u = new User();
        u.id = ++lastUserId;
        u.reg = now();
        u.brand = brand == null ? "" : brand;
        do u.invite = randomText(6, "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"); while (inviterId(u.invite) != 0);
        users.put(u.id, u);
        return u;
    }

    String issue(User u) {
        String t = randomText(32, "0123456789abcdef");
        tokens.put(t, u.id);
        return t;
    }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email != null && u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    int inviter(String code) { return code == null ? 0 : inviterId(code.replace("#", "").trim()); }

    int inviterId(String code) {
        for (User u : users.values()) if (u.invite != null && u.invite.equalsIgnoreCase(code)) return u.id;
        return 0;
    }

    void mail(String to, String type, String key, String value) {
        JSONObject m = new JSONObject();
        m.put("to", to); m.put("type", type); m.put(key, value); m.put("time", now());
        outbox.add(m);
    }

    JSONObject event(String kind, User u, String device) {
        JSONObject e = new JSONObject();
        e.put("kind", kind); e.put("user", u == null ? 0 : u.id); e.put("device", device); e.put("time", now());
        events.add(e);
        return e;
    }

    int cls(User u) { return u.clsExpire > now() ? u.cls : 0; }

    int eCls(User u) { return u.eClsExpire > now() ? u.eCls : 0; }

    JSONObject info(User u) {
        JSONObject i = new JSONObject();
        i.put("id", u.id); i.put("user_name", u.name); i.put("email", u.email == null ? "" : u.email);
        i.put("headimg", u.headimg); i.put("money", money(u.money)); i.put("profit", money(income(u.id, 0, 0)));
        i.put("class", cls(u)); i.put("class_name", cls(u) > 0 ? u.clsName : ""); i.put("class_expire", u.clsExpire);
        i.put("e_class", eCls(u)); i.put("e_class_name", eCls(u) > 0 ? u.eClsName : ""); i.put("e_class_expire", u.eClsExpire);
        i.put("e_node_num", String.valueOf(u.eNodeNum));
        i.put("status", u.status == 2 && u.banExpire <= now() ? 1 : u.status); i.put("ban_expire", u.banExpire);
        i.put("bought", u.bought); i.put("tourist", u.tourist ? 1 : 0);
        i.put("last_check_in_time", 0); i.put("timestamp", now());
        return i;
    }

    /** Grants a plan: the higher class stays, the time adds up from now or the running expiry. */
    void apply(User u, JSONObject plan) {
        long add = plan.getIntValue("days") * 86400L;
        String name = plan.getString("class_name");
        if (plan.containsKey("e_class")) {
            int c = plan.getIntValue("e_class");
            if (c >= eCls(u)) u.eClsName = name;
            u.eCls = Math.max(c, eCls(u));
            u.eClsExpire = Math.max(now(), u.eClsExpire) + add;
            u.eNodeNum = Math.max(u.eNodeNum, plan.getIntValue("e_node_num"));
        } else {
            int c = plan.getIntValue("class");
            if (c >= cls(u)) u.clsName = name;
            u.cls = Math.max(c, cls(u));
            u.clsExpire = Math.max(now(), u.clsExpire) + add;
        }
        u.bought = 1;
    }

    void buy(User u, JSONObject plan, String tradeno) {
        JSONObject b = new JSONObject();
        b.put("user", u.id); b.put("class_name", plan.getString("class_name"));
        b.put("total", money(Double.parseDouble(plan.getString("amount")))); b.put("tradeno", tradeno);
        b.put("unit", plan.getString("unit")); b.put("number", plan.getIntValue("number")); b.put("datetime", now());
        buys.add(b);
    }

    void freeNode(int id) {
        exOwner.remove(id);
        exBound.remove(id);
    }

    JSONObject exNode(int id, User u, String device) {
        JSONObject n = new JSONObject(new LinkedHashMap<>(exNodes.get(id)));
        Integer owner = exOwner.get(id);
        String bound = exBound.get(id);
        n.put("bind", owner == null || owner != u.id ? 0 : bound == null ? 3 : bound.equals(device) ? 1 : 2);
        return n;
    }

    JSONArray nodeList(String key) {
        JSONArray r = new JSONArray();
        for (Object id : seed.getJSONArray(key)) if (nodes.containsKey((Integer) id)) r.add(nodes.get((Integer) id));
        return r;
    }

    void putCountry(JSONObject c) {
        countries.put(c.getIntValue("id"), c);
        changed.put(-c.getIntValue("id"), catalogueTs);
    }

    long bump() { return catalogueTs = Math.max(catalogueTs + 1, now()); }

    static JSONObject idOnly(int id) {
        JSONObject o = new JSONObject();
        o.put("id", id);
        return o;
    }

    int levels() { return Math.min(5, earn.getJSONArray("levels").size()); }

    /** 1..levels() when f sits that many steps below the user me, else 0. */
    int level(User f, int me) {
        int pid = f.parent;
        for (int l = 1; l <= levels() && pid != 0; l++) {
            if (pid == me) return l;
            User p = users.get(pid);
            if (p == null) return 0;
            pid = p.parent;
        }
        return 0;
    }

    List<JSONObject> fans(int me, int level) {
        List<JSONObject> r = new ArrayList<>();
        for (User f : users.values()) {
            if (level(f, me) != level) continue;
            User p = users.get(f.parent);
            int invited = 0;
            for (User c : users.values()) if (c.parent == f.id) invited++;
            double got = 0;
            for (JSONObject i : incomes) if (i.getIntValue("user") == me && i.getIntValue("from") == f.id) got += i.getDoubleValue("ref_get");
            JSONObject x = new JSONObject();
            x.put("id", f.id); x.put("user_name", f.name); x.put("inviter_name", p == null ? "" : p.name);
            x.put("total_profit", money(got)); x.put("brand", f.brand); x.put("total_invite", invited); x.put("reg_date", f.reg);
            r.add(0, x);
        }
        return r;
    }

    /** Income of user me since a time, from one level (or all when level is 0). */
    double income(int me, int level, long since) {
        double s = 0;
        for (JSONObject i : incomes)
            if (i.getIntValue("user") == me && (level == 0 || i.getIntValue("level") == level) && i.getLongValue("datetime") >= since)
                s += i.getDoubleValue("ref_get");
        return round(s);
    }

    /** Records of one user, newest first. */
    static List<JSONObject> mine(List<JSONObject> all, int userId) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject o : all) if (o.getIntValue("user") == userId) r.add(0, o);
        return r;
    }

    static List<JSONObject> strip(List<JSONObject> list) {
        List<JSONObject> r = new ArrayList<>();
        for (JSONObject o : list) {
            JSONObject x = new JSONObject(new LinkedHashMap<>(o));
            x.remove("user");
            r.add(x);
        }
        return r;
    }

    static List<JSONObject> page(List<JSONObject> all, JSONObject body, int defLimit) {
        int p = Math.max(1, body.getIntValue("page")), l = body.getIntValue("limit");
        if (l <= 0) l = defLimit;
        int from = Math.min(all.size(), (p - 1) * l);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + l)));
    }

    // ---------------------------------------------------------------- small utilities

    static JSONObject res(int code, String msg, Object data) {
        JSONObject r = new JSONObject(new LinkedHashMap<>());
        r.put("errorCode", code);
        r.put("msg", msg);
        r.put("data", data);
        return r;
    }

    static JSONObject ok(Object data) { return res(0, "ok", data); }

    static JSONObject err(String msg) { return res(1001, msg, null); }

    String abs(String p) { return p != null && p.startsWith("/") ? base + p : p; }

    static long now() { return System.currentTimeMillis() / 1000; }

    static long today() { return LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond(); }

    static double round(double d) { return Math.round(d * 100) / 100.0; }

    static String money(double d) { return String.format(Locale.ROOT, "%.2f", d); }

    static String b64(String s) { return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8)); }

    static String randomText(int n, String chars) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(chars.charAt(RND.nextInt(chars.length())));
        return b.toString();
    }

    static String hash(String pw) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(pw.getBytes(StandardCharsets.UTF_8))) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** One value of an a=b&c=d string (URL-decoded), or "". */
    static String param(String query, String name) {
        for (String kv : query.split("&")) {
            int i = kv.indexOf('=');
            if (i > 0 && kv.substring(0, i).trim().equals(name))
                return java.net.URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8);
        }
        return "";
    }
}
