/*
 * Runs the Oceana services plug-in from the command line. It reads a payload file and stores it,
 * with the other inputs, as session variables, then runs the create, update and find operations,
 * which hand the new context id and the found customer back through the two fields of the out
 * variable. It then calls the services object directly to print the context, the service map and
 * the audit after adding a Chat touch point. When a customer matched the email, it also prints
 * that customer's history and journeys. The order matters, because the update reads the context id
 * that create wrote.
 */
import com.jaltatia.sce.pdc.oceanaservices.IOceanaServices;
import com.jaltatia.sce.pdc.oceanaservices.operations.CreateContextWithSchema;
import com.jaltatia.sce.pdc.oceanaservices.operations.FindCustomerId;
import com.jaltatia.sce.pdc.oceanaservices.operations.OperationsHelper;
import com.jaltatia.sce.pdc.oceanaservices.operations.UpdateContextWithSchema;
import com.jaltatia.sce.runtimecommon.SCESession;
import com.jaltatia.sce.runtimecommon.VariableName;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

/**
 * Does the host's part: builds a session, runs the three operations, then the six other calls.
 * Usage: OceanaExample HOST:PORT PAYLOAD_JSON EMAIL
 */
public final class OceanaExample {

    public static void main(String[] args) throws Exception {
        // The address is host and port with no scheme; with fewer than three arguments the array
        // access throws before anything runs.
        String address = args[0];
        SCESession session = new SCESession(false);
        // The whole payload file is read as UTF-8 and becomes the single value of the payload
        // variable.
        session.defineVariable("payload", false, null, new String[] {new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)});
        session.defineVariable("leaseTime", false, null, new String[] {"300"});
        session.defineVariable("groupId", false, null, new String[] {"group1"});
        session.defineVariable("topic", false, null, new String[] {"billing"});
        session.defineVariable("journeyElement", false, null, new String[] {"IVR"});
        session.defineVariable("email", false, null, new String[] {args[2]});
        // Takes the JVM system property of the same name, and "false" when it is unset.
        session.defineVariable("jaltatiaOceanaUseSecureConnection", false, null,
                new String[] {System.getProperty("jaltatiaOceanaUseSecureConnection", "false")});
        // Both fields start empty; the operations fill contextId and customerId.
        session.defineVariable("out", false, new String[] {"contextId", "customerId"}, new String[2]);

        // Writes the created context id into out.contextId, which the next two steps depend on.
        new CreateContextWithSchema(address, "", true, "payload", "", "leaseTime", "", false, "groupId", "", false,
                "journeyElement", "", false, "topic", "", false, "out", "contextId").execute(session);
        // Reads the context id back from out.contextId, so it must run after the create.
        new UpdateContextWithSchema(address, "", true, "out", "contextId", "payload", "", "groupId", "", false,
                "topic", "", false, "journeyElement", "", false).execute(session);
        // Writes the match into out.customerId as JSON text, or empty text when no customer has
        // that email.
        new FindCustomerId(address, "", true, "email", "", "", "", "", "", "", "", "", "", "", "", "", "",
                "out", "customerId").execute(session);

        String contextId = session.getVariableField(new VariableName("out", "contextId")).getStringValue();
        String found = session.getVariableField(new VariableName("out", "customerId")).getStringValue();
        // A null data argument traces only the operation name.
        IOceanaServices services = OperationsHelper.getOceanaServices(session, null, "Example");
        System.out.println("Context id: " + contextId);
        System.out.println("Context: " + services.getContextWithSchema(contextId, address, session));
        System.out.println("Service map: " + services.getServiceMap(contextId, address, session));
        // Adds a Chat entry to the context's audit, so the next line prints it after the entry
        // from the create.
        services.updateJourney(contextId, "Chat", address, session);
        System.out.println("Audit: " + services.getCurrentWorkRequestCustomerJourney(contextId, address, session));
        // An unmatched lookup gives empty text rather than an exception, and parsing empty text as
        // JSON would throw.
        if (found.isEmpty()) {
            System.out.println("No customer found for " + args[2]);
            return;
        }
        // The found value is a JSON object, and only its customerId member is used.
        String customerId = new JSONObject(found).getString("customerId");
        System.out.println("Customer id: " + customerId);
        System.out.println("History: " + services.getCustomerHistory(customerId, contextId, address, session));
        System.out.println("Journeys: " + services.getCustomerJourneyByCustomerID(customerId, address, session));
    }
}
