/*
 * Checks a Jackson JSON tree against a draft-7 style schema and reports each failed keyword as a
 * SchemaViolation, either to a ValidatorCallback or appended to a caller's list. Each validate
 * method resets the instance's state and calls the recursive performValidation. That method pushes
 * the schema node onto the SchemaResolutionContext, follows $ref, checks the type, applies the
 * object, array, string or number keywords, then the generic and combining keywords, and pops the
 * node in a finally block. The path field is the shared location of the value being checked: names
 * and indices are appended before descending and removed afterward, so each violation is built
 * with the path of that moment. Because path, required and the context are fields reused by every
 * call, one instance runs one validation at a time.
 */
package io.zerocopy.json.validator;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.zerocopy.json.schema.JsonSchemaV7;
import io.zerocopy.json.schema.SchemaException;
import io.zerocopy.json.schema.SchemaProblem;
import io.zerocopy.json.schema.SchemaRecursionException;
import io.zerocopy.json.schema.context.SchemaResolutionContext;
import io.zerocopy.json.schema.document.SchemaReference;
import io.zerocopy.json.schema.encoding.Base64Coder;
import io.zerocopy.json.schema.loader.DocumentLoader;
import io.zerocopy.json.schema.pointer.JsonPointerUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class Validator {
    /**
     * When true, the input tree is deep-copied first and every nested call's returned node is
     * stored back into its parent field or array slot, so a default substituted for a null value
     * appears in the returned tree; when false the parent containers are never written to.
     */
    private boolean write = false;
    /**
     * When true, a failing allOf forwards each violation collected from its sub-schemas; when
     * false those are dropped and one ALL_OF violation is reported instead.
     */
    private boolean addIndividualErrorsFromAllOf = true;

    /**
     * Property names and array indices (as decimal strings) from the root of the value down to the
     * node being checked; every push in performValidation is paired with a removeLast once that
     * child is done.
     */
    private LinkedList<String> path = new LinkedList<>();
    /**
     * Holds the stack of schema nodes currently being evaluated and resolves $ref values;
     * performValidation pushes on entry and pops in its finally block, so the stack mirrors the
     * recursion.
     */
    private SchemaResolutionContext schemaContext = new SchemaResolutionContext();

    /**
     * True only while a property named in the enclosing schema's required list is being processed;
     * it is cleared after each property so the next one starts unflagged.
     */
    private boolean required;

    public URI getDefaultSchemaVersion() {
        return this.schemaContext.getDefaultSchemaVersion();
    }

    public void setDefaultSchemaVersion(URI defaultSchemaVersion) {
        this.schemaContext.setDefaultSchemaVersion(defaultSchemaVersion);
    }

    public DocumentLoader getDocumentLoader() {
        return this.schemaContext.getDocumentLoader();
    }

    public void setDocumentLoader(DocumentLoader documentLoader) {
        this.schemaContext.setDocumentLoader(documentLoader);
    }

    /**
     * Collects violations by appending to violationsOut, leaving any entries already there, and
     * returns the checked value, which in write mode is the modified copy. Unlike the callback
     * variant, the schema node is found by applying the reference's pointer to its root.
     */
    public JsonNode validate(List<SchemaViolation> violationsOut, SchemaReference schemaReference, JsonNode value) throws IOException {
        if(schemaReference == null)
            throw new NullPointerException("schemaReference is null");
        if(schemaReference.getRoot() == null)
            throw new IllegalArgumentException("schemaReference.root is null");
        if(schemaReference.getSchema() == null)
            throw new IllegalArgumentException("schemaReference.schema is null");

        // Working on a copy means the caller's tree stays unchanged even though nested results are
        // written back.
        if(this.write)
            value = value.deepCopy();

        // Both the path and the schema stack must start empty, since violation paths and $ref
        // resolution read them.
        this.path.clear();
        this.schemaContext.clear();

        return this.performValidation(violationsOut,
                schemaReference.getRoot(),
                schemaReference.getSchemaPointer(),
                value);
    }

    /**
     * Same checks and reset as the list variant, but violations and path pushes go to the
     * callback, and the schema node stored on the reference is used directly instead of being
     * looked up by pointer.
     */
    public JsonNode validate(ValidatorCallback validatorCallback, SchemaReference schemaReference, JsonNode value) throws IOException {
        if(schemaReference == null)
            throw new NullPointerException("schemaReference is null");
        if(schemaReference.getRoot() == null)
            throw new IllegalArgumentException("schemaReference.root is null");
        if(schemaReference.getSchema() == null)
            throw new IllegalArgumentException("schemaReference.schema is null");

        if(this.write)
            value = value.deepCopy();

        this.path.clear();
        this.schemaContext.clear();

        return this.performValidation(validatorCallback,
                schemaReference.getRoot(),
                schemaReference.getSchema(),
                value);
    }


    /**
     * JsonNode.at returns a missing node rather than null when the pointer reaches nothing, and
     * that node is passed on as the schema.
     */
    private JsonNode performValidation(List<SchemaViolation> violationsOut, JsonNode schemaRootNode, JsonPointer schemaPointer, JsonNode value) throws IOException {
        if(schemaRootNode == null) throw new NullPointerException("schemaRootNode is null");
        if(schemaPointer == null) throw new NullPointerException("schemaPointer is null");

        return performValidation(violationsOut, schemaRootNode, schemaRootNode.at(schemaPointer), value);
    }

    /**
     * Adapts a list to the callback interface: path notifications are ignored and each violation
     * is appended. Callers use it to run a sub-schema privately and inspect whether the list
     * stayed empty.
     */
    private JsonNode performValidation(List<SchemaViolation> violationsOut, JsonNode schemaRootNode, JsonNode schemaNode, JsonNode value) throws IOException {
        if(this.write)
            value = value.deepCopy();
        return this.performValidation(new ValidatorCallback() {
            @Override
            public void onPathPushed(List<String> path, int flags) {
            }

            @Override
            public void onViolation(SchemaViolation violation) {
                violationsOut.add(violation);
            }
        }, schemaRootNode, schemaNode, value);
    }

    /**
     * Returns the value after checking, which is the input itself, the schema default that
     * replaced a null, or the node produced by nested calls in write mode. When $ref is present,
     * no other keyword of this schema is evaluated.
     */
    private JsonNode performValidation(ValidatorCallback validatorCallback, JsonNode schemaRootNode, JsonNode schemaNode, JsonNode value) throws IOException {
        // Reported with flag 0; for a property that has a schema, the object branch has already
        // reported the same path with its required flag, so a callback sees that path twice.
        validatorCallback.onPathPushed(Collections.unmodifiableList(this.path), 0);

        JsonSchemaV7 schema = this.schemaContext.pushSchemaNode(schemaRootNode, (String) null, schemaNode, true);
        try {

            if(schema.ref != null) {

                LinkedList<String> refPath = new LinkedList<>();
                SchemaReference referencedSchema;
                try {
                    // refPath is filled with the segments leading from the root to the target. A
                    // SchemaRecursionException still carries the target, so a recursive reference
                    // is followed instead of failing.
                    referencedSchema = this.schemaContext.resolveSchema(schemaRootNode, schemaNode, schema.ref, refPath, false);
                } catch(SchemaRecursionException ex) {
                    referencedSchema = ex.getSchemaReference();
                }
                if (referencedSchema != null) {
                    // A $ref pointing at its own node would re-enter with the same value
                    // indefinitely, so it is rejected as a schema error.
                    if (referencedSchema.getSchema() == schemaNode)
                        throw new SchemaException(SchemaProblem.IMMEDIATE_RECURSION, "schema references itself");

                    // A target in another document is validated from that root directly, without
                    // pushing any enclosing nodes.
                    if(referencedSchema.getRoot() != schemaRootNode) {
                        return this.performValidation(validatorCallback, referencedSchema.getRoot(), referencedSchema.getSchema(), value);
                    }

                    // Every segment but the last names an enclosing node of the target; those are
                    // pushed so the context sees the target inside its parents, and the recursive
                    // call pushes the target itself. Example: refPath ["definitions", "node"]
                    // pushes only /definitions, then the call pushes /definitions/node.
                    final List<String> nodesToPush = refPath.isEmpty() ? Collections.emptyList() : refPath.subList(0, refPath.size() - 1);
                    // Used as a stack so the nodes are popped in reverse order of their pushes.
                    final Deque<SchemaReference> pushedNodes = new ArrayDeque<>(nodesToPush.size());
                    List<String> nodePath = new ArrayList<>();
                    JsonNode nodeInPath = schemaRootNode;
                    for (final String refPathElem : nodesToPush) {
                        nodeInPath = nodeInPath.at("/" + refPathElem);
                        nodePath.add(refPathElem);
                        final SchemaReference schemaReference = new SchemaReference(schemaRootNode, JsonPointer.compile(JsonPointerUtils.implode(nodePath)), nodeInPath);
                        this.schemaContext.pushSchemaNode(schemaReference, false);
                        pushedNodes.push(schemaReference);
                    }

                    try {
                        return performValidation(validatorCallback, referencedSchema.getRoot(), referencedSchema.getSchema(), value);
                    } finally {
                        while (!pushedNodes.isEmpty())
                            this.schemaContext.popSchemaNode(pushedNodes.pop());
                    }
                }
                // Reached only when resolution returned null.
                validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.REF, "unresolved_ref")
                        .putMessageArg("ref", schema.ref));
                return value;
            }

            // A null value stands for an absent one; the schema's default takes its place and is
            // what gets checked and returned.
            if(value == null)
                value = schema._default;

            JsonSchemaV7.Type valueType;
            switch (value.getNodeType()) {
                case ARRAY: valueType = JsonSchemaV7.Type.ARRAY; break;
                case BOOLEAN: valueType = JsonSchemaV7.Type.BOOLEAN; break;
                // A numeric node is always at least NUMBER and becomes INTEGER only by one of the
                // two tests below.
                case NUMBER: {
                    valueType = JsonSchemaV7.Type.NUMBER;
                    // Tests the fraction by value: 2.0 leaves remainder 0.0, which compareTo
                    // treats as equal to zero, whereas equals would not because their scales
                    // differ, so 2.0 counts as INTEGER.
                    if(schema.numberWithZeroFractionAsInteger) {
                        BigDecimal bigDecimal = value.decimalValue();
                        BigDecimal fraction = bigDecimal.remainder(BigDecimal.ONE);
                        if (fraction.compareTo(BigDecimal.ZERO) == 0)
                            valueType = JsonSchemaV7.Type.INTEGER;
                    } else {
                        // Tests by scale alone: 2 has scale 0 and is INTEGER, while 2.0 has scale
                        // 1 and stays NUMBER.
                        BigDecimal bigDecimal = value.decimalValue();
                        if (bigDecimal.scale() == 0)
                            valueType = JsonSchemaV7.Type.INTEGER;
                    }
                } break;
                case OBJECT: valueType = JsonSchemaV7.Type.OBJECT; break;
                case STRING: valueType = JsonSchemaV7.Type.STRING; break;
                case NULL: valueType = JsonSchemaV7.Type.NULL; break;
                // Node types other than the six JSON kinds, such as missing, binary or POJO nodes,
                // are rejected.
                default: throw new IllegalArgumentException("unimplemented node type: " + value.getNodeType());
            }
            // A value passes when its own type or any type along its superType chain is listed. On
            // a mismatch the message is chosen by how many types are allowed, and the method
            // returns at once, skipping every other keyword, including the combining ones.
            if(schema.type != null && !matchesAnyTypeOf(valueType, schema.type)) {
                if(schema.type.length == 1)
                    validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.TYPE, "must_be_of_type")
                            .putMessageArg("type", schema.type));
                else
                    validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.TYPE, "must_be_of_one_of_the_following_types")
                            .putMessageArg("type", schema.type));
                return value;
            }

            switch (valueType) {
                case OBJECT:
                    // valueType is OBJECT only for an OBJECT node, so this cast holds.
                    ObjectNode objectNode = (ObjectNode) value;

                    // Set while the current property matches any patternProperties pattern. It
                    // suppresses the additionalProperties schema and the disallow check for that
                    // property alone.
                    boolean addedImplicitly = false;

                    if (schema.maxProperties != null && value.size() > schema.maxProperties) {
                        validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.MAX_PROPERTIES, "must_have_at_most_n_properties")
                                .putMessageArg("maxProperties", schema.maxProperties));
                    }

                    if (schema.minProperties != null && value.size() < schema.minProperties) {
                        validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.MIN_PROPERTIES, "must_have_at_least_n_properties")
                                .putMessageArg("minProperties", schema.minProperties));
                    }

                    // Created on first use; rejected names are reported after the loop so each
                    // report gets a path with just that name appended.
                    Set<String> disallowedProperties = null;

                    // Insertion order follows the schema's list, so missing names are reported in
                    // that order; duplicate names collapse into one, and matched names are removed
                    // during the loop so only missing ones remain.
                    Set<String> remainingRequiredProperties = null;
                    if (schema.required != null) {
                        remainingRequiredProperties = new LinkedHashSet<>();
                        for (JsonNode property : schema.required)
                            remainingRequiredProperties.add(property.asText());
                    }
                    // An object gives a schema for unlisted properties, a boolean gives the allow
                    // flag, and absence allows them with no schema; any other JSON kind is a
                    // schema error.
                    boolean additionalPropertiesAllowed = true;
                    JsonNode additionalPropertySchema = null;
                    if (schema.additionalProperties != null) {
                        if (schema.additionalProperties.isObject())
                            additionalPropertySchema = schema.additionalProperties;
                        else if (schema.additionalProperties.isBoolean())
                            additionalPropertiesAllowed = schema.additionalProperties.asBoolean();
                        else
                            throw new SchemaException(SchemaProblem.TYPE_ERROR, "additionalProperties must be a boolean or a schema, got " + schema.additionalProperties.getClass());
                    }

                    // Entries come from the object node itself, so with write on, setValue on an
                    // entry replaces that property's value in the object.
                    for (Iterator<Map.Entry<String, JsonNode>> fieldIterator = objectNode.fields(); fieldIterator.hasNext(); ) {

                        Map.Entry<String, JsonNode> field = fieldIterator.next();
                        String propertyName = field.getKey();
                        JsonNode propertyValue = field.getValue();

                        // Runs once for each present property that has an entry. An array entry
                        // requires each named property to exist in the same object, e.g.
                        // {"card":["billing"]} on {"card":1} gives one depends_on_property with
                        // property card and dependencyProperty billing. A schema entry validates
                        // the whole object, not the property, at the object's path.
                        if (schema.dependencies != null) {
                            JsonNode dependency = schema.dependencies.get(propertyName);
                            if (dependency != null) {
                                if (dependency.isArray()) {
                                    for (JsonNode dependencyProperty : dependency) {
                                        if (dependencyProperty.isTextual()) {
                                            String dependencyPropertyName = dependencyProperty.asText();
                                            if (!value.has(dependencyPropertyName)) {
                                                validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.DEPENDENCY, "depends_on_property")
                                                        .putMessageArg("property", propertyName)
                                                        .putMessageArg("dependencyProperty", dependencyPropertyName));
                                            }
                                        } else {
                                            throw new SchemaException(SchemaProblem.TYPE_ERROR, "dependency array elements must be strings");
                                        }
                                    }
                                } else if(dependency.isObject() || dependency.isBoolean()) {
                                    value = this.performValidation(validatorCallback, schemaRootNode, dependency, value);
                                } else {
                                    throw new SchemaException(SchemaProblem.TYPE_ERROR, "dependencies must contain arrays with property name or schemas (objects)");
                                }

                            }
                        }

                        // Pushed before any property-level check so violations and nested calls
                        // carry the property's path; the finally block pops it even if a check
                        // throws.
                        this.path.addLast(propertyName);
                        try {

                            // Each pattern that finds a match anywhere in the name applies; find
                            // is unanchored, so "id" matches "x-id". Every matching schema is run
                            // privately with the value threaded through, and one violation is
                            // raised if any of them failed, e.g. two matches with one failure give
                            // found 2 and matched 1.
                            if (schema.patternProperties != null && schema.patternProperties.size() != 0) {
                                int foundRules = 0;
                                int matchedRules = 0;

                                for (Map.Entry<Pattern, JsonNode> patternPropertyEntry : schema.patternProperties.entrySet()) {
                                    Pattern propertyNamePattern = patternPropertyEntry.getKey();
                                    JsonNode propertySchema = patternPropertyEntry.getValue();
                                    if (propertyNamePattern.matcher(propertyName).find()) {
                                        foundRules++;
                                        List<SchemaViolation> violations = new ArrayList<>();
                                        propertyValue = this.performValidation(violations, schemaRootNode, propertySchema, propertyValue);
                                        if (violations.isEmpty())
                                            matchedRules++;
                                    }
                                }
                                // Any matching pattern marks the property as covered, which keeps
                                // the additionalProperties schema and the disallow check away from
                                // it.
                                addedImplicitly = foundRules > 0;

                                if (matchedRules != foundRules)
                                    validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.PATTERN_PROPERTIES, "must_match_all_of_the_schemas_with_a_matching_pattern")
                                            .putMessageArg("patternProperties", schema.patternProperties));
                            }

                            // The name is wrapped as a text node and checked privately against the
                            // one propertyNames schema; the returned node is discarded.
                            if (schema.propertyNames != null) {
                                List<SchemaViolation> propertyNameViolations = new ArrayList<>();
                                this.performValidation(propertyNameViolations, schemaRootNode, schema.propertyNames,
                                        JsonNodeFactory.instance.textNode(propertyName));
                                if (!propertyNameViolations.isEmpty())
                                    validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.PROPERTY_NAMES, "name_must_match_all_of_the_schemas_with_a_matching_pattern")
                                            .putMessageArg("propertyNames", schema.propertyNames));
                            }

                            // An explicit properties entry wins; without one, the
                            // additionalProperties schema applies only to names no pattern
                            // covered. A name can therefore be validated by both patternProperties
                            // and properties.
                            JsonNode propertySchema = null;
                            if (schema.properties != null)
                                propertySchema = schema.properties.get(propertyName);
                            if (propertySchema == null && !addedImplicitly)
                                propertySchema = additionalPropertySchema;

                            // remove both tests and consumes the name, so only names never seen
                            // remain for the missing report below.
                            this.required = remainingRequiredProperties != null && remainingRequiredProperties.remove(propertyName);
                            validatorCallback.onPathPushed(path, this.required ? ValidatorCallback.FLAG_REQUIRED : 0);
                            if (propertySchema != null) {
                                propertyValue = this.performValidation(validatorCallback, schemaRootNode, propertySchema, propertyValue);
                            } else if (!additionalPropertiesAllowed && !this.required && !addedImplicitly) {
                                if (disallowedProperties == null)
                                    disallowedProperties = new LinkedHashSet<>();
                                disallowedProperties.add(propertyName);
                            }

                            // Stores the possibly replaced value back into the object so the
                            // returned tree holds it.
                            if (this.write)
                                field.setValue(propertyValue);

                            this.required = false;
                        } finally {
                            this.path.removeLast();
                        }
                    }
                    // Each remaining name was required but absent; its path is reported with the
                    // required flag before the violation is raised at that path.
                    if (remainingRequiredProperties != null) {
                        for (String prop : remainingRequiredProperties) {
                            this.path.addLast(prop);
                            validatorCallback.onPathPushed(this.path, ValidatorCallback.FLAG_REQUIRED);
                            validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.REQUIRED, "must_be_specified")
                                    .putMessageArg("property", prop));
                            this.path.removeLast();
                        }
                    }
                    if (disallowedProperties != null) {
                        for (String prop : disallowedProperties) {
                            this.path.addLast(prop);
                            validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.ADDITIONAL_PROPERTIES, "must_not_be_specified")
                                    .putMessageArg("property", prop));
                            this.path.removeLast();
                        }
                    }
                    break;
                case ARRAY:
                    // Both limits count elements and are checked independently, so each can raise
                    // its own violation.
                    if(schema.minItems != null && value.size() < schema.minItems)
                        validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.MIN_ITEMS, "array_min_items")
                                .putMessageArg("minItems", schema.minItems));
                    if(schema.maxItems != null && value.size() > schema.maxItems)
                        validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.MAX_ITEMS, "array_max_items")
                                .putMessageArg("maxItems", schema.maxItems));

                    // An explicit JSON null for items is treated the same as no items keyword.
                    if(schema.items != null && schema.items.getNodeType() != JsonNodeType.NULL) {
                        if (schema.items.isObject()) {

                            // items are object, validate all items
                            JsonNode itemSchema = schema.items;
                            // The single schema is applied to every element, with the index pushed
                            // as the path segment; in write mode the result replaces the element
                            // in the array.
                            for(int i = 0; i < value.size(); i++) {
                                JsonNode itemValue = value.get(i);
                                this.path.addLast(Integer.toString(i));
                                itemValue = this.performValidation(validatorCallback, schemaRootNode, itemSchema, itemValue);
                                if(this.write)
                                    ((ArrayNode)value).set(i, itemValue);
                                this.path.removeLast();
                            }

                        } else if(schema.items.isArray()) {

                            // items are array
                            for(int i = 0; i < value.size(); i++) {
                                // Tuple form: element i uses items[i], and elements beyond the
                                // tuple use additionalItems. Example: items [A, B] on [1, 2, 3]
                                // checks 3 against additionalItems, and when that keyword is
                                // absent the extra elements are skipped.
                                JsonNode itemSchema;
                                if(i < schema.items.size())
                                    itemSchema = schema.items.get(i);
                                else
                                    itemSchema = schema.additionalItems;

                                if(itemSchema == null)
                                    continue;

                                JsonNode itemValue = value.get(i);
                                this.path.addLast(Integer.toString(i));
                                itemValue = this.performValidation(validatorCallback, schemaRootNode, itemSchema, itemValue);
                                if(this.write)
                                    ((ArrayNode)value).set(i, itemValue);
                                this.path.removeLast();
                            }

                        } else if(schema.items.isBoolean()) {

                            // items are boolean
                            if(!schema.items.asBoolean()) {
                                // items false allows only the empty array; one violation covers
                                // all elements.
                                if(value.size() > 0)
                                    validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.ITEMS, "array_must_be_empty")
                                            .putMessageArg("items", schema.items));
                            }

                        }

                    }

                    // Stops at the first element that passes; the shared list is cleared after
                    // each failing element so the next one is judged alone. Example: contains
                    // {"type":"string"} on [1, "a"] fails for 1, clears, then passes on "a". An
                    // empty array always yields the violation.
                    if(schema.contains != null) {
                        boolean containsMatchingItem = false;
                        List<SchemaViolation> violations = new ArrayList<>();
                        for(JsonNode arrayItem : value) {
                            this.performValidation(violations, schemaRootNode, schema.contains, arrayItem);
                            if(violations.isEmpty()) {
                                containsMatchingItem = true;
                                break;
                            }
                            violations.clear();
                        }
                        if(!containsMatchingItem)
                            validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.CONTAINS, "array_must_contain_a_matching_item")
                                    .putMessageArg("contains", schema.contains));
                    }

                    if(schema.uniqueItems != null && schema.uniqueItems) {

                        // Duplicates are found through JsonNode equals and hashCode, which compare
                        // structure; scanning stops at the first repeat and a single violation is
                        // reported.
                        Set<JsonNode> uniqueValues = new HashSet<>();
                        boolean containsUniqueItems = true;
                        for(JsonNode arrayItem : value) {
                            if(!uniqueValues.add(arrayItem)) {
                                containsUniqueItems = false;
                                break;
                            }
                        }
                        if(!containsUniqueItems)
                            validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.UNIQUE_ITEMS, "array_must_contain_unique_items")
                                    .putMessageArg("uniqueItems", schema.uniqueItems));
                    }

                    break;
                case STRING:
                    // When the encoding is base64 and decodes, the decoded text replaces the
                    // string for every later check here (media type, format, pattern and lengths);
                    // when decoding fails, the raw text is checked instead. Any other encoding is
                    // a schema error.
                    String string = value.asText();
                    if(schema.contentEncoding != null) {
                        if(schema.contentEncoding.equals("base64")) {
                            try {
                                string = Base64Coder.decodeString(string);
                            } catch(IllegalArgumentException e) {
                                validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.CONTENT_ENCODING, "must_be_a_base64_string")
                                        .putMessageArg("contentEncoding", schema.contentEncoding));
                            }
                        } else
                            throw new SchemaException(SchemaProblem.UNSUPPORTED_ENCODING, "unsupported contentEncoding: " + schema.contentEncoding);
                    }
                    if(schema.contentMediaType != null) {
                        // Only JSON content is supported: the text is parsed with the context's
                        // ObjectMapper and the tree discarded; only a JsonParseException counts as
                        // a violation, while other IOExceptions propagate out of the method.
                        if(schema.contentMediaType.equals("application/json")) {
                            try {
                                this.schemaContext.getObjectMapper().readTree(string);
                            } catch (JsonParseException e) {
                                validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.CONTENT_MEDIA_TYPE, "must_be_a_json_document")
                                        .putMessageArg("contentMediaType", schema.contentMediaType));
                            }
                        } else
                            throw new SchemaException(SchemaProblem.UNSUPPORTED_MEDIATYPE, "unsupported contentMediaType: " + schema.contentMediaType);
                    }
                    if(schema.format != null) {
                        // Either an exception from the converter or a null result is reported as a
                        // format violation.
                        if(schema.format.dateTimeConverter != null) {
                            Date date = null;
                            try {
                                date = schema.format.dateTimeConverter.parse(string);
                            } catch (Exception ex) {
                            }
                            if (date == null)
                                validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.FORMAT, "must_match_the_format")
                                        .putMessageArg("format", schema.format.value)
                                        .putMessageArg("format.specification", "RFC3339"));
                        }
                        // The format pattern uses matches, so it must cover the whole string,
                        // unlike the pattern keyword below.
                        if(schema.format.pattern != null && !schema.format.pattern.matcher(string).matches())
                            validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.FORMAT, "must_match_the_format")
                                    .putMessageArg("format", schema.format.value)
                                    .putMessageArg("format.pattern", schema.format.pattern));
                        // The regex format is checked by compiling the text; three formats raise a
                        // schema error whenever they are used on a string, and all others need
                        // nothing beyond the checks above.
                        switch (schema.format) {
                            case REGEX:
                                try {
                                    Pattern.compile(string, 0);
                                } catch (PatternSyntaxException e) {
                                    validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.FORMAT, "must_be_a_valid_regular_expression"));
                                }
                                break;
                            case IRI:
                            case IRI_REFERENCE:
                            case IDN_HOSTNAME:
                                throw new SchemaException(SchemaProblem.UNSUPPORTED_FORMAT, "unimplemented format: " + schema.format.value);
                            default:
                                break;
                        }
                    }

                    // find makes the pattern unanchored: "a" matches "cat".
                    if(schema.pattern != null && !schema.pattern.matcher(string).find())
                        validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.PATTERN, "string_must_match")
                            .putMessageArg("pattern", schema.pattern));
                    // Lengths are counted in code points, so a character outside the Basic
                    // Multilingual Plane counts as 1 although String.length gives 2 for it.
                    if(schema.minLength != null && string.codePointCount(0, string.length()) < schema.minLength)
                        validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.MIN_LENGTH, "string_min_length")
                            .putMessageArg("minLength", schema.minLength));
                    if(schema.maxLength != null && string.codePointCount(0, string.length()) > schema.maxLength)
                        validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.MAX_LENGTH, "string_max_length")
                            .putMessageArg("maxLength", schema.maxLength));
                    break;
                case NUMBER:
                case INTEGER:

                    // All bounds are compared with compareTo, so scale is ignored: 5.0 equals 5.
                    BigDecimal number = value.decimalValue();
                    if(schema.minimum != null && number.compareTo(schema.minimum) < 0)
                        validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.MINIMUM, "number_must_be_gteq")
                            .putMessageArg("minimum", schema.minimum));
                    // Exclusive bounds are numbers here; a value equal to the bound fails.
                    if(schema.exclusiveMinimum != null && number.compareTo(schema.exclusiveMinimum) <= 0)
                        validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.EXCLUSIVE_MINIMUM, "number_must_be_gt")
                            .putMessageArg("exclusiveMinimum", schema.exclusiveMinimum));
                    if(schema.maximum != null && number.compareTo(schema.maximum) > 0)
                        validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.MAXIMUM, "number_must_be_lteq")
                                .putMessageArg("maximum", schema.maximum));
                    if(schema.exclusiveMaximum != null && number.compareTo(schema.exclusiveMaximum) >= 0)
                        validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.EXCLUSIVE_MAXIMUM, "number_must_be_lt")
                            .putMessageArg("exclusiveMaximum", schema.exclusiveMaximum));
                    // Exact decimal arithmetic: 0.3 remainder 0.1 is 0.0, so 0.3 is a multiple of
                    // 0.1. multipleOf must be non-zero, as BigDecimal.remainder throws
                    // ArithmeticException for a zero divisor.
                    if (schema.multipleOf != null && number.remainder(schema.multipleOf).compareTo(BigDecimal.ZERO) != 0)
                        validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.MULTIPLE_OF, "value_must_be_an_integer_multiple_of")
                                .putMessageArg("multipleOf", schema.multipleOf));

                    break;
                case BOOLEAN:
                case NULL:
                    // no default operations
                    break;
                default:
                    throw new IOException("unimplemented type: " + valueType);
            }

            // A boolean schema is satisfied when its flag equals whether a value is present,
            // meaning non-null and not a missing node: true with a present value passes, false
            // with one fails.
            if(schema.booleanValidity != null && schema.booleanValidity != (value != null && !value.isMissingNode()))
                validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.BOOLEAN_SCHEMA, "must_not_be_specified")
                        .putMessageArg("booleanValidity", schema.booleanValidity));

            // const and enum both compare with JsonNode equals, which is structural.
            if(schema._const != null && !value.equals(schema._const))
                validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.CONST, "must_be_eq_to")
                        .putMessageArg("const", schema._const));

            if(schema._enum != null && !arrayContains(schema._enum, value))
                validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.ENUM, "must_be_eq_one_of")
                        .putMessageArg("enum", schema._enum));

            // The allOf schemas run in sequence, each receiving the value returned by the previous
            // one, and their violations gather in one list that is reported only if non-empty. The
            // AtomicReference carries the updated value back out of matchAll.
            if(schema.allOf != null) {
                List<SchemaViolation> violations = new ArrayList<>();

                AtomicReference<JsonNode> valueRef = new AtomicReference<>(value);
                if(!matchAll(violations, schemaRootNode, valueRef, schema.allOf)) {
                    if(this.addIndividualErrorsFromAllOf) {
                        for(SchemaViolation violation : violations)
                            validatorCallback.onViolation(violation);
                    } else {
                        validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.ALL_OF, "must_match_all_of_the_specified_schemas")
                                .putMessageArg("allOf", schema.allOf));
                    }
                }

                // Only write mode adopts the value produced through the allOf chain.
                if(this.write) value = valueRef.get();
            }
            if(schema.anyOf != null) {
                // anyOf stops at the first match, so the count is 0 or 1. The values returned by
                // these sub-checks are discarded.
                int count = countMatches(schemaRootNode, value, schema.anyOf, true);
                if(count == 0)
                    validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.ANY_OF, "must_match_any_of_the_specified_schemas")
                        .putMessageArg("anyOf", schema.anyOf));
            }
            if(schema.oneOf != null) {
                // oneOf counts all matches, so both none and more than one fail. Example: oneOf
                // [{"type":"integer"}, {"minimum":0}] on 5 matches twice and is reported.
                int count = countMatches(schemaRootNode, value, schema.oneOf, false);
                if(count != 1)
                    validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.ONE_OF, "must_match_exactly_one_of_the_specified_schemas")
                            .putMessageArg("oneOf", schema.oneOf));
            }
            if(schema.not != null) {

                List<SchemaViolation> violations = new ArrayList<>();
                // Checked privately; only an empty list, meaning the value matched, raises a
                // violation, and the returned value is discarded.
                this.performValidation(violations, schemaRootNode, schema.not, value);
                if(violations.isEmpty())
                    validatorCallback.onViolation(new SchemaViolation(this.path, JsonSchemaV7.Rule.NOT, "must_not_match_the_specified_schema")
                            .putMessageArg("not", schema.not));
            }

            // if is evaluated only when then or else exists, and its own violations are never
            // reported; its returned value feeds the chosen branch, whose violations go to the
            // callback.
            if(schema._if != null && (schema._then != null || schema._else != null)) {

                List<SchemaViolation> violations = new ArrayList<>();
                value = this.performValidation(violations, schemaRootNode, schema._if, value);

                if(violations.isEmpty()) {
                    if(schema._then != null)
                        value = this.performValidation(validatorCallback, schemaRootNode, schema._then, value);
                } else {
                    if(schema._else != null)
                        value = this.performValidation(validatorCallback, schemaRootNode, schema._else, value);
                }
            }

        } finally {
            // Pops with the same root, null id and node as the push at entry, so the stack stays
            // balanced whether the method returns or throws.
            this.schemaContext.popSchemaNode(schemaRootNode, (String) null, schemaNode);
        }

        return value;
    }

    /**
     * The do-while tests the starting type before walking up its superType chain until null.
     */
    private static boolean matchesAnyTypeOf(JsonSchemaV7.Type type, JsonSchemaV7.Type[] allowedTypes) {
        do {
            if (arrayContains(allowedTypes, type))
                return true;
            type = type.superType;
        } while (type != null);
        return false;
    }

    /**
     * Linear scan calling equals on each entry, so entries must be non-null.
     */
    private static <T> boolean arrayContains(T[] array, T x) {
        for(T y : array)
            if(y.equals(x))
                return true;
        return false;
    }

    /**
     * ArrayNode overload used for enum; entries are compared with JsonNode equals.
     */
    private static <T> boolean arrayContains(ArrayNode array, JsonNode x) {
        for(JsonNode y : array)
            if(y.equals(x))
                return true;
        return false;
    }

    /**
     * The shared list is cleared after each failing schema so every schema is judged alone. With
     * stopOnFirstMatch the result is 0 or 1; without it every schema is run. Returned values are
     * ignored.
     */
    private int countMatches(JsonNode rootNode, JsonNode value, ArrayNode schemas, boolean stopOnFirstMatch) throws IOException {
        int matchCount = 0;
        List<SchemaViolation> violations = new ArrayList<>();
        for(JsonNode jsonSchema : schemas) {

            this.performValidation(violations, rootNode, jsonSchema, value);
            if(violations.isEmpty())
                matchCount++;
            else {
                violations.clear();
                continue;
            }

            if(stopOnFirstMatch)
                break;
        }
        return matchCount;
    }

    /**
     * violationsOut must be empty on entry, since the result is whether it stays empty; each
     * schema receives the value returned by the previous one, and the final value is handed back
     * only in write mode.
     */
    private boolean matchAll(List<SchemaViolation> violationsOut, JsonNode rootNode, AtomicReference<JsonNode> valueRef, ArrayNode schemas) throws IOException {
        JsonNode value = valueRef.get();
        for(JsonNode jsonSchema : schemas)
            value = this.performValidation(violationsOut, rootNode, jsonSchema, value);
        if(this.write)
            valueRef.set(value);
        return violationsOut.isEmpty();
    }
}
