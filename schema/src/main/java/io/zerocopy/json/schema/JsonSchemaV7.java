package io.zerocopy.json.schema;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoField;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * A draft-7 JSON schema, holding the keywords that validation reads. Drafts 4 and 6 are mapped to
 * the same fields by {@link JsonSchemaDeserializer}.
 */
@SuppressWarnings("WeakerAccess")
public class JsonSchemaV7 extends JsonSchema
{
	/**
	 * RFC 3339 full-date.
	 */
	private static final DateTimeFormatter RFC3339_DATE = DateTimeFormatter.ofPattern("uuuu-MM-dd").withResolverStyle(ResolverStyle.STRICT);

	/**
	 * RFC 3339 full-time: seconds are required, a fraction is optional and the offset is required.
	 */
	private static final DateTimeFormatter RFC3339_TIME = new DateTimeFormatterBuilder().parseCaseInsensitive()
			.appendPattern("HH:mm:ss").optionalStart().appendFraction(ChronoField.NANO_OF_SECOND, 1, 9, true).optionalEnd()
			.appendOffset("+HH:MM", "Z").toFormatter().withResolverStyle(ResolverStyle.STRICT);

	/**
	 * RFC 3339 date-time.
	 */
	private static final DateTimeFormatter RFC3339_DATE_TIME = new DateTimeFormatterBuilder().parseCaseInsensitive()
			.append(RFC3339_DATE).appendLiteral('T').append(RFC3339_TIME).toFormatter().withResolverStyle(ResolverStyle.STRICT);

	private static final String HEX_GROUP = "[0-9A-Fa-f]{1,4}";
	private static final String IPV4_OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
	private static final String IPV4_PATTERN = "(" + IPV4_OCTET + "\\.){3}" + IPV4_OCTET;

	/**
	 * Rejects a text with n or more hex groups, counting each run of hex digits once.
	 */
	private static final String FEWER_GROUPS_THAN = "(?!(.*[0-9A-Fa-f](?![0-9A-Fa-f])){%d})";

	/**
	 * Eight groups, six groups and an IPv4 address, or one "::" standing for the groups left out:
	 * then at most seven groups, or at most five and an IPv4 address, whose four numbers count as runs.
	 */
	private static final String IPV6_PATTERN = "(" + HEX_GROUP + ":){7}" + HEX_GROUP
			+ "|(" + HEX_GROUP + ":){6}" + IPV4_PATTERN
			+ "|" + String.format(FEWER_GROUPS_THAN, 8) + "((" + HEX_GROUP + ":)*" + HEX_GROUP + ")?::((" + HEX_GROUP + ":)*" + HEX_GROUP + ")?"
			+ "|" + String.format(FEWER_GROUPS_THAN, 10) + "((" + HEX_GROUP + ":)*" + HEX_GROUP + ")?::(" + HEX_GROUP + ":)*" + IPV4_PATTERN;

	private static final String URI_CHARACTER = "([A-Za-z0-9\\-._~!$&'()*+,;=:@/?#\\[\\]]|%[0-9A-Fa-f]{2})";
	private static final String EMAIL_PATTERN = "[^\\s@]+@[^\\s@]+";
	private static final String HOSTNAME_PATTERN = "[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*";
	private static final String JSON_POINTER_PATTERN = "(/([^/~]|~[01])*)*";

	/**
	 * The rules a value can violate, one per checked keyword.
	 */
	public enum Rule
	{
		REF, TYPE, MAX_PROPERTIES, MIN_PROPERTIES, DEPENDENCY, PATTERN_PROPERTIES, PROPERTY_NAMES, REQUIRED,
		ADDITIONAL_PROPERTIES, MIN_ITEMS, MAX_ITEMS, ITEMS, CONTAINS, NOT, UNIQUE_ITEMS, CONTENT_ENCODING, CONTENT_MEDIA_TYPE,
		FORMAT, PATTERN, MIN_LENGTH, MAX_LENGTH, MINIMUM, EXCLUSIVE_MINIMUM, MAXIMUM, EXCLUSIVE_MAXIMUM, MULTIPLE_OF,
		BOOLEAN_SCHEMA, CONST, ENUM, ALL_OF, ANY_OF, ONE_OF
	}

	/**
	 * The JSON value types, read and written by their lower-case JSON names.
	 */
	public enum Type
	{
		ARRAY, BOOLEAN, NUMBER, INTEGER(NUMBER), NULL, OBJECT, STRING;

		/**
		 * The type that every value of this type also is, or null.
		 */
		public final Type superType;

		Type()
		{
			this(null);
		}

		Type(Type superType)
		{
			this.superType = superType;
		}

		/**
		 * The JSON name of this type.
		 *
		 * @return the JSON name.
		 */
		@JsonValue
		public String value()
		{
			return name().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * Parses a date or time text.
	 */
	public interface DateTimeConverter
	{
		/**
		 * Parses the text.
		 *
		 * @param text the text.
		 * @return the instant it names; null or a throw if the text is not of the format.
		 */
		Date parse(String text);
	}

	/**
	 * The draft-7 formats, read and written by their JSON names. Each is checked by a date/time
	 * converter, by a pattern the whole string must match, or by the validator itself.
	 */
	public enum Format
	{
		DATE_TIME("date-time", text -> Date.from(OffsetDateTime.parse(text, RFC3339_DATE_TIME).toInstant())),
		DATE("date", text -> Date.from(LocalDate.parse(text, RFC3339_DATE).atStartOfDay(ZoneOffset.UTC).toInstant())),
		TIME("time", text -> Date.from(OffsetTime.parse(text, RFC3339_TIME).atDate(LocalDate.ofEpochDay(0)).toInstant())),
		EMAIL("email", EMAIL_PATTERN),
		IDN_EMAIL("idn-email", EMAIL_PATTERN),
		HOSTNAME("hostname", HOSTNAME_PATTERN),
		IDN_HOSTNAME("idn-hostname"),
		IPV4("ipv4", IPV4_PATTERN),
		IPV6("ipv6", IPV6_PATTERN),
		URI("uri", "[A-Za-z][A-Za-z0-9+.-]*:" + URI_CHARACTER + "*"),
		URI_REFERENCE("uri-reference", URI_CHARACTER + "*"),
		IRI("iri"),
		IRI_REFERENCE("iri-reference"),
		URI_TEMPLATE("uri-template", "([^\\s{}]|\\{[^\\s{}]+\\})*"),
		JSON_POINTER("json-pointer", JSON_POINTER_PATTERN),
		RELATIVE_JSON_POINTER("relative-json-pointer", "(0|[1-9][0-9]*)(#|" + JSON_POINTER_PATTERN + ")"),
		REGEX("regex");

		/**
		 * The JSON name of this format.
		 */
		@JsonValue
		public final String value;

		/**
		 * The converter for date and time formats, or null.
		 */
		public final DateTimeConverter dateTimeConverter;

		/**
		 * The pattern the whole string must match, or null.
		 */
		public final Pattern pattern;

		Format(String value)
		{
			this(value, null, null);
		}

		Format(String value, DateTimeConverter dateTimeConverter)
		{
			this(value, dateTimeConverter, null);
		}

		Format(String value, String pattern)
		{
			this(value, null, Pattern.compile(pattern));
		}

		Format(String value, DateTimeConverter dateTimeConverter, Pattern pattern)
		{
			this.value = value;
			this.dateTimeConverter = dateTimeConverter;
			this.pattern = pattern;
		}
	}

	@JsonProperty("default")
	public JsonNode _default;

	@JsonProperty("const")
	public JsonNode _const;

	@JsonProperty("if")
	public JsonNode _if;

	@JsonProperty("then")
	public JsonNode _then;

	@JsonProperty("else")
	public JsonNode _else;

	public JsonNode not;
	public JsonNode propertyNames;
	public JsonNode contains;
	public JsonNode items;
	public JsonNode additionalItems;
	public JsonNode additionalProperties;
	public JsonNode dependencies;
	public JsonNode properties;

	public ArrayNode allOf;
	public ArrayNode anyOf;
	public ArrayNode oneOf;

	@JsonProperty("enum")
	public ArrayNode _enum;

	public ArrayNode required;

	/**
	 * The allowed types; a single type name reads as a one-element array.
	 */
	@JsonFormat(with = JsonFormat.Feature.ACCEPT_SINGLE_VALUE_AS_ARRAY)
	public Type[] type;

	public BigDecimal minimum;
	public BigDecimal maximum;
	public BigDecimal exclusiveMinimum;
	public BigDecimal exclusiveMaximum;
	public BigDecimal multipleOf;

	public Integer minLength;
	public Integer maxLength;
	public Integer minItems;
	public Integer maxItems;
	public Integer minProperties;
	public Integer maxProperties;

	public Boolean uniqueItems;

	/**
	 * Set for a boolean schema: true accepts every value, false rejects every present value.
	 */
	public Boolean booleanValidity;

	public Pattern pattern;

	/**
	 * Property name patterns and their schemas, ordered by {@link SchemaUtils#PATTERN_COMPARATOR}.
	 */
	public Map<Pattern, JsonNode> patternProperties;

	public Format format;

	public String contentEncoding;
	public String contentMediaType;

	/**
	 * Whether a number with a zero fraction, such as 1.0, counts as an integer. Set from the draft
	 * by {@link JsonSchemaDeserializer}.
	 */
	@JsonIgnore
	public boolean numberWithZeroFractionAsInteger;

	/**
	 * Compiles the patternProperties names into a map ordered by {@link SchemaUtils#PATTERN_COMPARATOR}.
	 *
	 * @param patternProperties the patternProperties as written in the schema.
	 */
	@JsonProperty("patternProperties")
	public void setPatternProperties(Map<String, JsonNode> patternProperties)
	{
		this.patternProperties = new TreeMap<>(SchemaUtils.PATTERN_COMPARATOR);

		for(Map.Entry<String, JsonNode> entry : patternProperties.entrySet())
			this.patternProperties.put(Pattern.compile(entry.getKey()), entry.getValue());
	}
}
