// Stand-in for the NWS Atom/CAP alert feeds and the app maker's lookup/geo/version service, which
// cannot be reached here. It does their work from data files in DATA_DIR, read on every request:
//   alerts/*.xml  CAP 1.1 alerts -> GET /feed?x=CODE (Atom feed) and GET /cap/IDENTIFIER (the CAP)
//   places.csv    zip,city,county,state,state_fips,county_fips,lat,lon
//                 -> GET /lookup?zip=|city=&state=|county=&state=|lat=&lon=&lim=&dist=
//                 -> GET /geo?sf=&cf=[&out=1]
//   version.json  -> GET /version?p=1
// Run: java stubs/server/WeatherServer.java PORT DATA_DIR; tests call start(port, dataDir).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WeatherServer {

    record Place(String zip, String city, String county, String state, String sf, String cf,
            double lat, double lon) {}

    record Reply(int status, String type, byte[] body) {}

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("WeatherServer listening on port " + server.getAddress().getPort());
    }

    public static HttpServer start(int port, File dataDir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", ex -> handle(ex, dataDir));
        server.start();
        return server;
    }

    static void handle(HttpExchange ex, File dir) throws IOException {
        Reply r;
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String host = ex.getRequestHeaders().getFirst("Host");
            if (host == null) host = "localhost:" + ex.getLocalAddress().getPort();
            if (path.equals("/feed")) {
                r = new Reply(200, "application/atom+xml", bytes(feed(dir, q.getOrDefault("x", ""), host)));
            } else if (path.startsWith("/cap/")) {
                File f = findCap(dir, path.substring(5));
                r = f == null ? new Reply(404, "text/plain", bytes("no such alert\n"))
                        : new Reply(200, "application/cap+xml", Files.readAllBytes(f.toPath()));
            } else if (path.equals("/lookup")) {
                r = json(lookup(places(dir), q));
            } else if (path.equals("/geo")) {
                r = json(geo(places(dir), q));
            } else if (path.equals("/version")) {
                r = version(dir);
            } else {
                r = new Reply(404, "text/plain", bytes("not found\n"));
            }
        } catch (NumberFormatException e) {
            r = new Reply(400, "text/plain", bytes(e + "\n"));
        } catch (Exception e) {
            r = new Reply(500, "text/plain", bytes(e + "\n"));
        }
        ex.getResponseHeaders().set("Content-Type", r.type());
        ex.sendResponseHeaders(r.status(), r.body().length == 0 ? -1 : r.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(r.body());
        }
    }

    // ---- alerts ----

    static String feed(File dir, String code, String host) throws Exception {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:cap=\"urn:oasis:names:tc:emergency:cap:1.1\">\n");
        sb.append("<id>http://").append(esc(host)).append("/feed?x=").append(esc(code)).append("</id>\n");
        sb.append("<title>Current watches, warnings and advisories for ").append(esc(code)).append("</title>\n");
        sb.append("<updated>").append(Instant.now()).append("</updated>\n");
        for (File f : capFiles(dir)) {
            Document cap = parseCap(f);
            if (cap == null || !listsCode(cap, code) || expired(text(cap, "expires"))) continue;
            String id = "http://" + host + "/cap/" + text(cap, "identifier");
            sb.append("<entry>\n<id>").append(esc(id)).append("</id>\n");
            sb.append("<updated>").append(esc(text(cap, "sent"))).append("</updated>\n");
            sb.append("<title>").append(esc(text(cap, "headline"))).append("</title>\n");
            sb.append("<link href=\"").append(esc(id)).append("\"/>\n");
            sb.append("<summary>").append(esc(text(cap, "description"))).append("</summary>\n");
            for (String tag : new String[] {"event", "effective", "expires", "urgency", "severity", "certainty"}) {
                sb.append("<cap:").append(tag).append('>').append(esc(text(cap, tag)))
                        .append("</cap:").append(tag).append(">\n");
            }
            sb.append("</entry>\n");
        }
        return sb.append("</feed>\n").toString();
    }

    static File[] capFiles(File dir) {
        File[] files = new File(dir, "alerts").listFiles((d, n) -> n.endsWith(".xml"));
        if (files == null) return new File[0];
        Arrays.sort(files);
        return files;
    }

    static File findCap(File dir, String id) {
        for (File f : capFiles(dir)) {
            if (f.getName().equals(id + ".xml")) return f;
            Document cap = parseCap(f);
            if (cap != null && text(cap, "identifier").equals(id)) return f;
        }
        return null;
    }

    static Document parseCap(File f) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            var builder = dbf.newDocumentBuilder();
            builder.setErrorHandler(null);
            return builder.parse(f);
        } catch (Exception e) {
            System.err.println("WeatherServer: skipping unreadable CAP file " + f + ": " + e);
            return null;
        }
    }

    /** Text of the first element with this local name (any namespace), trimmed; "" if none. */
    static String text(Document doc, String name) {
        NodeList nodes = doc.getElementsByTagNameNS("*", name);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    static boolean listsCode(Document cap, String code) {
        NodeList geocodes = cap.getElementsByTagNameNS("*", "geocode");
        for (int i = 0; i < geocodes.getLength(); i++) {
            NodeList values = ((Element) geocodes.item(i)).getElementsByTagNameNS("*", "value");
            for (int j = 0; j < values.getLength(); j++) {
                for (String v : values.item(j).getTextContent().trim().split("\\s+")) {
                    if (!code.isEmpty() && v.equalsIgnoreCase(code)) return true;
                }
            }
        }
        return false;
    }

    static boolean expired(String expires) {
        try {
            return OffsetDateTime.parse(expires).toInstant().isBefore(Instant.now());
        } catch (Exception e) {
            return false; // missing or unparsable: counts as current
        }
    }

    // ---- places: lookup and geo ----

    static List<Place> places(File dir) throws IOException {
        List<Place> list = new ArrayList<>();
        List<String> lines = Files.readAllLines(new File(dir, "places.csv").toPath(), StandardCharsets.UTF_8);
        for (String line : lines.subList(1, lines.size())) {
            if (line.isBlank()) continue;
            String[] c = line.split(",", -1);
            list.add(new Place(c[0].trim(), c[1].trim(), county(c[2]), c[3].trim().toUpperCase(),
                    pad(c[4], 2), pad(c[5], 3), Double.parseDouble(c[6].trim()), Double.parseDouble(c[7].trim())));
        }
        return list;
    }

    static String lookup(List<Place> all, Map<String, String> q) {
        String state = q.getOrDefault("state", "").trim().toUpperCase();
        List<String> out = new ArrayList<>();
        if (q.containsKey("zip")) {
            for (Place p : all) if (p.zip().equals(q.get("zip").trim())) out.add(placeJson(p, p.lat(), p.lon()));
        } else if (q.containsKey("city")) {
            String city = name(q.get("city"));
            Set<String> seen = new HashSet<>();
            for (Place p : all) {
                if (name(p.city()).equals(city) && (state.isEmpty() || p.state().equals(state))
                        && seen.add(p.city() + "|" + p.state() + "|" + p.cf())) {
                    out.add(placeJson(p, p.lat(), p.lon()));
                }
            }
        } else if (q.containsKey("county")) {
            String county = county(q.get("county"));
            for (List<Place> c : byCounty(all).values()) {
                Place p = c.get(0);
                if (p.county().equals(county) && (state.isEmpty() || p.state().equals(state))) {
                    double[] centre = centre(c);
                    out.add(countyJson(c, centre[0], centre[1]));
                }
            }
        } else if (q.containsKey("lat") && q.containsKey("lon")) {
            double lat = Double.parseDouble(q.get("lat").trim()), lon = Double.parseDouble(q.get("lon").trim());
            double dist = q.containsKey("dist") ? Double.parseDouble(q.get("dist").trim()) : 100.0;
            int lim = q.containsKey("lim") ? Integer.parseInt(q.get("lim").trim()) : 0;
            List<List<Place>> near = new ArrayList<>();
            for (List<Place> c : byCounty(all).values()) {
                if (miles(lat, lon, centre(c)[0], centre(c)[1]) <= dist) near.add(c);
            }
            near.sort(Comparator.comparingDouble(c -> miles(lat, lon, centre(c)[0], centre(c)[1])));
            for (List<Place> c : near.subList(0, lim > 0 ? Math.min(lim, near.size()) : near.size())) {
                out.add(countyJson(c, lat, lon));
            }
        } else {
            return obj("message", "E001");
        }
        if (out.isEmpty()) return obj("message", "E002");
        return out.size() == 1 ? out.get(0) : "[" + String.join(",", out) + "]";
    }

    static String geo(List<Place> all, Map<String, String> q) {
        if (!q.containsKey("sf") || !q.containsKey("cf")) return obj("message", "E001");
        List<Place> c;
        try {
            c = byCounty(all).get(pad(q.get("sf"), 2) + pad(q.get("cf"), 3));
        } catch (NumberFormatException e) {
            c = null;
        }
        if (c == null) return obj("message", "E002");
        double[] m = centre(c);
        if (!"1".equals(q.get("out"))) return obj("CenterLat", deg(m[0]), "CenterLon", deg(m[1]));
        double s = 90, n = -90, w = 180, e = -180;
        for (Place p : c) {
            s = Math.min(s, p.lat() - 0.1); n = Math.max(n, p.lat() + 0.1);
            w = Math.min(w, p.lon() - 0.1); e = Math.max(e, p.lon() + 0.1);
        }
        String ring = String.join(" ", deg(s) + "," + deg(w), deg(n) + "," + deg(w), deg(n) + "," + deg(e),
                deg(s) + "," + deg(e), deg(s) + "," + deg(w));
        return obj("CenterLat", deg(m[0]), "CenterLon", deg(m[1]), "LatLonSeq", ring);
    }

    /** Places grouped by county, keyed by state FIPS + county FIPS, in file order. */
    static Map<String, List<Place>> byCounty(List<Place> all) {
        Map<String, List<Place>> map = new LinkedHashMap<>();
        for (Place p : all) map.computeIfAbsent(p.sf() + p.cf(), k -> new ArrayList<>()).add(p);
        return map;
    }

    static double[] centre(List<Place> c) {
        double lat = 0, lon = 0;
        for (Place p : c) { lat += p.lat(); lon += p.lon(); }
        return new double[] {lat / c.size(), lon / c.size()};
    }

    /** A county answer: its centre, with the city and ZIP of its place nearest (lat, lon). */
    static String countyJson(List<Place> c, double lat, double lon) {
        Place best = c.get(0);
        for (Place p : c) if (miles(lat, lon, p.lat(), p.lon()) < miles(lat, lon, best.lat(), best.lon())) best = p;
        double[] m = centre(c);
        return placeJson(best, m[0], m[1]);
    }

    static String placeJson(Place p, double lat, double lon) {
        return obj("CityMixedCase", p.city(), "State", p.state(), "County", p.county(), "ZipCode", p.zip(),
                "CountyFIPS", p.cf(), "StateFIPS", p.sf(), "CenterLat", deg(lat), "CenterLon", deg(lon));
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** Upper case, underscores as spaces, single spaces. */
    static String name(String s) {
        return s.replace('_', ' ').trim().replaceAll("\\s+", " ").toUpperCase();
    }

    /** A county name without its County/Parish/Borough suffix, upper case. */
    static String county(String s) {
        return name(s).replaceFirst(" (CITY AND BOROUGH|COUNTY|PARISH|BOROUGH)$", "");
    }

    static String pad(String digits, int width) {
        return String.format("%0" + width + "d", Integer.parseInt(digits.trim()));
    }

    static String deg(double d) {
        return String.format(Locale.ROOT, "%.4f", d);
    }

    // ---- version ----

    static Reply version(File dir) throws IOException {
        String text = Files.readString(new File(dir, "version.json").toPath());
        StringBuilder sb = new StringBuilder("{");
        for (String key : new String[] {"versionCode", "versionMessage", "urgency", "oneTimeMessage"}) {
            String value = key.equals("versionCode") ? "-?\\d+" : "\"(?:[^\"\\\\]|\\\\.)*\"";
            Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*(" + value + ")").matcher(text);
            if (!m.find()) return new Reply(500, "text/plain", bytes("version.json lacks a valid " + key + "\n"));
            sb.append(sb.length() > 1 ? "," : "").append(quote(key)).append(':').append(m.group(1));
        }
        return json(sb.append('}').toString());
    }

    // ---- small helpers: query, JSON writer, XML escaping ----

    static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) continue;
            q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8).toLowerCase(),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return q;
    }

    /** A JSON object from key, value pairs; every value is written as a string. */
    static String obj(String... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            sb.append(i > 0 ? "," : "").append(quote(kv[i])).append(':').append(quote(kv[i + 1]));
        }
        return sb.append('}').toString();
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') sb.append('\\').append(ch);
            else if (ch == '\n') sb.append("\\n");
            else if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
            else sb.append(ch);
        }
        return sb.append('"').toString();
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    static Reply json(String body) {
        return new Reply(200, "application/json; charset=utf-8", bytes(body));
    }

    static byte[] bytes(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
