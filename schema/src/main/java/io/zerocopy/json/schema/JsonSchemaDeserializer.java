package io.zerocopy.json.schema;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.exc.InvalidFormatException;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;
import java.util.Arrays;

/**
 * Maps schema nodes of drafts 4, 6 and 7 to {@link JsonSchemaV7} objects.
 */
public class JsonSchemaDeserializer
{
	/**
	 * Maps a schema node. An object node is read under its own $schema, else under the given version.
	 *
	 * @param defaultSchemaVersion the version of a node without $schema.
	 * @param node a boolean or object schema node.
	 * @return the schema.
	 * @throws SchemaException on an unsupported version or format, or a node that is no schema.
	 */
	public static JsonSchemaV7 mapSchema(URI defaultSchemaVersion, JsonNode node)
	{
		JsonSchemaV7 schema;

		if(node.isBoolean())
		{
			schema = new JsonSchemaV7();
			schema.booleanValidity = node.booleanValue();
			return schema;
		}

		if(!node.isObject())
			throw new SchemaException(SchemaProblem.TYPE_ERROR, "a schema must be an object or a boolean, got " + node.getNodeType());

		URI version = node.has("$schema") ? URI.create(node.get("$schema").asText()) : defaultSchemaVersion;
		boolean draft4 = JsonSchema.DRAFT_4.equals(version);

		if(!draft4 && !JsonSchema.DRAFT_6.equals(version) && !JsonSchema.DRAFT_7.equals(version))
			throw new SchemaException(SchemaProblem.UNSUPPORTED_SCHEMA_VERSION, "unsupported schema version: " + version);

		ObjectNode mapped = (ObjectNode) node;

		// Draft 4's exclusive bounds are booleans, applied to minimum and maximum below.
		if(draft4)
		{
			mapped = mapped.objectNode().setAll(mapped);
			mapped.remove(Arrays.asList("exclusiveMinimum", "exclusiveMaximum"));
		}

		try
		{
			schema = SchemaUtils.OBJECT_MAPPER.treeToValue(mapped, JsonSchemaV7.class);
		}
		catch(JsonProcessingException e)
		{
			boolean unknownFormat = e instanceof InvalidFormatException && ((InvalidFormatException) e).getTargetType() == JsonSchemaV7.Format.class;

			throw new SchemaException(unknownFormat ? SchemaProblem.UNSUPPORTED_FORMAT : SchemaProblem.TYPE_ERROR, e.getOriginalMessage(), e);
		}

		if(draft4)
		{
			schema.id = node.path("id").textValue();

			if(node.path("exclusiveMinimum").booleanValue())
			{
				schema.exclusiveMinimum = schema.minimum;
				schema.minimum = null;
			}

			if(node.path("exclusiveMaximum").booleanValue())
			{
				schema.exclusiveMaximum = schema.maximum;
				schema.maximum = null;
			}
		}
		else
			schema.numberWithZeroFractionAsInteger = true;

		return schema;
	}

	/**
	 * Tells whether a node is a schema that {@link #mapSchema(URI, JsonNode)} accepts, under its own
	 * $schema, else the latest draft. It never throws.
	 *
	 * @param node the node.
	 * @return true for a boolean node and a mappable object node.
	 */
	public static boolean canDeserialize(JsonNode node)
	{
		if(node.isBoolean())
			return true;

		if(!node.isObject())
			return false;

		try
		{
			mapSchema(JsonSchema.LATEST, node);
			return true;
		}
		catch(SchemaException | IllegalArgumentException e)
		{
			return false;
		}
	}
}
