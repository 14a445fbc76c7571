// RouterServer: a stand-in RouterOS API server for tests and tries, listening on 127.0.0.1:8728.
// It speaks the RouterOS API wire protocol the way me.legrange:mikrotik 3.0.7 uses it (tagged
// commands, plain "/login =name= =password="), keeps menu tables (e.g. /ip/hotspot/user) in memory
// and serves fixed system facts read from router.properties. JDK only, Java 8 source level.
package stubs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Loads router.properties into per-menu tables in the constructor, binds the listening socket and
 * starts a daemon accept thread, so the server is already serving once start returns. Each
 * accepted socket gets its own daemon thread, which reads sentences until end of stream, refuses
 * every command until a matching /login, and answers each sentence with the words built by handle,
 * repeating the sentence's .tag on every reply. All table access, from connection threads and from
 * rows and addRow, holds the tables lock. stop closes the listener and every open client socket.
 */
public final class RouterServer {

    public static final int PORT = 8728;
    /** The loopback address it listens on: 127.0.0.1, or another one given as -Drouter.address. */
    public static final String HOST = System.getProperty("router.address", "127.0.0.1");
    /** Menus whose rows are fixed facts: only print is served, other actions just answer !done. */
    private static final Set<String> READ_ONLY = new HashSet<String>(Arrays.asList(
            "/system/resource", "/system/routerboard", "/system/identity", "/interface", "/interface/ethernet"));

    private final String user;
    private final String password;
    private final ServerSocket server;
    private final Map<String, List<Map<String, String>>> tables = new HashMap<String, List<Map<String, String>>>();
    private final Set<Socket> clients = Collections.synchronizedSet(new HashSet<Socket>());
    private final Thread acceptor;
    private volatile boolean running = true;

    private RouterServer(String user, String password) throws IOException {
        this.user = user;
        this.password = password;
        loadFacts();
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(HOST, PORT));
        acceptor = new Thread(new Runnable() {
            public void run() {
                acceptLoop();
            }
        }, "RouterServer-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Starts a server on HOST:8728 that accepts only the given user and password. */
    public static RouterServer start(String user, String password) {
        try {
            return new RouterServer(user, password);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot start RouterServer on " + HOST + ":" + PORT, e);
        }
    }

    /** Stops listening and closes every open connection. */
    public void stop() {
        running = false;
        try {
            server.close();
        } catch (IOException ignored) {
        }
        synchronized (clients) {
            for (Socket s : clients) {
                try {
                    s.close();
                } catch (IOException ignored) {
                }
            }
            clients.clear();
        }
        try {
            acceptor.join(2000); // the listening socket is really released once accept() has returned
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** A copy of the rows of the table for a menu path such as "/ip/hotspot/user". */
    public List<Map<String, String>> rows(String menu) {
        synchronized (tables) {
            List<Map<String, String>> copy = new ArrayList<Map<String, String>>();
            for (Map<String, String> row : table(menu)) {
                copy.add(new LinkedHashMap<String, String>(row));
            }
            return copy;
        }
    }

    /** Seeds a row into a menu table; an ".id" is assigned unless the row has one. */
    public void addRow(String menu, Map<String, String> row) {
        synchronized (tables) {
            Map<String, String> r = new LinkedHashMap<String, String>();
            r.put(".id", row.containsKey(".id") ? row.get(".id") : newId(menu));
            r.putAll(row);
            table(menu).add(r);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        final RouterServer s = start(args.length > 0 ? args[0] : "admin", args.length > 1 ? args[1] : "");
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                s.stop();
            }
        }));
        System.out.println("RouterServer listening on " + HOST + ":" + PORT);
        Thread.currentThread().join();
    }

    // ---- facts ------------------------------------------------------------------------------

    private void loadFacts() throws IOException {
        InputStream in = RouterServer.class.getResourceAsStream("router.properties");
        if (in == null) {
            File f = null;
            for (String p : new String[]{"stubs/server/stubs/router.properties", "server/stubs/router.properties",
                    "stubs/router.properties", "router.properties"}) {
                if (f == null && new File(p).isFile()) {
                    f = new File(p);
                }
            }
            if (f == null) {
                throw new IOException("router.properties not found on the class path or beside the source");
            }
            in = new FileInputStream(f);
        }
        Properties props = new Properties();
        try {
            props.load(in);
        } finally {
            in.close();
        }
        Map<String, Map<String, String>> groups = new TreeMap<String, Map<String, String>>();
        for (String key : new TreeMap<Object, Object>(props).keySet().toArray(new String[0])) {
            int dot = key.lastIndexOf('.');
            String group = key.substring(0, dot);
            if (!groups.containsKey(group)) {
                groups.put(group, new LinkedHashMap<String, String>());
            }
            groups.get(group).put(key.substring(dot + 1), props.getProperty(key));
        }
        for (Map.Entry<String, Map<String, String>> g : groups.entrySet()) {
            if (g.getKey().startsWith("interface.")) {
                addRow("/interface", g.getValue());
                if ("ether".equals(g.getValue().get("type"))) {
                    List<Map<String, String>> ifs = table("/interface");
                    addRow("/interface/ethernet", ifs.get(ifs.size() - 1));
                }
            } else {
                table("/system/" + g.getKey()).add(g.getValue());
            }
        }
    }

    // ---- connections ------------------------------------------------------------------------

    private void acceptLoop() {
        while (running) {
            try {
                final Socket s = server.accept();
                clients.add(s);
                Thread t = new Thread(new Runnable() {
                    public void run() {
                        serve(s);
                    }
                }, "RouterServer-conn-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (running) {
                    System.err.println("RouterServer accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket s) {
        boolean loggedIn = false;
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            List<String> sentence;
            while ((sentence = readSentence(in)) != null) {
                if (sentence.isEmpty()) {
                    continue;
                }
                String cmd = sentence.get(0);
                Map<String, String> attrs = new LinkedHashMap<String, String>();
                List<String> queries = new ArrayList<String>();
                String tag = null;
                for (String w : sentence.subList(1, sentence.size())) {
                    if (w.startsWith("=")) {
                        int eq = w.indexOf('=', 1);
                        attrs.put(eq < 0 ? w.substring(1) : w.substring(1, eq), eq < 0 ? "" : w.substring(eq + 1));
                    } else if (w.startsWith("?")) {
                        queries.add(w.substring(1));
                    } else if (w.startsWith(".tag=")) {
                        tag = w.substring(5);
                    }
                }
                List<List<String>> reply = new ArrayList<List<String>>();
                if (cmd.equals("/login")) {
                    loggedIn = user.equals(attrs.get("name")) && password.equals(attrs.get("password"));
                    if (loggedIn) {
                        done(reply, null);
                    } else {
                        trap(reply, "invalid user name or password (6)");
                    }
                } else if (!loggedIn) {
                    trap(reply, "not logged in");
                } else {
                    try {
                        handle(cmd, attrs, queries, reply);
                    } catch (RuntimeException e) {
                        reply.clear();
                        trap(reply, "failure: " + e);
                    }
                }
                for (List<String> words : reply) {
                    for (String w : words) {
                        writeWord(out, w);
                    }
                    if (tag != null) {
                        writeWord(out, ".tag=" + tag);
                    }
                    out.write(0);
                }
                out.flush();
            }
        } catch (IOException e) {
            // connection closed by the client or by stop()
        } finally {
            clients.remove(s);
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    // ---- commands ---------------------------------------------------------------------------

    private void handle(String cmd, Map<String, String> attrs, List<String> queries, List<List<String>> reply) {
        int slash = cmd.lastIndexOf('/');
        String menu = cmd.substring(0, slash);
        String action = cmd.substring(slash + 1);
        if (READ_ONLY.contains(menu) && !action.equals("print")) {
            action = "";
        }
        synchronized (tables) {
            // A menu path with no table yet gets an empty one here, so printing an unknown menu
            // answers only !done, whereas RouterOS answers !trap for a menu it does not have.
            List<Map<String, String>> table = table(menu);
            if (action.equals("print") || action.equals("getall")) {
                String proplist = attrs.get(".proplist");
                List<String> props = proplist == null ? null : Arrays.asList(proplist.split(","));
                for (Map<String, String> row : table) {
                    if (matches(row, queries)) {
                        List<String> words = new ArrayList<String>();
                        words.add("!re");
                        for (Map.Entry<String, String> e : row.entrySet()) {
                            if (props == null || props.contains(e.getKey())) {
                                words.add("=" + e.getKey() + "=" + e.getValue());
                            }
                        }
                        reply.add(words);
                    }
                }
                done(reply, null);
            } else if (action.equals("add")) {
                Map<String, String> row = new LinkedHashMap<String, String>();
                String id = newId(menu);
                row.put(".id", id);
                row.putAll(attrs);
                row.put(".id", id);
                table.add(row);
                done(reply, id);
            } else if (action.equals("set") || action.equals("remove")) {
                List<Map<String, String>> found = find(table, attrs.containsKey(".id") ? attrs.get(".id") : attrs.get("numbers"));
                if (found == null) {
                    trap(reply, "no such item");
                    return;
                }
                for (Map<String, String> row : found) {
                    if (action.equals("remove")) {
                        table.remove(row);
                    } else {
                        for (Map.Entry<String, String> e : attrs.entrySet()) {
                            if (!e.getKey().equals(".id") && !e.getKey().equals("numbers")) {
                                row.put(e.getKey(), e.getValue());
                            }
                        }
                    }
                }
                done(reply, null);
            } else {
                // Any action other than print, getall, add, set and remove ends here with a bare
                // !done and changes nothing, whereas RouterOS carries the command out or answers
                // !trap for one it does not know.
                done(reply, null); // other actions (reset-mac-address, cancel, ...) are accepted as is
            }
        }
    }

    /** Rows named by a comma list of ids (or names); null when one of them does not exist. */
    private static List<Map<String, String>> find(List<Map<String, String>> table, String ids) {
        if (ids == null || ids.isEmpty()) {
            return null;
        }
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        for (String id : ids.split(",")) {
            Map<String, String> hit = null;
            for (Map<String, String> row : table) {
                if (hit == null && (id.equals(row.get(".id")) || id.equals(row.get("name")))) {
                    hit = row;
                }
            }
            if (hit == null) {
                return null;
            }
            found.add(hit);
        }
        return found;
    }

    /** Evaluates RouterOS API queries (?name=v, ?<name=v, ?>name=v, ?name, ?-name, ?#!&|) on one row. */
    private static boolean matches(Map<String, String> row, List<String> queries) {
        Deque<Boolean> stack = new ArrayDeque<Boolean>();
        for (String q : queries) {
            if (q.startsWith("#")) {
                for (char op : q.substring(1).toCharArray()) {
                    if (op == '!') {
                        stack.push(!stack.pop());
                    } else {
                        boolean a = stack.pop();
                        boolean b = stack.pop();
                        stack.push(op == '&' ? a && b : a || b);
                    }
                }
            } else if (q.startsWith("-")) {
                stack.push(!row.containsKey(q.substring(1)));
            } else {
                char c = q.isEmpty() ? ' ' : q.charAt(0);
                String expr = (c == '<' || c == '>') ? q.substring(1) : q;
                int eq = expr.indexOf('=');
                if (eq < 0) {
                    stack.push(row.containsKey(expr));
                    continue;
                }
                String have = row.get(expr.substring(0, eq));
                String want = expr.substring(eq + 1);
                if (c == '<' || c == '>') {
                    stack.push(have != null && (c == '<' ? compare(have, want) < 0 : compare(have, want) > 0));
                } else {
                    stack.push(want.equals(have));
                }
            }
        }
        for (boolean b : stack) {
            if (!b) {
                return false;
            }
        }
        return true;
    }

    private static int compare(String a, String b) {
        try {
            return Long.compare(Long.parseLong(a), Long.parseLong(b));
        } catch (NumberFormatException e) {
            return a.compareTo(b);
        }
    }

    private List<Map<String, String>> table(String menu) {
        List<Map<String, String>> t = tables.get(menu);
        if (t == null) {
            t = new ArrayList<Map<String, String>>();
            tables.put(menu, t);
        }
        return t;
    }

    private String newId(String menu) {
        Set<String> used = new HashSet<String>();
        for (Map<String, String> row : table(menu)) {
            used.add(row.get(".id"));
        }
        int n = 1;
        while (used.contains("*" + Integer.toHexString(n).toUpperCase())) {
            n++;
        }
        return "*" + Integer.toHexString(n).toUpperCase();
    }

    private static void done(List<List<String>> reply, String ret) {
        reply.add(ret == null ? Arrays.asList("!done") : Arrays.asList("!done", "=ret=" + ret));
    }

    /** A !trap followed by !done, as RouterOS does; the library only completes a command on !done. */
    private static void trap(List<List<String>> reply, String message) {
        reply.add(Arrays.asList("!trap", "=message=" + message));
        done(reply, null);
    }

    // ---- wire format: words prefixed by their length, sentences ended by an empty word -------

    private static List<String> readSentence(DataInputStream in) throws IOException {
        List<String> words = new ArrayList<String>();
        while (true) {
            int b = in.read();
            if (b < 0) {
                return null;
            }
            int len;
            if ((b & 0x80) == 0) {
                len = b;
            } else if ((b & 0xC0) == 0x80) {
                len = ((b & 0x3F) << 8) | in.readUnsignedByte();
            } else if ((b & 0xE0) == 0xC0) {
                len = ((b & 0x1F) << 16) | in.readUnsignedShort();
            } else if ((b & 0xF0) == 0xE0) {
                len = ((b & 0x0F) << 24) | (in.readUnsignedByte() << 16) | in.readUnsignedShort();
            } else {
                len = in.readInt();
            }
            if (len == 0) {
                return words;
            }
            byte[] buf = new byte[len];
            in.readFully(buf);
            words.add(new String(buf, StandardCharsets.UTF_8));
        }
    }

    private static void writeWord(OutputStream out, String word) throws IOException {
        byte[] bytes = word.getBytes(StandardCharsets.UTF_8);
        int n = bytes.length;
        int extra = n < 0x80 ? 0 : n < 0x4000 ? 1 : n < 0x200000 ? 2 : n < 0x10000000 ? 3 : 4;
        if (extra == 4) {
            out.write(0xF0);
        } else {
            out.write(((n >> (8 * extra)) & 0xFF) | (0xF00 >> extra & 0xFF));
        }
        for (int i = extra; i > 0; i--) { // first byte carries the length class, then big-endian bytes
            out.write(n >> (8 * (i - 1)));
        }
        out.write(bytes);
    }
}
