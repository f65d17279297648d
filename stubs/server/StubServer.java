// Stand-in for the app's own server: HTTP transport, JSON, forms, RSA, accounts, SMS, messages, update and files.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;

import javax.crypto.Cipher;

public class StubServer implements HttpHandler {
    static final String DIR = "stubs/server/";
    static final String PHONE = "1\\d{10}";

    /** Thrown by any check; the request answers {"ret":"fail","tip":message}. */
    static class Fail extends RuntimeException {
        Fail(String tip) {
            super(tip);
        }
    }

    final HttpServer http;
    final String base;
    final Properties conf = new Properties();
    final Random rnd = new Random();
    final PrivateKey key;
    final Map<Integer, Account> users = new LinkedHashMap<Integer, Account>();
    final Map<String, String[]> codes = new HashMap<String, String[]>(); // phone|act -> {code, expiry}
    final Map<String, String> lastSms = new HashMap<String, String>();
    final Map<String, byte[]> uploads = new HashMap<String, byte[]>();
    final List<String> logs = new ArrayList<String>();
    final List<String[]> welcome;
    final Shop shop;
    final Coins coins;
    final Pages pages;
    int nextUid = 1001;
    int seq = 1;

    public static StubServer start(int port) throws IOException {
        StubServer s = new StubServer(port);
        s.http.start();
        return s;
    }

    private StubServer(int port) throws IOException {
        conf.load(new InputStreamReader(Files.newInputStream(Paths.get(DIR + "server.properties")), StandardCharsets.UTF_8));
        try {
            String text = new String(Files.readAllBytes(Paths.get(DIR + "private_key.txt")), StandardCharsets.US_ASCII).trim();
            key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(text)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this);
        base = "http://localhost:" + http.getAddress().getPort();
        try {
            welcome = tsv("messages.tsv");
            shop = new Shop(this);
            coins = new Coins(this);
            pages = new Pages(this);
        } catch (IOException e) {
            http.stop(0);
            throw e;
        }
    }

    public void stop() {
        http.stop(0);
    }

    public synchronized String smsCode(String phone) {
        return lastSms.get(phone);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18088;
        start(port);
        System.out.println("server on http://localhost:" + port);
    }

    // ---------------------------------------------------------------- transport

    public void handle(HttpExchange ex) throws IOException {
        int code = 200;
        String type = "text/html; charset=utf-8";
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = readAll(ex.getRequestBody());
            synchronized (this) {
                if (path.startsWith("/files/") || path.startsWith("/upload/")) {
                    String name = path.substring(path.indexOf('/', 1) + 1);
                    out = path.startsWith("/upload/") ? uploads.get(name) : file(name);
                    type = name.endsWith(".png") ? "image/png"
                            : name.endsWith(".apk") ? "application/vnd.android.package-archive" : "application/octet-stream";
                } else if (path.startsWith("/phone/")) {
                    Map<String, String> p = new HashMap<String, String>();
                    byte[][] file = new byte[1][];
                    String ct = ex.getRequestHeaders().getFirst("Content-Type");
                    Object r;
                    try {
                        form(p, query(ex));
                        if (ct != null && ct.startsWith("multipart/form-data")) {
                            multipart(p, file, body, ct);
                        } else {
                            form(p, new String(body, StandardCharsets.UTF_8));
                        }
                        r = api(path, p, file[0]);
                    } catch (Fail f) {
                        r = fail(f.getMessage());
                    }
                    out = json(r).getBytes(StandardCharsets.UTF_8);
                    type = "application/json; charset=utf-8";
                } else if (path.startsWith("/sell/") || path.startsWith("/shop/") || path.startsWith("/pay/")) {
                    Map<String, String> q = new HashMap<String, String>();
                    form(q, query(ex));
                    form(q, new String(body, StandardCharsets.UTF_8));
                    out = pages.page(path, q).getBytes(StandardCharsets.UTF_8);
                } else {
                    out = null;
                }
            }
            if (out == null) {
                code = 404;
                out = "not found".getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = ex.getRequestMethod().equals("HEAD");
        if (head) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(out.length));
        }
        ex.sendResponseHeaders(code, head ? -1 : out.length);
        OutputStream os = ex.getResponseBody();
        if (!head) {
            os.write(out);
        }
        os.close();
    }

    /** The raw query; unescaped UTF-8 (a URL built by plain concatenation) arrives as ISO-8859-1 chars. */
    static String query(HttpExchange ex) {
        String q = ex.getRequestURI().getRawQuery();
        return q == null || !q.matches("[\\x00-\\xff]*") ? q : new String(q.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            bo.write(buf, 0, n);
        }
        return bo.toByteArray();
    }

    static byte[] file(String name) throws IOException {
        Path f = Paths.get(DIR + "files", name);
        return name.contains("/") || name.contains("..") || !Files.isRegularFile(f) ? null : Files.readAllBytes(f);
    }

    /** Adds the fields of a URL-encoded form; a field "input" holds the RSA-encrypted form and is opened first. */
    void form(Map<String, String> p, String text) throws IOException {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8");
            String v = i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8");
            if (k.equals("input") && !v.isEmpty()) {
                form(p, decrypt(v));
            } else if (!k.isEmpty()) {
                p.put(k, v);
            }
        }
    }

    /** Base64 of RSA/ECB/PKCS1 blocks (one per modulus length) holding the URL-encoded form. */
    String decrypt(String b64) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(b64.replace(' ', '+'));
            Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            c.init(Cipher.DECRYPT_MODE, key);
            int block = ((java.security.interfaces.RSAKey) key).getModulus().bitLength() / 8;
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            for (int i = 0; i < data.length; i += block) {
                bo.write(c.doFinal(data, i, Math.min(block, data.length - i)));
            }
            return new String(bo.toByteArray(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new Fail("数据解密失败");
        }
    }

    /** Text parts go into p, the (first) file part into file[0]. */
    static void multipart(Map<String, String> p, byte[][] file, byte[] body, String ct) {
        String boundary = "--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "").trim();
        String all = new String(body, StandardCharsets.ISO_8859_1);
        int at = all.indexOf(boundary);
        while (at >= 0) {
            int head = at + boundary.length() + 2;
            int next = all.indexOf(boundary, head);
            int split = all.indexOf("\r\n\r\n", head);
            if (next < 0 || split < 0 || split > next) {
                break;
            }
            String headers = all.substring(head, split);
            int end = next - 2; // the CRLF before the boundary
            String name = attr(headers, "name");
            if (headers.contains("filename=")) {
                if (file[0] == null) {
                    file[0] = java.util.Arrays.copyOfRange(body, split + 4, end);
                }
            } else if (name != null) {
                p.put(name, new String(body, split + 4, end - split - 4, StandardCharsets.UTF_8));
            }
            at = next;
        }
    }

    static String attr(String headers, String name) {
        int i = headers.indexOf(" " + name + "=\"");
        if (i < 0) {
            i = headers.indexOf(";" + name + "=\"");
        }
        if (i < 0) {
            return null;
        }
        i += name.length() + 3;
        return headers.substring(i, headers.indexOf('"', i));
    }

    // ---------------------------------------------------------------- JSON

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("ret", "succ", "tip", "");
        m.putAll(map(kv));
        return m;
    }

    static Map<String, Object> fail(String tip) {
        return map("ret", "fail", "tip", tip);
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    static void write(StringBuilder b, Object o) {
        if (o instanceof Map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                if (!first) {
                    b.append(',');
                }
                first = false;
                quote(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof Collection) {
            b.append('[');
            boolean first = true;
            for (Object e : (Collection<?>) o) {
                if (!first) {
                    b.append(',');
                }
                first = false;
                write(b, e);
            }
            b.append(']');
        } else if (o instanceof Number || o instanceof Boolean) {
            b.append(o);
        } else {
            quote(b, o == null ? "" : o.toString()); // never null: the beans would read "null"
        }
    }

    static void quote(StringBuilder b, String s) {
        b.append('"');
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                b.append('\\').append(c);
            } else if (c == '\n') {
                b.append("\\n");
            } else if (c < 0x20) {
                b.append(String.format("\\u%04x", (int) c));
            } else {
                b.append(c);
            }
        }
        b.append('"');
    }

    // ---------------------------------------------------------------- helpers

    static List<String[]> tsv(String name) throws IOException {
        List<String[]> rows = new ArrayList<String[]>();
        for (String line : Files.readAllLines(Paths.get(DIR + name), StandardCharsets.UTF_8)) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t", -1));
            }
        }
        return rows;
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
    }

    static String day(int offset) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + offset * 86400000L));
    }

    static String money(double v) {
        return String.format("%.2f", v);
    }

    static String str(String v) {
        return v == null ? "" : v.trim();
    }

    static int num(String v, int dflt) {
        try {
            return Integer.parseInt(v.trim());
        } catch (Exception e) {
            return dflt;
        }
    }

    static void check(boolean ok, String tip) {
        if (!ok) {
            throw new Fail(tip);
        }
    }

    static <T> List<T> page(List<T> all, Map<String, String> p, int size) {
        int start = Math.max(0, num(p.get("start"), 0));
        int n = Math.max(1, num(p.get("size"), size));
        return new ArrayList<T>(all.subList(Math.min(start, all.size()), Math.min(start + n, all.size())));
    }

    String code6() {
        return String.valueOf(100000 + rnd.nextInt(900000));
    }

    /** The user the passport "<uid>.<token>" belongs to, or null. */
    Account find(String passport) {
        String pp = str(passport);
        int dot = pp.indexOf('.');
        Account a = dot > 0 ? users.get(num(pp.substring(0, dot), -1)) : null;
        return a != null && a.passport().equals(pp) ? a : null;
    }

    Account user(Map<String, String> p) {
        Account a = find(p.get("passport"));
        check(a != null, "请先登录");
        return a;
    }

    Account byPhone(String phone) {
        for (Account a : users.values()) {
            if (a.utype == 1 && a.phone.equals(phone)) {
                return a;
            }
        }
        return null;
    }

    /** Changes the balance and writes the coin log (type 0 earned, 1 spent). */
    void coin(Account u, int delta, String reason) {
        if (delta == 0) {
            return;
        }
        u.coin += delta;
        u.coinLog.add(0, map("lid", String.valueOf(seq++), "coin", (delta > 0 ? "+" : "") + delta, "ctime", now(),
                "reason", reason, "type", delta > 0 ? 0 : 1));
    }

    void message(Account u, String title, String msg) {
        String id = String.valueOf(seq++);
        u.msgs.add(0, map("pushid", id, "title", title, "msg", msg, "ctime", now(),
                "url", base + "/sell/msg.php?pushid=" + id + "&passport=" + u.passport(), "reason", 0, "isnew", 1));
    }

    int unread(Account u) {
        int n = 0;
        for (Map<String, Object> m : u.msgs) {
            n += (Integer) m.get("isnew");
        }
        return n;
    }

    Map<String, Object> tensign(String id) {
        return map("appid", conf.getProperty("wxkey", ""), "partnerid", "", "prepayid", id, "pkg", "Sign=WXPay",
                "noncestr", Long.toHexString(rnd.nextLong()), "timestamp", String.valueOf(System.currentTimeMillis() / 1000),
                "sign", "");
    }

    // ---------------------------------------------------------------- API paths

    Object api(String path, Map<String, String> p, byte[] file) {
        String act = str(p.get("act"));
        switch (path) {
            case "/phone/fquick.php":
                return quick(p);
            case "/phone/flogin.php":
                return login(p);
            case "/phone/freg.php":
                return register(p);
            case "/phone/sms.php":
                return sms(act, p);
            case "/phone/reset.php":
                return reset(p);
            case "/phone/update.php":
                return update(p);
            case "/phone/elog.php":
                logs.add(str(p.get("passport")) + " " + str(p.get("model")) + " " + str(p.get("os")) + "\n" + str(p.get("log")));
                return ok();
            case "/phone/upload.php":
                return upload(act, p, file);
            case "/phone/push.php":
                return push(act, p);
            case "/phone/sell.php":
                return sell(act, p);
            default:
                return fail("未知请求");
        }
    }

    Map<String, Object> profile(Account u) {
        Map<String, Object> m = ok("passport", u.passport(), "utype", u.utype, "phone", u.phone, "nick", u.nick,
                "logo", logo(u), "coin", u.coin, "code", u.code,
                "down", base + "/sell/down.php?code=" + u.code, "wxkey", conf.getProperty("wxkey", ""),
                "start_img", base + "/files/start.png", "btime", conf.getProperty("btime", ""),
                "dfree", conf.getProperty("dfree", "99"), "issign", u.signDay.equals(day(0)) ? "1" : "0",
                "newpush", String.valueOf(unread(u)), "waitpay", shop.unpaid(u) > 0 ? 1 : 0, "push", new ArrayList<Object>(),
                "delpkg", conf.getProperty("delpkg", ""), "delword", conf.getProperty("delword", ""),
                "upword", conf.getProperty("upword", ""));
        m.putAll(coins.tree(u));
        return m;
    }

    String logo(Account u) {
        return u.logo.isEmpty() ? base + "/files/avatar.png" : u.logo;
    }

    Object quick(Map<String, String> p) {
        String ugid = str(p.get("ugid"));
        for (Account a : users.values()) {
            if (a.utype == 0 && !ugid.isEmpty() && a.ugid.equals(ugid)) {
                return profile(a);
            }
        }
        return profile(newUser(ugid, p));
    }

    Account newUser(String ugid, Map<String, String> p) {
        Account a = new Account(nextUid++, Long.toHexString(rnd.nextLong() | 1L << 62));
        a.ugid = ugid;
        a.imei = str(p.get("imei"));
        users.put(a.uid, a);
        for (int i = welcome.size() - 1; i >= 0; i--) {
            message(a, welcome.get(i)[0], welcome.get(i)[1]);
        }
        return a;
    }

    void useCode(String phone, String act, String code) {
        String[] c = codes.get(phone + "|" + act);
        check(c != null && c[0].equals(code) && Long.parseLong(c[1]) > System.currentTimeMillis(), "验证码错误");
        codes.remove(phone + "|" + act);
    }

    Object login(Map<String, String> p) {
        if (!p.containsKey("account")) { // stored passport (or device id)
            return profile(user(p));
        }
        String phone = str(p.get("account"));
        Account a = byPhone(phone);
        check(a != null, "该手机号未注册");
        if ("1".equals(p.get("needcode"))) {
            useCode(phone, "login", str(p.get("code")));
        }
        check(a.pwd.equals(str(p.get("passwd"))), "密码错误");
        return profile(a);
    }

    Object register(Map<String, String> p) {
        String phone = str(p.get("phone"));
        String pwd = str(p.get("passwd"));
        String invite = str(p.get("invite"));
        check(phone.matches(PHONE), "请输入正确的手机号");
        check(!pwd.isEmpty(), "请输入密码");
        check(byPhone(phone) == null, "该手机号已注册");
        Account inviter = null;
        if (!invite.isEmpty()) {
            for (Account a : users.values()) {
                if (a.code.equals(invite) && a.utype == 1) {
                    inviter = a;
                }
            }
            check(inviter != null, "邀请码不存在");
        }
        useCode(phone, "reg", str(p.get("code")));
        String ugid = str(p.get("ugid"));
        Account u = null;
        for (Account a : users.values()) {
            if (a.utype == 0 && !ugid.isEmpty() && a.ugid.equals(ugid)) {
                u = a; // the device's temporary user becomes the registered one
            }
        }
        if (u == null) {
            u = newUser(ugid, p);
        }
        u.utype = 1;
        u.phone = phone;
        u.pwd = pwd;
        if (inviter != null && inviter != u) {
            coin(inviter, 100, "邀请好友注册");
            coin(u, 100, "填写邀请码");
        }
        return profile(u);
    }

    Object sms(String act, Map<String, String> p) {
        String phone = str(p.get("phone"));
        check(phone.matches(PHONE), "请输入正确的手机号");
        check(act.equals("reg") || act.equals("login") || act.equals("reset"), "未知操作");
        if (act.equals("reg")) {
            check(byPhone(phone) == null, "该手机号已注册");
        } else {
            check(byPhone(phone) != null, "该手机号未注册");
        }
        String code = code6();
        codes.put(phone + "|" + act, new String[] {code, String.valueOf(System.currentTimeMillis() + 600000L)});
        lastSms.put(phone, code);
        System.out.println("sms to " + phone + ": " + code);
        return ok();
    }

    Object reset(Map<String, String> p) {
        String phone = str(p.get("phone"));
        Account a = byPhone(phone);
        check(a != null, "该手机号未注册");
        check(!str(p.get("passwd")).isEmpty(), "请输入密码");
        useCode(phone, "reset", str(p.get("code")));
        a.pwd = str(p.get("passwd"));
        return ok("tip", "修改成功");
    }

    Object update(Map<String, String> p) {
        String ver = conf.getProperty("ver", "1.0");
        String mine = str(p.get("version"));
        boolean newer = !mine.isEmpty() && compare(ver, mine) > 0;
        return ok("new", newer ? "1" : "0", "force", conf.getProperty("force", "0"), "ver", ver,
                "note", conf.getProperty("note", ""), "url", base + "/files/" + conf.getProperty("apk", "update.apk"));
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = num(i < x.length ? x[i] : "0", 0) - num(i < y.length ? y[i] : "0", 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    Object upload(String act, Map<String, String> p, byte[] file) {
        Account u = user(p);
        check(act.equals("setlogo"), "未知操作");
        check(file != null && file.length > 0, "请选择图片");
        String name = "logo" + u.uid + "_" + (seq++) + ".png";
        uploads.put(name, file);
        u.logo = base + "/upload/" + name;
        return ok("logo", u.logo);
    }

    Object push(String act, Map<String, String> p) {
        Account u = user(p);
        switch (act) {
            case "list":
                return ok("push", page(u.msgs, p, 20), "num", String.valueOf(unread(u)));
            case "delete":
                check(u.msgs.remove(msg(u, p.get("pushid"))), "消息不存在");
                return ok();
            case "bind":
                u.pushId = str(p.get("user_id")) + "/" + str(p.get("channel_id"));
                return ok();
            default:
                return fail("未知操作");
        }
    }

    Map<String, Object> msg(Account u, String id) {
        for (Map<String, Object> m : u.msgs) {
            if (m.get("pushid").equals(str(id))) {
                return m;
            }
        }
        return null;
    }

    /** /phone/sell.php: one case per act. */
    Object sell(String act, Map<String, String> p) {
        Account u = user(p);
        switch (act) {
            // account
            case "setnick":
                check(!str(p.get("nick")).isEmpty(), "昵称不能为空");
                u.nick = str(p.get("nick"));
                return ok();
            case "changepwd":
                check(u.utype == 1, "请先注册");
                check(u.pwd.equals(str(p.get("oldpwd"))), "原密码错误");
                check(!str(p.get("newpwd")).isEmpty(), "请输入新密码");
                u.pwd = str(p.get("newpwd"));
                return ok("passport", u.passport());
            case "msgnum":
                return ok("num", unread(u));
            case "talktoken":
                return ok("token", "t" + u.uid);
            // addresses, cart, orders, stores, exchanges, comments
            case "getaddr":
                return shop.getaddr(u);
            case "saveaddr":
                return shop.saveaddr(u, p);
            case "deladdr":
                return shop.deladdr(u, p);
            case "coverarea":
                return ok("area", conf.getProperty("coverarea", ""));
            case "getcart":
                return shop.getcart(u);
            case "addcart":
                return shop.addcart(u, p.get("goods"), null, p.get("ogiftid"));
            case "cartselect":
                return shop.addcart(u, p.get("goods"), p.get("giftid"), null);
            case "delcart":
                return shop.delcart(u, p);
            case "savecart":
            case "editcart":
                return shop.savecart(u, p);
            case "cartnum":
                return ok("num", shop.cartNum(u));
            case "neworder":
                return shop.neworder(u, p);
            case "userorder":
                return shop.userorder(u, p);
            case "orderdetail":
                return ok("detail", shop.view(shop.order(u, p.get("orderid"))));
            case "cancelorder":
                return shop.cancelorder(u, p);
            case "delorder":
                return shop.delorder(u, p);
            case "noticepay":
                return shop.noticepay(u, p);
            case "confirmorder":
                return shop.confirmorder(u, p);
            case "querypay":
                return shop.querypay(u, p);
            case "queryunpay":
                return ok("num", shop.unpaid(u));
            case "storelist":
            case "giftstore":
                return ok("store", shop.stores());
            case "setstore":
                return shop.setstore(u, p);
            case "exchange":
                return shop.exchange(u, p);
            case "usergift":
                return shop.usergift(u, p);
            case "addcomment":
                return shop.addcomment(u, p);
            case "getcomment":
                return shop.getcomment(p);
            // coins, games, vouchers, top-up, share, feedback
            case "querycoin":
                return ok("coin", u.coin, "status", 0);
            case "coinlog":
                return coins.coinlog(u, p);
            case "checksign":
            case "daysign":
                return coins.sign(u, act.equals("daysign"));
            case "treeinfo":
                return coins.treeinfo(u);
            case "water":
            case "fertilize":
                return coins.grow(u, act.equals("water"));
            case "shakecoin":
                return coins.shake(u);
            case "giveup":
                return shop.giveup(u, p);
            case "scratchcoin":
                return coins.scratch(u, p);
            case "gamelist":
                return coins.gamelist(p);
            case "gameinfo":
                return coins.gameinfo(p);
            case "gameinstall":
                u.installs.add(str(p.get("package")) + " " + str(p.get("ver")));
                return ok();
            case "myyaobao":
                return coins.myyaobao(u);
            case "userticket":
                return coins.userticket(u, p);
            case "phoneprice":
                return ok("price", coins.prices);
            case "phonepay":
                return coins.phonepay(u, p);
            case "phonelist":
                return coins.phonelist(u, p);
            case "phonecancel":
                return coins.phonecancel(u, p);
            case "getshare":
                return ok("share", coins.shareText(u), "appicon", base + "/files/icon.png");
            case "usershare":
            case "giftshare":
                return coins.share(u);
            case "feedback":
                check(!str(p.get("content")).isEmpty(), "请输入反馈内容");
                u.feedback.add(map("msg", str(p.get("content")), "ctime", now(), "reply", "", "rtime", ""));
                return ok();
            case "getfeedback":
                return coins.getfeedback(u, p);
            case "getfeednum":
                return ok("num", u.feedback.size());
            default:
                return fail("未知操作");
        }
    }
}
