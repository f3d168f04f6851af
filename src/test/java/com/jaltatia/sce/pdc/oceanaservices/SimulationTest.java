/*
 * Tests Simulation, the file-backed store that OperationsHelper returns when simulation is on. Its
 * files live in a fresh temporary folder, named through jaltatia.store.basepath before each
 * Simulation is built and cleared afterwards. Contexts are seeded through createContextWithSchema
 * with a payload that carries its own contextId, which is also how put stores customer records
 * under any key. The tests cover lease expiry, id clashes and id generation, refusals of unknown
 * ids, audit numbering, the order in which findCustomerId tries its keys, and the split between
 * history and journey data.
 */
package com.jaltatia.sce.pdc.oceanaservices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jaltatia.sce.runtimecommon.SCESession;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules of the file-backed store. */
public class SimulationTest {

    /**
     * The %s is replaced by the context id each test needs.
     */
    private static final String CONTEXT = "{\"contextId\":\"%s\",\"data\":{\"a\":\"1\"},\"schema\":{\"ServiceMap\":{}}}";

    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    private SCESession session;
    private Simulation simulation;

    @Before
    public void setUp() {
        // Set before the Simulation is built, so its store lands in this test's folder.
        System.setProperty("jaltatia.store.basepath", store.getRoot().getPath());
        session = new SCESession(false);
        simulation = new Simulation(session);
    }

    @After
    public void tearDown() {
        // Cleared so later test classes do not write into a deleted folder.
        System.clearProperty("jaltatia.store.basepath");
    }

    /**
     * Writes the given JSON with the key as its contextId and an empty lease, so find and history
     * can look it up by that key.
     */
    private void put(String key, String json) throws OceanaServicesException {
        simulation.createContextWithSchema(new JSONObject(json).put("contextId", key).toString(),
                "", null, null, null, session, null);
    }

    /**
     * Fails when the call returns normally and checks the message exactly; unchecked exceptions
     * pass through and fail the test.
     */
    private void assertRefused(String message, Call call) {
        try {
            call.run();
            fail("expected: " + message);
        } catch (OceanaServicesException e) {
            assertEquals(message, e.getMessage());
        }
    }

    /**
     * Lets lambdas throw the checked OceanaServicesException, which Runnable does not allow.
     */
    interface Call {
        void run() throws OceanaServicesException;
    }

    @Test
    public void expiredLeaseRemovesTheContextAndFreesItsId() throws Exception {
        // A lease of -1 is expected to expire at once.
        simulation.createContextWithSchema(String.format(CONTEXT, "c1"), "-1", null, null, null, session, null);

        assertRefused("ContextId does not exist", () -> simulation.getContextWithSchema("c1", null, session));
        // The expired context's id can be used again, and the create returns it.
        assertEquals("c1", simulation.createContextWithSchema(String.format(CONTEXT, "c1"), "60", null, null, null, session, null));
        assertEquals("{\"a\":\"1\"}", new JSONObject(simulation.getContextWithSchema("c1", null, session)).get("data").toString());
    }

    @Test
    public void heldIdIsRefusedAndBlankIdIsGenerated() throws Exception {
        // The context created here with an empty lease is still held when the second create tries
        // the same id.
        simulation.createContextWithSchema(String.format(CONTEXT, "c1"), "", null, null, null, session, null);

        assertRefused("ContextId already exists",
            () -> simulation.createContextWithSchema(String.format(CONTEXT, "c1"), "60", null, null, null, session, null));
        // An id of only a space counts as blank, so an id starting with ctx_ is generated.
        assertTrue(simulation.createContextWithSchema(String.format(CONTEXT, " "), "", null, null, null, session, null).startsWith("ctx_"));
    }

    @Test
    public void unknownIdIsRefusedByEveryContextCall() {
        String message = "ContextId does not exist";
        assertRefused(message, () -> simulation.getContextWithSchema("nope", null, session));
        assertRefused(message, () -> simulation.getServiceMap("nope", null, session));
        assertRefused(message, () -> simulation.updateContextWithSchema("nope", "{}", null, null, null, null, session));
        assertRefused(message, () -> simulation.updateJourney("nope", "IVR", null, session));
        assertRefused(message, () -> simulation.getCurrentWorkRequestCustomerJourney("nope", null, session));
    }

    @Test
    public void auditVersionsCountUpFromOne() throws Exception {
        // The journey element IVR given at creation becomes audit entry version 1.
        simulation.createContextWithSchema(String.format(CONTEXT, "c1"), "", null, "IVR", null, session, null);
        simulation.updateJourney("c1", "Chat", null, session);

        JSONArray audit = new JSONObject(simulation.getCurrentWorkRequestCustomerJourney("c1", null, session)).getJSONArray("audit");
        // Versions are strings counting from 1, one per touch point.
        assertEquals(2, audit.length());
        assertEquals("1", audit.getJSONObject(0).getString("version"));
        assertEquals("IVR", audit.getJSONObject(0).getString("touchPoint"));
        assertEquals("2", audit.getJSONObject(1).getString("version"));
        assertEquals("Chat", audit.getJSONObject(1).getString("touchPoint"));
    }

    @Test
    public void findTriesAccountThenExternalIdThenEmailThenPhoneThenSocial() throws Exception {
        // Account keys join type and id (gold and A1 give goldA1), and social keys join handle and
        // platform (@ann and x give @annx).
        put("goldA1", "{\"customerId\":\"account\"}");
        put("crm9", "{\"customerId\":\"external\"}");
        put("ann@example.com", "{\"customerId\":\"email\"}");
        put("555", "{\"customerId\":\"phone\"}");
        put("@annx", "{\"customerId\":\"social\"}");

        // With every key present, the account match wins.
        assertEquals("account", find("ann@example.com", "555", "crm9", "gold", "A1", "@ann", "x"));
        // Account B2 makes goldB2, which has no record, so the external id is tried next.
        assertEquals("external", find("ann@example.com", "555", "crm9", "gold", "B2", "@ann", "x"));
        // Without account or external id, the email comes before phone and social.
        assertEquals("email", find("ann@example.com", "555", "", "", "", "@ann", "x"));
        assertEquals("phone", find("", "555", "", "", "", "@ann", "x"));
        assertEquals("social", find("", "", "", "", "", "@ann", "x"));
    }

    /**
     * The address argument of findCustomerId is null here, and the five keys follow the session
     * argument.
     */
    private String find(String email, String phone, String externalId, String accountType, String accountId,
            String handle, String platform) throws OceanaServicesException {
        return new JSONObject(simulation.findCustomerId(email, phone, null, session, externalId, accountType,
                accountId, handle, platform)).getString("customerId");
    }

    @Test
    public void historyAndJourneyEntriesAreKeptApart() throws Exception {
        // cust1 holds only history and cust2 only journey, so any crossover would show up in the
        // assertions.
        put("cust1", "{\"customerHistory\":[{\"id\":\"h1\"}]}");
        put("cust2", "{\"journey\":[{\"elementId\":\"j1\"}]}");

        assertEquals("h1", new JSONObject(simulation.getCustomerHistory("cust1", null, null, session))
                .getJSONArray("customerHistory").getJSONObject(0).getString("id"));
        // With an empty customer id, the second argument is used as the key instead.
        assertEquals("h1", new JSONObject(simulation.getCustomerHistory("", "cust1", null, session))
                .getJSONArray("customerHistory").getJSONObject(0).getString("id"));
        assertFalse(simulation.getCustomerHistory("cust2", null, null, session).contains("j1"));
        assertEquals("j1", new JSONObject(simulation.getCustomerJourneyByCustomerID("cust2", null, session))
                .getJSONArray("journey").getJSONObject(0).getString("elementId"));
        assertFalse(simulation.getCustomerJourneyByCustomerID("cust1", null, session).contains("h1"));
    }
}
