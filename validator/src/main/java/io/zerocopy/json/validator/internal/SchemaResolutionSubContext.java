/*
 * Keeps the ordered nodes pushed under one identified schema root and combines their identifiers
 * into a single URI.
 */
package io.zerocopy.json.validator.internal;

import java.net.URI;
import java.util.LinkedList;

public class SchemaResolutionSubContext {
    public LinkedList<SchemaResolutionNode> nodes = new LinkedList<>();

    public URI getUpperId() {
        return createId(nodes);
    }

    public URI getFullId() {
        // Yields an id only when the innermost node declares its own.
        if (!nodes.isEmpty() && nodes.getLast().id != null) {
            return createId(nodes);
        }
        return null;
    }


    private static URI createId(final Iterable<SchemaResolutionNode> nodes) {
        URI id = null;
        for (SchemaResolutionNode node : nodes) {
            if (node.id != null) {
                if (id == null) {
                    id = URI.create(node.id);
                } else {
                    // Later ids resolve against the combined one, so a/ then b gives a/b.
                    id = id.resolve(node.id);
                }
            }
        }
        return id != null ? id.normalize() : null;
    }
}
