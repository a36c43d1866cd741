package cn.belnoro.collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the analytics collector that cn.belnoro.android.GravityEngineSDK posts to, which
 * can't be had: a loopback HTTP server. POST /initialize keeps the user and answers code 0 with
 * it as data; POST /collect keeps the events, prints them and answers code 0.
 */
public class CollectorServer {
    public static final List<JSONObject> users = Collections.synchronizedList(new ArrayList<JSONObject>());
    public static final List<JSONObject> events = Collections.synchronizedList(new ArrayList<JSONObject>());

    /** Starts the collector on the loopback port given (0: any free port); stop it with stop(0). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                JSONObject reply = new JSONObject();
                int status = 200;
                try {
                    JSONObject body = new JSONObject(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next());
                    if (path.equals("/initialize")) {
                        users.add(body);
                        reply.put("code", 0).put("data", body);
                    } else if (path.equals("/collect")) {
                        JSONArray received = body.getJSONArray("events");
                        for (int i = 0; i < received.length(); i++) {
                            events.add(received.getJSONObject(i));
                            System.out.println("Collector <- " + body.optString("client_id") + ": " + received.get(i));
                        }
                        reply.put("code", 0);
                    } else {
                        status = 404;
                    }
                } catch (Exception e) {
                    status = 400;
                }
                byte[] bytes = reply.toString().getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(status, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes);
                out.close();
            }
        });
        server.start();
        return server;
    }
}
