// A stand-in for the library server the app logs into, which cannot be had. JDK only
// (com.sun.net.httpserver). Each start loads a fresh state into memory from the plain seed data in
// stubs/server/data (library.json and the content files beside it); every answer is computed from
// that state. Run from the repository root: java stubs/server/LibraryServer.java PORT
// (serves on 127.0.0.1 only). Tests start it in-process with LibraryServer.start(port).
package server;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class LibraryServer {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final String JSON_TYPE = "application/json; charset=UTF-8";
    private static final List<String> NEED_USER = Arrays.asList("getUserInfo", "getUserInfoMore", "updateUser",
            "appBorrowBook", "appCollectionBook", "appEscCollection", "appRecommendBook", "fetchBookLicense",
            "readBookSynchronize", "getUserRBSchedule", "getUserCollectionBook", "getUserBookNote",
            "getUserBookNoteDetails", "deleteUserBookNote", "getMessage", "getMessageDetails");

    private final File dir = new File("stubs/server/data");
    private HttpServer http;
    private ExecutorService pool;

    // The state, as read from library.json (maps and lists), changed in place by the actions.
    private Map<String, Object> seed;
    private List<Map<String, Object>> users, books, loans, collections, recommendations, comments, notes,
            messages, media, selfRes, zt, specialty, mediaSorts, selfSorts;
    private int loanDays;
    private final Map<String, String> tokens = new HashMap<String, String>();        // token -> user id
    private final Map<String, Integer> positions = new HashMap<String, Integer>();   // userId/bookId -> pageNum

    public static LibraryServer start(int port) throws IOException {
        LibraryServer s = new LibraryServer();
        s.load();
        s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.pool = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "library-server");
                t.setDaemon(true);
                return t;
            }
        });
        s.http.setExecutor(s.pool);
        final LibraryServer self = s;
        s.http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                self.handle(ex);
            }
        });
        s.http.start();
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        LibraryServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Library server stand-in on http://127.0.0.1:" + s.port() + "/");
    }

    // ---------------------------------------------------------------- state

    @SuppressWarnings("unchecked")
    private void load() throws IOException {
        String text = new String(Files.readAllBytes(new File(dir, "library.json").toPath()), UTF8);
        seed = (Map<String, Object>) new Json(text).value();
        users = list(seed.get("users"));
        books = list(seed.get("books"));
        loans = list(seed.get("loans"));
        collections = list(seed.get("collections"));
        recommendations = list(seed.get("recommendations"));
        comments = list(seed.get("comments"));
        notes = list(seed.get("notes"));
        messages = list(seed.get("messages"));
        media = list(seed.get("media"));
        selfRes = list(seed.get("selfResources"));
        zt = list(seed.get("ztSorts"));
        specialty = list(seed.get("specialtySorts"));
        mediaSorts = list(seed.get("mediaSorts"));
        selfSorts = list(seed.get("selfSorts"));
        loanDays = num(seed.get("loanPeriodDays"));
        for (Map<String, Object> l : loans) l.put("date", LocalDate.now().minusDays(num(l.get("daysAgo"))));
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> list(Object o) {
        return o == null ? new ArrayList<Map<String, Object>>() : (List<Map<String, Object>>) o;
    }

    private static String s(Map<String, Object> m, String k) {
        Object v = m == null ? null : m.get(k);
        return v == null ? "" : v.toString();
    }

    private static int num(Object o) {
        return o instanceof Number ? ((Number) o).intValue() : Integer.parseInt(o.toString().trim());
    }

    private static int intParam(Map<String, String> p, String k, int def) {
        try {
            return Integer.parseInt(p.get(k).trim());
        } catch (RuntimeException e) {
            return def;
        }
    }

    private static boolean blank(String v) {
        return v == null || v.trim().isEmpty();
    }

    private static Map<String, Object> byId(List<Map<String, Object>> l, String id) {
        for (Map<String, Object> m : l) if (s(m, "id").equals(id)) return m;
        return null;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<String, Object>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = obj("result", "0");
        m.putAll(obj(kv));
        return m;
    }

    private static Map<String, Object> fail(String code) {
        return obj("result", code);
    }

    private static String flag(boolean b) {
        return b ? "1" : "0";
    }

    private static int cmpId(Map<String, Object> a, Map<String, Object> b) {
        return Long.compare(Long.parseLong(s(a, "id")), Long.parseLong(s(b, "id")));
    }

    /** Sorts by the given key, descending or ascending, ties by id ascending. */
    private static <T extends Map<String, Object>> List<T> sorted(List<T> l, final String key, final boolean desc) {
        List<T> r = new ArrayList<T>(l);
        Collections.sort(r, new Comparator<T>() {
            public int compare(T a, T b) {
                int c = key == null ? 0 : a.get(key) instanceof Number
                        ? Long.compare(((Number) a.get(key)).longValue(), ((Number) b.get(key)).longValue())
                        : s(a, key).compareTo(s(b, key));
                return c != 0 ? (desc ? -c : c) : cmpId(a, b);
            }
        });
        return r;
    }

    private static <T> List<T> page(List<T> l, Map<String, String> p) {
        int page = Math.max(1, intParam(p, "page", 1));
        int size = intParam(p, "pageSize", 15);
        if (size <= 0) size = 15;
        long from = (long) (page - 1) * size;
        if (from >= l.size()) return new ArrayList<T>();
        return new ArrayList<T>(l.subList((int) from, (int) Math.min(l.size(), from + size)));
    }

    private LocalDate expiry(Map<String, Object> loan) {
        return ((LocalDate) loan.get("date")).plusDays(loanDays);
    }

    private boolean active(Map<String, Object> loan) {
        return !LocalDate.now().isAfter(expiry(loan));
    }

    private int count(List<Map<String, Object>> l, String userId, String bookId, boolean activeOnly) {
        int n = 0;
        for (Map<String, Object> m : l)
            if ((userId == null || s(m, "userId").equals(userId)) && (bookId == null || s(m, "bookId").equals(bookId))
                    && (!activeOnly || active(m))) n++;
        return n;
    }

    private int loansIn(String userId, String bookId, boolean thisMonth) {
        LocalDate now = LocalDate.now();
        int n = 0;
        for (Map<String, Object> l : loans) {
            LocalDate d = (LocalDate) l.get("date");
            if ((userId == null || s(l, "userId").equals(userId)) && (bookId == null || s(l, "bookId").equals(bookId))
                    && (!thisMonth || (d.getYear() == now.getYear() && d.getMonthValue() == now.getMonthValue()))) n++;
        }
        return n;
    }

    /** True when the item's category code is the code itself or one of its sub categories. */
    private static boolean inCategory(String itemCode, String code, List<Map<String, Object>> tree) {
        if (itemCode.equals(code)) return true;
        for (Map<String, Object> top : tree)
            if (s(top, "levelCode").equals(code))
                for (Map<String, Object> sub : list(top.get("subs"))) if (s(sub, "levelCode").equals(itemCode)) return true;
        return false;
    }

    private static List<Map<String, Object>> subsOf(List<Map<String, Object>> tree, String code) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> top : tree)
            if (s(top, "levelCode").equals(code))
                for (Map<String, Object> sub : list(top.get("subs"))) r.add(obj("name", s(sub, "name"), "levelCode", s(sub, "levelCode")));
        return r;
    }

    private static String subNames(Map<String, Object> top) {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> sub : list(top.get("subs"))) b.append(b.length() > 0 ? " " : "").append(s(sub, "name"));
        return b.toString();
    }

    private static Map<String, Object> bookItem(Map<String, Object> b) {
        return obj("id", s(b, "id"), "bookName", s(b, "bookName"), "author", s(b, "author"), "bookCover", s(b, "bookCover"),
                "fileType", s(b, "fileType"));
    }

    private static Map<String, Object> mediaItem(Map<String, Object> m) {
        return obj("id", s(m, "id"), "title", s(m, "title"), "author", s(m, "author"), "reciter", s(m, "reciter"),
                "headImage", s(m, "headImage"));
    }

    private static Map<String, Object> selfItem(Map<String, Object> m) {
        return obj("id", s(m, "id"), "title", s(m, "title"), "author", s(m, "author"), "fileName", s(m, "fileName"),
                "headImage", s(m, "headImage"));
    }

    private static List<Map<String, Object>> items(List<Map<String, Object>> l, int kind) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> m : l) r.add(kind == 0 ? bookItem(m) : kind == 1 ? mediaItem(m) : selfItem(m));
        return r;
    }

    /** Items whose code field is in the category named by the param (all items when it is blank). */
    private static List<Map<String, Object>> inCat(List<Map<String, Object>> l, String field, String code,
                                                   List<Map<String, Object>> tree) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> m : l) if (blank(code) || inCategory(s(m, field), code.trim(), tree)) r.add(m);
        return r;
    }

    private static List<Map<String, Object>> matching(List<Map<String, Object>> l, String keyword, String... fields) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> m : l) {
            boolean hit = blank(keyword);
            for (String f : fields) hit |= !blank(keyword) && s(m, f).contains(keyword.trim());
            if (hit) r.add(m);
        }
        return r;
    }

    /** Copies of the maps with the computed int under "count", sorted by it (desc, ties by id). */
    private static List<Map<String, Object>> ranked(List<Map<String, Object>> l, List<Integer> counts) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < l.size(); i++) {
            Map<String, Object> m = new LinkedHashMap<String, Object>(l.get(i));
            m.put("count", counts.get(i));
            r.add(m);
        }
        return sorted(r, "count", true);
    }

    private File fileOf(Map<String, Object> m) {
        return new File(dir, s(m, "file"));
    }

    private static byte[] read(File f) throws IOException {
        return f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
    }

    /** A TXT book as its licence-key ciphertext text: Base64 of AES/ECB/PKCS5Padding, key = SHA-256(key)[0..16). */
    private static byte[] encrypt(byte[] plain, String key) {
        try {
            byte[] k = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(UTF8)), 16);
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "AES"));
            return Base64.getEncoder().encode(c.doFinal(plain));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String xmlAttr(String v) {
        return v.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }

    /** The note XML the app parses, computed from the note's fields. */
    private static String context(Map<String, Object> n) {
        StringBuilder in = new StringBuilder();
        for (Object pt : (List<?>) n.get("points")) {
            List<?> xy = (List<?>) pt;
            in.append("<X>").append(xy.get(0)).append("</X><Y>").append(xy.get(1)).append("</Y>");
        }
        in.append("<Notes>").append(xmlAttr(s(n, "notes"))).append("</Notes>");
        return "<Comment PageNum=\"" + xmlAttr(s(n, "pageNum")) + "\" SelText=\"" + xmlAttr(s(n, "selText"))
                + "\" NoteID=\"" + xmlAttr(s(n, "id")) + "\" SelTextPos=\"" + xmlAttr(s(n, "selTextPos"))
                + "\" LineWidth=\"" + xmlAttr(s(n, "lineWidth")) + "\" Color=\"" + xmlAttr(s(n, "color"))
                + "\" Type=\"" + xmlAttr(s(n, "type")) + "\">"
                + xmlAttr(in.toString()) + "</Comment>";
    }

    private List<Map<String, Object>> notesOf(String userId, String bookId) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> n : notes)
            if (s(n, "userId").equals(userId) && (bookId == null || s(n, "bookId").equals(bookId))) r.add(n);
        return sorted(r, null, false);
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        String contentRange;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            String path = ex.getRequestURI().getPath();
            Reply r;
            if (path.endsWith(".action")) {
                Map<String, String> p = form(ex.getRequestURI().getRawQuery());
                p.putAll(form(new String(body, UTF8)));
                synchronized (this) {
                    r = action(path.substring(1, path.length() - ".action".length()), p, ex.getRequestHeaders());
                }
            } else {
                r = file(path.substring(1), ex.getRequestHeaders().getFirst("Range"));
            }
            ex.getResponseHeaders().set("Content-Type", r.type);
            if (r.contentRange != null) ex.getResponseHeaders().set("Content-Range", r.contentRange);
            ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
            if (r.body.length > 0) ex.getResponseBody().write(r.body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> form(String s) throws UnsupportedEncodingException {
        Map<String, String> m = new HashMap<String, String>();
        if (s == null || s.isEmpty()) return m;
        for (String kv : s.split("&")) {
            if (kv.isEmpty()) continue;
            int eq = kv.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
            m.put(k, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
        }
        return m;
    }

    private static Reply json(Map<String, Object> m) {
        StringBuilder b = new StringBuilder();
        Json.write(b, m);
        return new Reply(200, JSON_TYPE, b.toString().getBytes(UTF8));
    }

    private static int rangeStart(String range) {
        if (range == null || !range.trim().startsWith("bytes=")) return 0;
        String spec = range.trim().substring(6);
        int dash = spec.indexOf('-');
        return dash <= 0 ? 0 : Integer.parseInt(spec.substring(0, dash).trim());
    }

    /** 200 with all bytes, or with "Range: bytes=N-[M]" 206 with the bytes from N on (empty when N >= length). */
    private static Reply ranged(byte[] data, String range, String type) {
        if (range == null || !range.trim().startsWith("bytes=")) return new Reply(200, type, data);
        String spec = range.trim().substring(6);
        int start = rangeStart(range);
        int end = data.length - 1;
        String e = spec.substring(spec.indexOf('-') + 1).trim();
        if (!e.isEmpty()) end = Math.min(end, Integer.parseInt(e));
        Reply r;
        if (start >= data.length || start > end) {
            r = new Reply(206, type, new byte[0]);
            r.contentRange = "bytes */" + data.length;
        } else {
            r = new Reply(206, type, Arrays.copyOfRange(data, start, end + 1));
            r.contentRange = "bytes " + start + "-" + end + "/" + data.length;
        }
        return r;
    }

    private static String typeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".txt")) return "text/plain; charset=UTF-8";
        if (n.endsWith(".mp3")) return "audio/mpeg";
        if (n.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (n.endsWith(".json")) return JSON_TYPE;
        return "application/octet-stream";
    }

    private Reply file(String rel, String range) throws IOException {
        // Only pictures and the app file are public; books and other files go out through their actions.
        if (rel.contains("..") || !(rel.startsWith("images/") || rel.startsWith("app/")))
            return new Reply(403, "text/plain", new byte[0]);
        File f = new File(dir, rel);
        if (rel.isEmpty() || !f.isFile()) return new Reply(404, "text/plain", new byte[0]);
        return ranged(read(f), range, typeOf(rel));
    }

    // ---------------------------------------------------------------- actions

    private Reply action(String name, Map<String, String> p, Headers headers) throws IOException {
        String token = p.get("token");
        Map<String, Object> user = byId(users, token == null ? null : tokens.get(token));
        String uid = s(user, "id");
        if (user == null && NEED_USER.contains(name)) return json(fail("1"));
        String bookId = p.get("bookId");
        Map<String, Object> book = byId(books, bookId);
        String range = headers.getFirst("Range");

        switch (name) {
            // ---- accounts
            case "appLogin":
                for (Map<String, Object> u : users)
                    if (s(u, "account").equals(p.get("account")) && s(u, "password").equals(p.get("password"))) {
                        String t = UUID.randomUUID().toString().replace("-", "");
                        tokens.put(t, s(u, "id"));
                        return json(ok("token", t));
                    }
                return json(fail("1"));
            case "appLogout":
                return json(token != null && tokens.remove(token) != null ? ok() : fail("1"));
            case "getUserInfo":
                return json(ok("user", obj("userId", uid, "userName", s(user, "userName"), "portrait", s(user, "portrait"),
                        "collectCount", count(collections, uid, null, false), "noteCount", notesOf(uid, null).size())));
            case "getUserInfoMore":
                return json(ok("user", obj("userId", uid, "trueName", s(user, "trueName"), "email", s(user, "email"),
                        "signature", s(user, "signature"), "gender", s(user, "gender"), "password", s(user, "password"),
                        "portrait", s(user, "portrait"))));
            case "updateUser": {
                if (!uid.equals(p.get("userId"))) return json(fail("1"));
                String np = p.get("newPassword");
                if (p.containsKey("oldPassword") || np != null) {
                    if (!s(user, "password").equals(p.get("oldPassword"))) return json(fail("2"));
                    if (blank(np)) return json(fail("1"));
                }
                for (String k : new String[]{"trueName", "email", "signature", "gender"})
                    if (p.containsKey(k)) user.put(k, p.get(k));
                if (np != null) user.put("password", np);
                return json(ok());
            }
            case "checkAndroidAppVersion": {
                if (s(seed, "appVersion").equals(p.get("ver"))) return json(ok());
                String host = headers.getFirst("Host");
                if (blank(host)) host = "127.0.0.1:" + port();
                return json(obj("result", "1", "link", "http://" + host + "/" + s(seed, "apk")));
            }

            // ---- books
            case "getBookDetails":
                if (book == null) return json(fail("1"));
                return json(ok("book", obj("id", bookId, "bookName", s(book, "bookName"), "author", s(book, "author"),
                        "publisher", s(book, "publisher"), "publishDate", s(book, "publishDate"),
                        "borrowTimes", String.valueOf(count(loans, null, bookId, false)),
                        "collectTimes", String.valueOf(count(collections, null, bookId, false)),
                        "recommendTimes", String.valueOf(count(recommendations, null, bookId, false)),
                        "intro", s(book, "intro"), "bookTag", s(book, "bookTag"), "bookCover", s(book, "bookCover"),
                        "fileType", s(book, "fileType"),
                        "isBorrow", flag(user != null && count(loans, uid, bookId, true) > 0),
                        "isCollection", flag(user != null && count(collections, uid, bookId, false) > 0),
                        "isRecommend", flag(user != null && count(recommendations, uid, bookId, false) > 0))));
            case "getBookComment": {
                if (book == null) return json(fail("1"));
                List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> c : newest(comments, "submitTime"))
                    if (s(c, "bookId").equals(bookId)) {
                        Map<String, Object> u = byId(users, s(c, "userId"));
                        l.add(obj("portrait", s(u, "portrait"), "submitTime", s(c, "submitTime"), "userName", s(u, "userName"),
                                "content", s(c, "content")));
                    }
                return json(ok("comments", l, "cCount", String.valueOf(l.size())));
            }
            case "appBorrowBook":
                if (book == null) return json(fail("1"));
                if (count(loans, uid, bookId, true) > 0) return json(fail("2"));
                if (count(loans, uid, null, true) >= num(user.get("loanLimit"))) return json(fail("4"));
                if (num(book.get("copies")) - count(loans, null, bookId, true) <= 0) return json(fail("3"));
                loans.add(obj("userId", uid, "bookId", bookId, "date", LocalDate.now()));
                return json(ok());
            case "appCollectionBook":
                if (book == null) return json(fail("1"));
                if (count(collections, uid, bookId, false) == 0) collections.add(obj("userId", uid, "bookId", bookId));
                return json(ok());
            case "appEscCollection": {
                boolean removed = false;
                for (Iterator<Map<String, Object>> it = collections.iterator(); it.hasNext(); ) {
                    Map<String, Object> c = it.next();
                    if (s(c, "userId").equals(uid) && s(c, "bookId").equals(bookId)) {
                        it.remove();
                        removed = true;
                    }
                }
                return json(removed ? ok() : fail("1"));
            }
            case "appRecommendBook":
                if (book == null || count(recommendations, uid, bookId, false) > 0) return json(fail("1"));
                recommendations.add(obj("userId", uid, "bookId", bookId));
                return json(ok());
            case "fetchBookLicense": {
                LocalDate latest = null;
                for (Map<String, Object> l : loans)
                    if (s(l, "userId").equals(uid) && s(l, "bookId").equals(bookId)
                            && (latest == null || latest.isBefore((LocalDate) l.get("date")))) latest = (LocalDate) l.get("date");
                if (book == null || latest == null) return json(fail("1"));
                return json(ok("expiredDate", latest.plusDays(loanDays).toString(), "key", s(book, "key")));
            }
            case "fetchBookFile": {
                if (book == null) return new Reply(404, "text/plain", new byte[0]);
                if (user == null || count(loans, uid, bookId, true) == 0) return new Reply(403, "text/plain", new byte[0]);
                byte[] data = read(fileOf(book));
                if ("txt".equalsIgnoreCase(s(book, "fileType"))) return ranged(encrypt(data, s(book, "key")), range, "text/plain");
                return ranged(data, range, typeOf(s(book, "file")));
            }
            case "readBookSynchronize": {
                int pageNum = intParam(p, "pageNum", -1);
                if (book == null || pageNum < 0) return json(fail("1"));
                positions.put(uid + "/" + bookId, pageNum);
                return json(ok());
            }
            case "getUserRBSchedule": {
                Integer pos = positions.get(uid + "/" + bookId);
                return json(pos == null ? fail("1") : ok("schedule", obj("pageNum", pos)));
            }
            case "getBookOutline": {
                if (book == null) return json(fail("1"));
                List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> t : list(book.get("toc"))) l.add(obj("title", s(t, "title"), "pageNum", num(t.get("pageNum"))));
                return json(ok("outline", l));
            }

            // ---- lists
            case "getRecommendBook":
                return json(ok("books", page(items(byCount(books, recommendations, "bookId"), 0), p)));
            case "getRecentBook":
                return json(ok("books", page(items(newest(bookCategory(p), "addDate"), 0), p)));
            case "getHotBook":
                return json(ok("books", page(items(byCount(bookCategory(p), loans, "bookId"), 0), p)));
            case "getBookRankingList": {
                boolean month = "1".equals(p.get("statType"));
                List<Integer> counts = new ArrayList<Integer>();
                for (Map<String, Object> b : books) counts.add(loansIn(null, s(b, "id"), month));
                return json(ok("book", page(withCount(ranked(books, counts), 0), p)));
            }
            case "getUserRankingList": {
                boolean month = "1".equals(p.get("statType"));
                List<Integer> counts = new ArrayList<Integer>();
                for (Map<String, Object> u : users) counts.add(loansIn(s(u, "id"), null, month));
                List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> u : ranked(users, counts))
                    l.add(obj("id", s(u, "id"), "userName", s(u, "userName"), "portrait", s(u, "portrait"), "count", u.get("count")));
                return json(ok("user", page(l, p)));
            }
            case "getBookRecommendRankingList": {
                List<Integer> counts = new ArrayList<Integer>();
                for (Map<String, Object> b : books) counts.add(count(recommendations, null, s(b, "id"), false));
                return json(ok("book", page(withCount(ranked(books, counts), 0), p)));
            }
            case "queryBook":
                return json(ok("books", page(items(matching(books, p.get("keyword"), "bookName", "author"), 0), p)));
            case "queryMedia":
                return json(ok("source", page(items(matching(inCat(media, "levelCode", p.get("levelCode"), mediaSorts),
                        p.get("keyword"), "title", "author"), 1), p)));
            case "querySelfResource":
                return json(ok("source", page(items(matching(inCat(selfRes, "levelCode", p.get("levelCode"), selfSorts),
                        p.get("keyword"), "title", "author"), 2), p)));
            case "getRecentMedia":
                return json(ok("source", page(items(newest(media, "addDate"), 1), p)));
            case "getRankingMedia":
                return json(ok("source", page(items(sorted(media, "downloadCount", true), 1), p)));
            case "getRecentSelfResource":
                return json(ok("source", page(items(newest(selfRes, "addDate"), 2), p)));
            case "getRankingSelfResource":
                return json(ok("source", page(items(sorted(selfRes, "downloadCount", true), 2), p)));
            case "getFirstActivity":
                return json(ok("activity", obj("banner", s(asMap(seed.get("activity")), "banner"))));
            case "getFirstSubject":
                return json(ok("subject", obj("headImage", s(asMap(seed.get("subject")), "headImage"))));

            // ---- categories
            case "getBookSortZt":
                return json(ok("sorts", bookSorts(zt, "ztLevelCode")));
            case "getBookSortSpecialty":
                return json(ok("sorts", bookSorts(specialty, "specialLevelCode")));
            case "getMediaSortByStat":
                return json(ok("sort", statSorts(mediaSorts, media, "mediaCount")));
            case "getMediaSort":
                return json(ok("mediaSort", subsOf(mediaSorts, p.get("levelCode"))));
            case "getSlefSortByStat":
                return json(ok("sort", statSorts(selfSorts, selfRes, "selfResCount")));
            case "getSelfResourceSort":
                return json(ok("slefResSort", subsOf(selfSorts, p.get("levelCode"))));

            // ---- media and self resources
            case "getMedia": {
                Map<String, Object> m = byId(media, p.get("mediaId"));
                if (m == null) return json(fail("1"));
                List<Map<String, Object>> files = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> f : list(m.get("files")))
                    files.add(obj("id", s(f, "id"), "fileName", s(f, "fileName"), "fileSize", fileOf(f).length(),
                            "duration", num(f.get("duration"))));
                return json(ok("media", obj("id", s(m, "id"), "title", s(m, "title"), "author", s(m, "author"),
                        "reciter", s(m, "reciter"), "remark", s(m, "remark"), "headImage", s(m, "headImage"),
                        "type", s(m, "type"), "totalSectionCount", files.size()), "mediaFiles", files));
            }
            case "fetchMedia": {
                Map<String, Object> m = byId(media, p.get("mediaId"));
                Map<String, Object> f = m == null ? null : byId(list(m.get("files")), p.get("mediaFileId"));
                if (f == null || !fileOf(f).isFile()) return new Reply(404, "text/plain", new byte[0]);
                if (rangeStart(range) == 0) m.put("downloadCount", num(m.get("downloadCount")) + 1);
                return ranged(read(fileOf(f)), range, typeOf(s(f, "fileName")));
            }
            case "getSelfResource": {
                Map<String, Object> r = byId(selfRes, p.get("selfResId"));
                if (r == null) return json(fail("1"));
                return json(ok("selfRes", obj("id", s(r, "id"), "title", s(r, "title"), "author", s(r, "author"),
                        "publisher", s(r, "publisher"), "publisherDate", s(r, "publisherDate"), "fileName", s(r, "fileName"),
                        "desc", s(r, "desc"), "headImage", s(r, "headImage"), "fileSize", fileOf(r).length(),
                        "type", s(r, "type"))));
            }
            case "fetchSelfResource": {
                Map<String, Object> r = byId(selfRes, p.get("selfResId"));
                if (r == null) return new Reply(404, "text/plain", new byte[0]);
                if (!fileOf(r).isFile()) return new Reply(200, typeOf(s(r, "fileName")), new byte[0]);
                if (rangeStart(range) == 0) r.put("downloadCount", num(r.get("downloadCount")) + 1);
                return ranged(read(fileOf(r)), range, typeOf(s(r, "fileName")));
            }

            // ---- personal
            case "getUserCollectionBook": {
                List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> c : collections)
                    if (s(c, "userId").equals(uid) && byId(books, s(c, "bookId")) != null) l.add(bookItem(byId(books, s(c, "bookId"))));
                return json(ok("userCollectionBook", page(l, p)));
            }
            case "getUserBookNote": {
                List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> b : books) {
                    int n = notesOf(uid, s(b, "id")).size();
                    if (n > 0) {
                        Map<String, Object> it = bookItem(b);
                        it.put("noteCount", n);
                        l.add(it);
                    }
                }
                return json(ok("userBookNote", page(l, p)));
            }
            case "getUserBookNoteDetails": {
                if (book == null) return json(fail("1"));
                List<Map<String, Object>> all = notesOf(uid, bookId);
                List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> n : page(all, p))
                    l.add(obj("id", s(n, "id"), "addTime", s(n, "addTime"), "pageNum", s(n, "pageNum"), "context", context(n)));
                return json(ok("itemCount", all.size(), "book", obj("bookName", s(book, "bookName"), "author", s(book, "author"),
                        "publisher", s(book, "publisher"), "bookCover", s(book, "bookCover")), "uBNotes", l));
            }
            case "deleteUserBookNote": {
                String noteId = p.get("noteId");
                boolean removed = false;
                for (Iterator<Map<String, Object>> it = notes.iterator(); it.hasNext(); ) {
                    Map<String, Object> n = it.next();
                    if (s(n, "userId").equals(uid) && s(n, "bookId").equals(bookId)
                            && ("-1".equals(noteId) || s(n, "id").equals(noteId))) {
                        it.remove();
                        removed = true;
                    }
                }
                return json(removed ? ok() : fail("1"));
            }
            case "getMessage": {
                List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> m : newest(messages, "pubTime"))
                    if (s(m, "userId").equals(uid))
                        l.add(obj("id", s(m, "id"), "title", s(m, "title"), "author", s(m, "author"), "pubTime", s(m, "pubTime")));
                return json(ok("message", l));
            }
            case "getMessageDetails": {
                Map<String, Object> m = byId(messages, p.get("id"));
                if (m == null || !s(m, "userId").equals(uid)) return json(fail("1"));
                return json(ok("message", obj("id", s(m, "id"), "title", s(m, "title"), "author", s(m, "author"),
                        "pubTime", s(m, "pubTime"), "content", s(m, "content"))));
            }
            case "getBookCommentSquare": {
                List<Map<String, Object>> l = new ArrayList<Map<String, Object>>();
                for (Map<String, Object> c : newest(comments, "submitTime")) {
                    Map<String, Object> b = byId(books, s(c, "bookId"));
                    Map<String, Object> u = byId(users, s(c, "userId"));
                    String bid = s(c, "bookId");
                    l.add(obj("id", s(c, "id"), "bookId", bid, "bookName", s(b, "bookName"), "author", s(b, "author"),
                            "bookCover", s(b, "bookCover"), "userName", s(u, "userName"), "portrait", s(u, "portrait"),
                            "content", s(c, "content"), "submitTime", s(c, "submitTime"),
                            "isCollection", flag(user != null && count(collections, uid, bid, false) > 0),
                            "isBorrow", flag(user != null && count(loans, uid, bid, true) > 0)));
                }
                return json(ok("bookComment", page(l, p)));
            }
            default:
                Reply r = json(fail("1"));
                return new Reply(404, r.type, r.body);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    /** Newest first by a date-time text key, ties by id descending. */
    private static List<Map<String, Object>> newest(List<Map<String, Object>> l, final String key) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>(l);
        Collections.sort(r, new Comparator<Map<String, Object>>() {
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int c = s(b, key).compareTo(s(a, key));
                return c != 0 ? c : cmpId(b, a);
            }
        });
        return r;
    }

    /** Items ordered by how many records of the list name them (desc, ties by id). */
    private static List<Map<String, Object>> byCount(List<Map<String, Object>> l, List<Map<String, Object>> records, String field) {
        List<Integer> counts = new ArrayList<Integer>();
        for (Map<String, Object> m : l) {
            int n = 0;
            for (Map<String, Object> r : records) if (s(r, field).equals(s(m, "id"))) n++;
            counts.add(n);
        }
        return ranked(l, counts);
    }

    private static List<Map<String, Object>> withCount(List<Map<String, Object>> ranked, int kind) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> m : ranked) {
            Map<String, Object> it = kind == 0 ? bookItem(m) : mediaItem(m);
            it.put("count", m.get("count"));
            r.add(it);
        }
        return r;
    }

    private List<Map<String, Object>> bookCategory(Map<String, String> p) {
        if (!blank(p.get("ztLevelCode"))) return inCat(books, "ztLevelCode", p.get("ztLevelCode"), zt);
        return inCat(books, "specialLevelCode", p.get("specialLevelCode"), specialty);
    }

    private List<Map<String, Object>> bookSorts(List<Map<String, Object>> tree, String field) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> top : tree) {
            String code = s(top, "levelCode");
            r.add(obj("name", s(top, "name"), "levelCode", code, "bookCount", inCat(books, field, code, tree).size(),
                    "subList", subsOf(tree, code)));
        }
        return r;
    }

    private static List<Map<String, Object>> statSorts(List<Map<String, Object>> tree, List<Map<String, Object>> l, String countKey) {
        List<Map<String, Object>> r = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> top : tree) {
            String code = s(top, "levelCode");
            r.add(obj("name", s(top, "name"), "levelCode", code, "portrait", s(top, "portrait"), "subNames", subNames(top),
                    countKey, inCat(l, "levelCode", code, tree).size()));
        }
        return r;
    }

    // ---------------------------------------------------------------- JSON

    /** A small JSON reader (objects to LinkedHashMap, arrays to ArrayList, integers to Long) and writer. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            ws();
            char c = s.charAt(i);
            if (c == '{') {
                i++;
                Map<String, Object> m = new LinkedHashMap<String, Object>();
                ws();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    ws();
                    String k = string();
                    ws();
                    expect(':');
                    m.put(k, value());
                    ws();
                    if (s.charAt(i++) == '}') return m;
                }
            }
            if (c == '[') {
                i++;
                List<Object> l = new ArrayList<Object>();
                ws();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    ws();
                    if (s.charAt(i++) == ']') return l;
                }
            }
            if (c == '"') return string();
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return n.contains(".") || n.contains("e") || n.contains("E") ? (Object) Double.valueOf(n) : (Object) Long.valueOf(n);
        }

        private void ws() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
        }

        static void write(StringBuilder b, Object v) {
            if (v == null) {
                b.append("null");
            } else if (v instanceof Number || v instanceof Boolean) {
                b.append(v);
            } else if (v instanceof Map) {
                b.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, e.getKey().toString());
                    b.append(':');
                    write(b, e.getValue());
                }
                b.append('}');
            } else if (v instanceof Collection) {
                b.append('[');
                boolean first = true;
                for (Object o : (Collection<?>) v) {
                    if (!first) b.append(',');
                    first = false;
                    write(b, o);
                }
                b.append(']');
            } else {
                String str = v.toString();
                b.append('"');
                for (int k = 0; k < str.length(); k++) {
                    char c = str.charAt(k);
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c == '\n') b.append("\\n");
                    else if (c == '\r') b.append("\\r");
                    else if (c == '\t') b.append("\\t");
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                b.append('"');
            }
        }
    }
}
