// Stand-in for the app's PHP backend (seriousRelationship/*.php), which cannot be had here.
// It keeps everything in memory and serves the same endpoints, for runs and tests on this machine.
// Users and the ad-settings row come from stubs/backend/users.json (or the file named by the
// system property backend.data); everything the app posts is stored and changes later answers.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    static final String PREFIX = "/seriousRelationship/";
    static final int PAGE_SIZE = 10;
    static final double EARTH_RADIUS_MILES = 3958.8;
    static final String NO_CHILDREN = "enfants_no";
    static final List<String> USER_KEYS = Arrays.asList("ID", "user_id", "email", "username", "description",
            "sex", "preferSex", "age", "profileImageUrl", "profileImageUrl2", "profileImageUrl3", "profileImageUrl4",
            "profileImageUrl5", "profileImageUrl6", "latitude", "longtitude", "ville", "etat", "taille", "poids",
            "occupation", "niveau", "enfants", "fumer", "alcool", "paysCode");
    static final List<String> CARD_KEYS = Arrays.asList("ID", "user_id", "username", "sex", "profileImageUrl",
            "paysCode", "ville", "age");
    static final List<String> AD_KEYS = Arrays.asList("admobAppId", "admobPublisherIds", "admobOuFacebook",
            "admobBanner", "facebookBanner", "codeInterstitialAdFacebook", "margenMillisSegundFacebook",
            "admobLargeBanner", "facebookLargeBanner");
    static final List<String> SEARCH_KEYS = Arrays.asList("pagination", "User_idUsuarioServidor",
            "idBdUsuarioServidor", "paysCodeUsuarioServidor", "laUsuarioServidor", "loUsuarioServidor",
            "jeVeuxConnaitre", "paysCode", "maxDistance", "maxAge", "minAge", "maxHauteur", "minHauteur",
            "maxPoids", "minPoids", "seulmentProfilsAvecPhotos", "seulmentProfilsSansEnfants");
    static final List<String> PAIR_KEYS = Arrays.asList("currentUID", "currentUIDBd", "userId", "userIdBd");
    static final Map<String, List<String>> REQUIRED = new HashMap<String, List<String>>();
    static {
        REQUIRED.put("AdmobAdsFacebook.php", Collections.<String>emptyList());
        REQUIRED.put("getUserById.php", Arrays.asList("user_id", "userIdBd"));
        REQUIRED.put("getListUserFotos.php", SEARCH_KEYS);
        REQUIRED.put("getListUser.php", SEARCH_KEYS);
        List<String> like = new ArrayList<String>(PAIR_KEYS);
        like.add("like_oui_non");
        REQUIRED.put("insert_like_oui_non.php", like);
        REQUIRED.put("insert_token_fcm.php", Arrays.asList("user_id", "token"));
        REQUIRED.put("insererdate.php", Arrays.asList("user_id", "id"));
        REQUIRED.put("send_fcm.php", Arrays.asList("user_id", "prenom", "msgContent"));
        List<String> report = new ArrayList<String>(PAIR_KEYS);
        report.add("reportar_bloquear");
        REQUIRED.put("insert_reportar_bloquear_contacto.php", report);
    }

    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final Map<String, String> ads = new LinkedHashMap<String, String>();
    private final List<Map<String, String>> users = new ArrayList<Map<String, String>>();
    private final Map<String, List<Map<String, String>>> requests = new HashMap<String, List<Map<String, String>>>();
    private final List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
    private final Map<String, String> tokens = new HashMap<String, String>();       // user_id -> push token
    private final Map<String, Long> lastSeen = new HashMap<String, Long>();         // user_id -> millis
    private final List<Map<String, String>> votes = new ArrayList<Map<String, String>>();
    private HttpServer server;
    private ExecutorService executor;

    public static BackendServer start(int port) {
        BackendServer b = new BackendServer();
        b.load(System.getProperty("backend.data", "stubs/backend/users.json"));
        try {
            b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        b.executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backend-stub");
            t.setDaemon(true);
            return t;
        });
        b.server.setExecutor(b.executor);
        b.server.createContext("/", b::handle);
        b.server.start();
        return b;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public synchronized List<Map<String, String>> requests(String endpoint) {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        List<Map<String, String>> list = requests.get(endpoint);
        if (list != null) {
            for (Map<String, String> m : list) out.add(new LinkedHashMap<String, String>(m));
        }
        return out;
    }

    public synchronized List<Map<String, String>> pushes() {
        List<Map<String, String>> out = new ArrayList<Map<String, String>>();
        for (Map<String, String> m : pushes) out.add(new LinkedHashMap<String, String>(m));
        return out;
    }

    private void load(String file) {
        JsonObject root;
        try {
            root = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8))
                    .getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException("cannot read backend data file " + file, e);
        }
        Map<String, String> row = strings(root.getAsJsonObject("ads"));
        for (String k : AD_KEYS) ads.put(k, row.containsKey(k) ? row.get(k) : "");
        for (JsonElement e : root.getAsJsonArray("users")) {
            Map<String, String> u = strings(e.getAsJsonObject());
            Map<String, String> full = new LinkedHashMap<String, String>();
            for (String k : USER_KEYS) full.put(k, u.containsKey(k) ? u.get(k) : "");
            users.add(full);
        }
        Collections.sort(users, new Comparator<Map<String, String>>() {
            public int compare(Map<String, String> a, Map<String, String> b) {
                Double x = num(a.get("ID")), y = num(b.get("ID"));
                return x != null && y != null ? Double.compare(x, y) : a.get("ID").compareTo(b.get("ID"));
            }
        });
    }

    private static Map<String, String> strings(JsonObject o) {
        Map<String, String> m = new LinkedHashMap<String, String>();
        if (o == null) return m;
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            m.put(e.getKey(), e.getValue().isJsonNull() ? "" : e.getValue().getAsString());
        }
        return m;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
            Map<String, String> form = parseForm(readBody(ex.getRequestBody()));
            synchronized (this) {
                if (!requests.containsKey(name)) requests.put(name, new ArrayList<Map<String, String>>());
                requests.get(name).add(form);
            }
            List<String> required = path.startsWith(PREFIX) ? REQUIRED.get(name) : null;
            if (required == null) {
                reply(ex, 404, error("unknown endpoint: " + path));
            } else if (!"POST".equals(ex.getRequestMethod())) {
                reply(ex, 405, error("use POST"));
            } else {
                for (String k : required) {
                    if (!form.containsKey(k)) {
                        reply(ex, 400, error("missing field: " + k));
                        return;
                    }
                }
                reply(ex, 200, answer(name, form));
            }
        } catch (IllegalArgumentException e) {
            reply(ex, 400, error(e.getMessage()));
        } catch (RuntimeException e) {
            reply(ex, 500, error(String.valueOf(e)));
        } finally {
            ex.close();
        }
    }

    private synchronized Object answer(String name, Map<String, String> f) {
        if ("AdmobAdsFacebook.php".equals(name)) {
            return single("AdmobAdsFacebook", Collections.singletonList(new LinkedHashMap<String, String>(ads)));
        } else if ("getUserById.php".equals(name)) {
            Map<String, String> u = findUser(f.get("user_id"), f.get("userIdBd"));
            List<Map<String, String>> list = new ArrayList<Map<String, String>>();
            if (u != null) {
                Map<String, String> out = new LinkedHashMap<String, String>(u);
                String t = tokens.get(u.get("user_id"));
                Long seen = lastSeen.get(u.get("user_id"));
                out.put("user_token", t == null ? "" : t);
                out.put("date", seen == null ? "" : String.valueOf(seen));
                list.add(out);
            }
            return single("userSrever", list);
        } else if ("getListUserFotos.php".equals(name) || "getListUser.php".equals(name)) {
            return single("cards", search(f, "getListUserFotos.php".equals(name)));
        } else if ("insert_like_oui_non.php".equals(name)) {
            votes.add(new LinkedHashMap<String, String>(f));
        } else if ("insert_token_fcm.php".equals(name)) {
            tokens.put(f.get("user_id"), f.get("token"));
            return single("userToken", Collections.singletonList(Collections.singletonMap("user_token", "ok")));
        } else if ("insererdate.php".equals(name)) {
            lastSeen.put(f.get("user_id"), System.currentTimeMillis());
        } else if ("send_fcm.php".equals(name)) {
            Map<String, String> p = new LinkedHashMap<String, String>();
            String t = tokens.get(f.get("user_id"));
            p.put("token", t == null ? "" : t);
            p.put("prenom", f.get("prenom"));
            p.put("msgContent", f.get("msgContent"));
            pushes.add(p);
        }
        return Collections.singletonMap("result", "ok");
    }

    private Map<String, String> findUser(String userId, String idBd) {
        for (Map<String, String> u : users) if (!userId.isEmpty() && userId.equals(u.get("user_id"))) return u;
        for (Map<String, String> u : users) if (!idBd.isEmpty() && idBd.equals(u.get("ID"))) return u;
        return null;
    }

    private List<Map<String, String>> search(Map<String, String> f, boolean deck) {
        String me = f.get("User_idUsuarioServidor");
        String sex = f.get("jeVeuxConnaitre");
        String country = f.get("paysCode").trim();
        Double myLa = num(f.get("laUsuarioServidor")), myLo = num(f.get("loUsuarioServidor"));
        Double maxDist = bound(f, "maxDistance"), maxAge = bound(f, "maxAge"), minAge = bound(f, "minAge");
        Double maxH = bound(f, "maxHauteur"), minH = bound(f, "minHauteur");
        Double maxP = bound(f, "maxPoids"), minP = bound(f, "minPoids");
        Double page = bound(f, "pagination");
        int pageNo = page == null ? 0 : page.intValue();
        if (pageNo < 0) throw new IllegalArgumentException("bad number: pagination");
        boolean onlyPhotos = "true".equals(f.get("seulmentProfilsAvecPhotos"));
        boolean noChildren = "true".equals(f.get("seulmentProfilsSansEnfants"));
        Set<String> votedUid = new HashSet<String>(), votedId = new HashSet<String>();
        if (deck) {
            for (Map<String, String> v : votes) {
                if (!v.get("currentUID").equals(me)) continue;
                if (!v.get("userId").isEmpty()) votedUid.add(v.get("userId"));
                else if (!v.get("userIdBd").isEmpty()) votedId.add(v.get("userIdBd"));
            }
        }
        List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
        for (Map<String, String> u : users) {
            if (u.get("user_id").equals(me)) continue;
            if (votedUid.contains(u.get("user_id")) || votedId.contains(u.get("ID"))) continue;
            if (("H".equals(sex) || "F".equals(sex)) && !sex.equals(u.get("sex"))) continue;
            if (!country.isEmpty() && !country.equalsIgnoreCase(u.get("paysCode").trim())) continue;
            if (!within(num(u.get("age")), minAge, maxAge) || !within(num(u.get("taille")), minH, maxH)
                    || !within(num(u.get("poids")), minP, maxP)) continue;
            if (onlyPhotos && u.get("profileImageUrl").trim().isEmpty()) continue;
            if (noChildren && !NO_CHILDREN.equals(u.get("enfants"))) continue;
            Double la = num(u.get("latitude")), lo = num(u.get("longtitude"));
            Double dist = myLa == null || myLo == null || la == null || lo == null ? null : miles(myLa, myLo, la, lo);
            if (maxDist != null && myLa != null && myLo != null && (dist == null || dist > maxDist)) continue;
            Map<String, String> card = new LinkedHashMap<String, String>();
            for (String k : CARD_KEYS) card.put(k, u.get(k));
            card.put("distance", dist == null ? "" : String.valueOf(Math.round(dist)));
            hits.add(card);
        }
        int from = Math.min(hits.size(), pageNo * PAGE_SIZE);
        return new ArrayList<Map<String, String>>(hits.subList(from, Math.min(hits.size(), from + PAGE_SIZE)));
    }

    static double miles(double la1, double lo1, double la2, double lo2) {
        double dLa = Math.toRadians(la2 - la1), dLo = Math.toRadians(lo2 - lo1);
        double a = Math.sin(dLa / 2) * Math.sin(dLa / 2) + Math.cos(Math.toRadians(la1)) * Math.cos(Math.toRadians(la2))
                * Math.sin(dLo / 2) * Math.sin(dLo / 2);
        return 2 * EARTH_RADIUS_MILES * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    // A bound that is present but not a number is a bad request; an empty one is ignored (null).
    private static Double bound(Map<String, String> f, String key) {
        String s = f.get(key).trim();
        if (s.isEmpty()) return null;
        Double d = num(s);
        if (d == null) throw new IllegalArgumentException("bad number: " + key);
        return d;
    }

    private static boolean within(Double v, Double min, Double max) {
        if (min == null && max == null) return true;
        return v != null && (min == null || v >= min) && (max == null || v <= max);
    }

    private static Double num(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, Object> single(String key, Object value) {
        return Collections.singletonMap(key, value);
    }

    private static Map<String, Object> error(String message) {
        return Collections.<String, Object>singletonMap("error", message);
    }

    private void reply(HttpExchange ex, int status, Object body) throws IOException {
        byte[] bytes = gson.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) > 0; ) buf.write(b, 0, n);
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            } catch (IllegalArgumentException e) {
                form.put(k, v);   // malformed %-escape: keep the raw text
            }
        }
        return form;
    }
}
