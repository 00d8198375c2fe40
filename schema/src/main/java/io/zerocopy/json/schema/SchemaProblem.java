package io.zerocopy.json.schema;

/**
 * Types of problems associated with JSON schema resolution.
 */
public enum SchemaProblem
{
	/**
	 * A type error, this usually indicates a Java type mismatch from the schema document and the default schema definitions.
	 */
	TYPE_ERROR,

	/**
	 * An unsupported content encoding was given.
	 */
	UNSUPPORTED_ENCODING,

	/**
	 * An unsupported content media type was given.
	 */
	UNSUPPORTED_MEDIATYPE,

	/**
	 * An unsupported format was specified.
	 */
	UNSUPPORTED_FORMAT,

	/**
	 * An unsupported schema version was declared.
	 */
	UNSUPPORTED_SCHEMA_VERSION,

	/**
	 * A schema referenced itself from the same id and path, this is not supported.
	 */
	IMMEDIATE_RECURSION,

	/**
	 * A schema resulted in recursive resolution to the same location, this is not supported.
	 */
	RECURSION,

	/**
	 * A schema referenced an unresolvable/invalid reference.
	 */
	INVALID_REF,

	/**
	 * A document defined a duplicate identifier.
	 *
	 * A duplicate identifier is an identifier that has already been mapped to a different schema in the document being parsed.
	 */
	DUPLICATE_ID,

	/**
	 * The current schema will always fail validation.
	 */
	VALIDATION_ALWAYS_FAILS
}
