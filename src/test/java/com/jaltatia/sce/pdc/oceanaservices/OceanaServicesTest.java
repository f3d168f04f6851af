/*
 * Tests the REST client OceanaServices against a local HTTP server that OceanaServer starts once
 * per class from the customers file. Each test gets a fresh session whose out variable receives
 * operation results. The tests cover the operations end to end and the direct calls for context,
 * service map, audit, history and journeys. They also cover a TLS connection that trusts a freshly
 * generated keystore, and which failures become exceptions and which become empty text.
 */
package com.jaltatia.sce.pdc.oceanaservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.sce.pdc.oceanaservices.operations.CreateContextWithSchema;
import com.jaltatia.sce.pdc.oceanaservices.operations.FindCustomerId;
import com.jaltatia.sce.pdc.oceanaservices.operations.OperationsTest;
import com.jaltatia.sce.pdc.oceanaservices.operations.UpdateContextWithSchema;
import com.jaltatia.sce.runtimecommon.SCESession;
import com.jaltatia.sce.runtimecommon.VariableName;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;

import oceana.OceanaServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The REST client against the stand-in services, as the operations reach it. */
public class OceanaServicesTest {

    /**
     * Shared with OperationsTest, so both suites store the same context.
     */
    private static final String PAYLOAD = OperationsTest.PAYLOAD;
    /**
     * A relative path resolves against the working directory, so the tests must run from the
     * module root.
     */
    private static final File CUSTOMERS = new File("stubs/customers.json");

    /**
     * Shared by every test in the class and stopped once after the last one.
     */
    private static HttpServer server;
    private static String address;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so each test gets its own client and session.
     */
    private final OceanaServices services = new OceanaServices();
    private SCESession session;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which the next line reads back. The null
        // keystore and password give plain HTTP, while the TLS test starts its own server with a
        // keystore.
        server = OceanaServer.start(new InetSocketAddress("127.0.0.1", 0), CUSTOMERS, null, null);
        address = "127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        session = new SCESession(false);
        // Plain HTTP, matching the server started above.
        session.defineVariable("jaltatiaOceanaUseSecureConnection", false, null, new String[] {"false"});
        session.defineVariable("payload", false, null, new String[] {PAYLOAD});
        session.defineVariable("email", false, null, new String[] {"ann@example.com"});
        // Both fields start empty until the operations write them.
        session.defineVariable("out", false, new String[] {"contextId", "customerId"}, new String[2]);
    }

    private String out(String field) {
        return session.getVariableField(new VariableName("out", field)).getStringValue();
    }

    /**
     * Takes the host as a parameter so the TLS test can aim it at the HTTPS port.
     */
    private void findByEmail(String host) {
        new FindCustomerId(host, "", true, "email", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "out", "customerId").execute(session);
    }

    @Test
    public void operationsCreateUpdateAndFindThroughTheServices() throws Exception {
        new CreateContextWithSchema(address, "", true, "payload", "", "60", "", true, "group1", "", true,
                "IVR", "", true, "sales", "", true, "out", "contextId").execute(session);
        // Redefining payload with a different name lets the assertions tell the updated data from
        // the created data.
        session.defineVariable("payload", false, null, new String[] {PAYLOAD.replace("Ann", "Bob")});
        // Reads the context id from out.contextId; the empty names leave group, topic and journey
        // element unset.
        new UpdateContextWithSchema(address, "", true, "out", "contextId", "payload", "", "", "", true,
                "", "", true, "", "", true).execute(session);
        findByEmail(address);

        JSONObject context = new JSONObject(services.getContextWithSchema(out("contextId"), address, session));
        assertEquals("Bob", context.getJSONObject("data").getString("name"));
        // The empty ResourceMap in PAYLOAD comes back absent or null, which isNull accepts either
        // way.
        assertTrue(context.getJSONObject("schema").isNull("ResourceMap"));
        // The out field holds JSON text, so the id is taken from the parsed object.
        assertEquals("cust-1001", new JSONObject(out("customerId")).getString("customerId"));
    }

    @Test
    public void otherCallsReadContextAuditAndCustomer() throws Exception {
        // Returns the new context id directly; here the address comes last, unlike in the get
        // calls.
        String contextId = services.createContextWithSchema(PAYLOAD, "60", "group1", "IVR", "sales", session, address);

        assertEquals("Ann", new JSONObject(services.getContextWithSchema(contextId, address, session))
                .getJSONObject("data").getString("name"));
        // The service map answer wraps the ServiceMap section of PAYLOAD's schema, whose svc entry
        // has skill 1.
        assertEquals("1", new JSONObject(services.getServiceMap(contextId, address, session))
                .getJSONObject("ServiceMap").getJSONObject("svc").getString("skill"));
        // The create wrote audit version 1, so this touch point becomes version 2 at index 1.
        services.updateJourney(contextId, "Chat", address, session);
        JSONArray audit = new JSONObject(services.getCurrentWorkRequestCustomerJourney(contextId, address, session))
                .getJSONArray("audit");
        assertEquals("2", audit.getJSONObject(1).getString("version"));
        assertEquals("Chat", audit.getJSONObject(1).getString("touchPoint"));
        // A touch point that is JSON text is stored as the literal string, not parsed, as the
        // exact match at index 2 shows.
        services.updateJourney(contextId, "{\"touchPoint\": \"Web chat\"}", address, session);
        assertEquals("{\"touchPoint\": \"Web chat\"}", new JSONObject(services.getCurrentWorkRequestCustomerJourney(
                contextId, address, session)).getJSONArray("audit").getJSONObject(2).getString("touchPoint"));
        // These values come from the customers file loaded by the server.
        assertEquals("wr-501", new JSONObject(services.getCustomerHistory("cust-1001", contextId, address, session))
                .getJSONArray("customerHistory").getJSONObject(0).getString("id"));
        assertTrue(new JSONObject(services.getCustomerJourneyByCustomerID("cust-1001", address, session)).has("billing.0"));
    }

    @Test
    public void secureConnectionTrustsTheKeystore() throws Exception {
        File keystore = new File(folder.getRoot(), "oceana.p12");
        // Runs the JDK's keytool to create a self-signed RSA key pair for localhost in a PKCS12
        // file inside the temporary folder, which the rule deletes afterwards.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "oceana", "-keyalg", "RSA", "-dname", "CN=localhost", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        // A nonzero exit means no keystore, so the test stops here instead of failing later with a
        // less clear error.
        assertEquals(0, keytool.waitFor());
        HttpServer https = OceanaServer.start(new InetSocketAddress("127.0.0.1", 0), CUSTOMERS, keystore, "changeit");
        // Toolkit.getConfig reads these two properties as the keystore location and password, so
        // the client trusts the certificate the server presents.
        System.setProperty("jaltatia.keystore", keystore.getPath());
        System.setProperty("jaltatia.keystore.password", "changeit");
        // The mixed-case True still switches on TLS; with plain HTTP the find against this HTTPS
        // port would not return a customer.
        session.defineVariable("jaltatiaOceanaUseSecureConnection", false, null, new String[] {"True"});
        try {
            findByEmail("127.0.0.1:" + https.getAddress().getPort());
        } finally {
            https.stop(0);
            System.clearProperty("jaltatia.keystore");
            System.clearProperty("jaltatia.keystore.password");
        }
        assertEquals("cust-1001", new JSONObject(out("customerId")).getString("customerId"));
    }

    @Test
    public void failuresBecomeExceptionsButUnmatchedLookupsGiveEmpty() throws Exception {
        try {
            // An empty address is refused before any request is made.
            services.getServiceMap("ctx", "", session);
            fail("empty address");
        } catch (OceanaServicesException e) {
            assertTrue(e.getMessage().contains("no cluster IP"));
        }
        try {
            // A 404 from the server surfaces as an exception whose message starts with the status.
            services.getContextWithSchema("unknown", address, session);
            fail("unknown context");
        } catch (OceanaServicesException e) {
            assertTrue(e.getMessage().startsWith("Error executing request [404:"));
        }
        // An unmatched lookup gives empty text, not an exception.
        assertEquals("", services.findCustomerId("nobody@example.com", "", address, session, "", "", "", "", ""));
        // A history lookup with no result likewise gives empty text.
        assertEquals("", services.getCustomerHistory("cust-1002", "", address, session));
    }
}
