package io.zerocopy.json.schema.pointer;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * JSON pointer (RFC 6901) resolution and construction.
 */
public class JsonPointerUtils
{
	/**
	 * Resolves a JSON pointer against a node.
	 *
	 * @param node the node the pointer starts at.
	 * @param pointer the pointer, either "" or starting with '/'.
	 * @return the node the pointer names, or null if there is none.
	 */
	public static JsonNode resolvePointer(JsonNode node, String pointer)
	{
		return resolvePointerPath(new ArrayList<String>(), node, pointer);
	}

	/**
	 * Resolves a JSON pointer against a node, appending each unescaped segment walked to path.
	 *
	 * @param path receives the segments walked; on failure it may be partly filled.
	 * @param node the node the pointer starts at.
	 * @param pointer the pointer, either "" or starting with '/'.
	 * @return the node the pointer names, or null if there is none.
	 */
	public static JsonNode resolvePointerPath(List<String> path, JsonNode node, String pointer)
	{
		if(pointer.isEmpty())
			return node;

		if(pointer.charAt(0) != '/')
			return null;

		for(String segment : pointer.substring(1).split("/", -1))
		{
			segment = segment.replace("~1", "/").replace("~0", "~");

			if(node.isObject())
				node = node.get(segment);
			else if(node.isArray() && segment.matches("0|[1-9][0-9]{0,8}"))
				node = node.get(Integer.parseInt(segment));
			else
				node = null;

			if(node == null)
				return null;

			path.add(segment);
		}

		return node;
	}

	/**
	 * Appends the pointer of the given segments, escaping '~' and '/'.
	 *
	 * @param out receives the pointer.
	 * @param segments the unescaped segments.
	 */
	public static void implode(StringBuilder out, List<String> segments)
	{
		for(String segment : segments)
			out.append('/').append(segment.replace("~", "~0").replace("/", "~1"));
	}

	/**
	 * Builds the pointer of the given segments, escaping '~' and '/'.
	 *
	 * @param segments the unescaped segments.
	 * @return the pointer, "" for no segments.
	 */
	public static String implode(List<String> segments)
	{
		StringBuilder out = new StringBuilder();

		implode(out, segments);

		return out.toString();
	}
}
