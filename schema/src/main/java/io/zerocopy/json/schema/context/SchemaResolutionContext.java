package io.zerocopy.json.schema.context;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.zerocopy.json.schema.JsonSchema;
import io.zerocopy.json.schema.JsonSchemaDeserializer;
import io.zerocopy.json.schema.JsonSchemaV7;
import io.zerocopy.json.schema.SchemaException;
import io.zerocopy.json.schema.SchemaProblem;
import io.zerocopy.json.schema.SchemaUtils;
import io.zerocopy.json.schema.document.SchemaReference;
import io.zerocopy.json.schema.loader.DocumentLoader;
import io.zerocopy.json.schema.pointer.JsonPointerUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks and manages information about schema node resolution. Instances of this class should not be used by more than one thread at one time.
 */
public class SchemaResolutionContext
{
	/**
	 * The default schema version.
	 */
	private URI defaultSchemaVersion = JsonSchema.LATEST;

	/**
	 * The document loader.
	 */
	private DocumentLoader documentLoader;

	/**
	 * Instantiates a new schema resolution context.
	 */
	public SchemaResolutionContext()
	{
	}

	/**
	 * This class's sub contexts.
	 */
	private LinkedList<SchemaResolutionSubContext> subContexts = new LinkedList<>();

	/**
	 * The cache used by loadRemoteSchema.
	 */
	private final Map<String, SchemaReference> schemaCache = new ConcurrentHashMap<>();

	/**
	 * The JSON object mapper used.
	 */
	private final ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * The default schema version is used when schemas missing a $schema property are parsed.
	 *
	 * @return the default schema version.
	 */
	public URI getDefaultSchemaVersion()
	{
		return defaultSchemaVersion;
	}

	/**
	 * The default schema version is used when schemas missing a $schema property are parsed.
	 *
	 * @param defaultSchemaVersion the default schema version.
	 */
	public void setDefaultSchemaVersion(URI defaultSchemaVersion)
	{
		this.defaultSchemaVersion = defaultSchemaVersion;
	}

	/**
	 * A document loader which will be used to fetch documents when {@link #resolveSchema(JsonNode, JsonNode, String, List, boolean)} needs to parse external documents.
	 * <p>
	 * If null, Loading external documents will fail.
	 *
	 * @return the document loader.
	 */
	public DocumentLoader getDocumentLoader()
	{
		return documentLoader;
	}

	/**
	 * A document loader which will be used to fetch documents when {@link #resolveSchema(JsonNode, JsonNode, String, List, boolean)} needs to parse external documents.
	 * <p>
	 * If null, Loading external documents will fail.
	 *
	 * @param documentLoader the document loader.
	 */
	public void setDocumentLoader(DocumentLoader documentLoader)
	{
		this.documentLoader = documentLoader;
	}

	/**
	 * The JSON object mapper used.
	 *
	 * @return the JSON object mapper used.
	 */
	public ObjectMapper getObjectMapper()
	{
		return objectMapper;
	}

	/**
	 * Pushes a schema document node onto the context stack.
	 *
	 * @param rootNode the schema's root node.
	 * @param nodePath the path of the node in the schema's hierarchy.
	 * @param node the actual node contents.
	 * @param requireSchema if true, the node is always mapped to a schema object.
	 * @return any schema object that was parsed for the node, or null if none was.
	 */
	public JsonSchemaV7 pushSchemaNode(JsonNode rootNode, String nodePath, JsonNode node, boolean requireSchema)
	{
		JsonSchemaV7 schema;
		SchemaResolutionSubContext subContext;
		SchemaResolutionNode resolutionNode;
		String id;
		URI schemaVersion;

		// A node is mapped only if the deserializer accepts it, or if requireSchema forces
		// mapping. An unmapped node is still pushed with a null id and version, so every push has
		// a matching pop.
		schema = (!requireSchema && !JsonSchemaDeserializer.canDeserialize(node)) ? null : mapSchema(node);

		id = null;
		schemaVersion = null;

		if(schema != null)
		{
			id = schema.id;
			schemaVersion = schema.schema;
		}

		boolean isSchemaRoot = (id != null && URI.create(id).getRawAuthority() != null);

		// The first push always opens a sub context, so getLast never fails after a push.
		if(isSchemaRoot || subContexts.isEmpty())
		{
			subContext = new SchemaResolutionSubContext();
			subContexts.addLast(subContext);
		}
		else
			subContext = subContexts.getLast();

		resolutionNode = new SchemaResolutionNode();
		resolutionNode.rootNode = rootNode;
		resolutionNode.path = JsonPointer.compile(nodePath);
		resolutionNode.node = node;
		resolutionNode.id = id;
		resolutionNode.schemaVersion = schemaVersion;

		// Nodes are kept in push order, and createId resolves their ids in that order, outermost
		// first.
		subContext.nodes.addLast(resolutionNode);

		return schema;
	}

	/**
	 * Pushes a schema document node onto the context stack.
	 *
	 * @param rootNode the schema's root node.
	 * @param nodePath the path of the node in the schema's hierarchy.
	 * @param node the actual node contents.
	 * @param requireSchema if true, the node is always mapped to a schema object.
	 * @return any schema object that was parsed for the node, or null if none was.
	 */
	public JsonSchemaV7 pushSchemaNode(JsonNode rootNode, List<String> nodePath, JsonNode node, boolean requireSchema)
	{
		StringBuilder pointer = new StringBuilder();

		JsonPointerUtils.implode(pointer, nodePath);

		return pushSchemaNode(rootNode, pointer.toString(), node, requireSchema);
	}

	/**
	 * Pushes a schema document node onto the context stack.
	 *
	 * @param rootNode the schema's root node.
	 * @param jsonPointer a JSON pointer to the node, relative to the root.
	 * @param node the actual node contents.
	 * @param requireSchema if true, the node is always mapped to a schema object.
	 * @return any schema object that was parsed for the node, or null if none was.
	 */
	public JsonSchemaV7 pushSchemaNode(JsonNode rootNode, JsonPointer jsonPointer, JsonNode node, boolean requireSchema)
	{
		return pushSchemaNode(rootNode, jsonPointer.toString(), node, requireSchema);
	}

	/**
	 * Pushes a schema document node onto the context stack.
	 *
	 * @param schemaReference the schema reference to push.
	 * @param requireSchema if true, the node is always mapped to a schema object.
	 * @return any schema object that was parsed for the node, or null if none was.
	 */
	public JsonSchemaV7 pushSchemaNode(SchemaReference schemaReference, boolean requireSchema)
	{
		return pushSchemaNode(schemaReference.getRoot(), schemaReference.getSchemaPointer(), schemaReference.getSchema(), requireSchema);
	}

	/**
	 * Pops a schema document node off the context stack.
	 * <p>
	 * If the node being popped is not the most recent node pushed via {@link #pushSchemaNode(JsonNode, String, JsonNode, boolean)}, this method throws {@link IllegalStateException}.
	 *
	 * @param rootNode the root node previously given to {@link #pushSchemaNode(JsonNode, String, JsonNode, boolean)}.
	 * @param nodePath the path of the node in the rootNode's hierarchy.
	 * @param node the contents of the node available in the path.
	 */
	public void popSchemaNode(JsonNode rootNode, String nodePath, JsonNode node)
	{
		SchemaResolutionSubContext subContext;
		SchemaResolutionNode resolutionNode;

		// Throws NoSuchElementException if nothing was pushed. Only node is checked; rootNode and
		// nodePath are ignored.
		subContext = subContexts.getLast();
		resolutionNode = subContext.nodes.getLast();

		// This compares references, not equals, so two equal subtrees at different places are
		// different entries.
		if(resolutionNode.node == node)
		{
			subContext.nodes.removeLast();

			// Removing an emptied sub context brings back the enclosing base id for the next
			// getUpperId call.
			if(subContext.nodes.isEmpty())
				subContexts.removeLast();
		}
		else
			throw new IllegalStateException();
	}

	/**
	 * Pops a schema document node off the context stack.
	 * <p>
	 * If the node being popped is not the most recent node pushed via {@link #pushSchemaNode(JsonNode, String, JsonNode, boolean)}, this method throws {@link IllegalStateException}.
	 *
	 * @param rootNode the root node previously given to {@link #pushSchemaNode(JsonNode, String, JsonNode, boolean)}.
	 * @param nodePath the path of the node in the rootNode's hierarchy.
	 * @param node the contents of the node available in the path.
	 */
	public void popSchemaNode(JsonNode rootNode, List<String> nodePath, JsonNode node)
	{
		StringBuilder pointer = new StringBuilder();

		JsonPointerUtils.implode(pointer, nodePath);

		popSchemaNode(rootNode, pointer.toString(), node);
	}

	/**
	 * Pops a schema document node off the context stack.
	 * <p>
	 * If the node being popped is not the most recent node pushed via {@link #pushSchemaNode(JsonNode, String, JsonNode, boolean)}, this method throws {@link IllegalStateException}.
	 *
	 * @param rootNode the root node previously given to {@link #pushSchemaNode(JsonNode, String, JsonNode, boolean)}.
	 * @param jsonPointer a JSON pointer to the node, relative to the root.
	 * @param node the contents of the node available in the path.
	 */
	public void popSchemaNode(JsonNode rootNode, JsonPointer jsonPointer, JsonNode node)
	{
		popSchemaNode(rootNode, jsonPointer.toString(), node);
	}

	/**
	 * Pops a schema document node off the context stack.
	 * <p>
	 * If the node being popped is not the most recent node pushed via {@link #pushSchemaNode(JsonNode, String, JsonNode, boolean)}, this method throws {@link IllegalStateException}.
	 *
	 * @param schemaReference the schema reference to pop.
	 */
	public void popSchemaNode(SchemaReference schemaReference)
	{
		popSchemaNode(schemaReference.getRoot(), schemaReference.getSchemaPointer(), schemaReference.getSchema());
	}

	/**
	 * Pushes a schema document node onto the context stack.
	 *
	 * @param schemaReference the schema reference to push.
	 * @return any schema object that was parsed for the node, or null if none was.
	 */
	public JsonSchemaV7 pushSchemaReference(SchemaReference schemaReference)
	{
		return pushSchemaNode(schemaReference, true);
	}

	/**
	 * Pops a schema document node off the context stack.
	 * <p>
	 * If the node being popped is not the most recent node pushed via {@link #pushSchemaNode(JsonNode, String, JsonNode, boolean)}, this method throws {@link IllegalStateException}.
	 *
	 * @param schemaReference the schema reference to pop.
	 */
	public void popSchemaReference(SchemaReference schemaReference)
	{
		popSchemaNode(schemaReference);
	}

	/**
	 * Returns the resolved ID from the JSON schema, containing only mappings up to the head of the currently scoped schema.
	 *
	 * @return the current URI prefix, or null.
	 */
	public URI getUpperId()
	{
		// Only the innermost sub context counts. Ids from outside the last authority-bearing $id
		// are not combined.
		if(!subContexts.isEmpty())
			return subContexts.getLast().getUpperId();
		else
			return null;
	}

	/**
	 * Returns the resolved ID from the JSON schema, containing all mappings up to the current node, or null if not found.
	 *
	 * @return the current URI prefix, or null.
	 */
	public URI getFullId()
	{
		if(!subContexts.isEmpty())
			return subContexts.getLast().getFullId();
		else
			return null;
	}

	/**
	 * Clears the resolution context of any references.
	 */
	public void clear()
	{
		// This also resets the base id to null. The remote schema cache and the settings are kept.
		subContexts.clear();
	}

	/**
	 * Maps the specified node to a schema object.
	 *
	 * @param node the node.
	 * @return the schema object mapped.
	 */
	public JsonSchemaV7 mapSchema(JsonNode node)
	{
		return JsonSchemaDeserializer.mapSchema(getDefaultSchemaVersion(), node);
	}

	/**
	 * Creates a new resolution context, given this resolution context as a template.
	 *
	 * @return the new resolution context.
	 */
	private SchemaResolutionContext createResolutionContext()
	{
		// Only the default version is copied. The loader and the cache are not, and the stack
		// starts empty, so a scan does not mix with this context's state.
		SchemaResolutionContext context = new SchemaResolutionContext();

		context.setDefaultSchemaVersion(getDefaultSchemaVersion());

		return context;
	}

	/**
	 * Resolves the schema based on the specified $ref that is in the context of the given schema.
	 *
	 * @param rootNode the root schema node.
	 * @param schemaNode the current schema node being resolved.
	 * @param ref the reference, as a string path.
	 * @param refPathOut receives the path which the resolved node was located at from some parent schema's root, if available.
	 * @param noRecurse if true, a local ref to a node already on the current context stack causes an exception.
	 * @return the schema being referenced, or null.
	 * @throws IOException if the document loader failed to fetch a required document from a remote host.
	 */
	public SchemaReference resolveSchema(JsonNode rootNode, JsonNode schemaNode, String ref, List<String> refPathOut, boolean noRecurse) throws IOException
	{
		SchemaReference referencedSchema = null;
		URI schemaLocation;
		URI childUri;
		// The base includes every id pushed so far in the innermost sub context, not only the one
		// that opened it.
		URI baseUri = getUpperId();

		try
		{
			childUri = URI.create(ref);

			if(ref.startsWith("#"))
				schemaLocation = childUri;
			else if(baseUri != null)
				schemaLocation = baseUri.resolve(childUri).normalize();
			else
				schemaLocation = childUri;
		}
		catch(IllegalArgumentException e)
		{
			// Malformed ref text is reported as INVALID_REF, so callers see one problem type.
			throw new SchemaException(SchemaProblem.INVALID_REF, "invalid ref", e);
		}

		// Every location with an authority goes through loadRemoteSchema, even one naming the
		// current document by its $id. The local scan and the cache there cover that case.
		if(schemaLocation.getAuthority() != null)
		{
			referencedSchema = loadRemoteSchema(rootNode, schemaLocation);
		}
		else
		{
			if(noRecurse)
			{
				// This checks only the innermost sub context and compares rootNode by identity.
				if(!subContexts.isEmpty())
				{
					JsonPointer jsonPointer = JsonPointer.compile(schemaLocation.getRawFragment());

					for(SchemaResolutionNode node : subContexts.getLast().nodes)
					{
						if(node.rootNode == rootNode && node.path.equals(jsonPointer))
							throw new SchemaException(SchemaProblem.RECURSION, "recurring ref: " + ref);
					}
				}
			}

			// '#' is added back so resolveRelativeRefPath resolves from rootNode, not from
			// schemaNode.
			referencedSchema = SchemaUtils.resolveRelativeRefPath(refPathOut, rootNode, schemaNode, "#" + schemaLocation.getRawFragment());
		}

		return referencedSchema;
	}

	/**
	 * Loads a remote schema.
	 *
	 * @param rootNode the root schema containing the reference.
	 * @param schemaLocation the resolved (full/absolute) schema location URI to load.
	 * @return the referenced schema reference.
	 * @throws IOException on failure to load the schema, or there was no such schema.
	 */
	public SchemaReference loadRemoteSchema(JsonNode rootNode, URI schemaLocation) throws IOException
	{
		JsonNode referencedRootNode = null;
		JsonPointer referencedSchemaPointer = null;
		JsonNode referencedNode = null;
		String cacheKey = schemaLocation.normalize().toASCIIString();
		SchemaReference result = schemaCache.get(cacheKey);

		if(result == null)
		{
			final SchemaResolutionContext resolutionContext = createResolutionContext();
			final List<String> foundSchemaPath = new ArrayList<>();
			final AtomicReference<JsonNode> foundSchema = new AtomicReference<>();

			// the node might already be present in the root schema, let's look
			SchemaUtils.visitAllNodes(rootNode, new SchemaUtils.NodeVisitor()
			{
				@Override
				public void push(LinkedList<String> path, JsonNode node)
				{
					// requireSchema is false, so nodes the deserializer rejects are still pushed.
					// This keeps push and pop balanced, but those nodes carry no id.
					resolutionContext.pushSchemaNode(rootNode, path, node, false);
					// getFullId is null unless this node has its own $id, so a match means this
					// node declares the id, not an ancestor.
					URI fullId = resolutionContext.getFullId();
					if(fullId != null && fullId.toASCIIString().equals(cacheKey))
					{
						// The first match wins. A second, different node with the same resolved id
						// stops the scan with DUPLICATE_ID. The same node seen again is ignored.
						if(!foundSchema.compareAndSet(null, node))
						{
							if(foundSchema.get() != node)
								throw new SchemaException(SchemaProblem.DUPLICATE_ID, "multiple nodes with id: " + cacheKey);
						}
						else
						{
							// The walk changes path after this callback returns, so its segments
							// are copied now.
							foundSchemaPath.addAll(path);
						}
					}
				}

				@Override
				public void pop(LinkedList<String> path, JsonNode node)
				{
					resolutionContext.popSchemaNode(rootNode, path, node);
				}
			});

			referencedNode = foundSchema.get();
			if(referencedNode != null)
			{
				referencedRootNode = rootNode;
				// The pointer is relative to rootNode, built from the copied segments.
				referencedSchemaPointer = JsonPointer.compile(JsonPointerUtils.implode(foundSchemaPath));
			}

			if(referencedNode == null)
			{
				// A missing loader is reported as IOException, and only when the id was not found
				// in rootNode.
				if(getDocumentLoader() == null)
					throw new IOException("Failed to load schema, no schema loader installed: " + schemaLocation);

				URL schemaUrl = schemaLocation.toURL();
				// URL.getRef returns the fragment without '#' and still percent-encoded, so it is
				// decoded before being compiled as a pointer, with '+' kept a plus.
				String ref = schemaUrl.getRef();

				try(InputStream inputStream = getDocumentLoader().openURL(schemaUrl))
				{
					referencedRootNode = resolutionContext.getObjectMapper().readTree(inputStream);

					if(referencedRootNode != null && !referencedRootNode.isMissingNode())
					{
						if(ref != null)
						{
							referencedSchemaPointer = JsonPointer.compile(URLDecoder.decode(ref.replace("+", "%2B"), "UTF-8"));
							referencedNode = referencedRootNode.at(referencedSchemaPointer);

							if(referencedNode.isMissingNode())
								throw new IOException("Failed to resolve ref: " + ref);
						}
						else
						{
							// With no fragment, the whole fetched document is the schema.
							referencedSchemaPointer = JsonPointer.compile("");
							referencedNode = referencedRootNode;
						}
					}
				}
				catch(Exception e)
				{
					// Every failure inside, including a JSON parse error or a bad pointer, is
					// wrapped as IOException with the location.
					throw new IOException("Failed to load schema: " + schemaLocation, e);
				}
			}

			if(referencedNode == null)
				throw new IOException("No such schema: " + schemaLocation);

			result = new SchemaReference(referencedRootNode, referencedSchemaPointer, referencedNode);
			// Only successful loads are cached, so a failed location is tried again on the next
			// call.
			schemaCache.put(cacheKey, result);
		}

		return result;
	}
}
