/*
 * Runs the three operations offline. setUp turns on simulation through jaltatia.oceana.simulation
 * and points the store at a temporary folder. Each test runs an operation with an empty address
 * and then reads the result back through a new Simulation over the same folder, so what the
 * operation wrote must be in the files.
 */
package com.jaltatia.sce.pdc.oceanaservices.operations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jaltatia.sce.pdc.oceanaservices.Simulation;
import com.jaltatia.sce.runtimecommon.SCESession;
import com.jaltatia.sce.runtimecommon.VariableName;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The three operations as the host calls them, offline. */
public class OperationsTest {

    /**
     * Public so OceanaServicesTest can send the same payload; its ServiceMap has one service, and
     * its ResourceMap and TransferServiceMap are empty.
     */
    public static final String PAYLOAD = "{\"data\":{\"name\":\"Ann\"},\"schema\":"
            + "{\"ServiceMap\":{\"svc\":{\"skill\":\"1\"}},\"ResourceMap\":{},\"TransferServiceMap\":{}}}";

    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    private SCESession session;

    @Before
    public void setUp() {
        // Upper-case TRUE still counts, since OperationsHelper compares the value with
        // equalsIgnoreCase.
        System.setProperty("jaltatia.oceana.simulation", "TRUE");
        System.setProperty("jaltatia.store.basepath", store.getRoot().getPath());
        session = new SCESession(false);
        session.defineVariable("payload", false, null, new String[] {PAYLOAD});
        session.defineVariable("email", false, null, new String[] {"ann@example.com"});
        session.defineVariable("out", false, new String[] {"contextId", "customerId"}, new String[2]);
    }

    @After
    public void tearDown() {
        // Cleared so suites that use REST, such as OceanaServicesTest, are not switched to
        // simulation.
        System.clearProperty("jaltatia.oceana.simulation");
        System.clearProperty("jaltatia.store.basepath");
    }

    private String create() {
        // An empty address works here, whereas the REST client refuses one.
        new CreateContextWithSchema("", "", true, "payload", "", "60", "", true, "group1", "", true,
                "IVR", "", true, "sales", "", true, "out", "contextId").execute(session);
        return out("contextId");
    }

    private String out(String field) {
        return session.getVariableField(new VariableName("out", field)).getStringValue();
    }

    @Test
    public void createStoresTheContextAndItsJourney() throws Exception {
        String contextId = create();
        // A separate instance sees the context, which shows it was saved to the store files.
        Simulation simulation = new Simulation(session);

        JSONObject context = new JSONObject(simulation.getContextWithSchema(contextId, null, session));
        assertEquals("Ann", context.getJSONObject("data").getString("name"));
        // The empty ResourceMap sent in PAYLOAD comes back absent or null.
        assertTrue(context.getJSONObject("schema").isNull("ResourceMap"));
        JSONObject audit = new JSONObject(simulation.getCurrentWorkRequestCustomerJourney(contextId, null, session));
        // The journey element IVR given to the create becomes the first audit touch point.
        assertEquals("IVR", audit.getJSONArray("audit").getJSONObject(0).getString("touchPoint"));
    }

    @Test
    public void updateReplacesTheData() throws Exception {
        String contextId = create();
        // The new payload differs only in the name, which the assertion checks.
        session.defineVariable("payload", false, null, new String[] {PAYLOAD.replace("Ann", "Bob")});

        // The update finds its context through out.contextId, which create filled.
        new UpdateContextWithSchema("", "", true, "out", "contextId", "payload", "", "", "", true,
                "", "", true, "", "", true).execute(session);

        JSONObject context = new JSONObject(new Simulation(session).getContextWithSchema(contextId, null, session));
        assertEquals("Bob", context.getJSONObject("data").getString("name"));
    }

    @Test
    public void findStoresTheCustomerFoundByEmail() throws Exception {
        // Seeds a record keyed by the email, which the find below matches.
        new Simulation(session).createContextWithSchema("{\"contextId\":\"ann@example.com\",\"customerId\":\"c42\"}",
                "", null, null, null, session, null);

        new FindCustomerId("", "", true, "email", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "out", "customerId").execute(session);

        // The out field holds the record as JSON text, so the id is taken from the parsed object.
        assertEquals("c42", new JSONObject(out("customerId")).getString("customerId"));
    }
}
