package io.zerocopy.json.schema.document;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;

/**
 * A schema node together with the document that holds it and its pointer in that document.
 */
public class SchemaReference
{
	/**
	 * The root node of the document holding the schema.
	 */
	private final JsonNode root;

	/**
	 * The pointer to the schema, relative to the root.
	 */
	private final JsonPointer schemaPointer;

	/**
	 * The schema node.
	 */
	private final JsonNode schema;

	/**
	 * Instantiates a new schema reference.
	 *
	 * @param root the root node of the document holding the schema.
	 * @param schemaPointer the pointer to the schema, relative to the root.
	 * @param schema the schema node.
	 */
	public SchemaReference(JsonNode root, JsonPointer schemaPointer, JsonNode schema)
	{
		this.root = root;
		this.schemaPointer = schemaPointer;
		this.schema = schema;
	}

	/**
	 * The root node of the document holding the schema.
	 *
	 * @return the root node.
	 */
	public JsonNode getRoot()
	{
		return root;
	}

	/**
	 * The pointer to the schema, relative to the root.
	 *
	 * @return the schema pointer.
	 */
	public JsonPointer getSchemaPointer()
	{
		return schemaPointer;
	}

	/**
	 * The schema node.
	 *
	 * @return the schema node.
	 */
	public JsonNode getSchema()
	{
		return schema;
	}
}
