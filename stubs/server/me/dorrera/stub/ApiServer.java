// Stand-in for the project's API server, which can't be had: a small server on the JDK's own
// HTTP server, answering only the calls that the library makes.
package me.dorrera.stub;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import me.dorrera.sdk.autoconnect.EncryptionTable;

/**
 * POST 1.1/fetch/all gives one table link; GET table serves "index,password,meta" lines;
 * POST 1.1/connection stores a record and PATCH 1.1/connection/{id} updates it. Every request is
 * printed and kept in {@link #requests}.
 */
public final class ApiServer
{
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, String> connections = new ConcurrentHashMap<>();
    private final List<String[]> networks = new ArrayList<>();
    private final HttpServer server;

    public ApiServer(int port, String dataFile) throws IOException
    {
        for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8))
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                networks.add(line.trim().split(","));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL of this server, ending in "/". */
    public String baseUrl()
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop()
    {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        String body = read(exchange.getRequestBody());
        String line = method + " " + path + " " + body;
        requests.add(line);
        System.out.println("[api] " + line);
        String key = exchange.getRequestHeaders().getFirst("x-dorrera-sdkkey");
        try
        {
            if (path.equals("/1.1/fetch/all") && method.equals("POST"))
            {
                if (key == null || key.isEmpty())
                {
                    send(exchange, "{\"_status\":\"failed\"}");
                    return;
                }
                exchange.getResponseHeaders().add("X-Dorrera-Sdk-Pattern", ssidPattern());
                send(exchange, "{\"_status\":\"success\",\"_payload\":[\"" + baseUrl() + "table\"]}");
            }
            else if (path.equals("/table"))
                send(exchange, table());
            else if (path.equals("/1.1/connection") && method.equals("POST"))
            {
                String id = String.valueOf(connections.size() + 1);
                connections.put(id, body);
                send(exchange, "{\"_status\":\"success\",\"_payload\":{\"_id\":\"" + id + "\"}}");
            }
            else if (path.startsWith("/1.1/connection/") && method.equals("PATCH"))
            {
                String id = path.substring("/1.1/connection/".length());
                if (connections.replace(id, body) == null)
                    send(exchange, "{\"_status\":\"failed\"}");
                else
                    send(exchange, "{\"_status\":\"success\",\"_payload\":{\"_id\":\"" + id + "\"}}");
            }
            else
            {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        }
        catch (Exception e)
        {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private String ssidPattern()
    {
        StringBuilder pattern = new StringBuilder("^(");
        for (int i = 0; i < networks.size(); i++)
            pattern.append(i > 0 ? "|" : "").append(Pattern.quote(networks.get(i)[0]));
        return pattern.append(")$").toString();
    }

    /** One line per network: the project's own index, the encrypted password and the limits, if any. */
    private String table() throws Exception
    {
        StringBuilder table = new StringBuilder();
        for (String[] network : networks)
        {
            String meta = network.length < 5 ? "{}" : "{\"user_limit_byte\":" + network[3] + ",\"user_limit_second\":" + network[4] + "}";
            table.append(Base64.encodeToString(EncryptionTable.computeIndex(network[1]), Base64.NO_WRAP)).append(',')
                    .append(Base64.encodeToString(encrypt(network[1], network[2]), Base64.NO_WRAP)).append(',')
                    .append(Base64.encodeToString(meta.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP)).append('\n');
        }
        return table.toString();
    }

    /** AES/CBC/PKCS5Padding keyed with the SHA-256 of the normalised BSSID; IV first. */
    static byte[] encrypt(String bssid, String password) throws Exception
    {
        byte[] key = MessageDigest.getInstance("SHA-256").digest(bssid.replace(':', '-').toUpperCase().getBytes(StandardCharsets.UTF_8));
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
        byte[] payload = new byte[16 + encrypted.length];
        System.arraycopy(iv, 0, payload, 0, 16);
        System.arraycopy(encrypted, 0, payload, 16, encrypted.length);
        return payload;
    }

    private static String read(InputStream in) throws IOException
    {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException
    {
        new ApiServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/networks.csv");
        System.out.println("[api] listening on 127.0.0.1:" + args[0]);
    }
}
