/*
 * Stand-in for the image-search web service the app's image-search client talks to (a
 * Pixabay-style API that can't be reached here). It answers GET <base>?key=..&q=..&per_page=..
 * with JSON {"total", "totalHits", "hits": [{"id", "tags", "previewURL", "webformatURL",
 * "largeImageURL", "favorites", "downloads"}]} from its own small catalogue of tagged images,
 * an empty "hits" list when nothing matches, and serves those images as generated PNGs under
 * /images/. The app finds it through the system property imagesearch.baseUrl
 * (e.g. http://127.0.0.1:8090/api/). The whole catalogue fits one page, so "page" is not used.
 */
package imagesearch;

import com.sun.net.httpserver.HttpExchange;

import stubserver.LoopbackServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ImageSearchServer extends LoopbackServer {

    /** One catalogue image: its tags, the colour its PNG is drawn in, and its counters. */
    static class Image {
        final int id;
        final String[] tags;
        final int rgb;
        final int favorites;
        final int downloads;

        Image(int id, String tags, int rgb, int favorites, int downloads) {
            this.id = id;
            this.tags = tags.split(",\\s*");
            this.rgb = rgb;
            this.favorites = favorites;
            this.downloads = downloads;
        }
    }

    static final int PREVIEW = 150, WEBFORMAT = 320, LARGE = 640;

    private final List<Image> catalogue = new ArrayList<>();

    public ImageSearchServer() {
        catalogue.add(new Image(101, "music, guitar, concert", 0xC62828, 120, 3400));
        catalogue.add(new Image(102, "microphone, singer, music, stage", 0x6A1B9A, 95, 2100));
        catalogue.add(new Image(103, "piano, keys, music", 0x263238, 64, 1800));
        catalogue.add(new Image(104, "headphones, audio, music", 0x1565C0, 210, 5200));
        catalogue.add(new Image(105, "drums, band, rhythm", 0xEF6C00, 33, 900));
        catalogue.add(new Image(106, "vinyl, record, retro, music", 0x212121, 150, 4100));
        catalogue.add(new Image(107, "sunset, sky, nature", 0xFF7043, 300, 8800));
        catalogue.add(new Image(108, "flower, spring, nature", 0xEC407A, 180, 6000));
        catalogue.add(new Image(109, "ocean, beach, summer", 0x0288D1, 240, 7300));
        catalogue.add(new Image(110, "city, night, lights", 0x283593, 75, 2600));
        catalogue.add(new Image(111, "mountain, snow, winter", 0x90A4AE, 88, 3000));
        catalogue.add(new Image(112, "forest, trees, nature", 0x2E7D32, 130, 4700));
    }

    /** Every word of the query must start one of the image's tags (all images for no words). */
    private static boolean matches(Image image, String q) {
        for (String word : q.toLowerCase(Locale.ROOT).trim().split("[\\s+]+")) {
            if (word.isEmpty()) continue;
            boolean found = false;
            for (String tag : image.tags) {
                if (tag.startsWith(word)) found = true;
            }
            if (!found) return false;
        }
        return true;
    }

    private static String json(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            serveImage(exchange, path.substring("/images/".length()));
            return;
        }
        Map<String, String> params = query(exchange.getRequestURI());
        String key = params.get("key");
        if (key == null || key.isEmpty()) {
            send(exchange, 400, "text/plain; charset=utf-8",
                    "[ERROR 400] \"key\" is required.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        int perPage = 20;
        try {
            if (params.containsKey("per_page")) perPage = Integer.parseInt(params.get("per_page"));
        } catch (NumberFormatException ignored) {
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        if (host == null) host = "127.0.0.1:" + exchange.getLocalAddress().getPort();
        String imageBase = "http://" + host + "/images/";

        List<Image> found = new ArrayList<>();
        for (Image image : catalogue) {
            if (matches(image, params.getOrDefault("q", ""))) found.add(image);
        }
        StringBuilder body = new StringBuilder();
        // totalHits always equals total here, since every match can be fetched, whereas the public
        // API caps the hits it will return for one query (500 by default) and reports that capped
        // count as totalHits.
        body.append("{\"total\":").append(found.size()).append(",\"totalHits\":").append(found.size())
                .append(",\"hits\":[");
        // per_page is used as sent, with no 3–200 range check as the public API has: 0 or a
        // negative value gives an empty hits list, and 500 gives all twelve catalogue entries.
        for (int i = 0; i < found.size() && i < perPage; i++) {
            Image image = found.get(i);
            if (i > 0) body.append(',');
            // Each hit carries only these seven fields; the public API also sends more per hit,
            // such as the width and height of each picture.
            body.append("{\"id\":").append(image.id)
                    .append(",\"tags\":").append(json(String.join(", ", image.tags)))
                    .append(",\"previewURL\":").append(json(imageBase + image.id + "_" + PREVIEW + ".png"))
                    .append(",\"webformatURL\":").append(json(imageBase + image.id + "_" + WEBFORMAT + ".png"))
                    .append(",\"largeImageURL\":").append(json(imageBase + image.id + "_" + LARGE + ".png"))
                    .append(",\"favorites\":").append(image.favorites)
                    .append(",\"downloads\":").append(image.downloads)
                    .append('}');
        }
        body.append("]}");
        send(exchange, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** "<id>_<size>.png": a size x size picture in the image's colour, with a lighter centre. */
    private void serveImage(HttpExchange exchange, String name) throws IOException {
        Image wanted = null;
        int size = 0;
        if (name.matches("\\d+_\\d+\\.png")) {
            String[] parts = name.substring(0, name.length() - 4).split("_");
            size = Integer.parseInt(parts[1]);
            for (Image image : catalogue) {
                if (image.id == Integer.parseInt(parts[0])) wanted = image;
            }
        }
        if (wanted == null || (size != PREVIEW && size != WEBFORMAT && size != LARGE)) {
            send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "image/png", png(size, wanted.rgb));
    }

    /** An 8-bit RGB PNG: the colour, and a square of it mixed with white in the middle. */
    static byte[] png(int size, int rgb) throws IOException {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        try (DeflaterOutputStream pixels = new DeflaterOutputStream(raw)) {
            byte[] row = new byte[1 + size * 3];
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    boolean centre = x > size / 3 && x < 2 * size / 3 && y > size / 3 && y < 2 * size / 3;
                    row[1 + x * 3] = (byte) (centre ? (r + 255) / 2 : r);
                    row[2 + x * 3] = (byte) (centre ? (g + 255) / 2 : g);
                    row[3 + x * 3] = (byte) (centre ? (b + 255) / 2 : b);
                }
                pixels.write(row);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream head = new DataOutputStream(header);
        head.writeInt(size);
        head.writeInt(size);
        head.write(new byte[]{8, 2, 0, 0, 0});
        chunk(data, "IHDR", header.toByteArray());
        chunk(data, "IDAT", raw.toByteArray());
        chunk(data, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] content) throws IOException {
        byte[] name = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(content);
        out.writeInt(content.length);
        out.write(name);
        out.write(content);
        out.writeInt((int) crc.getValue());
    }

    public static void main(String[] args) throws IOException {
        int port = new ImageSearchServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8090);
        System.out.println("Image search stand-in on 127.0.0.1:" + port + " (base URL http://127.0.0.1:" + port + "/api/)");
    }
}
