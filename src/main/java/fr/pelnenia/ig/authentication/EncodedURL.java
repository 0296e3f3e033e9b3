/*
 * Holds the plain URL; the encoded form is URL-safe Base64 of its UTF-8 bytes, computed on each
 * call and decoded back the same way.
 */
package fr.pelnenia.ig.authentication;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/* an URL carried as a single URL safe parameter */
public class EncodedURL {

	private final String url;

	private EncodedURL(String url) { this.url = url; }

	public static EncodedURL fromURL(String url) { return new EncodedURL(url); }

	public static EncodedURL fromEncodedURL(String encodedURL) {
		return new EncodedURL(new String(Base64.getUrlDecoder().decode(encodedURL), StandardCharsets.UTF_8));
	}

	public String getURL() { return url; }

	public String getEncodedURL() {
		// Padding is dropped, so no '=' appears, and the decoder used by fromEncodedURL accepts
		// unpadded input.
		return Base64.getUrlEncoder().withoutPadding().encodeToString(url.getBytes(StandardCharsets.UTF_8));
	}
}
