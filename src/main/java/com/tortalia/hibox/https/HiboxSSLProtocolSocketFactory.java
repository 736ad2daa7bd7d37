/*
 * Supplies TLS sockets to Apache Commons HttpClient that trust only the X.509 certificate bundled
 * as a class-path resource. The constructor builds the trust chain step by step: it loads the
 * certificate, puts it in an empty key store, builds trust managers from that store, then
 * initializes a TLS SSLContext with them. Each step logs and returns null on failure, and init
 * stops at the first null, leaving context unset. All socket creation goes through that context's
 * socket factory.
 */
package com.tortalia.hibox.https;

import com.tortalia.hibox.common.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.httpclient.ConnectTimeoutException;
import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.ControllerThreadSocketFactory;
import org.apache.commons.httpclient.protocol.ProtocolSocketFactory;
import org.apache.commons.io.IOUtils;

public class HiboxSSLProtocolSocketFactory implements
		ProtocolSocketFactory {
	private SSLContext context;

	public HiboxSSLProtocolSocketFactory() {
		init();
	}

	private void init() {
		Certificate certificate = loadCertificate();
		if (certificate == null) {
			Log.error("Certificate is null.");
			return;
		}
		KeyStore keyStore = createKeyStore(certificate);
		if (keyStore == null) {
			Log.error("KeyStore is null.");
			return;
		}
		TrustManagerFactory factory = createTrustManagerFactory(keyStore);
		if (factory == null) {
			Log.error("TrustManagerFactory is null.");
			return;
		}

		try {
			context = SSLContext.getInstance("TLS");
			// No key managers are passed, so no client certificate is presented, and the null
			// selects the default source of randomness.
			context.init(null, factory.getTrustManagers(), null);
		} catch (Exception e) {
			Log.error("Create SSLContext fail.", e);
		}

	}

	private Certificate loadCertificate() {
		Certificate cert = null;
		BufferedInputStream bis = null;

		try {
			bis = new BufferedInputStream(HiboxSSLProtocolSocketFactory.class
					.getResourceAsStream("/com/tortalia/hibox/https/hibox.cer"));
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = cf.generateCertificate(bis);
		} catch (CertificateException e) {
			Log.error("Load certificate(/com/tortalia/hibox/https/hibox.cer) fail.", e);
		} finally {
			IOUtils.closeQuietly(bis);
		}

		return cert;
	}

	private KeyStore createKeyStore(Certificate cert) {
		KeyStore keyStore = null;
		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty key store, which must happen before
			// setCertificateEntry can add the single trusted entry.
			keyStore.load(null, null);
			keyStore.setCertificateEntry("ca", cert);
		} catch (Exception e) {
			Log.error("Create KeyStore fail.", e);
			keyStore = null;
		}

		return keyStore;
	}

	private TrustManagerFactory createTrustManagerFactory(KeyStore keyStore) {
		TrustManagerFactory factory = null;
		try {
			factory = TrustManagerFactory.getInstance(TrustManagerFactory
					.getDefaultAlgorithm());
			// Trust managers built from this store accept only certificate chains that lead to the
			// entries in keyStore, here the one bundled certificate.
			factory.init(keyStore);
		} catch (Exception e) {
			Log.error("Create TrustManagerFactory fail.", e);
			factory = null;
		}

		return factory;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress,
			int localPort, HttpConnectionParams params) throws IOException,
			UnknownHostException, ConnectTimeoutException {

		if (params == null) {
			throw new IllegalArgumentException("Parameters may not be null");
		}
		// A timeout of 0 means no connect timeout, so the plain overload is used. Any other value
		// goes through ControllerThreadSocketFactory, which connects on a separate thread and
		// throws ConnectTimeoutException if the connection has not finished within timeout
		// milliseconds.
		int timeout = params.getConnectionTimeout();
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		} else {
			return ControllerThreadSocketFactory.createSocket(this, host, port,
					localAddress, localPort, timeout);
		}
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress,
			int localPort) throws IOException, UnknownHostException {
		return context.getSocketFactory().createSocket(host, port, localAddress, localPort);
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException,
			UnknownHostException {
		return context.getSocketFactory().createSocket(host, port);
	}

}
