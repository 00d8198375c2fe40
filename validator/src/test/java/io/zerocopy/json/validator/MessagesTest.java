/*
 * Tests violation message text: bundle messages have their {name} arguments filled in, and a key
 * missing from the bundle falls back to the non-localized text.
 */
package io.zerocopy.json.validator;

import io.zerocopy.json.schema.JsonSchemaV7;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Collections;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MessagesTest {

    @Test
    void messageNamesItsArguments() throws IOException {
        String message = ValidatorTest.validate(new Validator(), "{'minimum': 5}", "3").get(0).getMessage();

        assertTrue(message.contains("5"), message);
        // No "{" left in the message means every argument placeholder was replaced.
        assertFalse(message.contains("{"), message);
        assertEquals("must be less than or equal to 10",
                ValidatorTest.validate(new Validator(), "{'maximum': 10}", "11").get(0).getMessage());
    }

    @Test
    void unknownKeyGivesTheNonLocalizedMessage() {
        // "no_such_key" is not in the bundle, so getMessage is expected to return the
        // non-localized text as given.
        SchemaViolation violation = new SchemaViolation(Collections.<String>emptyList(), JsonSchemaV7.Rule.TYPE, "no_such_key", "plain text");

        assertEquals("plain text", violation.getMessage());
    }
}
