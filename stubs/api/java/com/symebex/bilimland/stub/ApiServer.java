// A stand-in of the app's API server, for tests and the start command: it keeps users, tokens,
// progress and history in memory and serves the courses of stub-courses.json. It is not the real
// server; it only answers the calls the app makes, in the shapes the app's models read.
package com.symebex.bilimland.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Every request reaches the synchronized handle, so the in-memory maps are changed by one request
 * at a time; handle drops the query string, answers in Russian only when X-Localization is "ru"
 * (Kazakh otherwise), and routes by path, with 404 for anything unmatched. Each route is wrapped
 * by only, which answers 405 for another method, and most account and course routes also go
 * through authed, which looks the bearer token up in tokens and answers 401 when it is absent.
 * Register, login and social sign-in each issue a fresh token for the user. Opening a lesson page
 * sets that lesson's progress to 100 and moves its visit to the front of the user's history; the
 * section, category and history responses read this back.
 */
public final class ApiServer {

    // ---- course data, as in stub-courses.json ----
    static final class Txt { String kk = "", ru = ""; String get(String lang) { return "ru".equals(lang) ? ru : kk; } }
    static final class Lesson { int id; Txt title; }
    static final class Chapter { int id; Txt title; List<Lesson> lessons; }
    static final class Sec { int id; Txt title, description; String icon; double review; List<Chapter> children; }
    static final class Course { int id; Txt title, subtitle; String preview, icon; List<Sec> sections; }
    static final class Catalog { List<Course> courses; }

    static final class User {
        int id;
        String login, email, password, firstname = "", surname = "", bornDate = "", avatarUrl = "";
        String providerName = "", providerId = "";
        final Map<Integer, Integer> progress = new HashMap<>();
        final List<Visit> history = new ArrayList<>();
    }
    static final class Visit { int lessonId; String createdAt, updatedAt; }
    static final class Blob { final byte[] bytes; final String type; Blob(byte[] b, String t) { bytes = b; type = t; } }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    private static final Pattern CATEGORY = Pattern.compile("/api/courses/category/(\\d{1,9})");
    private static final Pattern SECTION = Pattern.compile("/api/courses/section/(\\d{1,9})");
    private static final Pattern LESSON_PAGE = Pattern.compile("/api/courses/lesson/(\\d{1,9})/page");
    private static final Pattern AVATAR = Pattern.compile("/avatars/([A-Za-z0-9._-]+)");
    private static final Pattern IMAGE = Pattern.compile("/images/([A-Za-z0-9._-]+)");
    private static final Pattern AGREEMENT = Pattern.compile("/(kk|ru)/agreement");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    // A 1x1 PNG served for every course/section image path.
    private static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNkYPhfDwAChwGA60e6kgAAAABJRU5ErkJggg==");

    private final MockWebServer server = new MockWebServer();
    private final List<Course> courses;
    private final Map<Integer, Course> courseById = new HashMap<>();
    private final Map<Integer, Object[]> sectionById = new HashMap<>();   // {Course, Sec}
    private final Map<Integer, Object[]> lessonById = new HashMap<>();    // {Course, Sec, Chapter, Lesson}
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Blob> avatars = new HashMap<>();
    private volatile String baseUrl;

    private ApiServer() {
        try (Reader r = new InputStreamReader(ApiServer.class.getResourceAsStream("/stub-courses.json"), StandardCharsets.UTF_8)) {
            courses = GSON.fromJson(r, Catalog.class).courses;
        } catch (IOException | NullPointerException e) {
            throw new IllegalStateException("cannot read /stub-courses.json", e);
        }
        for (Course c : courses) {
            courseById.put(c.id, c);
            for (Sec s : c.sections) {
                sectionById.put(s.id, new Object[]{c, s});
                for (Chapter ch : s.children) for (Lesson l : ch.lessons) lessonById.put(l.id, new Object[]{c, s, ch, l});
            }
        }
    }

    /** Starts a server on 127.0.0.1 at a free port. */
    public static ApiServer start() {
        ApiServer api = new ApiServer();
        api.server.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest request) { return api.handle(request); }
        });
        try {
            api.server.start(InetAddress.getByName("127.0.0.1"), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        api.baseUrl = "http://127.0.0.1:" + api.server.getPort() + "/";
        return api;
    }

    /** The root URL with a trailing slash, e.g. "http://127.0.0.1:PORT/". */
    public String baseUrl() { return baseUrl; }

    public void shutdown() {
        try { server.shutdown(); } catch (IOException e) { throw new UncheckedIOException(e); }
    }

    // ---- routing ----

    private synchronized MockResponse handle(RecordedRequest req) {
        String path = req.getPath() == null ? "/" : req.getPath();
        int q = path.indexOf('?');
        if (q >= 0) path = path.substring(0, q);
        String h = req.getHeader("X-Localization");
        String lang = h != null && h.trim().equalsIgnoreCase("ru") ? "ru" : "kk";
        Matcher m;
        switch (path) {
            case "/api/register": return only("POST", req, () -> register(req, lang));
            case "/api/login": return only("POST", req, () -> login(req, lang));
            case "/api/social-network/sign": return only("POST", req, () -> socialSign(req, lang));
            case "/api/reset-password": return only("POST", req, () -> resetPassword(req, lang));
            case "/api/profile":
                if ("GET".equals(req.getMethod())) return authed(req, lang, u -> json(200, profile(u)));
                return only("POST", req, () -> authed(req, lang, u -> updateProfile(req, lang, u)));
            case "/api/profile/change-password": return only("POST", req, () -> authed(req, lang, u -> changePassword(req, lang, u)));
            case "/api/profile/update-avatar": return only("POST", req, () -> authed(req, lang, u -> updateAvatar(req, lang, u)));
            case "/api/profile/history": return only("GET", req, () -> authed(req, lang, u -> history(lang, u)));
            case "/api/logout": return only("GET", req, () -> authed(req, lang, u -> {
                tokens.remove(token(req));
                return json(200, obj("success", true));
            }));
            case "/api/courses": return only("GET", req, () -> courseList(lang));
            default: break;
        }
        if ((m = CATEGORY.matcher(path)).matches()) { int id = Integer.parseInt(m.group(1)); return only("GET", req, () -> category(req, lang, id)); }
        if ((m = SECTION.matcher(path)).matches()) { int id = Integer.parseInt(m.group(1)); return only("GET", req, () -> authed(req, lang, u -> section(lang, u, id))); }
        if ((m = LESSON_PAGE.matcher(path)).matches()) { int id = Integer.parseInt(m.group(1)); return only("GET", req, () -> authed(req, lang, u -> lessonPage(lang, u, id))); }
        if ((m = AGREEMENT.matcher(path)).matches()) { String l = m.group(1); return only("GET", req, () -> agreement(l)); }
        if ((m = AVATAR.matcher(path)).matches()) {
            Blob b = avatars.get(m.group(1));
            if (b != null) return only("GET", req, () -> bytes(b.bytes, b.type));
        }
        if (IMAGE.matcher(path).matches()) return only("GET", req, () -> bytes(PNG, "image/png"));
        return json(404, obj("error", List.of("not found")));
    }

    private static MockResponse only(String method, RecordedRequest req, Supplier<MockResponse> handler) {
        if (!method.equals(req.getMethod())) return json(405, obj("error", List.of("method not allowed"))).setHeader("Allow", method);
        return handler.get();
    }

    private interface UserHandler { MockResponse apply(User u); }

    private MockResponse authed(RecordedRequest req, String lang, UserHandler handler) {
        User u = tokens.get(token(req));
        if (u == null) return json(401, obj("error", List.of(t(lang, "Авторизация қажет", "Требуется авторизация"))));
        return handler.apply(u);
    }

    private static String token(RecordedRequest req) {
        String a = req.getHeader("Authorization");
        if (a == null || !a.regionMatches(true, 0, "Bearer ", 0, 7)) return "";
        return a.substring(7).trim();
    }

    // ---- accounts ----

    private MockResponse register(RecordedRequest req, String lang) {
        Map<String, String> f = form(req);
        String email = f.get("email").trim(), pass = f.get("password");
        List<String> errors = new ArrayList<>();
        if (!EMAIL.matcher(email).matches()) errors.add(msgBadEmail(lang));
        else if (byEmail(email) != null) errors.add(msgEmailTaken(lang));
        if (pass.length() < 6) errors.add(msgShortPassword(lang));
        if (!pass.equals(f.get("password_confirm"))) errors.add(msgMismatch(lang));
        if (!errors.isEmpty()) return json(422, obj("errors", errors));
        User u = newUser(email);
        u.password = pass;
        return json(200, obj("access_token", issue(u), "success", true));
    }

    private MockResponse login(RecordedRequest req, String lang) {
        Map<String, String> f = form(req);
        String login = f.get("login").trim(), pass = f.get("password");
        List<String> errors = new ArrayList<>();
        if (login.isEmpty()) errors.add(t(lang, "Логин немесе электрондық поштаны енгізіңіз", "Введите логин или электронную почту"));
        if (pass.isEmpty()) errors.add(t(lang, "Құпиясөзді енгізіңіз", "Введите пароль"));
        if (!errors.isEmpty()) return json(422, obj("errors", errors));
        User u = byEmail(login);
        if (u == null) u = byLogin(login);
        if (u == null || u.password == null || !u.password.equals(pass))
            return json(401, obj("error", t(lang, "Логин немесе құпиясөз қате", "Неверный логин или пароль")));
        return json(200, obj("access_token", issue(u), "success", true));
    }

    private MockResponse socialSign(RecordedRequest req, String lang) {
        Map<String, String> f = form(req);
        String email = f.get("email").trim(), pid = f.get("provider_id").trim();
        List<String> errors = new ArrayList<>();
        if (email.isEmpty()) errors.add(t(lang, "Электрондық пошта көрсетілмеген", "Не указана электронная почта"));
        else if (!EMAIL.matcher(email).matches()) errors.add(msgBadEmail(lang));
        if (pid.isEmpty()) errors.add(t(lang, "Провайдер идентификаторы көрсетілмеген", "Не указан идентификатор провайдера"));
        if (!errors.isEmpty()) return json(422, obj("errors", errors));
        User u = byEmail(email);
        if (u == null) u = newUser(email);
        u.providerId = pid;
        u.providerName = f.get("provider_name").trim();
        return json(200, obj("access_token", issue(u), "success", true));
    }

    private MockResponse resetPassword(RecordedRequest req, String lang) {
        String email = form(req).get("email").trim();
        User u = email.isEmpty() ? null : byEmail(email);
        if (u == null) {
            String msg = t(lang, "Бұл электрондық поштамен пайдаланушы табылмады", "Пользователь с таким адресом электронной почты не найден");
            return json(404, obj("success", false, "error", List.of(msg), "message", msg));
        }
        return json(200, obj("success", true, "message", t(lang,
                "Құпиясөзді қалпына келтіру нұсқаулары " + u.email + " мекенжайына жіберілді",
                "Инструкции по восстановлению пароля отправлены на " + u.email)));
    }

    private Map<String, Object> profile(User u) {
        return obj("data", obj("id", u.id, "login", u.login, "email", u.email, "firstname", u.firstname,
                "surname", u.surname, "lastname", u.surname, "born_date", u.bornDate, "avatar_url", u.avatarUrl));
    }

    private MockResponse updateProfile(RecordedRequest req, String lang, User u) {
        Map<String, String> f = form(req);
        String email = f.get("email").trim(), login = f.get("login").trim();
        List<String> errors = new ArrayList<>();
        User other;
        if (!EMAIL.matcher(email).matches()) errors.add(msgBadEmail(lang));
        else if ((other = byEmail(email)) != null && other != u) errors.add(msgEmailTaken(lang));
        if (login.isEmpty()) errors.add(t(lang, "Логин толтырылмаған", "Логин не указан"));
        else if ((other = byLogin(login)) != null && other != u) errors.add(t(lang, "Бұл логин бос емес", "Этот логин уже занят"));
        if (!errors.isEmpty()) return json(422, obj("error", errors));
        u.email = email;
        u.login = login;
        u.bornDate = f.get("born_date").trim();
        u.firstname = f.get("firstname").trim();
        u.surname = f.get("surname").trim();
        return json(200, profile(u));
    }

    private MockResponse changePassword(RecordedRequest req, String lang, User u) {
        Map<String, String> f = form(req);
        String pass = f.get("new_password");
        String error = null;
        if (u.password == null || !u.password.equals(f.get("old_password"))) error = t(lang, "Ағымдағы құпиясөз қате", "Неверный текущий пароль");
        else if (pass.length() < 6) error = msgShortPassword(lang);
        else if (!pass.equals(f.get("new_password_confirmation"))) error = msgMismatch(lang);
        if (error != null) return json(422, obj("success", false, "error", List.of(error)));
        u.password = pass;
        return json(200, obj("success", true, "message", t(lang, "Құпиясөз сәтті өзгертілді", "Пароль успешно изменён")));
    }

    private MockResponse updateAvatar(RecordedRequest req, String lang, User u) {
        String[] part = null; // {filename, content type, body as ISO-8859-1 text}
        String ct = req.getHeader("Content-Type");
        Matcher bm = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(ct == null ? "" : ct);
        if (ct != null && ct.toLowerCase().startsWith("multipart/form-data") && bm.find()) {
            String body = req.getBody().readString(StandardCharsets.ISO_8859_1), delim = "--" + bm.group(1);
            int pos = body.indexOf(delim);
            while (pos >= 0 && part == null) {
                int start = pos + delim.length();
                if (body.startsWith("--", start)) break;
                int headEnd = body.indexOf("\r\n\r\n", start), next = body.indexOf("\r\n" + delim, start);
                if (headEnd < 0 || next < 0 || headEnd > next) break;
                String head = new String(body.substring(start, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
                Matcher nm = Pattern.compile("(?i)content-disposition:[^\r\n]*?[; ]name=\"([^\"]*)\"").matcher(head);
                if (nm.find() && nm.group(1).equals("avatar")) {
                    Matcher fm = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
                    Matcher tm = Pattern.compile("(?i)content-type:\\s*([^\r\n]+)").matcher(head);
                    part = new String[]{fm.find() ? fm.group(1) : "", tm.find() ? tm.group(1).trim() : "application/octet-stream",
                            body.substring(headEnd + 4, next)};
                }
                pos = next + 2;
            }
        }
        if (part == null || part[2].isEmpty())
            return json(422, obj("success", false, "error", List.of(t(lang, "Сурет файлы жүктелмеді", "Файл изображения не загружен"))));
        Matcher em = Pattern.compile("\\.([A-Za-z0-9]{1,5})$").matcher(part[0]);
        String name = UUID.randomUUID() + (em.find() ? "." + em.group(1).toLowerCase() : "");
        avatars.put(name, new Blob(part[2].getBytes(StandardCharsets.ISO_8859_1), part[1]));
        u.avatarUrl = baseUrl + "avatars/" + name;
        return json(200, obj("success", true, "link_img", u.avatarUrl));
    }

    private User newUser(String email) {
        User u = new User();
        u.id = users.size() + 1;
        u.email = email;
        String base = email.substring(0, email.indexOf('@')), login = base;
        for (int n = 2; byLogin(login) != null; n++) login = base + n;
        u.login = login;
        users.add(u);
        return u;
    }

    private String issue(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u);
        return token;
    }

    private User byEmail(String email) {
        for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private User byLogin(String login) {
        for (User u : users) if (u.login.equalsIgnoreCase(login)) return u;
        return null;
    }

    // ---- courses ----

    private Map<String, Object> courseJson(Course c, String lang) {
        return obj("id", c.id, "title", c.title.get(lang), "subtitle", c.subtitle.get(lang), "locale", lang,
                "status", 1, "preview", url(c.preview), "icon", url(c.icon));
    }

    private MockResponse courseList(String lang) {
        List<Object> data = new ArrayList<>();
        for (Course c : courses) data.add(courseJson(c, lang));
        return json(200, obj("data", data));
    }

    private MockResponse category(RecordedRequest req, String lang, int id) {
        Course c = courseById.get(id);
        if (c == null) return json(404, obj("error", List.of(t(lang, "Курс табылмады", "Курс не найден"))));
        User u = tokens.get(token(req));
        List<Object> sections = new ArrayList<>();
        for (Sec s : c.sections)
            sections.add(obj("id", s.id, "locale", lang, "status", 1, "title", s.title.get(lang), "progress", progress(u, s),
                    "description", s.description.get(lang), "icon", url(s.icon), "review", s.review));
        Map<String, Object> data = courseJson(c, lang);
        data.put("sections", sections);
        return json(200, obj("data", data));
    }

    private MockResponse section(String lang, User u, int id) {
        Object[] found = sectionById.get(id);
        if (found == null) return json(404, obj("error", List.of(t(lang, "Бөлім табылмады", "Раздел не найден"))));
        Course c = (Course) found[0];
        Sec s = (Sec) found[1];
        List<Object> children = new ArrayList<>();
        for (Chapter ch : s.children) {
            List<Object> lessons = new ArrayList<>();
            double sum = 0;
            for (Lesson l : ch.lessons) {
                double p = u.progress.getOrDefault(l.id, 0);
                sum += p;
                lessons.add(obj("id", l.id, "locale", lang, "title", l.title.get(lang), "progress", p));
            }
            children.add(obj("id", ch.id, "locale", lang, "status", 1, "title", ch.title.get(lang),
                    "progress", round(ch.lessons.isEmpty() ? 0 : sum / ch.lessons.size()), "lessons", lessons));
        }
        return json(200, obj("data", obj("id", s.id, "title", s.title.get(lang), "description", s.description.get(lang),
                "locale", lang, "status", 1, "icon", url(s.icon), "progress", progress(u, s),
                "category", courseJson(c, lang), "children", children)));
    }

    private static double progress(User u, Sec s) {
        if (u == null) return 0;
        double sum = 0;
        int n = 0;
        for (Chapter ch : s.children) for (Lesson l : ch.lessons) { sum += u.progress.getOrDefault(l.id, 0); n++; }
        return round(n == 0 ? 0 : sum / n);
    }

    private static double round(double v) { return Math.round(v * 10) / 10.0; }

    private MockResponse lessonPage(String lang, User u, int id) {
        Object[] found = lessonById.get(id);
        if (found == null) return json(404, obj("error", List.of(t(lang, "Сабақ табылмады", "Урок не найден"))));
        String now = LocalDateTime.now(ZoneOffset.UTC).format(TIME);
        Visit v = null;
        for (Visit x : u.history) if (x.lessonId == id) v = x;
        if (v == null) { v = new Visit(); v.lessonId = id; v.createdAt = now; } else u.history.remove(v);
        v.updatedAt = now;
        u.history.add(0, v);
        u.progress.put(id, 100);
        Course c = (Course) found[0];
        Sec s = (Sec) found[1];
        Chapter ch = (Chapter) found[2];
        Lesson l = (Lesson) found[3];
        return html(page(lang, l.title.get(lang),
                "<h1>" + esc(l.title.get(lang)) + "</h1><p>" + esc(c.title.get(lang)) + " · " + esc(s.title.get(lang)) + " · "
                        + esc(ch.title.get(lang)) + "</p><p>" + t(lang, "Сабақ аяқталды.", "Урок пройден.") + "</p>"));
    }

    private MockResponse history(String lang, User u) {
        List<Object> data = new ArrayList<>();
        for (Visit v : u.history) {
            Object[] found = lessonById.get(v.lessonId);
            Course c = (Course) found[0];
            int p = u.progress.getOrDefault(v.lessonId, 0);
            data.add(obj("id", v.lessonId, "title", ((Lesson) found[3]).title.get(lang), "locale", lang, "preview", url(c.preview),
                    "root_title", c.title.get(lang), "progress", obj("user_id", u.id, "lesson_id", v.lessonId,
                            "is_finished", p >= 100, "progress", p, "result", p, "lesson_version", "1", "platform_version", "1",
                            "created_at", v.createdAt, "updated_at", v.updatedAt)));
        }
        return json(200, obj("data", data));
    }

    private static MockResponse agreement(String lang) {
        return html(page(lang, t(lang, "Пайдаланушы келісімі", "Пользовательское соглашение"), t(lang,
                "<h1>Пайдаланушы келісімі</h1><p>Қосымшаны пайдалана отырып, сіз осы келісімнің шарттарын қабылдайсыз.</p>"
                        + "<p>Сіздің деректеріңіз тек оқу мақсатында пайдаланылады.</p>",
                "<h1>Пользовательское соглашение</h1><p>Используя приложение, вы принимаете условия этого соглашения.</p>"
                        + "<p>Ваши данные используются только в учебных целях.</p>")));
    }

    // ---- helpers ----

    private String url(String path) {
        return path == null || path.isEmpty() || path.startsWith("http") ? (path == null ? "" : path) : baseUrl + path;
    }

    private static String t(String lang, String kk, String ru) { return "ru".equals(lang) ? ru : kk; }
    private static String msgBadEmail(String lang) { return t(lang, "Электрондық пошта мекенжайы қате", "Неверный адрес электронной почты"); }
    private static String msgEmailTaken(String lang) { return t(lang, "Бұл электрондық пошта тіркелген", "Этот адрес электронной почты уже зарегистрирован"); }
    private static String msgShortPassword(String lang) { return t(lang, "Құпиясөз кемінде 6 таңбадан тұруы керек", "Пароль должен содержать не менее 6 символов"); }
    private static String msgMismatch(String lang) { return t(lang, "Құпиясөздер сәйкес келмейді", "Пароли не совпадают"); }

    /** Form fields, URL-decoded as UTF-8; a missing field reads as "". */
    private static Map<String, String> form(RecordedRequest req) {
        Map<String, String> f = new HashMap<>() {
            @Override public String get(Object key) { String v = super.get(key); return v == null ? "" : v; }
        };
        for (String pair : req.getBody().readUtf8().split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            try {
                f.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            } catch (IllegalArgumentException ignored) { /* a malformed pair is skipped */ }
        }
        return f;
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static MockResponse json(int code, Object body) {
        return new MockResponse().setResponseCode(code)
                .setHeader("Content-Type", "application/json; charset=utf-8").setBody(GSON.toJson(body));
    }

    private static MockResponse html(String body) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", "text/html; charset=utf-8").setBody(body);
    }

    private static MockResponse bytes(byte[] b, String type) {
        return new MockResponse().setResponseCode(200).setHeader("Content-Type", type).setBody(new Buffer().write(b));
    }

    private static String page(String lang, String title, String body) {
        return "<!DOCTYPE html><html lang=\"" + lang + "\"><head><meta charset=\"utf-8\"><title>" + esc(title)
                + "</title></head><body>" + body + "</body></html>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
