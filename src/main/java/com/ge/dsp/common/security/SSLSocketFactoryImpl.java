/*
 * Provides an SSLSocketFactory that forwards every socket and cipher-suite call to the socket
 * factory of an SSLContext. That context is built once, during construction, by an
 * SSLContextFactory. The no-argument constructor configures that factory from system properties
 * with built-in fallbacks, while the other constructor takes a caller-supplied one. Construction
 * fails with a RuntimeException if the context cannot be built, and each forwarded call checks the
 * initialized flag before delegating.
 */
package com.ge.dsp.common.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * SSLSocketFactory that delegates all calls to the socket factory of an SSLContext built by an SSLContextFactory.
 */
public class SSLSocketFactoryImpl extends SSLSocketFactory {
	private SSLContextFactory internalContextFactory;
	private SSLSocketFactory internalSSLSocketFactory;
	/**
	 * Becomes true only when the built context returned a non-null socket factory; every
	 * overridden method depends on it.
	 */
	private boolean isInitialized = false;

	public SSLSocketFactoryImpl() {
		this.internalContextFactory = createDefaultSSLContextFactory();
		initInternalSSLSocketFactory(this.internalContextFactory);
	}

	public SSLSocketFactoryImpl(SSLContextFactory contextFactory) {
		this.internalContextFactory = contextFactory;
		initInternalSSLSocketFactory(this.internalContextFactory);
	}

	private void initInternalSSLSocketFactory(SSLContextFactory contextFactory) {
		try {
			SSLContext sslContext = contextFactory.newSSLContext();
			this.internalSSLSocketFactory = sslContext.getSocketFactory();
			// A null socket factory leaves the flag false, so later calls fail with
			// IllegalStateException rather than NullPointerException.
			isInitialized = this.internalSSLSocketFactory != null;
		} catch (Exception e) {
			// Any failure from newSSLContext, checked or not, is rethrown unchecked so the
			// constructors need no throws clause and no half-built instance is returned.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Layers TLS over an already connected socket; autoClose decides whether closing the returned
	 * socket also closes s.
	 */
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		isInitializedOrAbort();
		return internalSSLSocketFactory.createSocket(s, host, port, autoClose);
	}

	@Override
	public String[] getDefaultCipherSuites() {
		isInitializedOrAbort();
		return internalSSLSocketFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		isInitializedOrAbort();
		return internalSSLSocketFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
		isInitializedOrAbort();
		return internalSSLSocketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		isInitializedOrAbort();
		return internalSSLSocketFactory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException,
			UnknownHostException {
		isInitializedOrAbort();
		return internalSSLSocketFactory.createSocket(host, port, localHost, localPort);
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		isInitializedOrAbort();
		return internalSSLSocketFactory.createSocket(address, port, localAddress, localPort);
	}

	/**
	 * Throws IllegalStateException when initialization produced no socket factory; each overridden
	 * method calls this first.
	 */
	private void isInitializedOrAbort() {
		if (!isInitialized) {
			throw new IllegalStateException("SSLSocketFactoryImpl is not initialized");
		}
	}

	/**
	 * Reads every setting once, while the instance is being constructed, so system properties
	 * changed afterwards do not affect this instance's context.
	 */
	private SSLContextFactory createDefaultSSLContextFactory() {
		SSLContextFactory contextFactory = new SSLContextFactory();
		contextFactory.setProtocol(SSLContextFactoryConfigParam.PROTOCOL.getSysValueOrDefault());
		contextFactory.setTrustStoreType(SSLContextFactoryConfigParam.TRUST_STORE_TYPE.getSysValueOrDefault());
		contextFactory.setTrustStorePath(SSLContextFactoryConfigParam.TRUST_STORE_PATH.getSysValueOrDefault());
		contextFactory.setTrustStorePassword(SSLContextFactoryConfigParam.TRUST_STORE_PASSWORD.getSysValueOrDefault());
		contextFactory.setKeyStoreType(SSLContextFactoryConfigParam.KEY_STORE_TYPE.getSysValueOrDefault());
		contextFactory.setKeyStorePath(SSLContextFactoryConfigParam.KEY_STORE_PATH.getSysValueOrDefault());
		contextFactory.setKeyStorePassword(SSLContextFactoryConfigParam.KEY_STORE_PASSWORD.getSysValueOrDefault());
		contextFactory.setCertAlias(SSLContextFactoryConfigParam.CERT_ALIAS.getSysValueOrDefault());
		contextFactory.setKeyManagerPassword(SSLContextFactoryConfigParam.KEY_MANAGER_PASSWORD.getSysValueOrDefault());
		
		return contextFactory;
	}

	/**
	 * Allows to introspect internal configuration of the factory.
	 */
	SSLContextFactory getInternalContextFactory() {
		return this.internalContextFactory;
	}
}
