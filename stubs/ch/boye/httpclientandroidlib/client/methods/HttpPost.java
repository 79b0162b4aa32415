/*
 * Stand-in for HttpPost of httpclientandroidlib, a repackaged Apache HttpClient.
 * It is Apache HttpClient 4.5's own HttpPost; setEntity is inherited from it.
 */
package ch.boye.httpclientandroidlib.client.methods;

public class HttpPost extends org.apache.http.client.methods.HttpPost {

	public HttpPost(String uri) {
		super(uri);
	}
}
