/*
 * Tests that SchemaUtils.findAllRefsInSchema collects every $ref reachable from a schema and
 * rejects one whose target is missing. It also tests how JsonPointerUtils builds and resolves
 * pointers with escaped segments.
 */
package io.zerocopy.json.schema;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;

import io.zerocopy.json.schema.pointer.JsonPointerUtils;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static io.zerocopy.json.schema.SchemaResolutionContextTest.json;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SchemaUtilsTest
{
	@Test
	void findsAllRefsAndRejectsADanglingOne() throws IOException
	{
		JsonNode schema = json("{'properties': {'a': {'$ref': '#/definitions/a'}},"
				+ " 'definitions': {'a': {'items': {'$ref': '#/definitions/b'}}, 'b': {}}}");
		Set<String> refs = new HashSet<>();

		SchemaUtils.findAllRefsInSchema(schema, schema, refs);

		// The set holds each distinct ref string; "#/definitions/b" appears only inside the
		// definitions, nested under items.
		assertEquals(new HashSet<>(Arrays.asList("#/definitions/a", "#/definitions/b")), refs);

		JsonNode dangling = json("{'items': {'$ref': '#/definitions/none'}}");
		// A ref whose pointer names nothing makes the search throw INVALID_REF rather than skip
		// it.
		SchemaException e = assertThrows(SchemaException.class, () -> SchemaUtils.findAllRefsInSchema(dangling, dangling, new HashSet<String>()));
		assertEquals(SchemaProblem.INVALID_REF, e.getProblem());
	}

	@Test
	void pointerEscapesTildeAndSlash() throws IOException
	{
		JsonNode node = json("{'a/b': [{'c~d': 1}]}");

		String pointer = JsonPointerUtils.implode(Arrays.asList("a/b", "0", "c~d"));

		// "~" is escaped before "/", so "c~d" gives "c~0d" and "a/b" gives "a~1b"; in the other
		// order, "/" would first become "~1" and then turn into "~01".
		assertEquals("/a~1b/0/c~0d", pointer);
		// Cross-checks the result against Jackson's own pointer resolution, expecting the very
		// same node.
		assertSame(node.at(JsonPointer.compile(pointer)), JsonPointerUtils.resolvePointer(node, pointer));
		assertEquals(1, JsonPointerUtils.resolvePointer(node, pointer).intValue());
		assertSame(node, JsonPointerUtils.resolvePointer(node, ""));
		// Index 1 is past the end of the one-element array, so the result is null.
		assertNull(JsonPointerUtils.resolvePointer(node, "/a~1b/1"));
		// A non-empty pointer without a leading "/" is rejected as null.
		assertNull(JsonPointerUtils.resolvePointer(node, "a~1b"));
	}
}
