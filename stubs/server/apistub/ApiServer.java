/*
 * Replacement of the SIMAS HTTP JSON API, which can't be had on this machine. Written from the
 * app's own calls and the answers its code reads: it serves http://127.0.0.1:PORT/simas/api/ from
 * state kept in memory and seeded from simas-data.json beside this file. Every answer is computed
 * from that state; an error is {"errorCode", "errorMessage"}, and every call but login needs the
 * token that login gave, in the header "token".
 *
 * Run on its own: java apistub.ApiServer [port] [data file]   (README: "The API replacement")
 */
package apistub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class ApiServer {

    private static final String BASE = "/simas/api/";

    private final HttpServer server;
    private final File dataFile;
    private final Map<String, String> tokens = new HashMap<>();
    private JsonObject data;

    public ApiServer(int port, File dataFile) throws IOException {
        this.dataFile = dataFile;
        reset();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(BASE, this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File file = new File(args.length > 1 ? args[1] : "stubs/server/simas-data.json");
        new ApiServer(port, file).start();
        System.out.println("SIMAS API replacement on http://127.0.0.1:" + port + BASE);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Back to the seeded state: the data file's contents and no open session. */
    public synchronized void reset() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
        tokens.clear();
    }

    static class ApiError extends Exception {
        final int status;
        final String code;

        ApiError(int status, String code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement answer;
        try {
            String method = exchange.getRequestMethod();
            JsonObject body = method.equals("POST") || method.equals("PUT") ? parseBody(exchange) : new JsonObject();
            answer = route(method, exchange.getRequestURI().getPath().substring(BASE.length()),
                    query(exchange.getRequestURI().getRawQuery()), body, exchange.getRequestHeaders().getFirst("token"));
        } catch (ApiError e) {
            status = e.status;
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", e.code);
            error.addProperty("errorMessage", e.getMessage());
            answer = error;
        }
        byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject parseBody(HttpExchange exchange) throws ApiError {
        try {
            return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ApiError(400, "400", "Permintaan tidak valid");
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) return query;
        for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private JsonElement route(String method, String path, Map<String, String> query, JsonObject body, String token) throws ApiError {
        if (method.equals("POST") && path.equals("login")) return login(body);
        JsonObject user = findBy("users", "username", tokens.get(String.valueOf(token)));
        if (user == null) throw new ApiError(401, "401", "Sesi berakhir, silakan masuk kembali");
        String username = user.get("username").getAsString();
        String[] p = path.split("/", -1);
        switch (method + " " + p[0]) {
            case "DELETE logout":
                tokens.remove(token);
                return info("Berhasil keluar");
            case "GET dashboard":
                return dashboard(user);
            case "PUT change_password":
                if (!sha1(user.get("password").getAsString()).equals(text(body, "password")))
                    throw new ApiError(400, "400", "Password lama salah");
                user.addProperty("password", required(body, "new_password"));
                return info("Password berhasil diganti");
            case "GET jadwal_inventaris":
                return schedules(username, number(p, 1), segment(p, 2, "0"));
            case "GET info_bmn_inventory":
                return page(recordsOf(find("jadwal", segment(p, 2, ""))), number(p, 1), query);
            case "POST info_bmn_inventory":
                return recordInventory(username, body);
            case "GET info_bmn":
                return assetInfo(segment(p, 1, ""), query, username);
            case "GET group_penghapusan":
                return requests(username, number(p, 1), segment(p, 2, ""));
            case "POST group_penghapusan":
                return openRequest(username, required(body, "keterangan"));
            case "POST group_penghapusan_close":
                request(username, text(body, "request_id")).addProperty("status", "Ended");
                return info("Permintaan penghapusan telah diakhiri");
            case "DELETE group_penghapusan":
                data.getAsJsonArray("penghapusan").remove(request(username, segment(p, 1, "")));
                return info("Permintaan penghapusan dibatalkan");
            case "GET info_bmn_penghapusan":
                return page(request(username, segment(p, 2, "")).getAsJsonArray("items"), number(p, 1), query);
            case "POST info_bmn_penghapusan":
                return recordDeletion(username, body);
            default:
                throw new ApiError(404, "404", "Layanan tidak ditemukan");
        }
    }

    private JsonElement login(JsonObject body) throws ApiError {
        JsonObject user = findBy("users", "username", text(body, "username"));
        if (user == null || !sha1(user.get("password").getAsString()).equals(text(body, "password")))
            throw new ApiError(401, "401", "Username atau password salah");
        String token = UUID.randomUUID().toString();
        tokens.put(token, user.get("username").getAsString());
        JsonObject answer = new JsonObject();
        answer.addProperty("session_token", token);
        answer.add("username", user.get("username"));
        answer.add("fullname", user.get("fullname"));
        return answer;
    }

    private JsonElement dashboard(JsonObject user) {
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"username", "fullname", "info_petugas", "permission"})
            answer.add(key, user.get(key));
        answer.addProperty("current_date_str", new SimpleDateFormat("EEEE, d MMMM yyyy", new Locale("id")).format(new Date()));
        for (String list : new String[]{"list_kondisi", "list_status", "list_status_penghapusan", "list_ruangan", "list_hasil_pemeriksaan", "list_rekomendasi_tim"})
            answer.add(list, data.get(list));
        return answer;
    }

    private JsonElement schedules(String username, int limit, String cursor) {
        JsonArray answer = new JsonArray();
        boolean after = cursor.equals("0");
        for (JsonElement e : data.getAsJsonArray("jadwal")) {
            JsonObject jadwal = e.getAsJsonObject();
            if (after && answer.size() < limit) {
                JsonObject row = jadwal.deepCopy();
                row.addProperty("color", color(jadwal));
                JsonArray records = recordsOf(jadwal);
                row.addProperty("counter_global", records.size());
                row.addProperty("counter_me", count(records, username));
                answer.add(row);
            }
            after |= jadwal.get("id").getAsString().equals(cursor);
        }
        return answer;
    }

    private JsonElement requests(String username, int limit, String cursor) {
        JsonArray answer = new JsonArray();
        boolean after = cursor.isEmpty();
        for (JsonElement e : data.getAsJsonArray("penghapusan")) {
            JsonObject request = e.getAsJsonObject();
            if (!request.get("username").getAsString().equals(username)) continue;
            if (after && answer.size() < limit) {
                JsonObject row = new JsonObject();
                row.add("id", request.get("id"));
                row.add("info_kegiatan", request.get("keterangan"));
                row.add("created_at", request.get("created_at"));
                row.add("status", request.get("status"));
                row.addProperty("color", color(request));
                row.addProperty("counter_me", request.getAsJsonArray("items").size());
                answer.add(row);
            }
            after |= request.get("id").getAsString().equals(cursor);
        }
        return answer;
    }

    private JsonElement openRequest(String username, String keterangan) {
        int id = 0;
        for (JsonElement e : data.getAsJsonArray("penghapusan")) id = Math.max(id, e.getAsJsonObject().get("id").getAsInt());
        JsonObject request = new JsonObject();
        request.addProperty("id", id + 1);
        request.addProperty("username", username);
        request.addProperty("keterangan", keterangan);
        request.addProperty("created_at", new SimpleDateFormat("dd-MM-yyyy").format(new Date()));
        request.addProperty("status", "Open");
        request.add("items", new JsonArray());
        data.getAsJsonArray("penghapusan").add(request);
        return info("Permintaan penghapusan berhasil dibuat");
    }

    /** One page (?p=N, from 0) of the assets recorded in a schedule or a request. */
    private JsonElement page(JsonArray records, int limit, Map<String, String> query) throws ApiError {
        int first = Integer.parseInt(query.getOrDefault("p", "0")) * limit;
        JsonArray answer = new JsonArray();
        for (int i = first; i < records.size() && i < first + limit; i++) {
            JsonObject record = records.get(i).getAsJsonObject();
            JsonObject asset = asset(record.get("kode").getAsString());
            JsonObject row = new JsonObject();
            for (String key : new String[]{"nama_barang", "merk", "kode_barang", "nup"}) row.add(key, asset.get(key));
            row.addProperty("is_approved", record.has("is_approved") && record.get("is_approved").getAsBoolean());
            answer.add(row);
        }
        return answer;
    }

    private JsonElement assetInfo(String kode, Map<String, String> query, String username) throws ApiError {
        JsonObject asset = asset(kode);
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"nama_barang", "merk", "nobukti", "tgl_per", "harga_pr", "masa_penggunaan", "ruang", "penanggungjawab"})
            answer.add(key, asset.get(key));
        answer.addProperty("nup_str", asset.get("kode_barang").getAsString() + " / NUP-" + asset.get("nup").getAsString());
        answer.addProperty("kondisi_str", label("list_kondisi", asset.get("kondisi").getAsString()));
        answer.addProperty("bmn_status_str", label("list_status", asset.get("status").getAsString()));
        if (query.containsKey("jadwal_id")) {
            JsonObject record = findIn(recordsOf(find("jadwal", query.get("jadwal_id"))), kode);
            answer.addProperty("is_inventarisasi", record != null);
            if (record != null) answer.add("inventaris", record);
        }
        if (query.containsKey("request_penghapusan_id")) {
            JsonObject item = findIn(request(username, query.get("request_penghapusan_id")).getAsJsonArray("items"), kode);
            answer.addProperty("is_request_penghapusan", item != null);
            if (item != null) answer.add("penghapusan", item);
        }
        return answer;
    }

    private JsonElement recordInventory(String username, JsonObject body) throws ApiError {
        String kode = text(body, "kode_bmn");
        JsonObject jadwal = find("jadwal", text(body, "jadwal_id"));
        JsonObject record = findIn(recordsOf(jadwal), moveAsset(kode, body));
        if (record == null) {
            record = new JsonObject();
            record.add("jadwal_id", jadwal.get("id"));
            record.addProperty("kode", kode);
            record.addProperty("username", username);
            data.getAsJsonArray("inventaris").add(record);
        }
        for (String key : new String[]{"kondisi", "status", "hasil_pemeriksaan", "rekomendasi_tim"})
            record.addProperty(key, required(body, key));
        return info("BMN berhasil diinventarisasi");
    }

    private JsonElement recordDeletion(String username, JsonObject body) throws ApiError {
        String kode = text(body, "kode_bmn");
        JsonArray items = request(username, text(body, "request_id")).getAsJsonArray("items");
        JsonObject item = findIn(items, moveAsset(kode, body));
        if (item == null) {
            item = new JsonObject();
            item.addProperty("kode", kode);
            items.add(item);
        }
        item.addProperty("kondisi", required(body, "kondisi"));
        item.addProperty("status", required(body, "status"));
        return info("BMN berhasil ditambahkan ke permintaan penghapusan");
    }

    /** Moves the asset to the room and person in charge that a form sent. */
    private String moveAsset(String kode, JsonObject body) throws ApiError {
        JsonObject asset = asset(kode);
        asset.addProperty("ruang", required(body, "ruangan"));
        asset.addProperty("penanggungjawab", text(body, "penanggungjawab"));
        return kode;
    }

    // ---- lookups ------------------------------------------------------------------------------

    private JsonObject findBy(String list, String key, String value) {
        for (JsonElement e : data.getAsJsonArray(list))
            if (e.getAsJsonObject().get(key).getAsString().equals(value)) return e.getAsJsonObject();
        return null;
    }

    private JsonObject find(String list, String id) throws ApiError {
        JsonObject found = findBy(list, "id", id);
        if (found == null) throw new ApiError(404, "404", "Data tidak ditemukan");
        return found;
    }

    private JsonObject request(String username, String id) throws ApiError {
        JsonObject request = find("penghapusan", id);
        if (!request.get("username").getAsString().equals(username)) throw new ApiError(404, "404", "Data tidak ditemukan");
        return request;
    }

    private JsonObject asset(String kode) throws ApiError {
        JsonObject asset = findBy("bmn", "kode", kode);
        if (asset == null) throw new ApiError(404, "404", "BMN tidak ditemukan");
        return asset;
    }

    private JsonArray recordsOf(JsonObject jadwal) {
        JsonArray records = new JsonArray();
        for (JsonElement e : data.getAsJsonArray("inventaris"))
            if (e.getAsJsonObject().get("jadwal_id").getAsString().equals(jadwal.get("id").getAsString())) records.add(e);
        return records;
    }

    private static JsonObject findIn(JsonArray records, String kode) {
        for (JsonElement e : records)
            if (e.getAsJsonObject().get("kode").getAsString().equals(kode)) return e.getAsJsonObject();
        return null;
    }

    private static int count(JsonArray records, String username) {
        int n = 0;
        for (JsonElement e : records) if (e.getAsJsonObject().get("username").getAsString().equals(username)) n++;
        return n;
    }

    private String label(String list, String code) {
        JsonObject entry = findBy(list, "code", code);
        return entry == null ? code : entry.get("value").getAsString();
    }

    private static String color(JsonObject item) {
        switch (item.get("status").getAsString()) {
            case "Scheduled": return "#F9A825";
            case "Running": return "#1565C0";
            case "Open": return "#2E7D32";
            default: return "#757575";
        }
    }

    private static JsonObject info(String text) {
        JsonObject answer = new JsonObject();
        answer.addProperty("info", text);
        return answer;
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : "";
    }

    private static String required(JsonObject body, String key) throws ApiError {
        String value = text(body, key).trim();
        if (value.isEmpty()) throw new ApiError(400, "400", "Isian " + key + " wajib diisi");
        return value;
    }

    private static String segment(String[] path, int index, String absent) {
        return path.length > index ? path[index] : absent;
    }

    private static int number(String[] path, int index) throws ApiError {
        try {
            return Integer.parseInt(path[index]);
        } catch (RuntimeException e) {
            throw new ApiError(400, "400", "Permintaan tidak valid");
        }
    }

    static String sha1(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.ISO_8859_1)))
                hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
