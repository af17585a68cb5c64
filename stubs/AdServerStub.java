package stubs;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

/**
 * A stand-in for the Dorrarix ad server, which cannot be had here; it is not the real server.
 * GET /config answers {"disabledSizes": [...]} with the sizes given at its start. GET /ad answers
 * one creative made from the request's parameters: its type is "type" ("html" when not given),
 * its page shows the size and ad space with a link, and its onShow and onTouch URLs
 * point at /track, which answers a 1x1 image. Other paths answer 404. Each request is printed.
 * Run alone: java stubs/AdServerStub.java PORT [disabled sizes...]
 */
public class AdServerStub {
    /** The path and query of each request, in order. */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public static void main(String[] args) throws IOException {
        new AdServerStub(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("ad server stand-in on http://127.0.0.1:" + args[0]);
    }

    public AdServerStub(int port, String... disabledSizes) throws IOException {
        ByteArrayOutputStream pixel = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), "png", pixel);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            requests.add(uri.toString());
            System.out.println("ad server stand-in: GET " + uri);
            String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
            Map<String, String> query = parameters(uri.getRawQuery());
            String size = query.getOrDefault("size", ""), body = null;
            switch (uri.getPath()) {
                case "/config":
                    StringBuilder sizes = new StringBuilder();
                    for (String s : disabledSizes)
                        sizes.append(sizes.length() == 0 ? "" : ",").append(json(s));
                    body = "{\"disabledSizes\":[" + sizes + "]}";
                    break;
                case "/ad":
                    String track = base + "/track?event=";
                    String html = "<html><body><h1>" + escape(size) + " ad</h1><p>Ad space: "
                            + escape(query.getOrDefault("adSpace", "none")) + "</p><a href=\"" + base
                            + "/landing\">Visit the advertiser</a></body></html>";
                    body = "{\"creatives\":[{\"type\":" + json(query.getOrDefault("type", "html"))
                            + ",\"props\":{\"html\":" + json(html) + "},\"eventUrls\":{\"onShow\":["
                            + json(track + "show") + "],\"onTouch\":[" + json(track + "touch") + "]}}]}";
                    break;
            }
            byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : pixel.toByteArray();
            boolean found = body != null || uri.getPath().equals("/track");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? bytes.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found)
                    out.write(bytes);
            }
        });
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    private static Map<String, String> parameters(String rawQuery) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
        }
        return parameters;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String json(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray())
            quoted.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
        return quoted.append('"').toString();
    }
}
