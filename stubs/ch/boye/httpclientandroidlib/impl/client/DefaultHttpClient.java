/*
 * Stand-in for DefaultHttpClient of httpclientandroidlib, a repackaged Apache HttpClient.
 * It is Apache HttpClient 4.5's own DefaultHttpClient; execute and close are inherited from it
 * (its https runs through the SchemeRegistryFactory stand-in).
 */
package ch.boye.httpclientandroidlib.impl.client;

public class DefaultHttpClient extends org.apache.http.impl.client.DefaultHttpClient {
}
