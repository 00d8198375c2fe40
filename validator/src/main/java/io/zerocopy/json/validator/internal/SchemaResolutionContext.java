package io.zerocopy.json.validator.internal;

import com.fasterxml.jackson.databind.JsonNode;

import io.zerocopy.json.schema.JsonSchema;
import io.zerocopy.json.schema.JsonSchemaDeserializer;
import io.zerocopy.json.schema.JsonSchemaV7;

import java.net.URI;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.Map;

/**
 * Stores the state of schema resolution. It ensures fast schema mapping and schema resolution based
 * on schema identifiers.
 */
public class SchemaResolutionContext {
    // you typically have one context that stores nested schema contexts
    public LinkedList<SchemaResolutionSubContext> subContexts = new LinkedList<>();
    /**
     * Keyed by node identity, not content, so equal but distinct nodes are mapped separately;
     * entries live until clear().
     */
    public final Map<JsonNode, JsonSchemaV7> mappingCache = new IdentityHashMap<>();
    public URI defaultSchemaVersion; // default to the latest draft

    public SchemaResolutionContext() {
        defaultSchemaVersion = JsonSchema.LATEST;
    }

    public JsonSchemaV7 pushSchemaNode(final JsonNode node, final boolean requireSchema) {
        // An unmappable node is still pushed, with null id, so every push can be matched by a pop.
        JsonSchemaV7 schema = (requireSchema || JsonSchemaDeserializer.canDeserialize(node)) ? mapSchema(node) : null;
        String id = null;
        URI schemaVersion = null;
        if (schema != null) {
            id = schema.id;
            schemaVersion = schema.schema;
        }

        boolean isSchemaRoot = id != null && URI.create(id).getRawAuthority() != null;
        // if schema is identified by an URI and thus can be referenced via JSON pointer then start a new context
        final SchemaResolutionSubContext subContext;

        // The first push always creates a sub context, so later getLast() calls have one.
        if (isSchemaRoot || subContexts.isEmpty()) {
            subContext = new SchemaResolutionSubContext();
            subContexts.addLast(subContext);
        } else {
            subContext = subContexts.getLast();
        }

        final SchemaResolutionNode schemaNode = new SchemaResolutionNode();
        schemaNode.node = node;
        schemaNode.id = id;
        schemaNode.schemaVersion = schemaVersion;
        subContext.nodes.addLast(schemaNode);
        return schema;
    }

    /**
     * Pops must mirror pushes: the node must be the same instance as the last pushed one, or
     * IllegalStateException is thrown.
     */
    public void popSchemaNode(final JsonNode node) {
        final SchemaResolutionSubContext subContext = subContexts.getLast();
        if (subContext.nodes.getLast().node == node) {
            subContext.nodes.removeLast();
        } else {
            throw new IllegalStateException();
        }
        // An emptied sub context is dropped so ids resolve against the enclosing one.
        if (subContext.nodes.isEmpty()) {
            subContexts.removeLast();
        }
    }

    /**
     * Returns the identifier resolved from all identified nodes of the innermost sub context.
     *
     * @return the resolved identifier, or null if there is none
     */
    public URI getUpperId() {
        if (!subContexts.isEmpty()) {
            return subContexts.getLast().getUpperId();
        }
        return null;
    }

    public URI getFullId() {
        if (!subContexts.isEmpty()) {
            return subContexts.getLast().getFullId();
        }
        return null;
    }

    public void clear() {
        subContexts.clear();
        mappingCache.clear();
    }

    private JsonSchemaV7 mapSchema(final JsonNode node) {
        JsonSchemaV7 schema = mappingCache.get(node);
        if (schema == null) {
            // Uses defaultSchemaVersion as of the first mapping; cached results ignore later
            // changes.
            schema = JsonSchemaDeserializer.mapSchema(defaultSchemaVersion, node);
            mappingCache.put(node, schema);
        }
        return schema;
    }
}
