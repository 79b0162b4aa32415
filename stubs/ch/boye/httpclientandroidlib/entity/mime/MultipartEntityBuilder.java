/*
 * Stand-in for MultipartEntityBuilder of httpclientandroidlib, a repackaged Apache HttpClient.
 * It hands each call on to Apache httpmime 4.5's MultipartEntityBuilder, which builds the entity.
 */
package ch.boye.httpclientandroidlib.entity.mime;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.content.ContentBody;

public class MultipartEntityBuilder {
	private final org.apache.http.entity.mime.MultipartEntityBuilder mBuilder =
		org.apache.http.entity.mime.MultipartEntityBuilder.create();

	public static MultipartEntityBuilder create() {
		return new MultipartEntityBuilder();
	}

	public MultipartEntityBuilder addPart(String name, ContentBody body) {
		mBuilder.addPart(name, body);
		return this;
	}

	public HttpEntity build() {
		return mBuilder.build();
	}
}
