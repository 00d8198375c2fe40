/*
 * Tests Validator from end to end: which rule each failing keyword reports and at which property,
 * the callback's path and violation events, draft-4 mapping, schema errors raised as exceptions,
 * date-time and ipv6 formats, base64 content and additionalProperties next to patternProperties.
 * validate treats each schema as its own document root, and rules reduces each violation to "RULE
 * property" for compact comparison.
 */
package io.zerocopy.json.validator;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;

import io.zerocopy.json.schema.JsonSchema;
import io.zerocopy.json.schema.SchemaException;
import io.zerocopy.json.schema.SchemaProblem;
import io.zerocopy.json.schema.SchemaUtils;
import io.zerocopy.json.schema.document.SchemaReference;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ValidatorTest {

    static JsonNode json(String text) throws IOException {
        return SchemaUtils.OBJECT_MAPPER.readTree(text.replace('\'', '"'));
    }

    /**
     * Static so that MessagesTest can reuse it; the violations come back in the order the
     * validator reports them.
     */
    static List<SchemaViolation> validate(Validator validator, String schema, String value) throws IOException {
        JsonNode schemaNode = json(schema);
        List<SchemaViolation> violations = new ArrayList<>();
        validator.validate(violations, new SchemaReference(schemaNode, JsonPointer.empty(), schemaNode), json(value));
        return violations;
    }

    /**
     * Each violation as "RULE property".
     */
    private static List<String> rules(String schema, String value) throws IOException {
        List<String> rules = new ArrayList<>();
        for (SchemaViolation violation : validate(new Validator(), schema, value))
            rules.add(violation.getRule() + " " + violation.getProperty());
        return rules;
    }

    @Test
    void reportsEachFailingKeywordAtItsProperty() throws IOException {
        String schema = "{'type': 'object', 'required': ['id'], 'maxProperties': 11, 'dependencies': {'name': ['id']},"
                + " 'additionalProperties': false, 'properties': {"
                + " 'name': {'type': 'string', 'minLength': 2, 'maxLength': 4, 'pattern': '^[a-z]+$'},"
                + " 'n': {'type': 'number', 'minimum': 0.2, 'exclusiveMaximum': 10, 'multipleOf': 0.1},"
                + " 'list': {'type': 'array', 'items': {'type': 'integer'}, 'minItems': 1, 'contains': {'const': 1}, 'uniqueItems': true},"
                + " 'kind': {'enum': ['a', 'b']}, 'fixed': {'const': true},"
                + " 'any': {'anyOf': [{'type': 'string'}, {'type': 'integer'}]},"
                + " 'one': {'oneOf': [{'minimum': 0}, {'maximum': 10}]},"
                + " 'all': {'allOf': [{'minimum': 0}, {'maximum': 10}]}, 'neg': {'not': {'type': 'null'}},"
                + " 'cond': {'if': {'type': 'string'}, 'then': {'minLength': 3}, 'else': {'minimum': 5}}}}";

        // A value that meets every keyword gives no violations. For example, 'one': 20 meets
        // minimum 0 but not maximum 10, so exactly one branch of oneOf passes, and 'cond': 'abcd'
        // is a string, so only minLength 3 from "then" applies.
        assertEquals(Collections.emptyList(), rules(schema, "{'id': 1, 'name': 'abc', 'n': 0.3, 'list': [1, 2], 'kind': 'a',"
                + " 'fixed': true, 'any': 'x', 'one': 20, 'all': 5, 'neg': 1, 'cond': 'abcd'}"));

        // The value has 12 properties against maxProperties 11, and it has name without id, so
        // those two violations sit at the root with an empty property. 'n': 10.05 reaches
        // exclusiveMaximum 10 and is no multiple of 0.1. 2.5 is no integer, so the violation is at
        // /list/1, and the list has no 1 and a repeated 2. 'one': 5 meets both branches. 'all': 11
        // reports MAXIMUM rather than ALL_OF.
        assertEquals(Arrays.asList("MAX_PROPERTIES ", "DEPENDENCY ", "PATTERN /name", "MIN_LENGTH /name",
                "EXCLUSIVE_MAXIMUM /n", "MULTIPLE_OF /n", "TYPE /list/1", "CONTAINS /list", "UNIQUE_ITEMS /list", "ENUM /kind", "CONST /fixed",
                "ANY_OF /any", "ONE_OF /one", "MAXIMUM /all", "NOT /neg", "MIN_LENGTH /cond", "MINIMUM /cond2",
                "REQUIRED /id", "ADDITIONAL_PROPERTIES /extra"),
                rules(schema.replace("'cond':", "'cond2': {'$ref': '#/properties/cond'}, 'cond':"),
                        "{'name': 'A', 'n': 10.05, 'list': [2, 2.5, 2], 'kind': 'c', 'fixed': false, 'any': true,"
                        + " 'one': 5, 'all': 11, 'neg': null, 'cond': 'ab', 'cond2': 1, 'extra': 1}"));
    }

    @Test
    void callbackSeesRequiredPathsAndViolations() throws IOException {
        JsonNode schema = json("{'required': ['a'], 'properties': {'a': {'type': 'string'}, 'b': {}}}");
        final List<String> events = new ArrayList<>();

        new Validator().validate(new ValidatorCallback() {
            @Override
            public void onPathPushed(List<String> path, int flags) {
                events.add(path + " " + (flags & FLAG_REQUIRED));
            }

            @Override
            public void onViolation(SchemaViolation violation) {
                events.add(violation.getRule() + " " + violation.getProperty());
            }
        }, new SchemaReference(schema, JsonPointer.empty(), schema), json("{'a': 1, 'b': 2}"));

        // The root is pushed with flags 0. 'a' is pushed once with FLAG_REQUIRED (value 1) and
        // once without, before its TYPE violation. 'b' is pushed twice, both without the flag.
        assertEquals(Arrays.asList("[] 0", "[a] 1", "[a] 0", "TYPE /a", "[b] 0", "[b] 0"), events);
    }

    @Test
    void draft4ReadsBooleanExclusiveBoundsAndStrictIntegers() throws IOException {
        String schema = "{'$schema': 'http://json-schema.org/draft-04/schema#', 'maximum': 5, 'exclusiveMaximum': true}";
        // In draft 4, maximum 5 with exclusiveMaximum true becomes an exclusive bound of 5, so 5
        // fails and 4.9 passes.
        assertEquals(Collections.singletonList("EXCLUSIVE_MAXIMUM "), rules(schema, "5"));
        assertEquals(Collections.emptyList(), rules(schema, "4.9"));

        Validator draft4 = new Validator();
        draft4.setDefaultSchemaVersion(JsonSchema.DRAFT_4);
        // Under draft 4 a zero fraction does not make an integer, so 1.0 fails "integer"; under
        // the default draft it passes.
        assertEquals(1, validate(draft4, "{'type': 'integer'}", "1.0").size());
        assertEquals(Collections.emptyList(), rules("{'type': 'integer'}", "1.0"));
    }

    @Test
    void schemaErrorsAndAlwaysFailingSchemas() throws IOException {
        // draft-05 is none of drafts 4, 6 or 7.
        assertProblem(SchemaProblem.UNSUPPORTED_SCHEMA_VERSION, "{'$schema': 'http://json-schema.org/draft-05/schema#'}");
        // 'x' cannot map to the Integer minLength.
        assertProblem(SchemaProblem.TYPE_ERROR, "{'minLength': 'x'}");
        // 'color' is no Format value, so the mapping error targets Format and is reported as
        // UNSUPPORTED_FORMAT.
        assertProblem(SchemaProblem.UNSUPPORTED_FORMAT, "{'format': 'color'}");
        // A schema whose $ref names itself is reported as IMMEDIATE_RECURSION.
        assertProblem(SchemaProblem.IMMEDIATE_RECURSION, "{'$ref': '#'}");

        assertEquals(Collections.singletonList("BOOLEAN_SCHEMA /a"), rules("{'properties': {'a': false}}", "{'a': 1}"));
        // A dangling ref reached during validation is reported as a REF violation rather than
        // thrown.
        assertEquals(Collections.singletonList("REF "), rules("{'$ref': '#/definitions/none'}", "1"));
    }

    private static void assertProblem(SchemaProblem problem, String schema) {
        SchemaException e = assertThrows(SchemaException.class, () -> validate(new Validator(), schema, "'x'"));
        assertEquals(problem, e.getProblem());
    }

    @Test
    void formatsAndContentEncoding() throws IOException {
        String dateTime = "{'format': 'date-time'}";
        // 2020 is a leap year, and a one-digit fraction is allowed.
        assertEquals(Collections.emptyList(), rules(dateTime, "'2020-02-29T10:00:00.5+01:00'"));
        // 2019 has no 29 February, and the strict resolver rejects it.
        assertEquals(Collections.singletonList("FORMAT "), rules(dateTime, "'2019-02-29T10:00:00Z'"));

        String ipv6 = "{'format': 'ipv6'}";
        assertEquals(Collections.emptyList(), rules(ipv6, "'fe80::1:2'"));
        // Only one "::" may stand for the omitted groups, so a second "::" fails every branch of
        // the pattern.
        assertEquals(Collections.singletonList("FORMAT "), rules(ipv6, "'fe80::1::2'"));

        // The space and "!" are not base64, so decoding fails and CONTENT_ENCODING is reported.
        assertEquals(Collections.singletonList("CONTENT_ENCODING "), rules("{'contentEncoding': 'base64'}", "'not base64!'"));
    }

    @Test
    void additionalPropertiesFalseHoldsAfterAPatternMatch() throws IOException {
        String schema = "{'patternProperties': {'^x': {}}, 'additionalProperties': false}";
        // 'x1' matches ^x and 'bad' matches no pattern, so only 'bad' is reported.
        assertEquals(Collections.singletonList("ADDITIONAL_PROPERTIES /bad"), rules(schema, "{'x1': 1, 'bad': 2}"));
        // The same value with its properties swapped must give the same result.
        assertEquals(Collections.singletonList("ADDITIONAL_PROPERTIES /bad"), rules(schema, "{'bad': 2, 'x1': 1}"));
    }
}
