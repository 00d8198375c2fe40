package io.zerocopy.json.schema.loader;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the external documents that a $ref names. The library's caller supplies the implementation.
 */
public interface DocumentLoader
{
	/**
	 * Opens the document at the given location.
	 *
	 * @param url the document location, without regard to its fragment.
	 * @return a stream of the document's JSON text, closed by the caller.
	 * @throws IOException if the document cannot be fetched.
	 */
	InputStream openURL(URL url) throws IOException;
}
