// Replacement for the app's web service (not the real one), written for this project: the calls
// the app makes (time, login with proof of work, quiz, bundle download, session sync), worked out
// from the files in the data dir; logins and synced sessions are kept as files in the state dir.
package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import server.ReplacementServer.Request;
import server.ReplacementServer.Response;

final class Api {
    private static final String MOBILE = "/api/ezp/v2/mobile/";
    private static final String DOWNLOAD = MOBILE + "bundles/download/";
    private static final String COOKIE = "SRVSESSID";
    private static final String JSON = "application/json";
    private static final int DELETED = 101;

    private final Path data;
    private final Path state;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Long> tickets = new HashMap<>();
    private final Map<String, Object> logins;

    Api(Path data, Path state) throws IOException {
        this.data = data;
        this.state = state;
        Files.createDirectories(state.resolve("sessions"));
        logins = load(state.resolve("logins.json"));
    }

    synchronized Response handle(Request r) {
        try {
            String p = r.path;
            if (r.method.equals("GET") && p.equals("/api/time")) {
                return new Response(200, "text/plain", String.valueOf(System.currentTimeMillis() / 1000).getBytes(StandardCharsets.UTF_8));
            }
            if (r.method.equals("POST") && p.equals("/api/tokengen")) return login(r);
            if (r.method.equals("GET") && p.startsWith(DOWNLOAD)) return download(p.substring(DOWNLOAD.length()));
            if (r.method.equals("POST") && Arrays.asList("quiz/", "bundles/", "sync/session/version", "sync/session/merge").contains(p.startsWith(MOBILE) ? p.substring(MOBILE.length()) : "")) {
                Map<String, Object> user = authenticated(r);
                if (user == null) return error(401, "Session expired", "Please log in again.");
                Map<String, Object> body = obj(Json.parse(r.text()));
                switch (p.substring(MOBILE.length())) {
                    case "quiz/": return quiz(user, body);
                    case "bundles/": return bundleUrls(r, user, body);
                    case "sync/session/version": return sessionVersions(user, body);
                    default: return merge(user, body);
                }
            }
            return error(404, "Not found", "No such call: " + r.method + " " + p);
        } catch (IllegalArgumentException | ClassCastException | IndexOutOfBoundsException | NullPointerException e) {
            return error(400, "Bad request", String.valueOf(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            return error(500, "Server error", String.valueOf(e));
        }
    }

    // ---- login -------------------------------------------------------------------------------

    private Response login(Request r) throws Exception {
        String text = r.text();
        Map<String, Object> input = obj(obj(Json.parse(text)).get("SessionInputDict"));
        String digest = r.header("X-im-powdigest");
        String nonce = r.header("X-im-pownonce");
        String counter = r.header("X-im-powcounter");
        String url = "https://" + r.header("Host") + r.path;
        if (r.header("X-im-powts") == null || nonce == null || counter == null || !hash(text).equals(digest)
                || !hash(url + digest + nonce + counter).startsWith("000")) {
            return error(400, "Login refused", "The proof of work of this request is not valid.");
        }
        Map<String, Object> user = null;
        for (Object u : list(readJson(data.resolve("users.json")))) {
            if (obj(u).get("login").equals(input.get("login"))) user = obj(u);
        }
        if (user == null || !user.get("password").equals(input.get("password"))) {
            return error(401, "Login failed", "Invalid login or password");
        }
        String sessionId = token();
        String csrf = token();
        Map<String, Object> login = new LinkedHashMap<>();
        login.put("userId", user.get("id"));
        login.put("csrfToken", csrf);
        logins.put(sessionId, login);
        save(state.resolve("logins.json"), logins);

        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", user.get("id"));
        if (user.get("oldUserId") != null) out.put("oldUserId", user.get("oldUserId"));
        out.put("cookieName", COOKIE);
        out.put("sessionId", sessionId);
        out.put("csrfToken", csrf);
        Response resp = json(200, out);
        resp.headers.put("Set-Cookie", COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
        return resp;
    }

    private Map<String, Object> authenticated(Request r) throws IOException {
        String csrf = r.header("X-CSRF-Token");
        String cookie = r.header("Cookie");
        if (csrf == null || cookie == null) return null;
        for (String part : cookie.split(";")) {
            part = part.trim();
            if (!part.startsWith(COOKIE + "=")) continue;
            Object login = logins.get(part.substring(COOKIE.length() + 1));
            if (login == null || !csrf.equals(obj(login).get("csrfToken"))) return null;
            for (Object u : list(readJson(data.resolve("users.json")))) {
                if (obj(u).get("id").equals(obj(login).get("userId"))) return obj(u);
            }
        }
        return null;
    }

    // ---- questionary and bundles -------------------------------------------------------------

    private Response quiz(Map<String, Object> user, Map<String, Object> body) throws Exception {
        long questionaryId = num(body.get("questionary_node_id"));
        Map<String, Object> out = obj(readJson(data.resolve("questionary.json")));
        if (num(out.get("nodeId")) != questionaryId) {
            return error(404, "Not found", "Unknown questionary " + questionaryId);
        }
        List<Object> bundles = new ArrayList<>();
        for (Object id : list(user.get("bundles"))) {
            Map<String, Object> meta = bundle(num(id));
            if (meta == null || num(meta.get("questionaryId")) != questionaryId) continue;
            Map<String, Object> b = new LinkedHashMap<>();
            b.put("nodeId", meta.get("nodeId"));
            b.put("id", meta.get("id"));
            b.put("name", meta.get("name"));
            b.put("size", seriesZip(num(id)).length);
            int questions = 0;
            for (Object g : list(structure(num(id)).get("questionGroups"))) questions += list(obj(g).get("questions")).size();
            b.put("nbQuestions", questions);
            b.put("questionaryId", meta.get("questionaryId"));
            b.put("versionDate", meta.get("versionDate"));
            bundles.add(b);
        }
        out.put("bundles", bundles);
        return encrypted(Json.write(out));
    }

    private Response bundleUrls(Request r, Map<String, Object> user, Map<String, Object> body) throws Exception {
        long id = num(body.get("bundle_node_id"));
        if (!entitled(user, id)) return notEntitled();
        Map<String, Object> meta = bundle(id);
        if (meta == null || num(meta.get("id")) != num(body.get("bundle_object_id"))) {
            return error(404, "Not found", "Unknown bundle " + id);
        }
        String ticket = token();
        tickets.put(ticket, id);
        String base = "https://" + r.header("Host") + DOWNLOAD + ticket;
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("data_url", base + "/structure");
        out.put("series_url", base + "/series.zip");
        out.put("version_date", String.valueOf(num(meta.get("versionDate"))));
        return json(200, out);
    }

    private Response download(String rest) throws Exception {
        int slash = rest.indexOf('/');
        Long id = slash < 0 ? null : tickets.get(rest.substring(0, slash));
        if (id != null && rest.endsWith("/structure")) return encrypted(Json.write(structure(id)));
        if (id != null && rest.endsWith("/series.zip")) return new Response(200, "application/zip", seriesZip(id));
        return error(404, "Not found", "Unknown download");
    }

    private boolean entitled(Map<String, Object> user, long bundleId) {
        for (Object id : list(user.get("bundles"))) if (num(id) == bundleId) return true;
        return false;
    }

    private Response notEntitled() {
        return error(403, "Subscription", "Your subscription does not include this bundle.");
    }

    private Map<String, Object> bundle(long id) throws IOException {
        Path f = data.resolve("bundles/" + id + "/bundle.json");
        return Files.exists(f) ? obj(readJson(f)) : null;
    }

    private Map<String, Object> structure(long id) throws IOException {
        return obj(readJson(data.resolve("bundles/" + id + "/structure.json")));
    }

    /** The bundle's series files as flat, stored (uncompressed) zip entries. */
    private byte[] seriesZip(long id) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.list(data.resolve("bundles/" + id + "/series"))) {
            for (Path f : (Iterable<Path>) files.sorted()::iterator) {
                byte[] content = Files.readAllBytes(f);
                CRC32 crc = new CRC32();
                crc.update(content);
                ZipEntry e = new ZipEntry(f.getFileName().toString());
                e.setMethod(ZipEntry.STORED);
                e.setSize(content.length);
                e.setCompressedSize(content.length);
                e.setCrc(crc.getValue());
                zip.putNextEntry(e);
                zip.write(content);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    // ---- session sync ------------------------------------------------------------------------

    private Response sessionVersions(Map<String, Object> user, Map<String, Object> body) throws IOException {
        long bundleId = num(body.get("bundle_node_id"));
        if (!entitled(user, bundleId)) return notEntitled();
        List<Object> rows = new ArrayList<>();
        for (Object rec : obj(sessions(user).get("sessions")).values()) {
            Map<String, Object> s = obj(obj(rec).get("session"));
            if (num(s.get("bundle_id")) != bundleId) continue;
            long last = Math.max(num(s.get("start")), Math.max(num(s.get("restart")), num(s.get("end"))));
            long changed = num(s.get("end"));
            for (Object a : list(obj(rec).get("answer"))) {
                for (String k : new String[]{"start", "restart", "end"}) changed = Math.max(changed, num(obj(a).get(k)));
            }
            rows.add(Arrays.asList(s.get("id"), last, changed));
        }
        return json(200, Arrays.asList(Arrays.asList("id", "start", "end"), rows));
    }

    private Response merge(Map<String, Object> user, Map<String, Object> body) throws IOException {
        long bundleId = num(body.get("bundle_node_id"));
        if (!entitled(user, bundleId)) return notEntitled();
        Map<String, Object> store = sessions(user);
        Map<String, Object> all = obj(store.get("sessions"));
        Map<String, Object> out = new LinkedHashMap<>();
        List<Object> deleted = new ArrayList<>();
        List<Object> ignored = new ArrayList<>();

        if (body.get("add") != null) {
            Map<String, Object> add = obj(body.get("add"));
            Map<String, Object> inserted = new LinkedHashMap<>();
            for (Map<String, Object> s : rows(add.get("sessions"))) {
                long id = num(store.get("nextId"));
                store.put("nextId", id + 1);
                inserted.put(String.valueOf(num(s.get("id"))), id);
                s.put("id", id);
                if (num(s.get("status")) == DELETED) {
                    deleted.add(id);
                    continue;
                }
                Map<String, Object> rec = new LinkedHashMap<>();
                rec.put("session", s);
                rec.put("session_question", new ArrayList<>());
                rec.put("answer", new ArrayList<>());
                all.put(String.valueOf(id), rec);
            }
            for (Map<String, Object> q : rows(add.get("session_questions"))) {
                Object id = inserted.get(String.valueOf(num(q.get("session_id"))));
                if (id == null || all.get(String.valueOf(id)) == null) continue;
                q.put("session_id", id);
                put(list(obj(all.get(String.valueOf(id))).get("session_question")), q);
            }
            for (Map<String, Object> a : rows(add.get("answers"))) {
                Object id = inserted.get(String.valueOf(num(a.get("session_id"))));
                if (id == null || all.get(String.valueOf(id)) == null) continue;
                a.put("session_id", id);
                put(list(obj(all.get(String.valueOf(id))).get("answer")), a);
            }
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("session_insert", inserted);
            result.put("session_ignore", new ArrayList<>());
            out.put("add", result);
        }

        if (body.get("edit") != null) {
            Map<String, Object> edit = obj(body.get("edit"));
            for (Map<String, Object> s : rows(edit.get("sessions"))) {
                String id = String.valueOf(num(s.get("id")));
                if (num(s.get("status")) == DELETED) {
                    all.remove(id);
                    deleted.add(num(id));
                } else if (all.get(id) == null) {
                    ignored.add(num(id));
                } else {
                    obj(obj(all.get(id)).get("session")).putAll(s);
                }
            }
            for (Map<String, Object> a : rows(edit.get("answers"))) {
                Object rec = all.get(String.valueOf(num(a.get("session_id"))));
                if (rec != null) put(list(obj(rec).get("answer")), a);
            }
        }
        if (body.get("edit") != null || !deleted.isEmpty()) {
            Map<String, Object> result = new LinkedHashMap<>();
            result.put("session_valid", Map.of("deleted", deleted));
            result.put("ignore_session", Map.of("deleted", ignored));
            out.put("edit", result);
        }

        if (body.get("sessions_to_return") != null) {
            List<String> sessionKeys = new ArrayList<>();
            List<String> questionKeys = new ArrayList<>();
            List<String> answerKeys = new ArrayList<>();
            List<Map<String, Object>> recs = new ArrayList<>();
            // The app's JSONObject writes this list as the text of a JSON array, e.g. "[1, 2]".
            Object toReturn = body.get("sessions_to_return");
            for (Object id : list(toReturn instanceof String ? Json.parse((String) toReturn) : toReturn)) {
                Object rec = all.get(String.valueOf(num(id)));
                if (rec == null) continue;
                score(obj(rec));
                recs.add(obj(rec));
                keys(sessionKeys, obj(obj(rec).get("session")));
                for (Object q : list(obj(rec).get("session_question"))) keys(questionKeys, obj(q));
                for (Object a : list(obj(rec).get("answer"))) keys(answerKeys, obj(a));
            }
            List<Object> returned = new ArrayList<>();
            for (Map<String, Object> rec : recs) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("session", values(sessionKeys, obj(rec.get("session"))));
                List<Object> questions = new ArrayList<>();
                for (Object q : list(rec.get("session_question"))) questions.add(values(questionKeys, obj(q)));
                row.put("session_question", questions);
                List<Object> answers = new ArrayList<>();
                for (Object a : list(rec.get("answer"))) answers.add(values(answerKeys, obj(a)));
                row.put("answer", answers);
                returned.add(row);
            }
            Map<String, Object> legends = new LinkedHashMap<>();
            legends.put("session", sessionKeys);
            legends.put("session_question", questionKeys);
            legends.put("answer", answerKeys);
            Map<String, Object> yes = new LinkedHashMap<>();
            yes.put("legends", legends);
            yes.put("sessions", returned);
            out.put("sessions_to_return", Map.of("yes", yes));
        }
        save(state.resolve("sessions/" + user.get("id") + ".json"), store);
        return json(200, out);
    }

    /**
     * Sets, on a session that goes back in sessions_to_return, what the app leaves out of its sync
     * export: each answer's score as the app computes it locally, from the question of the session's
     * bundle; the session's score (their sum) and total_score (100 a question, as
     * CreateSessionActivity writes it).
     */
    private void score(Map<String, Object> rec) throws IOException {
        Map<String, Object> s = obj(rec.get("session"));
        long bundleId = num(s.get("bundle_id"));
        Map<Long, Long> types = new HashMap<>();
        Map<Long, List<Object>> propositions = new HashMap<>();
        if (bundle(bundleId) != null) {
            for (Object g : list(structure(bundleId).get("questionGroups"))) {
                for (Object q : list(obj(g).get("questions"))) {
                    types.put(num(obj(q).get("id")), num(obj(q).get("type")));
                    // the app shows (and scores) only the propositions that have a text
                    for (Object p : list(obj(q).get("propositions"))) {
                        if (String.valueOf(obj(p).get("proposition")).isEmpty()) continue;
                        propositions.computeIfAbsent(num(obj(p).get("questionId")), k -> new ArrayList<>()).add(p);
                    }
                }
            }
        }
        long sum = 0;
        for (Object a : list(rec.get("answer"))) {
            long question = num(obj(a).get("question_id"));
            int score = score(types.getOrDefault(question, 0L), propositions.getOrDefault(question, new ArrayList<>()),
                    String.valueOf(obj(a).get("answer")));
            obj(a).put("score", score);
            sum += score;
        }
        s.put("score", sum);
        s.put("total_score", num(s.get("nb_questions")) * 100);
    }

    /**
     * The score the app stores with an answer: (int) weight * 100 (QuestionDisplayActivity), with the
     * weight its adapter reports. Single choice (1, 116; the answer is the chosen order in quotes):
     * that proposition's weight. Multiple choice (2, 112; the answer is {"order":"1",...}): 1, or 0
     * once a weight-0 proposition is chosen or a weight-1 one is not. Free text (3, 114), fill-in
     * (4, 117), statement only (6), script concordance (5, 137) and any other type: 0.
     */
    private static int score(long type, List<Object> propositions, String answer) {
        float weight = 0;
        if (type == 1 || type == 116) {
            for (Object p : propositions) {
                if (answer.equals("\"" + num(obj(p).get("propositionOrder")) + "\"")) weight = weight(p);
            }
        } else if (type == 2 || type == 112) {
            List<String> chosen = new ArrayList<>();
            for (String part : answer.replaceAll("[{}]", "").split(",")) chosen.add(part.split(":")[0].replace("\"", "").trim());
            weight = 1;
            for (Object p : propositions) {
                boolean picked = chosen.contains(String.valueOf(num(obj(p).get("propositionOrder"))));
                if (picked && weight(p) == 0f || !picked && weight(p) == 1f) weight = 0;
            }
        }
        return (int) weight * 100;
    }

    /** A proposition's weight as the app reads it (Proposition: an empty text is 0). */
    private static float weight(Object proposition) {
        String w = String.valueOf(obj(proposition).get("weight"));
        return Float.parseFloat(w.isEmpty() ? "0" : w);
    }

    private Map<String, Object> sessions(Map<String, Object> user) throws IOException {
        Map<String, Object> store = load(state.resolve("sessions/" + user.get("id") + ".json"));
        store.putIfAbsent("nextId", 1L);
        store.putIfAbsent("sessions", new LinkedHashMap<String, Object>());
        return store;
    }

    /** A [keys, rows] block of the merge body as one map per row; questionnaire_id is no local column. */
    private static List<Map<String, Object>> rows(Object block) {
        List<Map<String, Object>> out = new ArrayList<>();
        if (block == null) return out;
        List<Object> keys = list(list(block).get(0));
        for (Object row : list(list(block).get(1))) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (int i = 0; i < keys.size() && i < list(row).size(); i++) m.put((String) keys.get(i), list(row).get(i));
            m.remove("questionnaire_id");
            out.add(m);
        }
        return out;
    }

    /** Replaces the row for the same question, or appends it. */
    private static void put(List<Object> rows, Map<String, Object> row) {
        rows.removeIf(o -> num(obj(o).get("question_id")) == num(row.get("question_id")));
        rows.add(row);
    }

    private static void keys(List<String> keys, Map<String, Object> row) {
        for (String k : row.keySet()) if (!keys.contains(k)) keys.add(k);
    }

    private static List<Object> values(List<String> keys, Map<String, Object> row) {
        List<Object> out = new ArrayList<>();
        for (String k : keys) out.add(row.get(k));
        return out;
    }

    // ---- encoding and files ------------------------------------------------------------------

    /** The protocol's body encoding, read back by ApplicationInstance.decrypt: zlib, AES-128-CBC, Base64. */
    private static Response encrypted(String text) throws Exception {
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream out = new DeflaterOutputStream(z)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(StandardCharsets.US_ASCII), "AES"),
                new IvParameterSpec("YOUR_AES_IV_16B_".getBytes(StandardCharsets.US_ASCII)));
        byte[] body = Base64.getEncoder().encode(cipher.doFinal(z.toByteArray()));
        return new Response(200, "text/plain", body);
    }

    /** The proof-of-work hash the app's HashUtil.hash computes: SHA-256 of the UTF-8 text, lowercase hex. */
    static String hash(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder hex = new StringBuilder();
        for (byte x : b) hex.append(String.format("%02x", x));
        return hex.toString();
    }

    private static Response json(int status, Object body) {
        return new Response(status, JSON, Json.write(body).getBytes(StandardCharsets.UTF_8));
    }

    /** Every error carries the JSON body the app reads (ixrivan_error_title / ixrivan_error_message). */
    private static Response error(int status, String title, String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("ixrivan_error_title", title);
        body.put("ixrivan_error_message", message);
        return json(status, body);
    }

    private static Object readJson(Path f) throws IOException {
        return Json.parse(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
    }

    private static Map<String, Object> load(Path f) throws IOException {
        return Files.exists(f) ? obj(readJson(f)) : new LinkedHashMap<>();
    }

    private static void save(Path f, Object value) throws IOException {
        Path tmp = f.resolveSibling(f.getFileName() + ".tmp");
        Files.write(tmp, Json.write(value).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, f, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> obj(Object o) {
        if (o == null) throw new IllegalArgumentException("missing object");
        return (Map<String, Object>) o;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object o) {
        if (o == null) throw new IllegalArgumentException("missing array");
        return (List<Object>) o;
    }

    private static long num(Object o) {
        if (o instanceof Number) return ((Number) o).longValue();
        if (o instanceof String && ((String) o).matches("-?\\d+")) return Long.parseLong((String) o);
        return 0;
    }
}
