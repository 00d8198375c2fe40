package io.zerocopy.json.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zerocopy.json.schema.document.SchemaReference;
import io.zerocopy.json.schema.pointer.JsonPointerUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Various utilities related to the building/parsing of JSON schemas.
 */
public class SchemaUtils
{
	/**
	 * The default JSON object mapper.
	 */
	public static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

	/**
	 * Runs once at class load, before the shared mapper is used, so serialized schemas leave out
	 * null fields such as an unset $id or $ref.
	 */
	static
	{
		OBJECT_MAPPER.setDefaultPropertyInclusion(JsonInclude.Include.NON_NULL);
	}

	/**
	 * A pattern comparator that compares patterns by comparing their string values.
	 */
	public static final Comparator<Pattern> PATTERN_COMPARATOR = new Comparator<Pattern>()
	{
		@Override
		public int compare(Pattern left, Pattern right)
		{
			// Orders by source text only, so two patterns with the same text but different flags
			// compare equal.
			return left.pattern().compareTo(right.pattern());
		}
	};

	/**
	 * An interface that allows callbacks when walking all nodes in a JSON document, see {@link #visitAllNodes(JsonNode, NodeVisitor)} for details.
	 */
	public interface NodeVisitor
	{
		/**
		 * Notification that JSON traversal has entered a node.
		 *
		 * @param path the path of the node traversed, where each element in this list is a property name corresponding to the current visited node. elements are pushed to the path then popped when a traversal enters and exits a node, respectively.
		 * @param node the node traversed, where the tree traversal stack only includes intermediate parent nodes of the same.
		 */
		void push(LinkedList<String> path, JsonNode node);

		/**
		 * Notification that JSON traversal has exited a node.
		 *
		 * @param path the path of the node traversed, where each element in this list is a property name corresponding to the current visited node. elements are pushed to the path then popped when a traversal enters and exits a node, respectively.
		 * @param node the node traversed, where the tree traversal stack only includes intermediate parent nodes of the same.
		 */
		void pop(LinkedList<String> path, JsonNode node);
	}

	/**
	 * Resolves a relative reference using pointer resolution.
	 *
	 * @param root the root node containing schemas.
	 * @param context the context node in which the ref is contained.
	 * @param ref the reference.
	 * @return the node, or null.
	 */
	public static JsonNode resolveRelativeRef(JsonNode root, JsonNode context, String ref)
	{
		JsonNode result;

		try
		{
			// Decoding first lets '#/definitions/a%20b' match the key 'a b'. '+' is escaped first, so
			// URLDecoder keeps it a plus, not a space. UTF-8 is a required charset on every Java
			// platform, so this catch is not expected to run.
			ref = URLDecoder.decode(ref.replace("+", "%2B"), "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}

		// A leading '#' resolves the rest as a pointer from root. Anything else, including an
		// empty ref, is resolved against the context node.
		if(ref.length() > 0 && ref.charAt(0) == '#')
			result = JsonPointerUtils.resolvePointer(root, ref.substring(1));
		else
			result = JsonPointerUtils.resolvePointer(context, ref);

		return result;
	}

	/**
	 * Resolves the node a relative reference refers to, if possible, returning the complete path to the node if possible.
	 *
	 * @param path the path to the node being referenced, if possible. If the node could not be resolved this value may be populated only to an incomplete path or not at all.
	 * @param root the root node containing schemas.
	 * @param context the context node in which the ref is contained.
	 * @param ref the reference.
	 * @return the node the reference refers to or null if not resolvable. if this method returns null, path may not be populated correctly or not at all.
	 */
	public static SchemaReference resolveRelativeRefPath(List<String> path, JsonNode root, JsonNode context, String ref)
	{
		JsonNode schema;
		String schemaPointer;

		try
		{
			ref = URLDecoder.decode(ref.replace("+", "%2B"), "UTF-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new RuntimeException(e);
		}

		if(ref.length() > 0 && ref.charAt(0) == '#')
		{
			schemaPointer = ref.substring(1);
			schema = JsonPointerUtils.resolvePointerPath(path, root, schemaPointer);
		}
		else
		{
			schemaPointer = ref;
			schema = JsonPointerUtils.resolvePointerPath(path, context, schemaPointer);
			// The pointer is relative to context, so the reference is built on context.
			root = context;
		}

		// On failure this returns null rather than throwing, and path may be partly filled, so
		// callers must check the result before reading path.
		if(schema != null)
			return new SchemaReference(root, JsonPointer.compile(schemaPointer), schema);
		else
			return null;
	}

	/**
	 * Visits all possible JSON nodes starting from a search root.
	 * <pre>
	 * For example, if the specified tree looks like:
	 *   {
	 *      "foo" : {
	 *          "bar" :
	 *          [
	 *              { "baz" : { } },
	 *              { "some" : { } }
	 *          ]
	 *      }
	 *      "bat" : { }
	 *   }
	 *
	 * The callbacks will be given the following path list for the nodes given:
	 *
	 * []
	 * ["foo"]
	 * ["foo", "bar"]
	 * ["foo", "bar", "0"]
	 * ["foo", "bar", "0", "baz"]
	 * ["foo", "bar", "1"]
	 * ["foo", "bar", "1", "some"]
	 * ["bat"]
	 *
	 * Note that for arrays the path will contain a string representing the element's index, and JSON pointer encoding is not applied.
	 * </pre>
	 * @param root the root of the search.
	 * @param visitor the node visitor to use, see {@link NodeVisitor} for details.
	 */
	public static void visitAllNodes(JsonNode root, NodeVisitor visitor)
	{
		// The visitor gets this same mutable list on every call, so it must copy the list to keep
		// a path after the callback returns.
		LinkedList<String> path = new LinkedList<String>();

		visitAllNodes(path, root, visitor);
	}

	/**
	 * Depth-first walk that uses path as the prefix. Each child segment is added before recursing
	 * and removed afterwards, so path is back to its entry state when this returns.
	 */
	public static void visitAllNodes(LinkedList<String> path, JsonNode root, NodeVisitor visitor)
	{
		int index;
		JsonNode child;
		Iterator<Map.Entry<String, JsonNode>> fields;
		Iterator<JsonNode> elements;

		// push fires before any child is visited and pop after all of them, so a visitor can keep
		// a stack that mirrors the nesting.
		visitor.push(path, root);

		if(root.isObject())
		{
			fields = root.fields();
			while(fields.hasNext())
			{
				Map.Entry<String, JsonNode> entry = fields.next();
				child = entry.getValue();

				if(!child.isObject() && !child.isArray())
					continue;

				path.addLast(entry.getKey());
				visitAllNodes(path, child, visitor);
				path.removeLast();
			}
		}
		else if(root.isArray())
		{
			index = 0;
			for(elements = root.elements(); elements.hasNext();)
			{
				child = elements.next();

				if(!child.isObject() && !child.isArray())
					continue;

				// Array elements get their decimal index as the path segment, counting from 0.
				path.addLast(Integer.toString(index++));
				visitAllNodes(path, child, visitor);
				path.removeLast();
			}
		}

		visitor.pop(path, root);
	}

	/**
	 * Recursively finds all refs in the specified schema, validating their targets.
	 *
	 * @param root the root node containing schemas.
	 * @param schema the schema being inspected.
	 * @param refs a set where the refs found will be placed.
	 */
	public static void findAllRefsInSchema(final JsonNode root, final JsonNode schema, final Set<String> refs)
	{
		visitAllNodes(schema, new NodeVisitor()
		{
			@Override
			public void push(LinkedList<String> path, JsonNode node)
			{
				JsonNode ref;

				// Any node with a $ref key counts, at any depth below schema.
				if((ref = node.get("$ref")) != null)
				{
					// The set also marks visited refs. A ref already recorded is not resolved
					// again, so refs that loop back do not recurse forever.
					boolean newRef = refs.add(ref.asText());

					if(newRef)
					{
						// Refs without '#' resolve against the schema passed to this call, so refs
						// found while walking a referenced node resolve against that node.
						JsonNode referencedNode = resolveRelativeRef(root, schema, ref.asText());

						// An unresolvable target ends the whole search, and the ref stays in the
						// set after the exception.
						if(referencedNode == null)
							throw new SchemaException(SchemaProblem.INVALID_REF, ref.asText());

						findAllRefsInSchema(root, referencedNode, refs);
					}
				}
			}

			@Override
			public void pop(LinkedList<String> path, JsonNode node)
			{
			}
		});
	}
}
