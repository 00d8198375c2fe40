/*
 * Tests how SchemaResolutionContext resolves a $ref in four cases: a local pointer, a ref to
 * another document fetched through a DocumentLoader, a ref matched by $id inside the same
 * document, and failures for a missing loader and for a duplicated $id. Every case goes through
 * resolve, which pushes the root as the current schema node before resolving against it.
 */
package io.zerocopy.json.schema;

import com.fasterxml.jackson.databind.JsonNode;

import io.zerocopy.json.schema.context.SchemaResolutionContext;
import io.zerocopy.json.schema.document.SchemaReference;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class SchemaResolutionContextTest
{
	static JsonNode json(String text) throws IOException
	{
		// Swaps single quotes for double quotes so that JSON can be written inside Java strings;
		// SchemaUtilsTest reuses this through a static import.
		return SchemaUtils.OBJECT_MAPPER.readTree(text.replace('\'', '"'));
	}

	private static SchemaReference resolve(SchemaResolutionContext context, JsonNode root, String ref, List<String> refPath) throws IOException
	{
		// The root is pushed with an empty pointer before each resolution, so relative refs are
		// taken against the root and its $id.
		context.pushSchemaNode(root, "", root, true);

		return context.resolveSchema(root, root, ref, refPath, false);
	}

	@Test
	void resolvesLocalRefWithItsPath() throws IOException
	{
		JsonNode root = json("{'definitions': {'a': {'type': 'string'}}}");
		List<String> refPath = new ArrayList<>();

		SchemaReference reference = resolve(new SchemaResolutionContext(), root, "#/definitions/a", refPath);

		assertSame(root.at("/definitions/a"), reference.getSchema());
		// The ref path receives the unescaped segments that were walked, not the pointer text.
		assertEquals(Arrays.asList("definitions", "a"), refPath);
	}

	@Test
	void loadsRefToAnotherDocumentThroughTheLoader() throws IOException
	{
		JsonNode root = json("{'$id': 'http://example.com/root.json', '$ref': 'item.json#/definitions/x'}");
		final Map<String, String> documents = new HashMap<>();
		documents.put("/item.json", "{\"definitions\": {\"x\": {\"type\": \"string\"}}}");
		// An empty document is used to check the "No such schema" failure asserted below.
		documents.put("/empty.json", "");
		SchemaResolutionContext context = new SchemaResolutionContext();
		context.setDocumentLoader(url -> new ByteArrayInputStream(documents.get(url.getPath()).getBytes(StandardCharsets.UTF_8)));

		SchemaReference reference = resolve(context, root, "item.json#/definitions/x", new ArrayList<String>());

		// The returned reference carries the loaded document as its root, so later refs inside it
		// resolve against that document.
		assertNotSame(root, reference.getRoot());
		assertEquals(json("{'type': 'string'}"), reference.getSchema());

		IOException e = assertThrows(IOException.class, () -> resolve(context, root, "item.json#/definitions/nope", new ArrayList<String>()));
		// A pointer that names nothing in a loaded document surfaces as an IOException, with the
		// pointer message on its cause.
		assertEquals("Failed to resolve ref: /definitions/nope", e.getCause().getMessage());

		e = assertThrows(IOException.class, () -> resolve(context, root, "empty.json", new ArrayList<String>()));
		assertEquals("No such schema: http://example.com/empty.json", e.getMessage());
	}

	@Test
	void findsRefByIdInTheDocumentWithoutLoader() throws IOException
	{
		// The "properties" map holds a property named "type", which is no schema: the look-up goes on past it.
		JsonNode root = json("{'$id': 'http://example.com/root.json', 'properties': {'type': {'type': 'string'}},"
				+ " 'definitions': {'item': {'$id': 'item.json', 'type': 'integer'}}}");

		// No loader is set, so the ref can only succeed by matching the $id of a subschema in this
		// document.
		SchemaReference reference = resolve(new SchemaResolutionContext(), root, "item.json", new ArrayList<String>());

		assertSame(root.at("/definitions/item"), reference.getSchema());
		// The pointer locates the matched subschema within the document, not the ref text.
		assertEquals("/definitions/item", reference.getSchemaPointer().toString());
	}

	@Test
	void failsOnMissingLoaderAndDuplicateId() throws IOException
	{
		JsonNode root = json("{'$id': 'http://example.com/root.json'}");
		// An external ref with no loader and no matching $id fails with an IOException.
		assertThrows(IOException.class, () -> resolve(new SchemaResolutionContext(), root, "other.json", new ArrayList<String>()));

		JsonNode duplicated = json("{'$id': 'http://example.com/root.json',"
				+ " 'definitions': {'a': {'$id': 'item.json'}, 'b': {'$id': 'item.json', 'type': 'string'}}}");
		// Two subschemas that both declare "item.json" make the look-up ambiguous, which is
		// reported as DUPLICATE_ID.
		SchemaException e = assertThrows(SchemaException.class, () -> resolve(new SchemaResolutionContext(), duplicated, "item.json", new ArrayList<String>()));
		assertEquals(SchemaProblem.DUPLICATE_ID, e.getProblem());
	}
}
