package io.zerocopy.json.schema;

import io.zerocopy.json.schema.document.SchemaReference;

/**
 * Exception thrown when documents recurse and some parsing mode is found to be unable to process the same.
 */
public class SchemaRecursionException extends SchemaException
{
	/**
	 * The reference that recurses the document.
	 */
	private SchemaReference schemaReference;

	/**
	 * Instantiates a new schema recursion exception.
	 *
	 * @param msg the exception message.
	 * @param schemaReference the reference that recurses the document.
	 *
	 */
	public SchemaRecursionException(String msg, SchemaReference schemaReference)
	{
		// The problem is always RECURSION; this constructor never reports IMMEDIATE_RECURSION. The
		// reference is kept so a handler can report which ref closed the cycle.
		super(SchemaProblem.RECURSION, msg);

		this.schemaReference = schemaReference;
	}

	/**
	 * The reference that recurses the document.
	 *
	 * @return the reference that recurses the document.
	 */
	@SuppressWarnings("WeakerAccess")
	public SchemaReference getSchemaReference()
	{
		return schemaReference;
	}
}
