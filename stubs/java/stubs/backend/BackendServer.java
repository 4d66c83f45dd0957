/*
 * Stand-in for the app's own backend (the *.example hosts) and for the two exchange sites that the
 * app asks for index values. It is a small local HTTP server, not the real service: every answer is
 * computed from the data files in stubs/backend (NAV histories, reference lists, daily prices, index
 * values). The app reaches it through the setting that HttpClient.kt reads (system property
 * "myportfolio.backend.url"); the path of each request picks the answer, whatever host the code named.
 *
 * Start: java -cp target/classes stubs.backend.BackendServer [port] [data dir]   (defaults 8089, stubs/backend)
 */
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.UUID;

public final class BackendServer implements AutoCloseable {
    private static final String[] LISTS = {
            "schemes_v1", "schemes_updated_codes_v1", "stocks_v2", "stocks_updated_symbols_v1", "stock_indices_v1", "sgb_v1"};
    private static final int[] TRAILING_YEARS = {1, 2, 3, 5, 7, 10};

    private final Path data;
    private final HttpServer server;

    public BackendServer(int port, Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Base URL for the app's setting, e.g. http://127.0.0.1:8089 */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        Path dir = Paths.get(args.length > 1 ? args[1] : "stubs/backend");
        System.out.println("backend stand-in at " + new BackendServer(port, dir).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            Object answer = route(ex, path, q);
            if (answer == null) {
                send(ex, 404, "text/plain", "not found");
            } else if (answer instanceof Failure failure) {
                send(ex, failure.code(), "text/plain", failure.message());
            } else if (answer instanceof byte[] bytes) {
                send(ex, 200, "text/csv", bytes);
            } else {
                send(ex, 200, path.endsWith(".md5") ? "text/plain" : "application/json", answer.toString());
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", String.valueOf(e));
        }
    }

    private Object route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        String name = path.substring(path.lastIndexOf('/') + 1);
        switch (path) {
            case "/api/mutual_funds/db_content_version_v1.php":
                return "{\"database_content_version\":" + contentVersion() + "}";
            case "/api/mutual_funds/latest_nav_v1.php":
                return latestNav(q.get("scheme_code"));
            case "/api/mutual_funds/nav_v1.php":
                return navOn(q.get("scheme_code"), LocalDate.parse(q.get("date")), "1".equals(q.get("backwards")));
            case "/api/mutual_funds/historical_nav_v1.php":
                return historicalNavs(q.get("scheme_code"), q.get("from_date"), q.get("to_date"));
            case "/api/mutual_funds/performance_data_v1.csv":
                return performanceCsv();
            case "/api/mutual_funds/performance_data_v1.csv.md5":
                return md5(performanceCsv());
            case "/api/mutual_funds/parse_cas_v1.php":
                return casBackup(ex);
            case "/api/lists/info_v1.json":
                return listsInfo();
            case "/api/stocks/ohlc_v1.php":
                return latestOhlc(q.get("symbol"));
            case "/api/stocks/ohlc_historical_v1.php":
                return historicalOhlc(q.get("symbol"));
            case "/api/stocks/stocks_values_historical_v1.php":
                return historicalValues(q.get("symbol"));
            case "/RealTimeBseIndiaAPI/api/GetSensexData/w":
                return sensex();
            case "/bseindia/api/Indexmasternew/GetData":
                return bseIndices();
            case "/market-data/live-market-indices":
                ex.getResponseHeaders().add("Set-Cookie", "nsit=" + UUID.randomUUID() + "; Path=/");
                return "{}";
            case "/api/allIndices":
                return nseIndices();
            default:
                if (path.matches("(/upload|/download)?/drive/v3/files(/.*)?")) return drive(ex, path, q);
                if (path.startsWith("/api/lists/") && name.endsWith(".csv")) {
                    Path file = data.resolve("lists").resolve(name);
                    return Files.exists(file) ? Files.readAllBytes(file) : null;
                }
                return null;
        }
    }

    // ---- mutual funds ----

    /** date to NAV of one scheme, sorted by date; null when the scheme is unknown. */
    private TreeMap<LocalDate, String> navs(String code) throws IOException {
        Path file = data.resolve("navs").resolve(code + ".csv");
        if (code == null || !code.matches("[0-9A-Za-z]+") || !Files.exists(file)) return null;
        TreeMap<LocalDate, String> navs = new TreeMap<>();
        for (String[] row : csv(file)) navs.put(LocalDate.parse(row[0]), row[1]);
        return navs;
    }

    private List<String> schemeCodes() throws IOException {
        List<String> codes = new ArrayList<>();
        try (var files = Files.list(data.resolve("navs"))) {
            files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".csv")).sorted()
                    .forEach(n -> codes.add(n.substring(0, n.length() - 4)));
        }
        return codes;
    }

    /** The content version is the latest NAV date in the data, as yyyyMMdd. */
    private long contentVersion() throws IOException {
        LocalDate latest = LocalDate.MIN;
        for (String code : schemeCodes()) {
            LocalDate last = navs(code).lastKey();
            if (last.isAfter(latest)) latest = last;
        }
        return Long.parseLong(latest.format(DateTimeFormatter.BASIC_ISO_DATE));
    }

    private String latestNav(String code) throws IOException {
        TreeMap<LocalDate, String> navs = navs(code);
        if (navs == null) return null;
        var last = navs.lastEntry();
        var prev = navs.lowerEntry(last.getKey());
        return "{\"scheme_code\":" + str(code) + ",\"nav_date\":" + str(last.getKey()) + ",\"nav\":" + str(last.getValue())
                + ",\"nav_prev_date\":" + (prev == null ? "null" : str(prev.getKey()))
                + ",\"nav_prev\":" + (prev == null ? "null" : str(prev.getValue())) + "}";
    }

    /** The NAV on the date, else the nearest one after it (or before it, when backwards). */
    private String navOn(String code, LocalDate date, boolean backwards) throws IOException {
        TreeMap<LocalDate, String> navs = navs(code);
        if (navs == null) return null;
        var e = backwards ? navs.floorEntry(date) : navs.ceilingEntry(date);
        if (e == null) return null;
        return "{\"scheme_code\":" + str(code) + ",\"date\":" + str(e.getKey()) + ",\"nav\":" + str(e.getValue()) + "}";
    }

    private String historicalNavs(String code, String from, String to) throws IOException {
        TreeMap<LocalDate, String> navs = navs(code);
        if (navs == null) return null;
        StringBuilder sb = new StringBuilder("{\"scheme_code\":" + str(code) + ",\"navs\":{");
        String sep = "";
        for (var e : navs.subMap(LocalDate.parse(from), true, LocalDate.parse(to), true).entrySet()) {
            sb.append(sep).append(str(e.getKey())).append(':').append(str(e.getValue()));
            sep = ",";
        }
        return sb.append("},\"database_content_version\":").append(contentVersion()).append('}').toString();
    }

    /**
     * One row a scheme: trailing CAGRs up to its latest NAV, and the mean, standard deviation, min,
     * max and median of the 3-year CAGRs that end on each NAV date, all as fractions.
     */
    private byte[] performanceCsv() throws IOException {
        StringBuilder sb = new StringBuilder("scheme_code,trailing_base_date,1y,2y,3y,5y,7y,10y,"
                + "rolling_base_date,r3y_mean,r3y_sd,r3y_min,r3y_max,r3y_median\n");
        for (String code : schemeCodes()) {
            TreeMap<LocalDate, String> navs = navs(code);
            LocalDate base = navs.lastKey();
            sb.append(code).append(',').append(base);
            for (int years : TRAILING_YEARS) sb.append(',').append(fmt(cagr(navs, base, years)));
            List<Double> rolling = new ArrayList<>();
            for (LocalDate d : navs.keySet()) {
                Double r = cagr(navs, d, 3);
                if (r != null) rolling.add(r);
            }
            sb.append(',').append(base);
            if (rolling.isEmpty()) {
                sb.append(",,,,,\n");
                continue;
            }
            double mean = rolling.stream().mapToDouble(Double::doubleValue).average().orElseThrow();
            double var = rolling.stream().mapToDouble(r -> (r - mean) * (r - mean)).sum() / rolling.size();
            List<Double> sorted = rolling.stream().sorted().toList();
            int n = sorted.size();
            double median = n % 2 == 1 ? sorted.get(n / 2) : (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2;
            sb.append(',').append(fmt(mean)).append(',').append(fmt(Math.sqrt(var))).append(',').append(fmt(sorted.get(0)))
                    .append(',').append(fmt(sorted.get(n - 1))).append(',').append(fmt(median)).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** CAGR from the NAV on or before (end - years) to the NAV on end; null without such history. */
    private static Double cagr(TreeMap<LocalDate, String> navs, LocalDate end, int years) {
        var start = navs.floorEntry(end.minusYears(years));
        if (start == null || !navs.containsKey(end)) return null;
        double ratio = Double.parseDouble(navs.get(end)) / Double.parseDouble(start.getValue());
        return Math.pow(ratio, 1.0 / years) - 1;
    }

    /**
     * The CAS PDF (part "cas") opened with its password (part "password"), its transaction lines
     * turned into a backup of one profile (part "profile_uuid"). A transaction line is a purchase:
     * "yyyy-mm-dd scheme-code amount units nav". A wrong password, a file that is no PDF, or a
     * statement without such lines is answered with 422.
     */
    private Object casBackup(HttpExchange ex) throws IOException {
        Map<String, byte[]> parts = multipart(ex);
        String profile = parts.containsKey("profile_uuid") ? new String(parts.get("profile_uuid"), StandardCharsets.UTF_8).trim() : UUID.randomUUID().toString();
        String text;
        try (var pdf = org.apache.pdfbox.Loader.loadPDF(parts.getOrDefault("cas", new byte[0]),
                new String(parts.getOrDefault("password", new byte[0]), StandardCharsets.UTF_8))) {
            text = new org.apache.pdfbox.text.PDFTextStripper().getText(pdf);
        } catch (IOException e) {
            return new Failure(422, "cannot read the statement: " + e.getMessage());
        }
        Map<String, String[]> schemes = new HashMap<>();
        for (String[] row : csv(data.resolve("lists/schemes_v1.csv"))) schemes.put(row[0], row);
        StringBuilder transactions = new StringBuilder();
        var line = java.util.regex.Pattern.compile("^\\s*(\\d{4}-\\d{2}-\\d{2})\\s+(\\d+)\\s+([\\d.]+)\\s+([\\d.]+)\\s+([\\d.]+)\\s*$",
                java.util.regex.Pattern.MULTILINE).matcher(text);
        while (line.find()) {
            String[] scheme = schemes.get(line.group(2));
            transactions.append(transactions.length() == 0 ? "" : ",").append("{\"uuid\":").append(str(UUID.randomUUID()))
                    .append(",\"schemeCode\":").append(str(line.group(2))).append(",\"schemeName\":").append(str(scheme == null ? line.group(2) : scheme[3]))
                    .append(",\"isinDivPayout\":").append(str(scheme == null ? "" : scheme[1])).append(",\"isinDivReinvestment\":").append(str(scheme == null ? "" : scheme[2]))
                    .append(",\"date\":").append(str(line.group(1))).append(",\"amount\":").append(line.group(3)).append(",\"units\":").append(line.group(4))
                    .append(",\"nav\":").append(line.group(5)).append(",\"charges\":0.0,\"status\":0,\"transactionType\":0}");
        }
        if (transactions.length() == 0) return new Failure(422, "no transactions in the statement");
        return "{\"portfolios\":[{\"uuid\":" + str(profile) + ",\"name\":\"CAS\",\"transactions\":[" + transactions
                + "]}],\"pinnedStockIndices\":[],\"version\":2}";
    }

    private String listsInfo() throws IOException {
        Properties versions = new Properties();
        try (InputStream in = Files.newInputStream(data.resolve("lists/versions.properties"))) {
            versions.load(in);
        }
        StringBuilder sb = new StringBuilder("{\"lists\":[");
        for (int i = 0; i < LISTS.length; i++) {
            byte[] file = Files.readAllBytes(data.resolve("lists").resolve(LISTS[i] + ".csv"));
            sb.append(i == 0 ? "" : ",").append("{\"name\":").append(str(LISTS[i])).append(",\"version\":")
                    .append(Integer.parseInt(versions.getProperty(LISTS[i]))).append(",\"md5\":").append(str(md5(file))).append('}');
        }
        return sb.append("]}").toString();
    }

    // ---- stocks, SGB and indices ----

    /** Daily open, high, low, close (and optional quote time) rows of a stock or SGB symbol, oldest first. */
    private List<String[]> prices(String symbol) throws IOException {
        if (symbol == null || !symbol.matches("[A-Za-z0-9&._-]+")) return null;
        Path file = data.resolve("prices").resolve(symbol + ".csv");
        return Files.exists(file) ? csv(file) : null;
    }

    private String latestOhlc(String symbol) throws IOException {
        List<String[]> rows = prices(symbol);
        if (rows == null) return "null";
        String[] last = rows.get(rows.size() - 1);
        String[] before = rows.size() > 1 ? rows.get(rows.size() - 2) : last;
        // Quotes carry the close of the last day in the data as last_price and the day before's as
        // close (the previous close), taken at the IST time of the optional sixth column, else for a
        // day that has ended at 18:45 IST (after the app's 18:30 cut-off: its close is final) and
        // for today at 15:30 IST; update_time is in UTC.
        LocalDate day = LocalDate.parse(last[0]);
        String hhmm = last.length > 5 && !last[5].isBlank() ? last[5]
                : day.isBefore(LocalDate.now(ZoneOffset.ofHoursMinutes(5, 30))) ? "18:45" : "15:30";
        String time = day.atTime(LocalTime.parse(hhmm)).minusMinutes(330)
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        String quote = "{\"open\":" + str(last[1]) + ",\"high\":" + str(last[2]) + ",\"low\":" + str(last[3])
                + ",\"close\":" + str(before[4]) + ",\"last_price\":" + str(last[4]) + ",\"update_time\":" + str(time) + "}";
        return "{\"symbol\":" + str(symbol) + ",\"bse\":" + quote + ",\"nse\":" + quote + "}";
    }

    private String historicalOhlc(String symbol) throws IOException {
        List<String[]> rows = prices(symbol);
        if (rows == null) return null;
        StringBuilder sb = new StringBuilder("{\"exchange\":\"NSE\",\"candles\":[");
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            sb.append(i == 0 ? "" : ",").append('[').append(str(r[0])).append(',').append(str(r[1])).append(',')
                    .append(str(r[2])).append(',').append(str(r[3])).append(',').append(str(r[4])).append(']');
        }
        return sb.append("]}").toString();
    }

    private String historicalValues(String symbol) throws IOException {
        List<String[]> rows = prices(symbol);
        if (rows == null) return null;
        StringBuilder sb = new StringBuilder("{\"symbol\":" + str(symbol) + ",\"values\":[");
        for (int i = 0; i < rows.size(); i++) {
            String[] r = rows.get(i);
            sb.append(i == 0 ? "" : ",").append("{\"date\":").append(str(r[0])).append(",\"open\":").append(str(r[1]))
                    .append(",\"close\":").append(str(r[4])).append('}');
        }
        return sb.append("],\"update_time\":null,\"throttled\":false}").toString();
    }

    /** exchange to native symbol to date to close. */
    private Map<String, Map<String, TreeMap<LocalDate, String>>> indexValues() throws IOException {
        Map<String, Map<String, TreeMap<LocalDate, String>>> all = new TreeMap<>();
        for (String[] r : csv(data.resolve("index_values.csv")))
            all.computeIfAbsent(r[0], k -> new TreeMap<>()).computeIfAbsent(r[1], k -> new TreeMap<>()).put(LocalDate.parse(r[2]), r[3]);
        return all;
    }

    private static String grouped(String value) {
        return String.format(Locale.US, "%,.2f", Double.parseDouble(value));
    }

    private String sensex() throws IOException {
        TreeMap<LocalDate, String> v = indexValues().get("BSE").get("16");
        var last = v.lastEntry();
        var prev = v.lowerEntry(last.getKey());
        String dttm = last.getKey().atTime(15, 30).format(DateTimeFormatter.ofPattern("dd MMM yy | HH:mm", Locale.US));
        return "[{\"ltp\":" + str(grouped(last.getValue())) + ",\"Prev_Close\":" + str(grouped(prev.getValue()))
                + ",\"dttm\":" + str(dttm) + "}]";
    }

    private String bseIndices() throws IOException {
        StringBuilder sb = new StringBuilder("[");
        String sep = "";
        for (var e : indexValues().get("BSE").entrySet()) {
            var last = e.getValue().lastEntry();
            sb.append(sep).append("{\"code\":").append(str(e.getKey())).append(",\"ltp\":").append(str(last.getValue()))
                    .append(",\"PrevClose\":").append(str(e.getValue().lowerEntry(last.getKey()).getValue())).append('}');
            sep = ",";
        }
        return sb.append(']').toString();
    }

    private String nseIndices() throws IOException {
        StringBuilder sb = new StringBuilder();
        LocalDate latest = LocalDate.MIN;
        for (var e : indexValues().get("NSE").entrySet()) {
            var last = e.getValue().lastEntry();
            if (last.getKey().isAfter(latest)) latest = last.getKey();
            sb.append(sb.length() == 0 ? "" : ",").append("{\"indexSymbol\":").append(str(e.getKey())).append(",\"last\":")
                    .append(last.getValue()).append(",\"previousClose\":").append(e.getValue().lowerEntry(last.getKey()).getValue()).append('}');
        }
        String ts = latest.atTime(15, 30).format(DateTimeFormatter.ofPattern("dd-MMM-yyyy HH:mm", Locale.US));
        return "{\"timestamp\":" + str(ts) + ",\"data\":[" + sb + "]}";
    }

    // ---- Google Drive (the few calls of the Drive client that the app's Drive backup makes) ----

    /** A stored Drive file: metadata and the bytes uploaded last. */
    private static final class DriveFile {
        String id, name, mimeType, parent;
        byte[] bytes = new byte[0];
        java.time.Instant modified;
    }

    private final Map<String, DriveFile> driveFiles = new java.util.LinkedHashMap<>();
    /** Resumable upload sessions: upload id to the file its bytes go to. */
    private final Map<String, DriveFile> driveUploads = new HashMap<>();

    /**
     * files.list (spaces, and a q of "field = 'value'" terms joined by "and"), files.get (metadata, or
     * the bytes with alt=media, under /download), and files.create / files.update as resumable uploads: the first
     * request carries the metadata and is answered with the session's Location, the PUT to it carries
     * the bytes and is answered with the file.
     */
    private synchronized Object drive(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        // The HTTP method is never read here, so a DELETE of a file id is answered with its
        // metadata and the file stays stored, where Drive deletes it. The fields parameter is
        // ignored too, so every answer carries all the properties that driveJson writes, while
        // Drive v3 returns only the fields asked for, or a small default set.
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new java.util.zip.GZIPInputStream(in);
        byte[] body = in.readAllBytes();
        String id = path.replaceFirst("^(/upload|/download)?/drive/v3/files/?", "");
        if (q.containsKey("upload_id")) {
            DriveFile file = driveUploads.remove(q.get("upload_id"));
            if (file == null) return null;
            file.bytes = body;
            file.modified = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS);
            driveFiles.put(file.id, file);
            return driveJson(file);
        }
        // Every request under /upload without upload_id is taken as the start of a resumable
        // session, whatever uploadType says. With Drive's uploadType=media or multipart, the
        // content is stored in that one request and the file is returned. Here the body is read as
        // metadata only, and no bytes are kept until the later PUT.
        if (path.startsWith("/upload/")) {
            DriveFile file = id.isEmpty() ? new DriveFile() : driveFiles.get(id);
            if (file == null) return null;
            String meta = new String(body, StandardCharsets.UTF_8);
            if (id.isEmpty()) file.id = UUID.randomUUID().toString().replace("-", "");
            file.name = jsonField(meta, "name", file.name);
            file.mimeType = jsonField(meta, "mimeType", file.mimeType);
            var parent = java.util.regex.Pattern.compile("\"parents\"\\s*:\\s*\\[\\s*\"([^\"]*)\"").matcher(meta);
            if (parent.find()) file.parent = parent.group(1);
            String upload = UUID.randomUUID().toString();
            driveUploads.put(upload, file);
            ex.getResponseHeaders().set("Location", "http://" + ex.getRequestHeaders().getFirst("Host")
                    + "/upload/drive/v3/files?uploadType=resumable&upload_id=" + upload);
            return "{}";
        }
        if (!id.isEmpty()) {
            DriveFile file = driveFiles.get(id);
            if (file == null) return null;
            return "media".equals(q.get("alt")) ? file.bytes : driveJson(file);
        }
        // No paging: every matching file comes back in one response, with no page size limit and
        // no nextPageToken as Drive gives.
        StringBuilder sb = new StringBuilder("{\"kind\":\"drive#fileList\",\"files\":[");
        String sep = "";
        for (DriveFile file : driveFiles.values()) {
            // spaces is compared with the file's stored parent id, so only files created with
            // exactly that parent string are listed. Drive instead reads spaces as the names of
            // storage spaces, and spaces=drive lists My Drive files whatever folder they are in.
            if (q.containsKey("spaces") && !q.get("spaces").equals(file.parent)) continue;
            boolean match = true;
            // Only quoted equality terms are applied, each as if joined by and. An or is ignored,
            // unquoted terms such as trashed = false are skipped, and a quoted term on any field
            // other than name or mimeType never matches. Drive supports those operators and
            // fields.
            var term = java.util.regex.Pattern.compile("(\\w+)\\s*=\\s*'([^']*)'").matcher(q.getOrDefault("q", ""));
            while (term.find()) {
                String value = term.group(1).equals("name") ? file.name : term.group(1).equals("mimeType") ? file.mimeType : null;
                match &= term.group(2).equals(value);
            }
            if (!match) continue;
            sb.append(sep).append(driveJson(file));
            sep = ",";
        }
        return sb.append("]}").toString();
    }

    private static String driveJson(DriveFile f) {
        // A file created without parents is listed with the string null as its parent, where Drive
        // places it in the root folder and returns that folder's id.
        return "{\"kind\":\"drive#file\",\"id\":" + str(f.id) + ",\"name\":" + str(f.name) + ",\"mimeType\":" + str(f.mimeType)
                + ",\"parents\":[" + str(f.parent) + "],\"size\":" + str(f.bytes.length) + ",\"modifiedTime\":" + str(f.modified) + "}";
    }

    /** The string value of a top-level field of a small JSON object, else the fallback. */
    private static String jsonField(String json, String field, String fallback) {
        var m = java.util.regex.Pattern.compile("\"" + field + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : fallback;
    }

    // ---- helpers ----

    /** An answer other than 200. */
    private record Failure(int code, String message) {
    }

    /** The parts of a multipart/form-data request body by field name. */
    private static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = new HashMap<>();
        if (type == null || !type.contains("boundary=")) return parts;
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 keeps one char a byte, so binary parts come back unchanged.
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
            int head = part.indexOf("\r\n\r\n");
            if (head < 0) continue;
            var name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(part.substring(0, head));
            if (!name.find()) continue;
            String content = part.substring(head + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            parts.put(name.group(1), content.getBytes(StandardCharsets.ISO_8859_1));
        }
        return parts;
    }

    /** Rows of a data file, header left out. Fields hold no commas. */
    private static List<String[]> csv(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        List<String[]> rows = new ArrayList<>();
        for (String line : lines.subList(1, lines.size())) if (!line.isBlank()) rows.add(line.split(",", -1));
        return rows;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    private static String md5(byte[] bytes) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String fmt(Double d) {
        return d == null ? "" : String.format(Locale.US, "%.6f", d);
    }

    /** A JSON string literal; the data holds no quotes or backslashes. */
    private static String str(Object s) {
        return "\"" + s + "\"";
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        send(ex, code, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
