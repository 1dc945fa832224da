/*
 * A stand-in for the tools server behind https://adtools.example and https://feedback.example,
 * which can't be had here: a small working replacement on the JDK's own HTTP server, on loopback.
 * It answers from a JSON data file (stubs/toolsserver/tools-server.json, read from the project
 * folder, unless a path is given) and keeps the feedback and log files that it is sent in a folder.
 *
 * By hand: java toolsserver.ToolsServer <port> <folder> [<data file>]
 */
package toolsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ToolsServer {

    public static void main(String[] args) throws Exception {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("tools server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Port 0 takes a free port, which getAddress() of the returned server tells.
     */
    public static HttpServer start(int port, File folder, String dataPath) throws Exception {
        File dataFile = new File(dataPath != null ? dataPath : "stubs/toolsserver/tools-server.json");
        JSONObject data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/v2/", exchange -> {
            try {
                JSONObject reply = answer(exchange, data, folder);
                byte[] bytes = reply == null ? new byte[0] : reply.toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            }
        });
        server.start();
        return server;
    }

    /**
     * The reply to one request, or null for a path that the server doesn't have.
     */
    private static JSONObject answer(HttpExchange exchange, JSONObject data, File folder) throws Exception {
        String query = exchange.getRequestURI().getQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject reply = new JSONObject().put("ret", 0);
        switch (exchange.getRequestURI().getPath()) {
            case "/v2/query/config":
                return reply.put("data", new JSONObject().put("config", data.getJSONObject("config")));
            case "/v2/query/info":
                JSONObject app = data.getJSONObject("apps").optJSONObject(param(query, "appid"));
                return reply.put("data", app != null ? app : new JSONObject());
            case "/v2/query/pinfo":
                JSONObject slot = data.getJSONObject("slots").optJSONObject(param(query, "posid"));
                return reply.put("data", slot != null ? new JSONObject().put("posid_info", slot) : new JSONObject());
            case "/v2/add/qa":
                JSONObject feedback;
                try {
                    feedback = new JSONObject(body);
                } catch (JSONException e) {
                    return new JSONObject().put("ret", 1).put("msg", "the feedback is not JSON");
                }
                Files.write(new File(folder, "feedback.json").toPath(), (feedback + "\n").getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                return reply.put("data", "感谢您的反馈！");
            case "/v2/uploadfile/":
                String file = filePart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
                if (file == null) {
                    return new JSONObject().put("ret", 2).put("msg", "no file part");
                }
                String id = UUID.randomUUID().toString();
                Files.write(new File(folder, id).toPath(), file.getBytes(StandardCharsets.UTF_8));
                return reply.put("log_id", id);
            default:
                return null;
        }
    }

    private static String param(String query, String name) {
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "";
    }

    /**
     * The content of the multipart/form-data part named "file", or null when there is none.
     */
    private static String filePart(String contentType, String body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        for (String part : body.split("--" + contentType.substring(at + 9))) {
            int end = part.indexOf("\r\n\r\n");
            if (end > 0 && part.substring(0, end).contains("name=\"file\"")) {
                return part.substring(end + 4, part.length() - 2);
            }
        }
        return null;
    }
}
