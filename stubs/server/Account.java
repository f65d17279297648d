// Stand-in for the app's own server: one user's state (profile, coins, tree, cart, addresses, orders, records).
package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Account {
    final int uid;
    final String token;
    int utype; // 0 temporary, 1 registered
    String phone = "";
    String pwd = "";
    String nick = "";
    String logo = "";
    String code;
    String ugid = "";
    String imei = "";
    String pushId = "";
    int coin;
    // money tree
    int grade = 1;
    int next = 100;
    int need = 100;
    int fruit = 1;
    int times = 1;
    int wNum;
    int fNum;
    String treeDay = "";
    // sign-in streak and shares of the day
    String signDay = "";
    int streak;
    String shareDay = "";
    int shares;

    final Map<String, Integer> cart = new LinkedHashMap<String, Integer>(); // giftid -> num
    final List<Map<String, Object>> addrs = new ArrayList<Map<String, Object>>();
    final List<Shop.Order> orders = new ArrayList<Shop.Order>(); // newest first
    final List<Map<String, Object>> gifts = new ArrayList<Map<String, Object>>(); // exchange records, newest first
    final List<Map<String, Object>> tickets = new ArrayList<Map<String, Object>>(); // vouchers
    final List<Map<String, Object>> phoneOrders = new ArrayList<Map<String, Object>>();
    final List<Map<String, Object>> coinLog = new ArrayList<Map<String, Object>>();
    final List<Map<String, Object>> msgs = new ArrayList<Map<String, Object>>();
    final List<Map<String, Object>> feedback = new ArrayList<Map<String, Object>>(); // oldest first
    final Map<String, int[]> cards = new HashMap<String, int[]>(); // scratch pid -> {coins, claimed}
    final List<String> installs = new ArrayList<String>();

    Account(int uid, String token) {
        this.uid = uid;
        this.token = token;
        this.code = String.valueOf(uid);
    }

    String passport() {
        return uid + "." + token;
    }
}
