// Plain stand-in for the Go core behind Lopuxcore, not a bridge: it carries no traffic and no proxy
// listens. Its whole state is one JSON file, core-state.json, in the state directory the app hands it
// (the files dir); tries and tests set a case up by writing that file. Every answer is computed from
// the arguments and that state. Until a directory is handed in, an in-memory empty state is used.
package com.velvoro.core.lopuxcore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Lopuxcore.class)
public class ShadowLopuxcore {
    public static final String STATE_FILE = "core-state.json";
    private static final List<String> DEFAULT_ZONES = List.of("ipvx", "velvoro", "rt");
    private static final ArrayDeque<String> log = new ArrayDeque<>();
    private static String stateDir;
    private static JSONObject memory = new JSONObject();

    /** One call's work; {@link #call} turns its JSON and file errors into unchecked ones. */
    private interface Step<T> {
        T run() throws JSONException, IOException;
    }

    /** Forgets the directory, the in-memory state and the log (tests share this class). */
    public static synchronized void reset() {
        stateDir = null;
        memory = new JSONObject();
        log.clear();
    }

    // The state file in use, or null while the state is in memory.
    private static Path stateFile() {
        return stateDir == null ? null : Paths.get(stateDir, STATE_FILE);
    }

    @Implementation
    protected static void _init() {
    }

    @Implementation
    protected static boolean ipvxDirectOn(String dir) {
        return call("ipvxDirectOn", () -> load(dir).optBoolean("direct"));
    }

    @Implementation
    protected static void setIpvxDirectOn(String dir, boolean on) {
        call("setIpvxDirectOn " + on, () -> {
            JSONObject state = load(dir).put("direct", on);
            return save(on ? state : state.put("running", false));
        });
    }

    /** Answers what the app's proxy settings would be; "fail" in the state makes it throw. */
    @Implementation
    protected static String startIpvxDirect(String config) {
        return call("startIpvxDirect", () -> {
            JSONObject request = new JSONObject(config);
            JSONObject state = load(request.optString("state_dir"));
            String reason = state.optString("fail");
            if (!reason.isEmpty()) throw new RuntimeException(reason);
            JSONObject answer = new JSONObject().put("listen", "127.0.0.1").put("zones", new JSONArray(zones(state)));
            if (!state.optBoolean("direct")) return answer.put("enabled", false).put("proxy_port", 0).toString();
            if (state.optString("proxy_pass").isEmpty()) {
                state.put("proxy_pass", Long.toHexString(new SecureRandom().nextLong()));
            }
            save(state.put("running", true));
            boolean auth = request.optBoolean("proxy_auth", true);
            return answer.put("enabled", true).put("proxy_port", state.optInt("port", 1080))
                    .put("proxy_user", auth ? state.optString("proxy_user", "velvoro") : "")
                    .put("proxy_pass", auth ? state.optString("proxy_pass") : "")
                    .put("check_url", state.optString("check_url")).toString();
        });
    }

    @Implementation
    protected static void stopIpvxDirect() {
        call("stopIpvxDirect", () -> save(load(null).put("running", false)));
    }

    @Implementation
    protected static boolean ipvxDirectRunning() {
        return call("ipvxDirectRunning", () -> load(null).optBoolean("running"));
    }

    @Implementation
    protected static String ipvxDirectStatus() {
        return call("ipvxDirectStatus", () -> {
            JSONObject state = load(null);
            return new JSONObject().put("direct", state.optBoolean("direct"))
                    .put("running", state.optBoolean("running"))
                    .put("pieced", or(state.optJSONArray("pieced"), new JSONArray()))
                    .put("blocked", or(state.optJSONArray("blocked"), new JSONArray())).toString();
        });
    }

    @Implementation
    protected static void forgetIpvxPieceDecisions() {
        call("forgetIpvxPieceDecisions",
                () -> save(load(null).put("pieced", new JSONArray()).put("blocked", new JSONArray())));
    }

    /** The pieces settings (mode, size, parallel, delay_ms, maybe a note); the language is unused. */
    @Implementation
    protected static String ipvxPieces(String dir, String language) {
        return call("ipvxPieces", () -> {
            JSONObject answer = new JSONObject(or(load(dir).optJSONObject("pieces"), new JSONObject()).toString());
            for (String key : List.of("size", "parallel", "delay_ms")) answer.put(key, answer.optInt(key));
            return answer.put("mode", answer.optString("mode", "auto")).toString();
        });
    }

    /** Stores the pieces settings; a bad one throws, and the caller shows the message. */
    @Implementation
    protected static void setIpvxPieces(String dir, String settings) {
        call("setIpvxPieces " + settings, () -> {
            JSONObject given = new JSONObject(settings);
            String mode = given.optString("mode", "auto");
            if (!List.of("auto", "on", "off").contains(mode)) {
                throw new IllegalArgumentException("unknown pieces mode: " + mode);
            }
            JSONObject pieces = new JSONObject().put("mode", mode);
            for (String key : List.of("size", "parallel", "delay_ms")) {
                if (given.optInt(key) < 0) throw new IllegalArgumentException(key + " must not be negative");
                pieces.put(key, given.optInt(key));
            }
            return save(load(dir).put("pieces", pieces));
        });
    }

    /** The state's facts about the URL's host, with its host and in_zone computed from the zones. */
    @Implementation
    protected static String ipvxNameInfo(String url) {
        return call("ipvxNameInfo " + url, () -> {
            String host = hostOf(url);
            JSONObject state = load(null);
            JSONObject facts = or(state.optJSONObject("names"), new JSONObject()).optJSONObject(host);
            JSONObject answer = facts == null ? new JSONObject() : new JSONObject(facts.toString());
            boolean inZone = zones(state).stream().anyMatch(zone -> host.equals(zone) || host.endsWith("." + zone));
            answer.put("host", host).put("in_zone", !host.isEmpty() && inZone);
            if (!answer.has("check_url")) answer.put("check_url", state.optString("check_url"));
            return answer.toString();
        });
    }

    /** "" accepts the certificate (Base64 DER) for the host, which only a verified name gets. */
    @Implementation
    protected static String ipvxBrowserAcceptsCertificate(String certificate, String host) {
        return call("ipvxBrowserAcceptsCertificate " + host, () -> {
            String name = normalize(host);
            JSONObject facts = or(load(null).optJSONObject("names"), new JSONObject()).optJSONObject(name);
            if (certificate == null || certificate.isEmpty()) return "no certificate";
            if (facts != null && facts.optBoolean("verified")) return "";
            if (facts == null || !facts.optBoolean("known")) return name + " is not a known name";
            String problem = facts.optString("problem");
            return problem.isEmpty() ? name + " is not verified" : problem;
        });
    }

    @Implementation
    protected static String ipvxZones() {
        return call("ipvxZones", () -> new JSONArray(zones(load(null))).toString());
    }

    /** The consent text as a JSON array of lines; the language is unused. */
    @Implementation
    protected static String ipvxDirectConsent(String language) {
        return call("ipvxDirectConsent", () -> {
            JSONObject state = load(null);
            return or(state.optJSONArray("consent"), new JSONArray(List.of(
                    "The bridge runs on this phone for the zones " + String.join(", ", zones(state)) + ".",
                    "It looks those names up and checks them before their pages are shown.",
                    "Where the network blocks them, it may send a connection in pieces.",
                    "Other sites are opened directly, as without the bridge."))).toString();
        });
    }

    @Implementation
    protected static String version() {
        return call("version", () -> load(null).optString("version", "stand-in"));
    }

    @Implementation
    protected static synchronized String ipvxLog() {
        return String.join("\n", log);
    }

    @Implementation
    protected static void ipvxDirectRecheck() {
        call("ipvxDirectRecheck", () -> null);
    }

    @Implementation
    protected static void setQuietLog(boolean quiet) {
        call("setQuietLog " + quiet, () -> null);
    }

    // Runs one call under the lock and logs it; checked failures leave as unchecked ones.
    private static synchronized <T> T call(String what, Step<T> step) {
        log.addLast(what);
        if (log.size() > 200) log.removeFirst();
        try {
            return step.run();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        } catch (IOException e) {
            throw new IllegalStateException("core state: " + e, e);
        }
    }

    // Remembers a directory handed in (null or "" keeps the last one) and reads the state afresh.
    private static JSONObject load(String dir) throws JSONException, IOException {
        if (dir != null && !dir.isEmpty()) stateDir = dir;
        Path file = stateFile();
        if (file == null) return memory;
        return Files.exists(file) ? new JSONObject(Files.readString(file)) : new JSONObject();
    }

    private static Void save(JSONObject state) throws JSONException, IOException {
        Path file = stateFile();
        if (file == null) {
            memory = state;
        } else {
            Files.createDirectories(file.getParent());
            Files.writeString(file, state.toString(2));
        }
        return null;
    }

    private static <T> T or(T value, T fallback) {
        return value == null ? fallback : value;
    }

    private static List<String> zones(JSONObject state) throws JSONException {
        JSONArray value = state.optJSONArray("zones");
        if (value == null) return DEFAULT_ZONES;
        List<String> zones = new ArrayList<>();
        for (int i = 0; i < value.length(); i++) zones.add(normalize(value.getString(i)));
        return zones;
    }

    // The host of a URL: after "://", before the path, without user and port; a bare name is a host.
    private static String hostOf(String url) {
        String rest = url == null ? "" : url.substring(url.indexOf("://") < 0 ? 0 : url.indexOf("://") + 3);
        rest = rest.split("[/?#]", 2)[0];
        rest = rest.substring(rest.lastIndexOf('@') + 1);
        return normalize(rest.startsWith("[") ? rest.substring(0, rest.indexOf(']') + 1) : rest.split(":", 2)[0]);
    }

    // Lower case without trailing dots, as the app compares hosts with zones.
    private static String normalize(String host) {
        String name = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        while (name.endsWith(".")) name = name.substring(0, name.length() - 1);
        return name;
    }
}
