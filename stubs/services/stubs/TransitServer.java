/*
 * Stand-in for the outside services the app calls, which can't be reached here: the NextBus XML
 * feed, the Parse REST stop table, Google's transit Directions and Street View images, and the
 * rail map image. One small HTTP server on 127.0.0.1:80 and HTTPS on 127.0.0.1:443 answers all
 * of them by the request's Host header (stubs/hosts points their names here), computing each
 * answer from the request and TransitData. Images are plain placeholders: no renderer is rebuilt.
 * While the system property stubs.outage is true (a test sets it), every service answers 503.
 */
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class TransitServer {

    private static boolean started;

    /** Starts both ports once; a second call in the same JVM, from another sandbox, finds them taken. */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        started = true;
        try {
            serve(new ServerSocket(80, 50, InetAddress.getByName("127.0.0.1")));
            char[] password = "changeit".toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(System.getProperty("test.tls.keystore"))) {
                keyStore.load(in, password);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            serve(ssl.getServerSocketFactory().createServerSocket(443, 50, InetAddress.getByName("127.0.0.1")));
        } catch (BindException alreadyServing) {
            // another sandbox of this JVM started the same server
        }
    }

    private static void serve(final ServerSocket server) {
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket socket = server.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        });
                        worker.setDaemon(true);
                        worker.start();
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }, "transit-server-" + server.getLocalPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private static final class Reply {
        int status = 200;
        String type;
        byte[] body;

        Reply(String type, String text) {
            this.type = type + "; charset=utf-8";
            this.body = text.getBytes(StandardCharsets.UTF_8);
        }

        Reply(String type, byte[] body) {
            this.type = type;
            this.body = body;
        }
    }

    private static void handle(Socket socket) {
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            String host = "";
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                if (header.toLowerCase(Locale.US).startsWith("host:")) {
                    host = header.substring(5).trim().replaceAll(":\\d+$", "");
                }
            }
            String target = requestLine.split(" ")[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            Map<String, String> params = new HashMap<String, String>();
            if (q >= 0) {
                for (String pair : target.substring(q + 1).split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1).replace("+", "%2B"), "UTF-8"));
                    }
                }
            }
            Reply reply = answer(host, path, params);
            OutputStream out = s.getOutputStream();
            out.write(("HTTP/1.1 " + reply.status + (reply.status == 200 ? " OK" : reply.status == 404 ? " Not Found" : " Service Unavailable")
                    + "\r\nContent-Type: " + reply.type + "\r\nContent-Length: " + reply.body.length
                    + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static Reply answer(String host, String path, Map<String, String> params) throws Exception {
        if (Boolean.getBoolean("stubs.outage")) {
            Reply down = new Reply("text/plain", "service unavailable");
            down.status = 503;
            return down;
        }
        if (host.equals("webservices.nextbus.com") && path.equals("/service/publicXMLFeed")) {
            return new Reply("text/xml", NextBusFeed.answer(params));
        } else if (host.equals("api.parse.com") && path.equals("/1/classes/stop")) {
            // Only the where parameter is read, so limit, skip, order and keys are ignored and
            // every match is returned, while Parse applies them and returns at most 100 results by
            // default.
            return new Reply("application/json", stopTable(params.get("where")));
        } else if (host.equals("maps.googleapis.com") && path.equals("/maps/api/directions/json")) {
            return new Reply("application/json", Directions.answer(params));
        } else if (host.equals("maps.googleapis.com") && path.equals("/maps/api/streetview")) {
            String[] size = params.get("size").split("x");
            return new Reply("image/png", placeholder(Integer.parseInt(size[0]), Integer.parseInt(size[1]),
                    new Color(0x8F, 0xB3, 0x8A), "png"));
        } else if (host.equals("media.metro.net") && path.endsWith("/rail_map.gif")) {
            return new Reply("image/gif", placeholder(600, 600, new Color(0x2B, 0x4C, 0x7E), "gif"));
        }
        Reply notFound = new Reply("text/plain", "not found");
        notFound.status = 404;
        return notFound;
    }

    /** A plain image of one solid shape, in place of a rendered one. */
    private static byte[] placeholder(int width, int height, Color color, String format) throws Exception {
        BufferedImage image = new BufferedImage(Math.min(width, 2048), Math.min(height, 2048), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, image.getWidth(), image.getHeight());
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    /** The Parse stop table: the records matching a where clause of equalities and $gte/$lte ranges. */
    static String stopTable(String where) throws JSONException {
        JSONObject clause = new JSONObject(where == null ? "{}" : where);
        JSONArray results = new JSONArray();
        for (TransitData.Place place : TransitData.STOP_TABLE) {
            // Records carry only these four fields, with no objectId, createdAt or updatedAt as
            // Parse query results have.
            JSONObject record = new JSONObject().put("stop_id", place.id).put("name", place.name)
                    .put("lat", place.lat).put("lon", place.lon);
            if (matches(record, clause)) {
                results.put(record);
            }
        }
        return new JSONObject().put("results", results).toString();
    }

    private static boolean matches(JSONObject record, JSONObject clause) throws JSONException {
        for (Iterator<String> keys = clause.keys(); keys.hasNext();) {
            String field = keys.next();
            Object condition = clause.get(field);
            if (!record.has(field)) {
                return false;
            }
            // Inside a condition object only $gte and $lte are checked. Any other operator, such
            // as $lt, $gt, $ne or $in, is ignored and the record still matches, unlike Parse,
            // which applies each of them.
            if (condition instanceof JSONObject) {
                JSONObject range = (JSONObject) condition;
                double value = record.getDouble(field);
                if (range.has("$gte") && value < range.getDouble("$gte")) {
                    return false;
                }
                if (range.has("$lte") && value > range.getDouble("$lte")) {
                    return false;
                }
            } else if (!record.get(field).toString().equals(condition.toString())) {
                return false;
            }
        }
        return true;
    }
}
