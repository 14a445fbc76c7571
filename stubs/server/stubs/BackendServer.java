// Stand-in for the app's accounting backend (contract: BACKEND.md), used in tests and tries.
// A small HTTP server on 127.0.0.1 that does the real work and keeps everything in memory:
// nothing is saved, a restart starts empty. No mail is sent: mailed codes are kept (mailedCode).
package stubs;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {

    /** Latest app versionCode reported by get_version; raise it to trigger the update dialog. */
    public static volatile String version = "1";

    static class Net { int id, boxId; String name, location, serial, pkg; }
    static class User { int id, netId; String name, username, password, email, phone, privs; boolean deleted; }
    static class Customer { int id, netId; String name, point, phone; double initial; boolean deleted; }
    static class Card { int id, netId; String name; double price; long opening; boolean deleted; }
    static class Recipient { int id, boxId; String name; }
    /** A supply or a damage. */
    static class Move { int netId, userId, cardId; long amount, at; String description; }
    static class Line { int cardId; long amount; double cost; }
    static class Sale {
        int id, no, netId, boxId, userId, type, custId; String custName; double total; long at;
        Map<Integer, Line> lines = new LinkedHashMap<>();
    }
    static class Payment { int id, boxId, userId, recipientId; String recipientName, description; double amount; long at; }
    static class Cash { int id, boxId, userId, custId; String description; double amount; long at; }
    static class Ret { int saleId, cardId, userId; long amount, at; double cost; String notes; }
    static class Note { int id; String topic, body, imagePath, createdAt, actionName, actionContent; }

    /** Thrown by handlers: its JSON is the reply. */
    static class Reply extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final JSONObject json;
        Reply(JSONObject json) { super(null, null, false, false); this.json = json; }
    }

    private final Map<Integer, Net> nets = new LinkedHashMap<>();
    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<Integer, Customer> customers = new LinkedHashMap<>();
    private final Map<Integer, Card> cards = new LinkedHashMap<>();
    private final Map<Integer, Recipient> recipients = new LinkedHashMap<>();
    private final Map<Integer, Sale> sales = new LinkedHashMap<>();
    private final List<Move> supplies = new ArrayList<>();
    private final List<Move> damages = new ArrayList<>();
    private final List<Payment> payments = new ArrayList<>();
    private final List<Cash> cashes = new ArrayList<>();
    private final List<Ret> returns = new ArrayList<>();
    private final List<Note> notes = new ArrayList<>();
    private final Map<String, Integer> sessions = new HashMap<>();   // token -> user id
    private final Map<String, String> codes = new HashMap<>();       // email -> mailed code
    private final SecureRandom random = new SecureRandom();

    private HttpServer server;
    private ExecutorService executor;

    public BackendServer() {
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 00:00:00";
        addNotification("Welcome", "Thanks for using MiCloudTik Pro.", "", "", "", today);
        addNotification("Tip", "Sell cards from the accounting side and follow your box.", "", "", "", today);
    }

    // ---------------------------------------------------------------- public API

    public static BackendServer start(int port) {
        BackendServer b = new BackendServer();
        try {
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("cannot bind 127.0.0.1:" + port, e);
        }
        b.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        b.server.setExecutor(b.executor);
        b.server.createContext("/", ex -> {
            try {
                String path = ex.getRequestURI().getPath();
                String action = path.substring(path.lastIndexOf('/') + 1);
                String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
                if (body.isEmpty() && ex.getRequestURI().getRawQuery() != null) body = ex.getRequestURI().getRawQuery();
                byte[] out = b.handle(action, body).getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                ex.sendResponseHeaders(200, out.length);
                try (OutputStream os = ex.getResponseBody()) { os.write(out); }
            } finally {
                ex.close();
            }
        });
        b.server.start();
        return b;
    }

    public int port() { return server.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The last code "mailed" by send_Mail2 to this email, or null. */
    public synchronized String mailedCode(String email) { return codes.get(email); }

    /** Adds a news item (seen by view_notifications and get_latest_notifications); returns its id. */
    public synchronized int addNotification(String topic, String body, String imagePath, String actionName, String actionContent) {
        return addNotification(topic, body, imagePath, actionName, actionContent, date(now()));
    }

    /** Registers a network with its box and owner (privs "1"), as register_network does;
     *  returns the net id (box id = net id), or -1 if the username is taken. */
    public synchronized int registerNetwork(String netName, String location, String name, String username,
                                            String password, String email, String phone, String serial) {
        if (userByName(username) != null) return -1;
        Net n = new Net();
        n.id = nets.size() + 1;
        n.boxId = n.id;
        n.name = netName; n.location = location; n.serial = serial == null ? "" : serial.trim(); n.pkg = "";
        nets.put(n.id, n);
        for (String r : new String[]{"Cards supplier", "Shop rent", "Electricity", "Salaries"}) {
            Recipient rc = new Recipient();
            rc.id = recipients.size() + 1; rc.boxId = n.boxId; rc.name = r;
            recipients.put(rc.id, rc);
        }
        addUser(n.id, name, username, password, email, phone, "1");
        return n.id;
    }

    /** Answers one request as the HTTP server does: action name and raw form body in, JSON text out. */
    public synchronized String handle(String action, String body) {
        try {
            return dispatch(action, parseForm(body)).toString();
        } catch (Reply r) {
            return r.json.toString();
        } catch (Exception e) {
            return "{\"Exception\":" + JSONObject.quote("server error: " + e) + "}";
        }
    }

    public static void main(String[] args) throws Exception {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(b.url());
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- actions

    private static final Set<String> AUTHED = new HashSet<>(Arrays.asList(
            "logout", "view_notifications", "signup", "update_user_privs", "view_users", "view_user_privs", "delete_user",
            "new_customer", "update_customer", "delete_customer", "view_all_customers", "view_customers",
            "new_card", "update_card", "delete_card", "view_all_card", "view_card", "view_card_names",
            "supply", "damage", "view_supplies", "view_damages", "sale", "view_sales", "view_sales_details",
            "view_payment_recipients", "pay", "view_payments", "cash", "view_cashes", "return", "view_returns",
            "view_box", "view_profits", "account_statement"));

    private JSONObject dispatch(String a, Map<String, String> q) throws Exception {
        switch (a) {
            case "check_network": return checkNetwork(q);
            case "send_Mail2": return sendMail(q);
            case "verify_code": {
                String code = codes.get(p(q, "email").trim());
                return code != null && code.equals(p(q, "code").trim()) ? ok() : refuse("wrong code");
            }
            case "register_network": {
                if (p(q, "username").trim().isEmpty() || p(q, "password").isEmpty()) return refuse("Invalid login data");
                int id = registerNetwork(o(q, "net_name"), o(q, "net_location"), o(q, "name"), p(q, "username").trim(),
                        p(q, "password"), o(q, "email"), o(q, "phone"), o(q, "serial_no"));
                if (id < 0) return refuse("username exists");
                nets.get(id).pkg = o(q, "pkg");
                return ok();
            }
            case "login": return login(q);
            case "get_version":
            case "get_latest_notifications":
                if (!"0".equals(q.get("token"))) auth(q);
                return a.equals("get_version") ? ok().put("version", version) : notifications(q.get("id"));
        }
        if (!AUTHED.contains(a)) return fail("unknown action");
        User u = auth(q);
        switch (a) {
            case "logout":
                sessions.remove(q.get("token"));
                return ok();
            case "view_notifications": return notifications("0");
            // users
            case "signup": {
                net(u, q);
                String username = p(q, "username").trim();
                if (username.isEmpty() || p(q, "password").isEmpty()) return refuse("Invalid username or password");
                if (userByName(username) != null) return refuse("username exists");
                addUser(u.netId, o(q, "name"), username, p(q, "password"), o(q, "email"), o(q, "phone"), privs(p(q, "privileges")));
                return ok();
            }
            case "update_user_privs":
                user(u, p(q, "customer_id")).privs = privs(p(q, "privileges"));
                return ok();
            case "view_users": {
                net(u, q);
                JSONArray arr = new JSONArray();
                for (User x : users.values())
                    if (x.netId == u.netId && !x.deleted)
                        arr.put(obj("id", x.id, "name", x.name, "username", x.username, "phone", x.phone));
                return ok().put("users", arr);
            }
            case "view_user_privs": {
                JSONArray arr = new JSONArray();
                for (String c : user(u, p(q, "user_id")).privs.split(","))
                    if (!c.trim().isEmpty()) arr.put(obj("priv_id", Integer.parseInt(c.trim())));
                return ok().put("privs", arr);
            }
            case "delete_user": {
                User x = user(u, p(q, "user_id"));
                x.deleted = true;
                sessions.values().removeIf(id -> id == x.id);
                return ok();
            }
            // customers
            case "new_customer": {
                Customer c = new Customer();
                c.id = customers.size() + 1; c.netId = net(u, q).id;
                c.name = p(q, "name"); c.point = o(q, "point_name"); c.phone = o(q, "phone");
                c.initial = o(q, "debt").trim().isEmpty() ? 0 : money(q, "debt");
                customers.put(c.id, c);
                return ok();
            }
            case "update_customer": {
                Customer c = customer(u, p(q, "id"));
                c.name = p(q, "name"); c.point = o(q, "point_name"); c.phone = o(q, "phone");
                return ok();
            }
            case "delete_customer":
                customer(u, p(q, "customer_id")).deleted = true;
                return ok();
            case "view_all_customers":
            case "view_customers": {
                net(u, q);
                boolean all = a.equals("view_all_customers");
                JSONArray arr = new JSONArray();
                for (Customer c : customers.values()) {
                    if (c.netId != u.netId || (c.deleted && !all)) continue;
                    JSONObject j = obj("id", c.id, "name", c.name, "debt", fmt(debt(c)));
                    if (all) j.put("point_name", c.point).put("phone", c.phone).put("deleted", c.deleted ? 1 : 0);
                    arr.put(j);
                }
                return ok().put("customers", arr);
            }
            // card categories
            case "new_card": {
                Card c = new Card();
                c.id = cards.size() + 1; c.netId = net(u, q).id;
                c.name = p(q, "name"); c.price = money(q, "price");
                c.opening = o(q, "balance").trim().isEmpty() ? 0 : count(q, "balance");
                if (c.opening < 0) return refuse("bad balance");
                cards.put(c.id, c);
                return ok();
            }
            case "update_card": {
                Card c = card(u, p(q, "id"), false);
                c.name = p(q, "name"); c.price = money(q, "price");
                return ok();
            }
            case "delete_card":
                card(u, p(q, "card_id"), false).deleted = true;
                return ok();
            case "view_all_card":
            case "view_card":
            case "view_card_names": {
                net(u, q);
                JSONArray arr = new JSONArray();
                for (Card c : cards.values()) {
                    if (c.netId != u.netId || (c.deleted && !a.equals("view_all_card"))) continue;
                    JSONObject j = obj("id", c.id, "name", c.name);
                    if (!a.equals("view_card_names")) j.put("price", num(c.price)).put("balance", stock(c));
                    if (a.equals("view_all_card")) j.put("deleted", c.deleted ? 1 : 0);
                    arr.put(j);
                }
                return ok().put("cards", arr);
            }
            // supplies & damages
            case "supply":
            case "damage": {
                if (q.containsKey("net_id")) net(u, q);
                Card c = card(u, p(q, "card_id"), true);
                Move m = new Move();
                m.netId = u.netId; m.userId = u.id; m.cardId = c.id; m.amount = count(q, "amount"); m.at = now();
                m.description = o(q, "description");
                if (m.amount <= 0) return refuse("bad amount");
                if (a.equals("supply")) {
                    supplies.add(m);
                } else {
                    long stock = stock(c);
                    if (m.amount > stock) return refuse("available cards=" + stock);
                    damages.add(m);
                }
                return ok();
            }
            case "view_supplies": {
                net(u, q);
                long[] r = range(q);
                String cardId = o(q, "card_id").trim();
                JSONArray arr = new JSONArray();
                for (Move m : supplies)
                    if (m.netId == u.netId && in(m.at, r) && (cardId.equals("-1") || cardId.equals(String.valueOf(m.cardId))))
                        arr.put(obj("amount", m.amount, "created_at", date(m.at), "username", users.get(m.userId).name,
                                "name", cards.get(m.cardId).name));
                return ok().put("add_cards", arr);
            }
            case "view_damages": {
                net(u, q);
                long[] r = range(q);
                JSONArray arr = new JSONArray();
                for (Move m : damages)
                    if (m.netId == u.netId && in(m.at, r))
                        arr.put(obj("created_at", date(m.at), "description", m.description, "amount", m.amount,
                                "card_name", cards.get(m.cardId).name, "user_name", users.get(m.userId).name));
                return ok().put("damages", arr);
            }
            // sales
            case "sale": return sale(u, q);
            case "view_sales": {
                int box = box(u, q);
                long[] r = range(q);
                String type = p(q, "type").trim();
                JSONArray arr = new JSONArray();
                for (Sale s : sales.values())
                    if (s.boxId == box && in(s.at, r) && type.equals(String.valueOf(s.type)))
                        arr.put(obj("invoice_id", s.id, "net_invoice_id", s.no, "created_at", date(s.at), "total", fmt(s.total),
                                "customer_name", s.type == 1 ? customers.get(s.custId).name : s.custName,
                                "user_name", users.get(s.userId).name));
                return ok().put("invoices", arr);
            }
            case "view_sales_details": {
                Sale s = sales.get(intId(p(q, "sales_id")));
                if (s == null || s.netId != u.netId) return fail("no such invoice");
                JSONArray arr = new JSONArray();
                for (Line l : s.lines.values())
                    arr.put(obj("cost", num(l.cost), "amount", l.amount, "name", cards.get(l.cardId).name));
                return ok().put("invoice_details", arr);
            }
            // payments & cash
            case "view_payment_recipients": {
                int box = box(u, q);
                JSONArray arr = new JSONArray();
                for (Recipient r : recipients.values())
                    if (r.boxId == box) arr.put(obj("id", r.id, "name", r.name));
                return ok().put("recipients", arr);
            }
            case "pay": {
                Payment p = new Payment();
                p.boxId = box(u, q); p.userId = u.id; p.amount = money(q, "amount");
                p.description = o(q, "note");
                p.recipientId = intId(p(q, "recipient_id"));
                if (p.recipientId == 0) {
                    p.recipientName = p(q, "recipient_name").trim();
                } else {
                    Recipient r = recipients.get(p.recipientId);
                    if (r == null || r.boxId != p.boxId) return fail("no such recipient");
                    p.recipientName = r.name;
                }
                if (!(p.amount > 0)) return refuse("bad amount");
                double box = boxBalance(p.boxId);
                if (p.amount > box && !"1".equals(o(q, "below_0").trim())) return refuse("amount=" + fmt(box));
                p.id = payments.size() + 1; p.at = now();
                payments.add(p);
                return ok().put("payment_id", p.id).put("created_at", date(p.at));
            }
            case "view_payments": {
                int box = box(u, q);
                long[] r = range(q);
                String rid = o(q, "recipient_id").trim();
                JSONArray arr = new JSONArray();
                for (Payment p : payments)
                    if (p.boxId == box && in(p.at, r) && (rid.equals("-1") || rid.equals(String.valueOf(p.recipientId))))
                        arr.put(obj("id", p.id, "created_at", date(p.at), "description", p.description, "amount", fmt(p.amount),
                                "recipient_name", p.recipientName, "name", users.get(p.userId).name));
                return ok().put("payments", arr);
            }
            case "cash": {
                Cash c = new Cash();
                c.boxId = box(u, q); c.userId = u.id; c.custId = customer(u, p(q, "cust_id")).id;
                c.amount = money(q, "amount"); c.description = o(q, "description");
                if (!(c.amount > 0)) return refuse("bad amount");
                c.id = cashes.size() + 1; c.at = now();
                cashes.add(c);
                return ok().put("cash_id", c.id).put("created_at", date(c.at));
            }
            case "view_cashes": {
                int box = box(u, q);
                long[] r = range(q);
                String cid = o(q, "cust_id").trim();
                JSONArray arr = new JSONArray();
                for (Cash c : cashes)
                    if (c.boxId == box && in(c.at, r) && (cid.equals("-1") || cid.equals(String.valueOf(c.custId))))
                        arr.put(obj("id", c.id, "created_at", date(c.at), "description", c.description, "amount", fmt(c.amount),
                                "customer_name", customers.get(c.custId).name, "user_name", users.get(c.userId).name));
                return ok().put("cashes", arr);
            }
            // returns
            case "return": return giveBack(u, q);
            case "view_returns": {
                int box = box(u, q);
                long[] r = range(q);
                JSONArray arr = new JSONArray();
                for (Ret x : returns) {
                    Sale s = sales.get(x.saleId);
                    if (s.boxId == box && in(x.at, r))
                        arr.put(obj("invoice_id", s.no, "amount", x.amount, "cost", fmt(x.cost), "card_name", cards.get(x.cardId).name,
                                "user_name", users.get(x.userId).name, "description", x.notes));
                }
                return ok().put("returns", arr);
            }
            // reports
            case "view_box":
                return ok().put("box", fmt(boxBalance(box(u, q))));
            case "view_profits": {
                net(u, q);
                int box = box(u, q);
                long[] r = range(q);
                double sum = 0;
                for (Sale s : sales.values()) if (s.boxId == box && in(s.at, r)) sum += s.total;
                for (Ret x : returns) if (sales.get(x.saleId).boxId == box && in(x.at, r)) sum -= x.cost;
                for (Payment p : payments) if (p.boxId == box && in(p.at, r)) sum -= p.amount;
                return ok().put("real_amount", num(sum));
            }
            case "account_statement": return statement(u, q);
        }
        throw new IllegalStateException(a);
    }

    private JSONObject checkNetwork(Map<String, String> q) throws Exception {
        String serial = o(q, "serial_no").trim();
        for (Net n : nets.values())
            if (!serial.isEmpty() && serial.equals(n.serial))
                return ok().put("network_found", true).put("allowed", "0");   // the stand-in never licenses
        return ok().put("network_found", false);
    }

    private JSONObject sendMail(Map<String, String> q) throws Exception {
        String email = o(q, "email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+")) return refuse("Invalid login data");
        int digits = 4 + random.nextInt(3);
        StringBuilder code = new StringBuilder().append(1 + random.nextInt(9));
        while (code.length() < digits) code.append(random.nextInt(10));
        codes.put(email, code.toString());
        return ok();
    }

    private JSONObject login(Map<String, String> q) throws Exception {
        User u = userByName(p(q, "username").trim());
        if (u == null || !u.password.equals(p(q, "password"))) return refuse("Invalid login data");
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder token = new StringBuilder();
        for (byte x : b) token.append(String.format("%02x", x));
        sessions.put(token.toString(), u.id);
        Net n = nets.get(u.netId);
        return ok().put("token", token.toString()).put("user_id", String.valueOf(u.id)).put("net_id", String.valueOf(n.id))
                .put("box_id", String.valueOf(n.boxId)).put("name", u.name).put("net_name", n.name).put("privs", u.privs);
    }

    private JSONObject notifications(String after) throws Exception {
        int last;
        try { last = Integer.parseInt(after == null ? "0" : after.trim()); } catch (NumberFormatException e) { last = 0; }
        JSONArray arr = new JSONArray();
        for (Note n : notes)
            if (n.id > last)
                arr.put(obj("id", String.valueOf(n.id), "topic", n.topic, "body", n.body, "imagePath", n.imagePath,
                        "created_at", n.createdAt, "action_name", n.actionName, "action_content", n.actionContent));
        return ok().put("notifications", arr);
    }

    private JSONObject sale(User u, Map<String, String> q) throws Exception {
        Sale s = new Sale();
        s.netId = net(u, q).id; s.boxId = box(u, q); s.userId = u.id;
        s.type = intId(p(q, "type"));
        if (s.type == 1) {
            Customer c = customer(u, p(q, "cust_id"));
            if (c.deleted) return refuse("customer deleted");
            s.custId = c.id;
        } else if (s.type == 0) {
            s.custName = o(q, "customer_name").trim();
        } else {
            return fail("bad type");
        }
        JSONArray items = new JSONArray(p(q, "items"));
        double sum = 0;
        for (int i = 0; i < items.length(); i++) {
            JSONObject it = items.getJSONObject(i);
            Card c = card(u, it.get("card_id").toString(), true);
            long amount = count(it.get("amount").toString(), "amount");
            double cost = money(it.get("cost").toString(), "cost");
            if (amount <= 0) return refuse("bad amount");
            Line l = s.lines.get(c.id);
            if (l == null) { l = new Line(); l.cardId = c.id; s.lines.put(c.id, l); }
            l.amount += amount;
            l.cost += cost;
            sum += cost;
        }
        if (s.lines.isEmpty()) return refuse("no items");
        for (Line l : s.lines.values()) {
            Card c = cards.get(l.cardId);
            long stock = stock(c);
            if (l.amount > stock) return refuse(c.name + "=" + stock);
        }
        s.total = o(q, "total").trim().isEmpty() ? sum : money(q, "total");
        s.id = sales.size() + 1;
        int no = 0;
        for (Sale x : sales.values()) if (x.netId == s.netId) no++;
        s.no = no + 1;
        s.at = now();
        sales.put(s.id, s);
        return ok().put("invoice_id", s.no).put("created_at", date(s.at));
    }

    private JSONObject giveBack(User u, Map<String, String> q) throws Exception {
        int box = box(u, q);
        long amount = count(q, "amount");
        if (amount <= 0) return refuse("bad amount");
        Sale s = null;
        for (Sale x : sales.values())
            if (x.boxId == box && x.no == tryInt(o(q, "invoice_id"))) s = x;
        if (s == null) return refuse("wrong invoice_id");
        Line l = s.lines.get(tryInt(o(q, "card_id")));
        if (l == null) return refuse("wrong card name");
        long left = l.amount;
        for (Ret x : returns) if (x.saleId == s.id && x.cardId == l.cardId) left -= x.amount;
        if (amount > left) return refuse("not enough cards");
        Ret r = new Ret();
        r.saleId = s.id; r.cardId = l.cardId; r.userId = u.id; r.amount = amount; r.at = now();
        r.cost = l.cost / l.amount * amount;
        r.notes = o(q, "notes");
        returns.add(r);
        return ok();
    }

    private JSONObject statement(User u, Map<String, String> q) throws Exception {
        int box = box(u, q);
        Customer c = customer(u, p(q, "cust_id"));
        long[] r = range(q);
        List<Object[]> rows = new ArrayList<>();   // {at, table, money}
        for (Sale s : sales.values())
            if (s.type == 1 && s.custId == c.id && s.boxId == box && in(s.at, r)) rows.add(new Object[]{s.at, 0, s.total});
        for (Cash x : cashes)
            if (x.custId == c.id && x.boxId == box && in(x.at, r)) rows.add(new Object[]{x.at, 1, x.amount});
        for (Ret x : returns) {
            Sale s = sales.get(x.saleId);
            if (s.type == 1 && s.custId == c.id && s.boxId == box && in(x.at, r)) rows.add(new Object[]{x.at, 2, x.cost});
        }
        Collections.sort(rows, (a, b) -> Long.compare((Long) a[0], (Long) b[0]));
        JSONArray arr = new JSONArray();
        for (Object[] row : rows)
            arr.put(obj("table", row[1], "money", fmt((Double) row[2]), "created_at", date((Long) row[0])));
        return ok().put("debt", num(debt(c))).put("initial_balance", num(c.initial)).put("result", arr);
    }

    // ---------------------------------------------------------------- computed balances

    private long stock(Card c) {
        long n = c.opening;
        for (Move m : supplies) if (m.cardId == c.id) n += m.amount;
        for (Move m : damages) if (m.cardId == c.id) n -= m.amount;
        for (Sale s : sales.values()) { Line l = s.lines.get(c.id); if (l != null) n -= l.amount; }
        for (Ret r : returns) if (r.cardId == c.id) n += r.amount;
        return n;
    }

    private double debt(Customer c) {
        double d = c.initial;
        for (Sale s : sales.values()) if (s.type == 1 && s.custId == c.id) d += s.total;
        for (Cash x : cashes) if (x.custId == c.id) d -= x.amount;
        for (Ret r : returns) { Sale s = sales.get(r.saleId); if (s.type == 1 && s.custId == c.id) d -= r.cost; }
        return d;
    }

    private double boxBalance(int box) {
        double b = 0;
        for (Sale s : sales.values()) if (s.type == 0 && s.boxId == box) b += s.total;
        for (Cash x : cashes) if (x.boxId == box) b += x.amount;
        for (Payment p : payments) if (p.boxId == box) b -= p.amount;
        for (Ret r : returns) { Sale s = sales.get(r.saleId); if (s.type == 0 && s.boxId == box) b -= r.cost; }
        return b;
    }

    // ---------------------------------------------------------------- lookups and checks

    private User auth(Map<String, String> q) {
        Integer id = sessions.get(q.get("token"));
        User u = id == null ? null : users.get(id);
        String claimed = q.get("user_id_");
        if (u == null || u.deleted || (claimed != null && !claimed.trim().equals(String.valueOf(u.id))))
            throw new Reply(fail("Invalid Token"));
        return u;
    }

    private Net net(User u, Map<String, String> q) {
        if (tryInt(p(q, "net_id")) != u.netId) throw new Reply(fail("wrong network"));
        return nets.get(u.netId);
    }

    private int box(User u, Map<String, String> q) {
        int box = nets.get(u.netId).boxId;
        if (tryInt(p(q, "box_id")) != box) throw new Reply(fail("wrong box"));
        return box;
    }

    private User user(User me, String id) {
        User x = users.get(tryInt(id));
        if (x == null || x.deleted || x.netId != me.netId) throw new Reply(fail("no such user"));
        return x;
    }

    private Customer customer(User me, String id) {
        Customer c = customers.get(tryInt(id));
        if (c == null || c.netId != me.netId) throw new Reply(fail("no such customer"));
        return c;
    }

    private Card card(User me, String id, boolean active) {
        Card c = cards.get(tryInt(id));
        if (c == null || c.netId != me.netId) throw new Reply(fail("no such card category"));
        if (active && c.deleted) throw new Reply(refuse("card category deleted"));
        return c;
    }

    private User userByName(String username) {
        for (User u : users.values()) if (!u.deleted && u.username.equalsIgnoreCase(username)) return u;
        return null;
    }

    private void addUser(int netId, String name, String username, String password, String email, String phone, String privs) {
        User u = new User();
        u.id = users.size() + 1; u.netId = netId;
        u.name = name; u.username = username; u.password = password; u.email = email; u.phone = phone; u.privs = privs;
        users.put(u.id, u);
    }

    private int addNotification(String topic, String body, String imagePath, String actionName, String actionContent, String createdAt) {
        Note n = new Note();
        n.id = notes.size() + 1;
        n.topic = topic; n.body = body; n.imagePath = imagePath == null ? "" : imagePath;
        n.actionName = actionName == null ? "" : actionName; n.actionContent = actionContent == null ? "" : actionContent;
        n.createdAt = createdAt;
        notes.add(n);
        return n.id;
    }

    /** "1" or comma codes; checks they are numbers. */
    private static String privs(String s) {
        StringBuilder b = new StringBuilder();
        for (String c : s.split(",")) {
            if (c.trim().isEmpty()) continue;
            if (b.length() > 0) b.append(',');
            b.append(intId(c));
        }
        return b.toString();
    }

    // ---------------------------------------------------------------- parameters, numbers, dates

    private static String p(Map<String, String> q, String k) {
        String v = q.get(k);
        if (v == null) throw new Reply(fail("missing " + k));
        return v;
    }

    private static String o(Map<String, String> q, String k) { return q.containsKey(k) ? q.get(k) : ""; }

    private static int intId(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { throw new Reply(fail("bad number: " + s)); }
    }

    private static int tryInt(String s) {
        try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return Integer.MIN_VALUE; }
    }

    private static double money(Map<String, String> q, String k) { return money(p(q, k), k); }

    private static double money(String s, String k) {
        try {
            double d = Double.parseDouble(s.trim());
            if (!Double.isNaN(d) && !Double.isInfinite(d)) return d;
        } catch (NumberFormatException ignored) { }
        throw new Reply(fail("bad number for " + k));
    }

    private static long count(Map<String, String> q, String k) { return count(p(q, k), k); }

    private static long count(String s, String k) {
        double d = money(s, k);
        if (d != Math.rint(d)) throw new Reply(fail("bad count for " + k));
        return (long) d;
    }

    /** Number for JSON: integral values as long (no ".0"). */
    private static Object num(double d) {
        double r = new BigDecimal(d).setScale(6, RoundingMode.HALF_UP).doubleValue();
        return r == Math.rint(r) && Math.abs(r) < 1e15 ? (Object) (long) r : (Object) r;
    }

    /** Plain numeric text: "1500", "12.5", "-40". */
    private static String fmt(double d) {
        BigDecimal b = new BigDecimal(d).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros();
        return b.signum() == 0 ? "0" : b.toPlainString();
    }

    private static long now() { return System.currentTimeMillis() / 1000 * 1000; }

    private static String date(long at) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(at)); }

    /** start_date/end_date as a lenient Calendar reads them (month 0 = December before, days roll over). */
    private static long[] range(Map<String, String> q) {
        return new long[]{parseDate(q.get("start_date"), Long.MIN_VALUE), parseDate(q.get("end_date"), Long.MAX_VALUE)};
    }

    private static long parseDate(String s, long dflt) {
        if (s == null) return dflt;
        String[] f = s.trim().split("\\D+");
        if (f.length < 3 || f[0].isEmpty()) return dflt;
        int[] v = new int[6];
        try {
            for (int i = 0; i < 6 && i < f.length; i++) v[i] = Integer.parseInt(f[i]);
        } catch (NumberFormatException e) {
            return dflt;
        }
        Calendar c = Calendar.getInstance();
        c.setLenient(true);
        c.clear();
        c.set(v[0], v[1] - 1, v[2], v[3], v[4], v[5]);
        return c.getTimeInMillis();
    }

    private static boolean in(long at, long[] r) { return at >= r[0] && at <= r[1]; }

    // ---------------------------------------------------------------- JSON and form helpers

    private static JSONObject ok() throws Exception { return new JSONObject().put("success", true); }

    private static JSONObject refuse(String error) {
        return obj("success", false, "error", error);
    }

    private static JSONObject fail(String message) { return obj("Exception", message); }

    private static JSONObject obj(Object... kv) {
        try {
            JSONObject j = new JSONObject();
            for (int i = 0; i < kv.length; i += 2) j.put((String) kv[i], kv[i + 1]);
            return j;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** k=v&k=v; each value percent-decoded leniently ('+' = space, a bad '%' kept). */
    static Map<String, String> parseForm(String body) {
        Map<String, String> q = new HashMap<>();
        if (body == null) return q;
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            if (eq < 0) q.put(decode(pair), "");
            else q.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return q;
    }

    static String decode(String s) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '+') {
                out.write(' ');
            } else if (c == '%' && i + 2 < s.length() && hex(s.charAt(i + 1)) >= 0 && hex(s.charAt(i + 2)) >= 0) {
                out.write(hex(s.charAt(i + 1)) * 16 + hex(s.charAt(i + 2)));
                i += 2;
            } else {
                int end = Character.isHighSurrogate(c) && i + 1 < s.length() ? i + 2 : i + 1;
                byte[] b = s.substring(i, end).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
                i = end - 1;
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static int hex(char c) { return Character.digit(c, 16); }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
