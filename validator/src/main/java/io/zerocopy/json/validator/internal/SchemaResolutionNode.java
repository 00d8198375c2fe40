/*
 * Records one pushed JSON node with its declared identifier and schema version.
 */
package io.zerocopy.json.validator.internal;

import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;

public class SchemaResolutionNode {
    public JsonNode node;
    public String id;
    public URI schemaVersion;
}
