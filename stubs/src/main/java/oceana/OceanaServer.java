// Stand-in for the Oceana context store, customer management and customer journey REST services,
// which can't be had here. Contexts are held in memory; customers come from a JSON data file.
package oceana;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the requests that OceanaServices makes. Usage: OceanaServer PORT CUSTOMERS_JSON
 * [KEYSTORE PASSWORD]; with a keystore it serves https.
 */
public final class OceanaServer {

    private static final String CORE = "/services/OceanaCoreDataService/oceana/data/";
    private static final String AUDIT = "/services/ContextStoreRest/cs/contexts/audit/";
    private static final String CUSTOMERS = "/services/CustomerManagement/rest/customers/";
    private static final String JOURNEYS = "/services/CustomerJourneyService/rest/customer/journeys/";
    private static final String[] FIND_KEYS = {"phone", "email", "crmid", "accountType", "accountId", "social", "platform"};

    private final Map<String, JSONObject> contexts = new HashMap<>();
    private final JSONArray customers;

    private OceanaServer(JSONArray customers) {
        this.customers = customers;
    }

    public static void main(String[] args) throws Exception {
        if (args.length != 2 && args.length != 4) {
            System.err.println("Usage: OceanaServer PORT CUSTOMERS_JSON [KEYSTORE PASSWORD]");
            System.exit(2);
        }
        HttpServer server = start(new InetSocketAddress(Integer.parseInt(args[0])), new File(args[1]),
                args.length == 4 ? new File(args[2]) : null, args.length == 4 ? args[3] : null);
        System.out.println("Oceana stand-in listening on port " + server.getAddress().getPort());
    }

    /** Starts the server: https when a keystore is given, else http. */
    public static HttpServer start(InetSocketAddress address, File customers, File keystore, String password)
            throws IOException, GeneralSecurityException {
        HttpServer server;
        if (keystore == null) {
            server = HttpServer.create(address, 0);
        } else {
            KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            try (InputStream in = new FileInputStream(keystore)) {
                store.load(in, password.toCharArray());
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, password.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            server = https;
        }
        String data = new String(Files.readAllBytes(customers.toPath()), StandardCharsets.UTF_8);
        server.createContext("/services/", new OceanaServer(new JSONObject(data).getJSONArray("customers"))::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String answer;
        try {
            answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    query(exchange.getRequestURI().getRawQuery()), read(exchange.getRequestBody()));
        } catch (Failure e) {
            status = e.status;
            answer = new JSONObject().put("message", e.getMessage()).toString();
        } catch (RuntimeException e) {
            status = 400;
            answer = new JSONObject().put("message", "Bad request: " + e.getMessage()).toString();
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String method, String path, Map<String, String> query, String body) throws Failure {
        if ("POST".equals(method) && path.equals(CORE + "context/schema")) {
            return create(new JSONObject(body), query);
        } else if ("GET".equals(method) && path.startsWith(CORE + "context/serviceMap/")) {
            JSONObject schema = context(path, CORE + "context/serviceMap/").getJSONObject("schema");
            return new JSONObject().put("ServiceMap", schema.opt("ServiceMap")).toString();
        } else if ("GET".equals(method) && path.startsWith(CORE + "context/")) {
            JSONObject context = context(path, CORE + "context/");
            return new JSONObject().put("data", context.opt("data")).put("schema", context.opt("schema")).toString();
        } else if ("PUT".equals(method) && path.startsWith(CORE + "update/context/")) {
            JSONObject context = context(path, CORE + "update/context/");
            JSONObject payload = new JSONObject(body);
            context.put("data", payload.get("data")).put("schema", payload.get("schema"));
            context.putOpt("groupId", query.get("group")).putOpt("topic", query.get("topic"));
            audit(context, query.get("journeyElement"));
            return "";
        } else if ("PUT".equals(method) && path.startsWith(CORE + "update/journeyElement/")) {
            audit(context(path, CORE + "update/journeyElement/"), query.get("journeyElement"));
            return "";
        } else if ("GET".equals(method) && path.startsWith(AUDIT)) {
            return new JSONObject().put("audit", context(path, AUDIT).getJSONArray("audit")).toString();
        } else if ("GET".equals(method) && path.equals(CUSTOMERS + "customerId")) {
            return new JSONObject().put("customerId", findCustomer(query).getString("customerId")).toString();
        } else if ("GET".equals(method) && path.equals(CUSTOMERS + "history")) {
            JSONArray history = customer(query.get("customerId")).getJSONArray("history");
            if (history.length() == 0) {
                throw new Failure(404, "No history for customer " + query.get("customerId"));
            }
            return new JSONObject().put("customerHistory", history).toString();
        } else if ("GET".equals(method) && path.startsWith(JOURNEYS)) {
            return customer(path.substring(JOURNEYS.length())).getJSONObject("journeys").toString();
        }
        throw new Failure(404, "No such resource: " + method + " " + path);
    }

    private String create(JSONObject payload, Map<String, String> query) throws Failure {
        String contextId = payload.optString("contextId");
        if (contextId.isEmpty()) {
            contextId = UUID.randomUUID().toString();
        } else if (live(contextId) != null) {
            throw new Failure(409, "Context already exists: " + contextId);
        }
        String lease = query.get("lease");
        JSONObject context = new JSONObject().put("data", payload.opt("data")).put("schema", payload.opt("schema"))
                .putOpt("groupId", payload.opt("groupId")).putOpt("topic", payload.opt("topic"))
                .put("audit", new JSONArray())
                .put("expires", lease == null ? Long.MAX_VALUE : System.currentTimeMillis() + Long.parseLong(lease) * 1000);
        contexts.put(contextId, context);
        audit(context, query.get("journeyElement"));
        return new JSONObject().put("data", new JSONObject().put("contextId", contextId)).toString();
    }

    /** Adds an audit entry for the journey element, when there is one. */
    private void audit(JSONObject context, String journeyElement) {
        if (journeyElement != null) {
            JSONArray audit = context.getJSONArray("audit");
            audit.put(new JSONObject().put("version", Integer.toString(audit.length() + 1))
                    .put("timeStamp", Long.toString(System.currentTimeMillis())).put("touchPoint", journeyElement));
        }
    }

    /** The held, unexpired context; an expired one is dropped. */
    private JSONObject live(String contextId) {
        JSONObject context = contexts.get(contextId);
        if (context != null && context.getLong("expires") < System.currentTimeMillis()) {
            contexts.remove(contextId);
            return null;
        }
        return context;
    }

    private JSONObject context(String path, String prefix) throws Failure {
        String contextId = path.substring(prefix.length());
        JSONObject context = live(contextId);
        if (context == null) {
            throw new Failure(404, "Context not found: " + contextId);
        }
        return context;
    }

    private JSONObject customer(String customerId) throws Failure {
        for (int i = 0; i < customers.length(); i++) {
            if (customers.getJSONObject(i).getString("customerId").equals(customerId)) {
                return customers.getJSONObject(i);
            }
        }
        throw new Failure(404, "No customer " + customerId);
    }

    /** The first customer that matches every lookup parameter given. */
    private JSONObject findCustomer(Map<String, String> query) throws Failure {
        for (int i = 0; i < customers.length(); i++) {
            JSONObject customer = customers.getJSONObject(i);
            boolean matches = true;
            for (String key : FIND_KEYS) {
                matches &= !query.containsKey(key) || query.get(key).equals(customer.optString(key));
            }
            if (matches) {
                return customer;
            }
        }
        throw new Failure(404, "No customer matches " + query);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] parts = pair.split("=", 2);
                query.put(decode(parts[0]), parts.length > 1 ? decode(parts[1]) : "");
            }
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer)) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    /** A request the services refuse, with the status to answer. */
    private static final class Failure extends Exception {

        private static final long serialVersionUID = 1L;
        private final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
