/*
 * Stand-in for the ChartLyrics web service (api.chartlyrics.com), which can't be reached here.
 * It answers the two calls the app makes, SearchLyric and GetLyric, from its own small song file
 * (songs.txt beside this file). The app's fixed host reaches it through the JVM's http proxy
 * setting (http.proxyHost / http.proxyPort pointing at this server).
 */
package chartlyrics;

import com.sun.net.httpserver.HttpExchange;

import stubserver.LoopbackServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ChartLyricsServer extends LoopbackServer {
    /** One song of songs.txt: "id|checksum|artist|title" and then its lyric lines, up to "---". */
    static class Song {
        String id, checksum, artist, title;
        final StringBuilder lyric = new StringBuilder();
    }

    private final List<Song> songs = new ArrayList<>();

    public ChartLyricsServer() throws IOException {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ChartLyricsServer.class.getResourceAsStream("songs.txt"), StandardCharsets.UTF_8))) {
            Song current = null;
            for (String line; (line = in.readLine()) != null; ) {
                if (line.equals("---")) {
                    current = null;
                } else if (current == null) {
                    String[] head = line.split("\\|");
                    current = new Song();
                    current.id = head[0];
                    current.checksum = head[1];
                    current.artist = head[2];
                    current.title = head[3];
                    songs.add(current);
                } else {
                    current.lyric.append(line).append('\n');
                }
            }
        }
    }

    private static String xml(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static boolean matches(String value, String wanted) {
        return wanted == null || wanted.isEmpty()
                || value.toLowerCase(Locale.ROOT).contains(wanted.toLowerCase(Locale.ROOT).trim());
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = query(exchange.getRequestURI());
        StringBuilder body = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        int status = 200;
        if (path.endsWith("/SearchLyric")) {
            body.append("<ArrayOfSearchLyricResult>\n");
            for (Song song : songs) {
                if (matches(song.artist, params.get("artist")) && matches(song.title, params.get("song"))) {
                    body.append("<SearchLyricResult><LyricChecksum>").append(song.checksum)
                            .append("</LyricChecksum><LyricId>").append(song.id)
                            .append("</LyricId><artist>").append(xml(song.artist))
                            .append("</artist><song>").append(xml(song.title))
                            .append("</song></SearchLyricResult>\n");
                }
            }
            body.append("</ArrayOfSearchLyricResult>\n");
        } else if (path.endsWith("/GetLyric")) {
            Song found = null;
            for (Song song : songs) {
                if (song.id.equals(params.get("lyricid")) && song.checksum.equals(params.get("lyricchecksum"))) {
                    found = song;
                }
            }
            if (found == null) {
                status = 404;
                body.append("<GetLyricResult><LyricId>0</LyricId></GetLyricResult>\n");
            } else {
                body.append("<GetLyricResult><LyricId>").append(found.id).append("</LyricId><LyricArtist>")
                        .append(xml(found.artist)).append("</LyricArtist><LyricSong>").append(xml(found.title))
                        .append("</LyricSong><Lyric>").append(xml(found.lyric.toString().trim()))
                        .append("</Lyric></GetLyricResult>\n");
            }
        } else {
            status = 404;
        }
        send(exchange, status, "text/xml; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws IOException {
        int port = new ChartLyricsServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("ChartLyrics stand-in on 127.0.0.1:" + port);
    }
}
