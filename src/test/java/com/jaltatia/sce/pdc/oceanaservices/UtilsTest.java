/*
 * Tests how Utils reads parameters and substitutes variables, and how DataUtility masks payloads
 * for the trace.
 */
package com.jaltatia.sce.pdc.oceanaservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.jaltatia.sce.runtimecommon.SCESession;
import com.jaltatia.sce.runtimecommon.VariableName;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/** Reading parameters, substituting variables and masking the trace. */
public class UtilsTest {

    /**
     * JUnit makes a new instance for each test, so variables from one test do not reach another.
     */
    private final SCESession session = new SCESession(false);

    @Test
    public void constantIsGivenAsIsAndVariableWithEmptyFieldIsTrimmed() {
        session.defineVariable("name", false, null, new String[] {" Ann "});

        // A constant comes back untouched, spaces included.
        assertEquals(" Ann ", Utils.getValueFromParameter(" Ann ", null, true, session));
        // A variable read with an empty field gives its value trimmed, through both overloads.
        assertEquals("Ann", Utils.getValueFromParameter("name", "", false, session));
        assertEquals("Ann", Utils.getValueFromParameter("name", "", false, session, false));
    }

    @Test
    public void collectionIsReadAsArrayAndKeepsItsPosition() {
        session.defineVariable("calls", true, new String[] {"id", "topic"},
                new String[] {"1", "a"}, new String[] {"2", "b"}, new String[] {"3", "c"});
        // After two next calls, the current row is the second, as the final assertion checks.
        session.getVariable("calls").getCollection().next();
        session.getVariable("calls").getCollection().next();

        // Reading the field gives every row's value as a String array, and the current row does
        // not move.
        assertArrayEquals(new String[] {"a", "b", "c"},
                (String[]) Utils.getValueFromParameter("calls", "topic", false, session, false));
        assertEquals("2", session.getVariableField(new VariableName("calls", "id")).getStringValue());
    }

    @Test
    public void substituteLeavesEscapedAndUnknownVariables() {
        session.defineVariable("name", false, null, new String[] {"Ann"});

        // An unknown variable is left as written.
        assertEquals("Hi Ann, _{nope}_", Utils.substituteVariables(session, "Hi _{name}_, _{nope}_"));
        // A backslash before the marker keeps the marker literal and drops the backslash.
        assertEquals("_{name}_ is Ann", Utils.substituteVariables(session, "\\_{name}_ is _{name}_"));
    }

    @Test
    public void maskHidesDataValuesAndTextThatIsNotJson() {
        List<String> trace = new ArrayList<>();
        // Trace lines go into a list, so the test can count them.
        JSONObject masked = new JSONObject(DataUtility.maskSensitiveDataJsonString(
                "{\"data\":{\"card\":\"4111\"},\"schema\":{\"ServiceMap\":\"s\"}}", (level, text) -> trace.add(text)));

        assertEquals(DataUtility.MASK, masked.getJSONObject("data").getString("card"));
        // Only the data object is masked; the schema keeps its values.
        assertEquals("s", masked.getJSONObject("schema").getString("ServiceMap"));
        assertEquals(DataUtility.MASK, DataUtility.maskSensitiveDataJsonString("card 4111", (level, text) -> trace.add(text)));
        // Only the text that is not JSON writes to the trace, so a successful mask adds nothing.
        assertEquals(1, trace.size());
    }
}
