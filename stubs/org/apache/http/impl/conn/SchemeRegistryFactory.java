/*
 * Stand-in for Apache HttpClient 4.5's SchemeRegistryFactory, which DefaultHttpClient uses.
 * HttpClient's own "https" factory, org.apache.http.conn.ssl.SSLSocketFactory, is replaced by
 * Android's older copy where android-all comes first, and that copy lacks the interface the
 * client calls (IncompatibleClassChangeError). So https runs on the platform's SSLSocketFactory,
 * with the host name checked by the TLS handshake.
 */
package org.apache.http.impl.conn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

@Deprecated
public final class SchemeRegistryFactory {

	public static SchemeRegistry createDefault() {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		registry.register(new Scheme("https", 443, new TlsSocketFactory()));
		return registry;
	}

	public static SchemeRegistry createSystemDefault() {
		return createDefault();
	}

	private static class TlsSocketFactory implements SchemeLayeredSocketFactory {

		@Override
		public Socket createSocket(HttpParams params) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(Socket socket, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpParams params) throws IOException {
			Socket sock = socket != null ? socket : new Socket();
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			// A connect timeout stays a SocketTimeoutException, where HttpClient's
			// SSLSocketFactory throws ConnectTimeoutException.
			sock.connect(remoteAddress, HttpConnectionParams.getConnectionTimeout(params));
			sock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			return createLayeredSocket(sock, remoteAddress.getHostName(), remoteAddress.getPort(), params);
		}

		@Override
		public boolean isSecure(Socket socket) {
			return socket instanceof SSLSocket;
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port,
				HttpParams params) throws IOException {
			SSLSocket ssl = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault())
				.createSocket(socket, target, port, true);
			SSLParameters sslParams = ssl.getSSLParameters();
			// The handshake's endpoint check stands in for HttpClient's X509HostnameVerifier,
			// which that library runs after the handshake.
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			ssl.setSSLParameters(sslParams);
			ssl.startHandshake();
			return ssl;
		}
	}
}
