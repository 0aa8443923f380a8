// Stand-in for the game's servers (terms config, offer feed and images, conversion tracker), which
// can't be had here: a small HTTP(S) server on the JDK's com.sun.net.httpserver that serves the data
// files under stubs/data by their path; the offer feed (any /offers/offersfeed/... path) is the file
// "offersfeed". The conversion tracker (/conversionTracker/api-2_0/) records each storeEvent and answers
// a startEvent with the conversion of an earlier storeEvent of the same tracking id and target bundle.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer implements HttpHandler
{
    private final File dataRoot;
    private final HttpServer server;

    /** Each conversion recorded by storeEvent, by tracking id and target bundle id. */
    private final Map<String, Map<String, String>> conversions = new HashMap<String, Map<String, String>>();

    /** The raw path and query of each request, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Plain HTTP on the given port (0 picks a free one).
     */
    public StandInServer(File dataRoot, int port) throws IOException
    {
        this(dataRoot, HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        server.start();
    }

    /**
     * HTTPS on the given port, with the key in a JKS key store.
     */
    public StandInServer(File dataRoot, int port, File keyStore, char[] password) throws Exception
    {
        this(dataRoot, HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        KeyStore store = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(keyStore))
        {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        ((HttpsServer) server).setHttpsConfigurator(new HttpsConfigurator(tls));
        server.start();
    }

    private StandInServer(File dataRoot, HttpServer server)
    {
        this.dataRoot = dataRoot;
        this.server = server;
        server.createContext("/", this);
    }

    public int port()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException
    {
        requests.add(exchange.getRequestURI().getRawPath()
                + (exchange.getRequestURI().getRawQuery() != null ? "?" + exchange.getRequestURI().getRawQuery() : ""));
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/conversionTracker/api-2_0/"))
        {
            conversionEvent(exchange, path.substring("/conversionTracker/api-2_0/".length()));
            return;
        }
        if (path.startsWith("/offers/offersfeed/"))
        {
            path = "offersfeed";
        }
        File file = new File(dataRoot, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(dataRoot.getCanonicalPath()))
        {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
            return;
        }
        String type = file.getName().endsWith(".png") ? "image/png" : "application/json";
        send(exchange, 200, type, Files.readAllBytes(file.toPath()));
    }

    private void conversionEvent(HttpExchange exchange, String event) throws IOException
    {
        Map<String, String> query = new HashMap<String, String>();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
        {
            int equals = pair.indexOf('=');
            query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
        }
        String key = query.get("trackingId") + "|" + query.get("targetBundleId");
        if (event.equals("storeEvent") && query.get("trackingId") != null && query.get("targetBundleId") != null)
        {
            Map<String, String> conversion = new HashMap<String, String>();
            conversion.put("sourceId", query.get("sourceBundleId"));
            conversion.put("imageName", query.get("imageName"));
            conversion.put("splitGroup", query.get("splitGroup"));
            conversions.put(key, conversion);
            send(exchange, 200, "text/plain", "stored".getBytes("UTF-8"));
        }
        else if (event.equals("startEvent") && conversions.containsKey(key))
        {
            send(exchange, 200, "application/json", new Gson().toJson(conversions.get(key)).getBytes("UTF-8"));
        }
        else
        {
            send(exchange, 404, "text/plain", "no conversion".getBytes("UTF-8"));
        }
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
    {
        System.out.println("Server: " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
