package io.zerocopy.json.schema.encoding;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Base64 decoding for the contentEncoding keyword.
 */
public class Base64Coder
{
	/**
	 * Decodes base64 text and reads the bytes as UTF-8.
	 *
	 * @param text the base64 text.
	 * @return the decoded string.
	 * @throws IllegalArgumentException if the text is not base64.
	 */
	public static String decodeString(String text)
	{
		return new String(Base64.getDecoder().decode(text), StandardCharsets.UTF_8);
	}
}
