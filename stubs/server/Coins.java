// Stand-in for the app's own server: coin log, sign-in, money tree, shake, scratch cards, shares, games, vouchers, top-up, feedback.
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
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

class Coins {
    /** Sign-in reward by streak day 1..6 (and more). */
    static final int[] SIGN = {5, 8, 10, 12, 15, 20};
    /** Number prefixes of the carriers "1" 移动, "2" 联通, "3" 电信. */
    static final String[] YYS = {
            " 134 135 136 137 138 139 147 150 151 152 157 158 159 172 178 182 183 184 187 188 195 197 198 ",
            " 130 131 132 145 146 155 156 166 167 171 175 176 185 186 196 ",
            " 133 149 153 162 173 174 177 180 181 189 190 191 193 199 "};

    final StubServer s;
    final List<Map<String, Object>> games = new ArrayList<Map<String, Object>>();
    final List<Map<String, Object>> prices = new ArrayList<Map<String, Object>>();

    Coins(StubServer s) throws IOException {
        this.s = s;
        for (String[] r : tsv("games.tsv")) {
            byte[] apk = StubServer.file(r[8]);
            String md5;
            try {
                md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(apk)));
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e);
            }
            games.add(map("gameid", r[0], "name", r[1], "logo", s.base + "/files/" + r[2], "intro", r[3], "package", r[4],
                    "class", r[5], "version", r[6], "note", r[7], "size", (long) apk.length, "md5", md5,
                    "url", s.base + "/files/" + r[8], "isforce", r[9]));
        }
        for (String[] r : tsv("phoneprice.tsv")) {
            prices.add(map("fare", Integer.parseInt(r[0]), "rmb", Double.parseDouble(r[1]), "coin", Integer.parseInt(r[2])));
        }
    }

    Object coinlog(Account u, Map<String, String> p) {
        int type = num(p.get("type"), -1); // 0 earned, 1 spent
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> l : u.coinLog) {
            if (type < 0 || l.get("type").equals(type)) {
                list.add(l);
            }
        }
        return ok("log", page(list, p, 20));
    }

    /** checksign: num = the streak day today's sign-in would be, 0 when done; daysign records it and pays. */
    Object sign(Account u, boolean doit) {
        if (u.signDay.equals(day(0))) {
            return ok("num", 0, "coin", u.coin);
        }
        int n = u.signDay.equals(day(-1)) ? u.streak + 1 : 1;
        if (doit) {
            u.signDay = day(0);
            u.streak = n;
            s.coin(u, SIGN[Math.min(n, SIGN.length) - 1], "第" + n + "天签到");
        }
        return ok("num", n, "coin", u.coin);
    }

    // ---------------------------------------------------------------- money tree

    /** Tree fields of the user (uses of the day reset at midnight). */
    Map<String, Object> tree(Account u) {
        if (!u.treeDay.equals(day(0))) {
            u.treeDay = day(0);
            u.wNum = 0;
            u.fNum = 0;
        }
        return map("grade", String.valueOf(u.grade), "next", u.next, "need", u.need, "fruit", u.fruit, "times", u.times,
                "w_num", u.wNum, "f_num", u.fNum, "upgrade", 0);
    }

    /** Merged into the app's user: only tree fields and what the tree screen shows. */
    Map<String, Object> treeState(Account u) {
        Map<String, Object> r = ok();
        r.putAll(tree(u));
        r.put("coin", u.coin);
        r.put("logo", s.logo(u));
        r.put("nick", u.nick);
        r.put("utype", u.utype);
        return r;
    }

    Object treeinfo(Account u) {
        return treeState(u);
    }

    /** Water (+10 experience) or fertilise (+20), 3 times each a day; a full level adds a fruit to shake. */
    Object grow(Account u, boolean water) {
        tree(u);
        check((water ? u.wNum : u.fNum) < 3, water ? "今天的浇水次数已用完" : "今天的施肥次数已用完");
        if (water) {
            u.wNum++;
        } else {
            u.fNum++;
        }
        int exp = water ? 10 : 20;
        String tip = "经验+" + exp;
        boolean up = false;
        u.need -= exp;
        while (u.need <= 0) {
            int over = -u.need;
            u.grade++;
            u.next = u.grade * 100;
            u.need = u.next - over;
            u.fruit++;
            u.times++;
            up = true;
        }
        Map<String, Object> r = treeState(u);
        r.put("upgrade", up ? 1 : 0);
        r.put("tip", up ? tip + "，升到Lv." + u.grade + "，多结了一个果子" : tip);
        return r;
    }

    /** One fruit: mostly 5-20 coins, sometimes a gift in stock (an exchange record to take at a store). */
    Object shake(Account u) {
        check(u.times > 0, "果子已经摇完了，浇水施肥升级后会结出新果子");
        u.times--;
        List<Shop.Item> gifts = new ArrayList<Shop.Item>();
        for (Shop.Item it : s.shop.items.values()) {
            if (it.kind.equals("gift") && it.stock > 0) {
                gifts.add(it);
            }
        }
        if (!gifts.isEmpty() && s.rnd.nextInt(5) == 0) {
            Shop.Item it = gifts.get(s.rnd.nextInt(gifts.size()));
            Map<String, Object> g = s.shop.newGift(u, it, 1, 0);
            Map<String, Object> prod = map("lid", g.get("lid"), "giftid", num(it.id, 0), "name", it.name,
                    "pic", s.shop.pic(it), "num", 1, "code", g.get("qrcode"), "price", 0, "status", 0,
                    "store", s.shop.stores(), "share", "");
            return ok("type", "gift", "num", 1, "gift", prod, "times", u.times);
        }
        int n = 5 + s.rnd.nextInt(16);
        s.coin(u, n, "摇钱树");
        return ok("type", "coin", "num", n, "times", u.times);
    }

    /** Without pid: a new card with its prize (0 = no win); with pid: the card's coins are paid once. */
    Object scratch(Account u, Map<String, String> p) {
        String pid = str(p.get("pid"));
        if (pid.isEmpty()) {
            pid = String.valueOf(s.seq++);
            int n = s.rnd.nextBoolean() ? 0 : 1 + s.rnd.nextInt(10);
            u.cards.put(pid, new int[] {n, 0});
            return ok("pid", pid, "num", n, "share", shareText(u), "coin", u.coin,
                    "pics", Arrays.asList(s.base + "/files/card1.png", s.base + "/files/card2.png"));
        }
        int[] card = u.cards.get(pid);
        check(card != null, "刮奖卡不存在");
        if (card[1] == 0) {
            card[1] = 1;
            s.coin(u, card[0], "刮刮卡");
        }
        return ok("pid", pid, "num", card[0], "coin", u.coin);
    }

    String shareText(Account u) {
        return s.conf.getProperty("share", "").replace("{code}", u.code)
                .replace("{down}", s.base + "/sell/down.php?code=" + u.code);
    }

    /** usershare / giftshare: 10 coins for each of the first three shares a day. */
    Object share(Account u) {
        if (!u.shareDay.equals(day(0))) {
            u.shareDay = day(0);
            u.shares = 0;
        }
        check(u.shares < 3, "今天的分享奖励已领完(每天前三次)");
        u.shares++;
        s.coin(u, 10, "分享奖励");
        return ok("num", 10, "coin", u.coin);
    }

    // ---------------------------------------------------------------- games

    Object gamelist(Map<String, String> p) {
        return ok("game", page(games, p, 30), "num", games.size());
    }

    Object gameinfo(Map<String, String> p) {
        for (Map<String, Object> g : games) {
            if (g.get("gameid").equals(str(p.get("gameid")))) {
                return ok("game", Arrays.asList(g), "num", 1);
            }
        }
        return StubServer.fail("游戏不存在");
    }

    // ---------------------------------------------------------------- vouchers and phone top-up

    List<Map<String, Object>> tickets(Account u, String type) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> t : u.tickets) {
            if (t.get("status").equals("0") && ((String) t.get("edate")).compareTo(day(0)) < 0) {
                t.put("status", "1");
            }
            if (type.isEmpty() || type.equals(t.get("type"))) {
                list.add(t);
            }
        }
        return list;
    }

    /** The user's voucher tid of the given type; fails unless it is unused. */
    Map<String, Object> unused(Account u, String type, String tid) {
        Map<String, Object> ticket = null;
        for (Map<String, Object> t : tickets(u, type)) {
            ticket = t.get("tid").equals(tid) ? t : ticket;
        }
        check(ticket != null && ticket.get("status").equals("0"), "优惠券不可用");
        return ticket;
    }

    Object userticket(Account u, Map<String, String> p) {
        return ok("ticket", page(tickets(u, str(p.get("type"))), p, 10));
    }

    static String carrier(String phone) {
        for (int i = 0; i < YYS.length; i++) {
            if (YYS[i].contains(" " + phone.substring(0, 3) + " ")) {
                return String.valueOf(i + 1);
            }
        }
        return null;
    }

    /** ptype 0 = quote; 1 Alipay / 3 WeChat = create the top-up order (paid at once only when nothing is left to pay). */
    Object phonepay(Account u, Map<String, String> p) {
        String phone = str(p.get("phone"));
        check(phone.matches(StubServer.PHONE), "请输入正确的手机号");
        String yys = carrier(phone);
        check(yys != null, "暂不支持该号段");
        Map<String, Object> price = null;
        for (Map<String, Object> pr : prices) {
            price = pr.get("fare").equals(num(p.get("money"), -1)) ? pr : price;
        }
        check(price != null, "不支持该面额");
        double usable = 0;
        for (Map<String, Object> t : tickets(u, "1")) {
            usable += t.get("status").equals("0") ? (Double) t.get("money") : 0;
        }
        double rmb = (Double) price.get("rmb");
        int coin = (Integer) price.get("coin");
        int ptype = num(p.get("ptype"), 0);
        Map<String, Object> r = ok("yys", yys, "showticket", usable > 0 ? 1 : 0, "ticketrmb", usable > 0 ? money(usable) : "0",
                "price", rmb, "payed", "0", "lid", "", "payid", "", "alisign", "", "shareurl", "", "sharedate", "");
        if (ptype == 0) {
            return r;
        }
        check(ptype == 1 || ptype == 3, "支付方式错误");
        Map<String, Object> ticket = str(p.get("ticket")).isEmpty() ? null : unused(u, "1", p.get("ticket"));
        check(coin <= u.coin, "金币不足");
        double pay = Math.max(0, rmb - (ticket == null ? 0 : (Double) ticket.get("money")));
        boolean paid = pay < 0.005;
        if (ticket != null) {
            ticket.put("status", "1");
        }
        s.coin(u, -coin, "话费充值");
        String lid = String.valueOf(s.seq++);
        String alisign = paid ? "" : "out_trade_no=" + lid + "&total_fee=" + money(pay);
        // The page a paid top-up is shared with (the invitation download page), and its red-packet event dates.
        String share = s.base + "/sell/down.php?code=" + u.code, sharedate = day(0) + "至" + day(30);
        u.phoneOrders.add(0, map("lid", lid, "phone", phone, "money", String.valueOf(price.get("fare")), "pay", money(pay),
                "ptype", String.valueOf(ptype), "yys", yys, "ctime", now(), "tip", paid ? "充值成功" : "待支付",
                "showpay", paid ? "0" : "1", "showcancel", paid ? "0" : "1", "alisign", alisign, "tensign", s.tensign(lid),
                "shareurl", share, "sharedate", sharedate, "status", paid ? 1 : 0, "coinused", coin));
        r.putAll(map("price", pay, "payed", paid ? "1" : "0", "lid", lid, "payid", lid, "alisign", alisign, "tensign", s.tensign(lid),
                "shareurl", share, "sharedate", sharedate));
        return r;
    }

    /** status 1 done, 0 unpaid, 2 cancelled. */
    Object phonelist(Account u, Map<String, String> p) {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> o : u.phoneOrders) {
            if (o.get("status").equals(num(p.get("status"), 0))) {
                list.add(o);
            }
        }
        return ok("order", page(list, p, 10));
    }

    Object phonecancel(Account u, Map<String, String> p) {
        Map<String, Object> o = null;
        for (Map<String, Object> x : u.phoneOrders) {
            o = x.get("lid").equals(str(p.get("lid"))) ? x : o;
        }
        check(o != null, "订单不存在");
        check(o.get("status").equals(0), "该订单不能取消");
        o.putAll(map("status", 2, "tip", "已取消", "showpay", "0", "showcancel", "0", "alisign", ""));
        s.coin(u, (Integer) o.get("coinused"), "取消充值退还");
        return ok();
    }

    // ---------------------------------------------------------------- overview and feedback

    Object myyaobao(Account u) {
        int tnum = 0;
        double trmb = 0;
        for (Map<String, Object> t : tickets(u, "")) {
            if (t.get("status").equals("0")) {
                tnum++;
                trmb += (Double) t.get("money");
            }
        }
        int orders = 0;
        for (Shop.Order o : u.orders) {
            orders += o.hidden ? 0 : 1;
        }
        int phoneUnpaid = 0;
        for (Map<String, Object> o : u.phoneOrders) {
            phoneUnpaid += o.get("status").equals(0) ? 1 : 0;
        }
        return ok("ticket_rmb", money(trmb), "ticket_num", String.valueOf(tnum), "message", String.valueOf(s.unread(u)),
                "game", String.valueOf(games.size()), "exchange", String.valueOf(u.gifts.size()),
                "phone_num", String.valueOf(u.phoneOrders.size()), "phone_unpay", String.valueOf(phoneUnpaid),
                "order", String.valueOf(s.shop.unpaid(u)), "order_num", String.valueOf(orders), "about", "", "service", "");
    }

    /** Page 0 is the newest block; within a page the items run oldest to newest. */
    Object getfeedback(Account u, Map<String, String> p) {
        int size = Math.max(1, num(p.get("size"), 10));
        int end = Math.max(0, u.feedback.size() - Math.max(0, num(p.get("start"), 0)));
        return ok("total", u.feedback.size(), "list", new ArrayList<Object>(u.feedback.subList(Math.max(0, end - size), end)));
    }
}
