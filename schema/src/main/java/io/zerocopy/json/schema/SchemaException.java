package io.zerocopy.json.schema;

/**
 * Unchecked exception thrown when a schema cannot be read, resolved or applied.
 */
public class SchemaException extends RuntimeException
{
	/**
	 * The problem that caused this exception.
	 */
	private final SchemaProblem problem;

	/**
	 * Instantiates a new schema exception.
	 *
	 * @param problem the problem that caused this exception.
	 * @param msg the exception message.
	 */
	public SchemaException(SchemaProblem problem, String msg)
	{
		super(msg);

		this.problem = problem;
	}

	/**
	 * Instantiates a new schema exception.
	 *
	 * @param problem the problem that caused this exception.
	 * @param msg the exception message.
	 * @param cause the underlying cause.
	 */
	public SchemaException(SchemaProblem problem, String msg, Throwable cause)
	{
		super(msg, cause);

		this.problem = problem;
	}

	/**
	 * The problem that caused this exception.
	 *
	 * @return the problem that caused this exception.
	 */
	public SchemaProblem getProblem()
	{
		return problem;
	}
}
