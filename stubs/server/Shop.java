// Stand-in for the app's own server: catalogue, stores, cart, addresses, orders, exchanges and comments.
package server;

import static server.StubServer.check;
import static server.StubServer.day;
import static server.StubServer.map;
import static server.StubServer.money;
import static server.StubServer.now;
import static server.StubServer.num;
import static server.StubServer.ok;
import static server.StubServer.page;
import static server.StubServer.str;
import static server.StubServer.tsv;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Shop {
    /** A catalogue entry; kind is goods (rmb), gift (coins) or ticket1/ticket2 (coins, gives a voucher worth rmb). */
    static class Item {
        String id, kind, name, pic, line1;
        double rmb;
        int coin, stock;
    }

    static class Line {
        Item item;
        int num, star;
    }

    /** status: 101 pay on delivery/pickup, 102 waiting for payment, 103 paid, 200/201 received, 301 cancelled. */
    static class Order {
        String id, ctime, qrcode, sid = "", store = "", rname = "", rphone = "", raddr = "", ctip = "";
        int ptype, rtype, status, tcoin;
        double trmb, drmb, crmb, tpay;
        boolean hidden;
        final List<Line> lines = new ArrayList<Line>();
    }

    static final String[] PAYWAY = {"货到付款", "支付宝", "微信支付"};

    final StubServer s;
    final Map<String, Item> items = new LinkedHashMap<String, Item>();
    final List<Map<String, Object>> stores = new ArrayList<Map<String, Object>>();
    final List<Map<String, Object>> comments = new ArrayList<Map<String, Object>>(); // newest first

    Shop(StubServer s) throws IOException {
        this.s = s;
        for (String[] r : tsv("goods.tsv")) {
            Item it = new Item();
            it.id = r[0];
            it.kind = r[1];
            it.name = r[2];
            it.pic = r[3];
            it.rmb = Double.parseDouble(r[4]);
            it.coin = Integer.parseInt(r[5]);
            it.stock = Integer.parseInt(r[6]);
            it.line1 = r[7];
            items.put(it.id, it);
        }
        for (String[] r : tsv("stores.tsv")) {
            stores.add(map("sid", r[0], "name", r[1], "addr", r[2], "tel", r[3], "lat", Double.parseDouble(r[4]),
                    "lng", Double.parseDouble(r[5]), "distance", 0.0));
        }
    }

    String pic(Item it) {
        return s.base + "/files/" + it.pic;
    }

    List<Map<String, Object>> stores() {
        return stores;
    }

    Map<String, Object> store(String sid) {
        for (Map<String, Object> st : stores) {
            if (st.get("sid").equals(str(sid))) {
                return st;
            }
        }
        return null;
    }

    Item item(String id, boolean goods) {
        Item it = items.get(str(id));
        check(it != null && it.kind.equals("goods") == goods, "商品不存在");
        return it;
    }

    /** goods is "giftid" or "giftid:num", several joined by ','; with a fallback id a bare number is the quantity. */
    Map<String, Integer> goods(String goods, String giftid) {
        Map<String, Integer> m = new LinkedHashMap<String, Integer>();
        for (String g : str(goods).split(",")) {
            g = g.trim();
            int i = g.indexOf(':');
            if (g.isEmpty()) {
                continue;
            } else if (i >= 0) {
                m.put(g.substring(0, i), num(g.substring(i + 1), 0));
            } else if (items.containsKey(g) || giftid == null) {
                m.put(g, 1);
            } else {
                m.put(str(giftid), num(g, 1));
            }
        }
        if (m.isEmpty() && giftid != null && !str(giftid).isEmpty()) {
            m.put(str(giftid), 1);
        }
        check(!m.isEmpty(), "请选择商品");
        return m;
    }

    /** One product line as GiftInfo. */
    Map<String, Object> line(Item it, int n) {
        boolean fine = n > 0 && n <= it.stock;
        return map("giftid", it.id, "jumpid", it.id, "name", it.name, "pic", pic(it), "num", n, "rmb", it.rmb,
                "coin", it.coin, "gnum", String.valueOf(it.stock), "status", fine ? 1 : 0,
                "note", fine ? "" : it.stock == 0 ? "已售罄" : "库存不足", "line1", it.line1,
                "line2", "单价:¥" + money(it.rmb) + (it.coin > 0 ? "+" + it.coin + "金币" : ""), "line3", "数量",
                "isclick", 1, "showback", 0, "showmodel", 0, "star", 0, "qrcode", "");
    }

    // ---------------------------------------------------------------- addresses

    Map<String, Object> addr(Account u, String id) {
        for (Map<String, Object> a : u.addrs) {
            if (a.get("addrid").equals(str(id))) {
                return a;
            }
        }
        return null;
    }

    Object getaddr(Account u) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> a : u.addrs) {
            if ((Integer) a.get("dlft") == 1) {
                list.add(0, a);
            } else {
                list.add(a);
            }
        }
        return ok("addr", list, "coverfruit", cover(s.conf.getProperty("coverarea", "")));
    }

    /** coverarea "province=city1-countyA#countyB,city2-countyC" as the form's list "province=city-county". */
    static List<Object> cover(String area) {
        List<Object> list = new ArrayList<Object>();
        int eq = area.indexOf('=');
        for (String c : eq < 0 ? new String[0] : area.substring(eq + 1).split(",")) {
            int i = c.indexOf('-');
            for (String county : i < 0 ? new String[0] : c.substring(i + 1).split("#")) {
                list.add(area.substring(0, eq) + "=" + c.substring(0, i) + "-" + county);
            }
        }
        return list;
    }

    Object saveaddr(Account u, Map<String, String> p) {
        check(!str(p.get("name")).isEmpty() && !str(p.get("phone")).isEmpty() && !str(p.get("addr")).isEmpty(),
                "请填写完整的收货信息");
        Map<String, Object> a;
        if (!str(p.get("addrid")).isEmpty()) {
            a = addr(u, p.get("addrid"));
            check(a != null, "地址不存在");
        } else {
            a = map("addrid", String.valueOf(s.seq++), "islast", 0);
            u.addrs.add(a);
        }
        for (String k : new String[] {"name", "phone", "zcode", "province", "city", "county", "addr"}) {
            a.put(k, str(p.get(k)));
        }
        boolean dflt = "1".equals(str(p.get("dflt")));
        if (dflt) {
            for (Map<String, Object> x : u.addrs) {
                x.put("dlft", 0);
            }
        }
        a.put("dlft", dflt ? 1 : 0);
        return ok("addrid", a.get("addrid"));
    }

    Object deladdr(Account u, Map<String, String> p) {
        check(u.addrs.remove(addr(u, p.get("addrid"))), "地址不存在");
        return ok();
    }

    // ---------------------------------------------------------------- cart

    int cartNum(Account u) {
        int n = 0;
        for (int v : u.cart.values()) {
            n += v;
        }
        return n;
    }

    Object getcart(Account u) {
        List<Object> lines = new ArrayList<Object>();
        double total = 0;
        for (Map.Entry<String, Integer> e : u.cart.entrySet()) {
            Item it = items.get(e.getKey());
            lines.add(line(it, e.getValue()));
            total += it.rmb * e.getValue();
        }
        return ok("tprice", money(total), "tgift", String.valueOf(cartNum(u)), "cart", lines);
    }

    /** addcart / cartselect; ogiftid is the line being edited, replaced by the new choice. */
    Object addcart(Account u, String goods, String giftid, String ogiftid) {
        Map<String, Integer> cart = new LinkedHashMap<String, Integer>(u.cart);
        if (ogiftid != null) {
            cart.remove(str(ogiftid));
        }
        for (Map.Entry<String, Integer> e : goods(goods, giftid).entrySet()) {
            Item it = item(e.getKey(), true);
            check(e.getValue() > 0, "数量错误");
            int n = (cart.containsKey(it.id) ? cart.get(it.id) : 0) + e.getValue();
            check(n <= it.stock, it.stock == 0 ? "已抢光" : "库存不足");
            cart.put(it.id, n);
        }
        u.cart.clear();
        u.cart.putAll(cart);
        return ok("num", cartNum(u));
    }

    Object delcart(Account u, Map<String, String> p) {
        for (String id : str(p.get("giftids")).split(",")) {
            u.cart.remove(id.trim());
        }
        return ok("num", cartNum(u));
    }

    /** savecart / editcart: carts = "giftid:num," for lines in the cart; 0 removes a line. */
    Object savecart(Account u, Map<String, String> p) {
        List<Object> lines = new ArrayList<Object>();
        StringBuilder carts = new StringBuilder();
        for (String c : str(p.get("carts")).split(",")) {
            int i = c.indexOf(':');
            String id = i < 0 ? "" : c.substring(0, i).trim();
            if (!u.cart.containsKey(id)) {
                continue;
            }
            int n = num(c.substring(i + 1), 0);
            if (n <= 0) {
                u.cart.remove(id);
                continue;
            }
            u.cart.put(id, n);
            lines.add(line(items.get(id), n));
            carts.append(id).append(':').append(n).append(',');
        }
        return ok("cart", lines, "carts", carts.toString(), "num", cartNum(u));
    }

    // ---------------------------------------------------------------- orders

    Order order(Account u, String id) {
        for (Order o : u.orders) {
            if (o.id.equals(str(id)) && !o.hidden) {
                return o;
            }
        }
        throw new StubServer.Fail("订单不存在");
    }

    int unpaid(Account u) {
        int n = 0;
        for (Order o : u.orders) {
            n += o.status == 102 && !o.hidden ? 1 : 0;
        }
        return n;
    }

    /** ptype = pay way (0 on delivery/pickup, 1 Alipay, 2 WeChat), rtype 0 pickup at sid, 1 delivery to addrid. */
    Object neworder(Account u, Map<String, String> p) {
        Order o = new Order();
        o.ptype = num(p.get("ptype"), 0);
        o.rtype = num(p.get("rtype"), 0);
        check(o.ptype >= 0 && o.ptype <= 2, "支付方式错误");
        for (Map.Entry<String, Integer> e : goods(p.get("gifts"), null).entrySet()) {
            Line l = new Line();
            l.item = item(e.getKey(), true);
            l.num = e.getValue();
            check(l.num > 0, "数量错误");
            check(l.num <= l.item.stock, l.item.name + "库存不足");
            o.lines.add(l);
            o.trmb += l.item.rmb * l.num;
            o.tcoin += l.item.coin * l.num;
        }
        Map<String, Object> addr = null;
        if (o.rtype == 0) {
            Map<String, Object> st = store(p.get("sid"));
            check(st != null, "请选择门店");
            o.sid = (String) st.get("sid");
            o.store = st.get("name") + " " + st.get("addr");
        } else {
            addr = addr(u, p.get("addrid"));
            check(addr != null, "请选择收货地址");
            o.rname = (String) addr.get("name");
            o.rphone = (String) addr.get("phone");
            o.raddr = "" + addr.get("province") + addr.get("city") + addr.get("county") + addr.get("addr");
        }
        check(o.tcoin <= u.coin, "您的金币不足");
        o.drmb = o.rtype == 1 && o.trmb < Double.parseDouble(s.conf.getProperty("dfree", "99")) ? 5 : 0;
        boolean first = true;
        for (Order x : u.orders) {
            first &= x.status == 301;
        }
        if (first) {
            o.crmb = Math.min(5, o.trmb + o.drmb);
            o.ctip = "首单减5元";
        }
        if (!str(p.get("ticket")).isEmpty()) { // a shop voucher, used up even if the order is cancelled
            Map<String, Object> t = s.coins.unused(u, "2", p.get("ticket"));
            t.put("status", "1");
            o.crmb = Math.min(o.crmb + (Double) t.get("money"), o.trmb + o.drmb);
            o.ctip += (o.ctip.isEmpty() ? "" : "，") + t.get("name");
        }
        o.tpay = o.trmb + o.drmb - o.crmb;
        o.id = new SimpleDateFormat("yyyyMMdd").format(new Date()) + (1000 + s.seq++);
        o.ctime = now();
        o.qrcode = o.id + s.code6();
        o.status = o.ptype == 0 ? 101 : o.tpay <= 0.001 ? 103 : 102;
        for (Line l : o.lines) {
            l.item.stock -= l.num;
            u.cart.remove(l.item.id);
        }
        if (addr != null) {
            for (Map<String, Object> a : u.addrs) {
                a.put("islast", a == addr ? 1 : 0);
            }
        }
        s.coin(u, -o.tcoin, "购物消费");
        u.orders.add(0, o);
        s.message(u, "订单已提交", "您的订单" + o.id + "已提交，" + view(o).get("text") + "。");
        Map<String, Object> r = ok();
        r.putAll(view(o));
        r.put("coin", u.coin); // the new balance
        return r;
    }

    /** The order as OrderInfo. */
    Map<String, Object> view(Order o) {
        List<Object> gifts = new ArrayList<Object>();
        int tnum = 0;
        boolean rated = true;
        for (Line l : o.lines) {
            Map<String, Object> g = line(l.item, l.num);
            g.put("status", 1);
            g.put("note", "");
            g.put("star", l.star);
            gifts.add(g);
            tnum += l.num;
            rated &= l.star != 0;
        }
        int st = o.status;
        boolean open = st == 101 || st == 103, done = st == 200 || st == 201;
        String text = st == 101 ? (o.rtype == 0 ? "到店付款取货" : "货到付款") : st == 102 ? "待付款"
                : st == 103 ? (o.rtype == 0 ? "待取货" : "待收货") : done ? "已完成" : "已取消";
        return map("orderid", o.id, "ctime", o.ctime, "status", String.valueOf(st), "text", text,
                "ptype", o.ptype, "ptypestr", PAYWAY[o.ptype], "rtype", o.rtype, "rtypestr", o.rtype == 0 ? "门店自取" : "送货上门",
                "sid", o.sid, "store", o.store, "rname", o.rname, "rphone", o.rphone, "raddr", o.raddr,
                "tprice", money(o.trmb), "trmb", money(o.trmb), "drmb", money(o.drmb), "crmb", money(o.crmb), "ctip", o.ctip,
                "tcoin", String.valueOf(o.tcoin), "coin", o.tcoin, "tpay", money(o.tpay), "payed", st == 102 ? "0" : "1",
                "qrcode", o.qrcode, "qrtip", open && o.rtype == 0 ? "请到门店出示二维码取货" : "",
                "button", st == 102 ? 2 : open ? (o.rtype == 0 ? 3 : 5) : done && !rated ? 1 : 0,
                "showcancel", st == 101 || st == 102 ? 1 : 0, "showpay", st == 102 ? 1 : 0, "comment", rated ? 1 : 0,
                "tnum", String.valueOf(tnum), "gifts", gifts,
                "alisign", st == 102 ? "out_trade_no=" + o.id + "&total_fee=" + money(o.tpay) : "", "tensign", s.tensign(o.id));
    }

    /** status is the tab: 0 done, 1 in progress, 2 cancelled; start is a row offset. */
    Object userorder(Account u, Map<String, String> p) {
        int tab = num(p.get("status"), 0);
        List<Object> list = new ArrayList<Object>();
        for (Order o : u.orders) {
            int t = o.status >= 300 ? 2 : o.status >= 200 ? 0 : 1;
            if (!o.hidden && t == tab) {
                list.add(view(o));
            }
        }
        return ok("order", page(list, p, 20));
    }

    Object cancelorder(Account u, Map<String, String> p) {
        Order o = order(u, p.get("orderid"));
        check(o.status == 101 || o.status == 102, "该订单不能取消");
        o.status = 301;
        for (Line l : o.lines) {
            l.item.stock += l.num;
        }
        s.coin(u, o.tcoin, "取消订单退还");
        return ok("tcoin", u.coin);
    }

    Object delorder(Account u, Map<String, String> p) {
        List<Order> del = new ArrayList<Order>();
        for (String id : str(p.get("orderid")).split(",")) {
            Order o = order(u, id.trim());
            check(o.status >= 200, "进行中的订单不能删除");
            del.add(o);
        }
        for (Order o : del) {
            o.hidden = true;
        }
        return ok();
    }

    Object noticepay(Account u, Map<String, String> p) {
        Order o = order(u, p.get("orderid"));
        check(o.status != 301, "订单已取消");
        if (o.status == 102) {
            o.status = 103;
        }
        return ok("orderid", o.id, "payed", "1");
    }

    Object confirmorder(Account u, Map<String, String> p) {
        Order o = order(u, p.get("orderid"));
        check(o.status == 101 || o.status == 103, "订单状态不正确");
        o.status = o.rtype == 0 ? 201 : 200;
        return ok();
    }

    Object querypay(Account u, Map<String, String> p) {
        Order o = order(u, p.get("orderid"));
        return ok("orderid", o.id, "payed", o.status == 102 ? "0" : "1", "status", String.valueOf(o.status));
    }

    // ---------------------------------------------------------------- exchanges (coins) and comments

    Map<String, Object> gift(Account u, String key, String value) {
        for (Map<String, Object> g : u.gifts) {
            if (g.get(key).equals(str(value))) {
                return g;
            }
        }
        return null;
    }

    Map<String, Object> newGift(Account u, Item it, int n, int price) {
        String lid = String.valueOf(s.seq++);
        Map<String, Object> g = map("lid", lid, "giftid", it.id, "name", it.name, "pic", pic(it), "price", String.valueOf(price),
                "num", String.valueOf(n), "qrcode", lid + s.code6(), "sid", 0, "status", 0, "star", 0, "ticket", 0,
                "xtime", day(30), "comment", "");
        u.gifts.add(0, g);
        it.stock -= n;
        return g;
    }

    Object exchange(Account u, Map<String, String> p) {
        check(u.utype == 1, "仅注册用户可兑换");
        Map.Entry<String, Integer> e = goods(p.get("goods"), null).entrySet().iterator().next();
        Item it = item(e.getKey(), false);
        int n = e.getValue();
        check(n > 0, "数量错误");
        check(n <= it.stock, it.stock == 0 ? "已抢光" : "库存不足");
        check(it.coin * n <= u.coin, "金币不足");
        s.coin(u, -it.coin * n, "兑换" + it.name);
        if (it.kind.startsWith("ticket")) {
            it.stock -= n;
            int tid = 0;
            for (int i = 0; i < n; i++) {
                tid = s.seq++;
                u.tickets.add(0, map("tid", String.valueOf(tid), "name", it.name, "money", it.rmb, "sdate", day(0),
                        "edate", day(30), "status", "0", "tips", Arrays.asList("面值" + money(it.rmb) + "元",
                        it.kind.equals("ticket1") ? "话费充值时抵用" : "购物时抵用", "有效期至" + day(30)),
                        "type", it.kind.substring(6)));
            }
            return ok("coin", u.coin, "tid", tid, "url", s.base + "/sell/ticket.php?tid=" + tid + "&passport=" + u.passport());
        }
        Map<String, Object> g = newGift(u, it, n, it.coin * n);
        s.message(u, "兑换成功", "您已成功兑换" + it.name + "，兑换码：" + g.get("qrcode") + "，请选择门店领取。");
        return ok("coin", u.coin, "tid", 0, "url", "");
    }

    Object usergift(Account u, Map<String, String> p) {
        for (Map<String, Object> g : u.gifts) {
            if ((Integer) g.get("status") == 0 && ((String) g.get("xtime")).compareTo(day(0)) < 0) {
                g.put("status", 2);
            }
        }
        return ok("gift", page(u.gifts, p, 20), "taketip", "");
    }

    Object setstore(Account u, Map<String, String> p) {
        Map<String, Object> g = gift(u, "qrcode", p.get("code"));
        check(g != null, "兑换记录不存在");
        check(store(p.get("sid")) != null, "门店不存在");
        g.put("sid", num(p.get("sid"), 0));
        return ok();
    }

    /** Drops a gift won on the tree that was not taken. */
    Object giveup(Account u, Map<String, String> p) {
        Map<String, Object> g = gift(u, "qrcode", p.get("code"));
        check(g != null && (Integer) g.get("status") == 0, "兑换记录不存在");
        u.gifts.remove(g);
        items.get(g.get("giftid")).stock += num((String) g.get("num"), 0);
        return ok();
    }

    /** A goods line of a finished order (orderid + giftid) or an exchange record (lid). */
    Object addcomment(Account u, Map<String, String> p) {
        String title = str(p.get("title"));
        check(!title.isEmpty(), "请填写评价内容");
        int star = Math.max(1, num(p.get("star"), 1));
        String giftid;
        String kind;
        if (!str(p.get("lid")).isEmpty()) {
            Map<String, Object> g = gift(u, "lid", p.get("lid"));
            check(g != null, "兑换记录不存在");
            check((Integer) g.get("star") == 0, "已经评价过了");
            g.put("star", star);
            giftid = (String) g.get("giftid");
            kind = "coin";
        } else {
            Order o = order(u, p.get("orderid"));
            check(o.status == 200 || o.status == 201, "订单完成后才能评价");
            Line line = null;
            for (Line l : o.lines) {
                line = l.item.id.equals(str(p.get("giftid"))) ? l : line;
            }
            check(line != null, "商品不存在");
            check(line.star == 0, "已经评价过了");
            line.star = star;
            giftid = line.item.id;
            kind = "rmb";
        }
        String nick = !u.nick.isEmpty() ? u.nick : u.phone.length() == 11 ? u.phone.substring(0, 3) + "****" + u.phone.substring(7) : "临时用户";
        comments.add(0, map("title", title, "nick", nick, "ctime", now(), "giftid", giftid, "kind", kind, "star", star));
        return ok("coin", 0, "tcoin", u.coin);
    }

    /** type "rmb"/"coin" picks goods or gift comments, "1".."5" a star count, anything else all. */
    Object getcomment(Map<String, String> p) {
        String type = str(p.get("type"));
        List<Object> list = new ArrayList<Object>();
        for (Map<String, Object> c : comments) {
            boolean kind = !type.equals("rmb") && !type.equals("coin") || type.equals(c.get("kind"));
            boolean star = num(type, 0) <= 0 || c.get("star").equals(num(type, 0));
            if (c.get("giftid").equals(str(p.get("giftid"))) && kind && star) {
                list.add(c);
            }
        }
        return ok("comment", page(list, p, 100));
    }
}
