// Stand-in for the app's own server: the plain H5 pages its web views load (/sell/*.php, /shop/*.php).
package server;

import static server.StubServer.money;
import static server.StubServer.str;

import java.util.Map;

class Pages {
    final StubServer s;

    Pages(StubServer s) {
        this.s = s;
    }

    static String esc(String t) {
        return t.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A JavaScript string literal. */
    static String js(String t) {
        return "'" + t.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\t", "\\t") + "'";
    }

    /** Buttons "label:DkJs call" for the app's bridge. */
    static String buttons(String... calls) {
        StringBuilder b = new StringBuilder("<p>");
        for (String c : calls) {
            int i = c.indexOf(':');
            b.append("<button onclick=\"DkJs.").append(esc(c.substring(i + 1))).append("\">")
                    .append(c.substring(0, i)).append("</button> ");
        }
        return b.append("</p>").toString();
    }

    String price(Shop.Item it) {
        return it.kind.equals("goods") ? "¥" + money(it.rmb) + (it.coin > 0 ? "+" + it.coin + "金币" : "") : it.coin + "金币";
    }

    /** Catalogue rows linking to the detail pages the app opens natively. */
    String list(String pp, boolean goods, String skey) {
        StringBuilder b = new StringBuilder();
        for (Shop.Item it : s.shop.items.values()) {
            if (it.kind.equals("goods") == goods && it.name.contains(skey)) {
                b.append("<p><a href=\"/shop/").append(goods ? "goodsdetail" : "giftdetail").append(".php?giftid=")
                        .append(it.id).append("&passport=").append(pp).append("\"><img src=\"").append(s.shop.pic(it))
                        .append("\" width=\"48\" height=\"48\"> ").append(esc(it.name)).append("</a> ").append(price(it))
                        .append(" 库存:").append(it.stock).append("</p>");
            }
        }
        return b.toString();
    }

    String page(String path, Map<String, String> q) {
        Account u = s.find(q.get("passport"));
        String pp = u == null ? "" : u.passport();
        String name = path.substring(path.lastIndexOf('/') + 1);
        StringBuilder b = new StringBuilder();
        StringBuilder j = new StringBuilder();
        String title;
        switch (name) {
            case "themelist.php":
                title = "要币礼包";
                b.append(buttons("签到:daySign()", "赚金币:getCoin()", "充话费:phonePay()", "玩游戏:playGame()",
                        "购物车:gotoCart()", "消息:gotoMsg()"));
                b.append(list(pp, true, ""));
                break;
            case "coingift.php":
                title = "要币商城";
                b.append(list(pp, false, ""));
                break;
            case "goodstype.php":
                title = "分类";
                b.append(list(pp, true, ""));
                break;
            case "goodssearch.php":
                title = "搜索";
                b.append(list(pp, true, str(q.get("skey")))).append(list(pp, false, str(q.get("skey"))));
                b.append(b.length() == 0 ? "<p>没有找到商品</p>" : "");
                break;
            case "rmbdetail.php":
            case "goodsdetail.php":
            case "giftdetail.php":
                title = detail(b, j, s.shop.items.get(str(q.get("giftid"))));
                break;
            case "cart.php":
                title = "购物车";
                cart(b, j, u, pp);
                break;
            case "order.php":
                title = "确认订单";
                order(b, j, u, pp);
                break;
            case "orderlist.php":
                title = "商品订单";
                if (u != null) {
                    for (Shop.Order o : u.orders) {
                        Map<String, Object> v = s.shop.view(o);
                        b.append(o.hidden ? "" : "<p>" + o.id + " " + v.get("text") + " 共" + v.get("tnum") + "件 ¥" + v.get("tpay") + "</p>");
                        int bt = o.hidden ? 0 : (Integer) v.get("button");
                        b.append(bt == 2 && o.ptype == 1 ? buttons("去付款:gotoPay('" + o.id + "','1','" + v.get("alisign") + "','onPay')") : "");
                        b.append(bt == 2 && o.ptype == 2 ? buttons("去付款:gotoEPay('" + o.id + "','2','" + java.util.Base64.getEncoder()
                                .encodeToString(StubServer.json(v.get("tensign")).getBytes(java.nio.charset.StandardCharsets.UTF_8)) + "','onPay')") : "");
                        b.append(bt == 3 ? buttons("取货码:showQR('" + o.qrcode + "','" + v.get("qrtip") + "','','')") : "");
                        b.append(bt == 1 ? buttons("去评价:gotoComment('" + o.id + "','onComment')") : "");
                    }
                }
                j.append("function onPay(id,ok){location.reload();}\nfunction onComment(id,r){location.reload();}\n");
                break;
            case "myyb.php":
                title = "我的";
                b.append(u == null ? "<p>未登录</p>" : "<p>" + esc(u.nick.isEmpty() ? u.phone : u.nick) + " 金币:" + u.coin + "</p>");
                b.append(buttons("收货地址:gotoAddr()", "充值记录:gotoChargeList()", "我的兑换:gotoGiftList()",
                        "优惠券:gotoDiscountList()", "商品订单:gotoSellOrderList('1')", "意见反馈:gotoFeedback()", "关于:gotoAbout()"));
                break;
            case "getcoin.php":
                title = "我要赚币";
                b.append(buttons("摇钱树:shakeCoin()", "刮刮卡:cratchCoin()", "签到:daySign()", "邀请好友:inviteUser()"));
                break;
            case "localarea.php":
                title = "选择城市";
                b.append(buttons("全国:onLocalCitySelected('0')"));
                break;
            case "msg.php":
                Map<String, Object> m = u == null ? null : s.msg(u, q.get("pushid"));
                title = m == null ? "消息不存在" : (String) m.get("title");
                if (m != null) {
                    m.put("isnew", 0);
                    b.append("<p>").append(m.get("ctime")).append("</p><p>").append(m.get("msg")).append("</p>");
                }
                break;
            case "ticket.php":
                title = "优惠券";
                for (Map<String, Object> t : u == null ? new java.util.ArrayList<Map<String, Object>>() : u.tickets) {
                    if (t.get("tid").equals(str(q.get("tid")))) {
                        b.append("<p>").append(esc((String) t.get("name"))).append(" ¥").append(money((Double) t.get("money")))
                                .append(" 有效期至").append(t.get("edate")).append("</p>");
                    }
                }
                break;
            case "down.php":
                title = "下载";
                b.append("<p><a href=\"/files/").append(s.conf.getProperty("apk", "update.apk")).append("\">下载安装</a> 邀请码:")
                        .append(esc(str(q.get("code")))).append("</p>");
                break;
            default:
                title = name;
                b.append("<p>暂无内容</p>");
        }
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>" + esc(title) + "</title></head><body><h3>" + esc(title) + "</h3>" + b + "<script>\n"
                + "function _phone_pageDisplay(){return '';}\nfunction _phone_backClick(){return '';}\n"
                + "function _phone_getCartNum(){return '" + (u == null ? 0 : s.shop.cartNum(u)) + "';}\n"
                + "function _phone_getMsgNum(){return '" + (u == null ? 0 : s.unread(u)) + "';}\n"
                + "function _phone_getStartLogo(){return '1';}\n"
                + "function _phone_getHotWords(){return " + js(s.conf.getProperty("hotwords", "")) + ";}\n"
                + "function reloadGiftList(){location.reload();}\n" + j + "</script></body></html>";
    }

    /** Goods (added to the cart) or gift (exchanged for coins) detail; returns the title. */
    String detail(StringBuilder b, StringBuilder j, Shop.Item it) {
        if (it == null) {
            b.append("<p>商品不存在</p>");
            return "商品详情";
        }
        boolean goods = it.kind.equals("goods");
        b.append("<p><img src=\"").append(s.shop.pic(it)).append("\" width=\"160\" height=\"160\"></p><p>").append(esc(it.name))
                .append(" ").append(price(it)).append(" 库存:").append(it.stock).append("</p><p>").append(esc(it.line1)).append("</p>");
        b.append(goods ? "<p>数量 <input id=\"n\" type=\"number\" value=\"1\" min=\"1\"></p>" : "");
        b.append(buttons(goods ? "评论:gotoRmbComment('" + it.id + "')" : "评论:gotoGiftComment('" + it.id + "')"));
        String url = s.base + "/shop/" + (goods ? "goodsdetail" : "giftdetail") + ".php?giftid=" + it.id;
        j.append("var id='").append(it.id).append("',stock=").append(it.stock).append(";\n")
                .append("function getChooseResult(){var e=document.getElementById('n');var n=e?parseInt(e.value)||1:1;")
                .append("return stock>=n?'succ,'+id+':'+n:'fail,'+(stock>0?'库存不足':'已抢光');}\n")
                .append("function getTakeTip(){return ").append(js("兑换," + "确定用" + it.coin + "金币兑换" + it.name + "吗？")).append(";}\n")
                .append("function getShareTitle(){return ").append(js(it.name)).append(";}\n")
                .append("function getSharePic(){return ").append(js(s.shop.pic(it))).append(";}\n")
                .append("function getShareUrl(){return ").append(js(url)).append(";}\n")
                .append("function getShareText(){return id+','+").append(js(it.name + " " + price(it))).append(";}\n")
                .append("window.onload=function(){if(window.DkJs){DkJs.showBottomButton(String(stock),'0');}};\n");
        return esc(it.name);
    }

    void cart(StringBuilder b, StringBuilder j, Account u, String pp) {
        double total = 0;
        int n = 0;
        if (u != null) {
            for (Map.Entry<String, Integer> e : u.cart.entrySet()) {
                Shop.Item it = s.shop.items.get(e.getKey());
                b.append("<p>").append(esc(it.name)).append(" ").append(price(it)).append(" × <input class=\"q\" data-id=\"")
                        .append(it.id).append("\" type=\"number\" value=\"").append(e.getValue()).append("\"> <button onclick=\"rm='")
                        .append(it.id).append("';DkJs.showRmCartDialog()\">删除</button></p>");
                total += it.rmb * e.getValue();
                n += e.getValue();
            }
        }
        b.append(n == 0 ? "<p>购物车是空的</p>" : "");
        j.append("var rm='';function onDel(){location.reload();}\n")
                .append("function _phone_removeCartItem(){DkJs.postAgent('").append(s.base)
                .append("/phone/sell.php','act=delcart&giftids='+rm,'onDel','');return '';}\n")
                .append("function _phone_startEditCart(){return '';}\nfunction _phone_selectCartAll(a){return '';}\n")
                .append("function _phone_afterSaveCart(ok){location.reload();}\n")
                .append("function _phone_endEditCart(){var r='';var q=document.querySelectorAll('.q');")
                .append("for(var i=0;i<q.length;i++){r+=q[i].getAttribute('data-id')+':'+q[i].value+',';}return r;}\n")
                .append("function _phone_gotoOrder(){DkJs.gotoOrder('").append(s.base).append("/sell/order.php?passport=").append(pp)
                .append("','确认订单');return '';}\n")
                .append("window.onload=function(){if(window.DkJs){DkJs.setCartTotal('1','总计:¥").append(money(total)).append("','")
                .append(n).append("','").append(n == 0 ? 1 : 0).append("');}};\n");
    }

    /** Pickup order of the cart; the app posts what _phone_gotoOrder returns to /phone/sell.php. */
    void order(StringBuilder b, StringBuilder j, Account u, String pp) {
        StringBuilder gifts = new StringBuilder();
        double total = 0;
        if (u != null) {
            for (Map.Entry<String, Integer> e : u.cart.entrySet()) {
                Shop.Item it = s.shop.items.get(e.getKey());
                b.append("<p>").append(esc(it.name)).append(" × ").append(e.getValue()).append("</p>");
                gifts.append(gifts.length() == 0 ? "" : ",").append(it.id).append(':').append(e.getValue());
                total += it.rmb * e.getValue();
            }
        }
        b.append("<p>门店自取，到店付款 <select id=\"sid\">");
        for (Map<String, Object> st : s.shop.stores()) {
            b.append("<option value=\"").append(st.get("sid")).append("\">").append(esc((String) st.get("name"))).append("</option>");
        }
        b.append("</select></p>").append(buttons("使用购物券:chooseTicket('','onTicket')"));
        j.append("var ticket='';\nfunction _phone_gotoOrder(){return 'act=neworder&passport=").append(pp)
                .append("&ptype=0&rtype=0&sid='+document.getElementById('sid').value+'&gifts='+encodeURIComponent('")
                .append(gifts).append("')+'&ticket='+ticket;}\n")
                .append("function onTicket(tid,name,money){ticket=tid;DkJs.setBottomData('¥'+Math.max(0,").append(money(total))
                .append("-money).toFixed(2),'提交订单');}\n")
                .append("window.onload=function(){if(window.DkJs){DkJs.setBottomData('¥").append(money(total))
                .append("','提交订单');}};\n");
    }
}
