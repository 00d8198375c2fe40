/*
 * Holds the draft-4, draft-6 and draft-7 meta-schema URIs, with draft-7 as the latest. Jackson
 * binds the "$schema", "$id" and "$ref" keywords of a schema object to its fields.
 */
package io.zerocopy.json.schema;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URI;

@SuppressWarnings("WeakerAccess")
public class JsonSchema implements Cloneable
{
	public static final URI DRAFT_4 = URI.create("http://json-schema.org/draft-04/schema#");
	public static final URI DRAFT_6 = URI.create("http://json-schema.org/draft-06/schema#");
	public static final URI DRAFT_7 = URI.create("http://json-schema.org/draft-07/schema#");

	/**
	 * The latest JSON schema version.
	 */
	public static final URI LATEST = DRAFT_7;

	@JsonProperty(value = "$schema")
	public URI schema;

	@JsonProperty(value = "$id")
	public String id;

	@JsonProperty(value = "$ref")
	public String ref;

	/**
	 * Receives each keyword that has no matching field.
	 */
	@JsonAnySetter
	public ObjectNode nonSchemaProperties;

}
