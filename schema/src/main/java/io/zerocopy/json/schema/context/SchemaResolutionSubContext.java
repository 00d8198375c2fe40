package io.zerocopy.json.schema.context;

import java.net.URI;
import java.util.LinkedList;

/**
 * A run of pushed nodes sharing one base. A new one starts at each node whose $id has an
 * authority.
 */
public class SchemaResolutionSubContext
{
	public LinkedList<SchemaResolutionNode> nodes = new LinkedList<>();

	/**
	 * Returns the resolved ID from the JSON schema, containing only mappings up to the head of the currently scoped schema.
	 *
	 * @return the current URI prefix, or null.
	 */
	@SuppressWarnings("WeakerAccess")
	public URI getUpperId()
	{
		return createId(nodes);
	}

	/**
	 * Returns the resolved ID from the JSON schema, containing all mappings up to the current node, or null if not found.
	 *
	 * @return the current URI prefix, or null.
	 */
	public URI getFullId()
	{
		// Null when the newest node has no $id of its own, even if an ancestor has one.
		if(!nodes.isEmpty() && nodes.getLast().id != null)
			return createId(nodes);
		else
			return null;
	}

	/**
	 * Creates the resolved ID from the JSON schema.
	 *
	 * @param nodes the nodes to create the id from.
	 * @return the current URI prefix, or null.
	 */
	@SuppressWarnings("Duplicates")
	private static URI createId(Iterable<SchemaResolutionNode> nodes)
	{
		URI id = null;

		for(SchemaResolutionNode node : nodes)
		{
			if(node.id != null)
			{
				if(id == null)
					id = URI.create(node.id);
				else
					id = id.resolve(node.id);
			}
		}

		return (id != null) ? id.normalize() : null;
	}

}
