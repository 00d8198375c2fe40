/*
 * Records one schema validation failure: where in the document it happened, which rule failed, its
 * severity, a message key with optional arguments, and an optional fixed message. Instances are
 * filled through the constructors or the chainable setters, and read back through plain getters
 * and setters. Localized text is not stored; it is built on demand by MessageFactory from this
 * object and a locale. Message arguments are kept as Jackson trees, so equals and hashCode compare
 * argument values structurally.
 */
package io.zerocopy.json.validator;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;

import io.zerocopy.json.schema.JsonSchemaV7;
import io.zerocopy.json.schema.SchemaUtils;
import io.zerocopy.json.schema.pointer.JsonPointerUtils;
import io.zerocopy.json.validator.messages.MessageFactory;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class SchemaViolation {

    public enum Severity {
        ERROR, WARNING, INFO;
    }

    //location/pointer of the violating value in the overall json document
    private String property;

    //the violated schema rule
    private JsonSchemaV7.Rule rule;

    /**
     * Defaults to ERROR; the constructors that take no severity pass ERROR explicitly, and the
     * no-arg constructor keeps this default.
     */
    private Severity severity = Severity.ERROR;

    //the id of the message in the validation messages resource bundle
    private String messageKey;

    //the variables referenced in the message
    private Map<String, JsonNode> messageArgs;

    /**
     * Kept next to the key and included in equals, hashCode and toString.
     */
    private String nonLocalizedMessage;

    /**
     * Leaves every field null except severity, so a caller must set the rest through the setters.
     */
    public SchemaViolation() {
    }

    /**
     * The path segments are joined into a single pointer string by JsonPointerUtils.implode. The
     * other constructors delegate here with ERROR and a null message as defaults; messageArgs
     * stays null until set.
     */
    public SchemaViolation(List<String> property, JsonSchemaV7.Rule rule, Severity severity, String messageKey, String nonLocalizedMessage) {
        this();
        this.property = JsonPointerUtils.implode(property);
        this.rule = rule;
        this.severity = severity;
        this.messageKey = messageKey;
        this.nonLocalizedMessage = nonLocalizedMessage;
    }

    public SchemaViolation(List<String> property, JsonSchemaV7.Rule rule, Severity severity, String messageKey) {
        this(property, rule, severity, messageKey, null);
    }

    public SchemaViolation(List<String> property, JsonSchemaV7.Rule rule, String messageKey, String nonLocalizedMessage) {
        this(property, rule, Severity.ERROR, messageKey, nonLocalizedMessage);
    }

    public SchemaViolation(List<String> property, JsonSchemaV7.Rule rule, String messageKey) {
        this(property, rule, Severity.ERROR, messageKey, null);
    }

    /**
     * Unlike setProperty, this takes raw path segments and joins them, so both routes end with the
     * same string form.
     */
    public SchemaViolation propertyPath(List<String> propertyPath) {
        this.property = JsonPointerUtils.implode(propertyPath);
        return this;
    }

    public SchemaViolation rule(JsonSchemaV7.Rule rule) {
        this.rule = rule;
        return this;
    }

    public SchemaViolation severity(Severity severity) {
        this.severity = severity;
        return this;
    }

    public SchemaViolation messageKey(String messageKey) {
        this.messageKey = messageKey;
        return this;
    }

    /**
     * The map is stored as given; later putMessageArg calls write into it, so it must accept put.
     */
    public SchemaViolation messageArgs(Map<String, JsonNode> messageArgs) {
        this.messageArgs = messageArgs;
        return this;
    }

    public SchemaViolation nonLocalizedMessage(String nonLocalizedMessage) {
        this.nonLocalizedMessage = nonLocalizedMessage;
        return this;
    }

    /**
     * Creates a TreeMap on first use, so argument keys stay sorted. Each value is turned into a
     * JsonNode by the shared ObjectMapper; putMessageArg("limit", 5) stores the number 5 as a JSON
     * node.
     */
    public <T> SchemaViolation putMessageArg(String key, T value) {
        if (null == messageArgs) {
            messageArgs = new TreeMap<>();
        }

        messageArgs.put(key, SchemaUtils.OBJECT_MAPPER.valueToTree(value));

        return this;
    }

    public String getProperty() {
        return property;
    }

    /**
     * Stores the string verbatim, with no joining of segments.
     */
    public void setProperty(String property) {
        this.property = property;
    }

    public JsonSchemaV7.Rule getRule() {
        return rule;
    }

    public void setRule(JsonSchemaV7.Rule rule) {
        this.rule = rule;
    }

    public Map<String, JsonNode> getMessageArgs() {
        return messageArgs;
    }

    public void setMessageArgs(Map<String, JsonNode> messageArgs) {
        this.messageArgs = messageArgs;
    }

    public Severity getSeverity() {
        return severity;
    }

    public void setSeverity(Severity severity) {
        this.severity = severity;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(String messageKey) {
        this.messageKey = messageKey;
    }

    public String getNonLocalizedMessage() {
        return nonLocalizedMessage;
    }

    public void setNonLocalizedMessage(String nonLocalizedMessage) {
        this.nonLocalizedMessage = nonLocalizedMessage;
    }

    /**
     * All six fields take part, and hashCode hashes the same six, so the two stay consistent.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SchemaViolation that = (SchemaViolation) o;
        return Objects.equals(property, that.property) &&
                rule == that.rule &&
                severity == that.severity &&
                Objects.equals(messageKey, that.messageKey) &&
                Objects.equals(messageArgs, that.messageArgs) &&
                Objects.equals(nonLocalizedMessage, that.nonLocalizedMessage);
    }

    @Override
    public int hashCode() {
        return Objects.hash(property, rule, severity, messageKey, messageArgs, nonLocalizedMessage);
    }

    @Override
    public String toString() {
        return "SchemaViolation{" +
                "property=" + property +
                ", rule=" + rule +
                ", severity=" + severity +
                ", messageKey='" + messageKey + '\'' +
                ", messageArgs=" + messageArgs +
                ", nonLocalizedMessage='" + nonLocalizedMessage + '\'' +
                '}';
    }

    @JsonIgnore
    public String getLocalizedMessage(Locale locale) {
        return MessageFactory.createMessage(locale, this).toString();
    }

    @JsonIgnore
    public String getLocalizedMessage() {
        return getLocalizedMessage(Locale.getDefault());
    }

    /**
     * Pinned to Locale.US, so the result does not depend on the JVM default locale.
     */
    @JsonIgnore
    public String getMessage() {
        return getLocalizedMessage(Locale.US);
    }
}
