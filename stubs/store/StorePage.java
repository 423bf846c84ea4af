/*
 * Stand-in for the app store's developer page, which these machines cannot reach. It serves on
 * 127.0.0.1 a page in the markup that SuggestHelper.loadSuggestions reads, built from a data file
 * with one app a line (package, title and description, separated by tabs), and each app's icon as
 * a PNG of one solid colour at /icon/PACKAGE.png.
 * Run: java stubs/store/StorePage.java PORT DATA_FILE
 */
package store;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

public class StorePage implements HttpHandler {
    private final List<String[]> apps = new ArrayList<>();

    public StorePage(Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] app = line.split("\t", -1);
            if (app.length == 3) {
                apps.add(app);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", new StorePage(Paths.get(args[1])));
        server.start();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if (path.startsWith("/icon/")) {
            BufferedImage icon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics graphics = icon.getGraphics();
            graphics.setColor(new Color(path.hashCode() & 0xFFFFFF));
            graphics.fillRect(0, 0, 64, 64);
            ImageIO.write(icon, "png", body);
            exchange.getResponseHeaders().set("Content-Type", "image/png");
        } else {
            String host = "http://" + exchange.getRequestHeaders().getFirst("Host");
            StringBuilder page = new StringBuilder("<html><body>");
            // Any non-icon path lists every app in the file and ignores the developer id in the
            // query. The real store's developer page lists only that developer's apps.
            for (String[] app : apps) {
                page.append("<div class=\"card\"><img class=\"cover-image\" src=\"").append(host).append("/icon/")
                        .append(escape(app[0])).append(".png\"><div class=\"details\"><a class=\"title\" href=\"")
                        .append("/store/apps/details?id=").append(escape(app[0])).append("\">").append(escape(app[1]))
                        .append("</a><div class=\"description\">").append(escape(app[2])).append("</div></div></div>");
            }
            body.write(page.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        }
        exchange.sendResponseHeaders(200, body.size());
        try (OutputStream out = exchange.getResponseBody()) {
            body.writeTo(out);
        }
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
