/*
 * Sends Apache HttpClient requests over HTTPS on port 443 through a socket factory built on a TLS
 * context whose trust manager is TrustAllManager. setParams stores one static HttpParams that
 * every later execute call uses, both for the connection manager and for the timeouts that
 * connectSocket reads. Each execute builds a new scheme registry, single-connection manager and
 * client, so no connection is reused between calls.
 */
package com.lorvidex.neurozoid.backend;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HTTPS client that trusts every certificate (TrustAllManager) and skips the host name check.
 * setParams gives the connection and socket timeouts for the following execute calls.
 */
public class HttpManager {

	/**
	 * Stays null until setParams runs; it is handed as is to both the connection manager and the
	 * client.
	 */
	private static HttpParams params = null;

	public static void setParams(HttpParams httpParams) {
		params = httpParams;
	}

	public static HttpResponse execute(HttpRequestBase request) throws IOException {
		SchemeRegistry registry = new SchemeRegistry();
		// Only the https scheme is registered, and each call makes a new factory and so a new
		// SSLContext.
		registry.register(new Scheme("https", new TrustAllSocketFactory(), 443));
		return new DefaultHttpClient(new SingleClientConnManager(params, registry), params).execute(request);
	}

	private static class TrustAllSocketFactory implements LayeredSocketFactory {
		private javax.net.ssl.SSLSocketFactory sslFactory;

		public TrustAllSocketFactory() throws IOException {
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, new TrustManager[] { new TrustAllManager() }, null);
				sslFactory = sc.getSocketFactory();
			} catch (GeneralSecurityException e) {
				// Setup failures of the SSL context are rethrown as IOException, so execute
				// reports them like network errors.
				throw new IOException(e);
			}
		}

		@Override
		public Socket createSocket() throws IOException {
			return sslFactory.createSocket();
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
			return sslFactory.createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
			Socket socket = sock != null ? sock : createSocket();
			// Binds only when a local address or port is asked for; Math.max turns a negative port
			// into 0, letting the system choose one.
			if (localAddress != null || localPort > 0)
				socket.bind(new InetSocketAddress(localAddress, Math.max(localPort, 0)));
			// Both timeouts come from params; a value of 0 means no limit for Socket.connect and
			// setSoTimeout.
			socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
			socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
			return socket;
		}

		@Override
		public boolean isSecure(Socket sock) {
			// Every socket from this factory counts as secure for the connection manager.
			return true;
		}
	}
}
