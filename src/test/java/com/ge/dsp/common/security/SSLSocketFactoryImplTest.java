/*
 * Tests the factories end to end by standing up a loopback TLS server that requires client
 * certificates, then echoing one line through a client socket. Server and client contexts come
 * from the same JKS stores and differ only by alias. System properties named by
 * SSLContextFactoryConfigParam are cleared after each test, because two tests read them.
 */
package com.ge.dsp.common.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.util.Scanner;
import java.util.concurrent.FutureTask;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.After;
import org.junit.Test;

/**
 * Runs the factories against a server on 127.0.0.1 that needs a trusted client certificate.
 */
public class SSLSocketFactoryImplTest {
	private static final String CERTS = "src/test/resources/certs/";

	/**
	 * Both stores and the key share one password, so only the alias varies between setups.
	 */
	private static SSLContextFactory contextFactory(String certAlias) {
		SSLContextFactory contextFactory = new SSLContextFactory();
		contextFactory.setProtocol("TLS");
		contextFactory.setTrustStoreType("JKS");
		contextFactory.setTrustStorePath(CERTS + "truststore.jks");
		contextFactory.setTrustStorePassword("password");
		contextFactory.setKeyStoreType("JKS");
		contextFactory.setKeyStorePath(CERTS + "keystore.jks");
		contextFactory.setKeyStorePassword("password");
		contextFactory.setCertAlias(certAlias);
		contextFactory.setKeyManagerPassword("password");
		return contextFactory;
	}

	/**
	 * Echoes a line through a socket of the factory to a server presenting the key under
	 * serverAlias; returns the session's protocol and the client certificate the server saw.
	 */
	private static String roundTrip(SSLSocketFactoryImpl factory, String serverAlias) throws Exception {
		// Port 0 picks a free port, and backlog 1 is enough for the single client.
		try (SSLServerSocket server = (SSLServerSocket) contextFactory(serverAlias).newSSLContext()
				.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			server.setNeedClientAuth(true);
			// Accepts one connection, echoes its first line and returns the subject of the client
			// certificate that needClientAuth demands.
			FutureTask<String> peer = new FutureTask<>(() -> {
				try (SSLSocket accepted = (SSLSocket) server.accept()) {
					accepted.getOutputStream().write((new Scanner(accepted.getInputStream()).nextLine() + "\n").getBytes());
					return accepted.getSession().getPeerPrincipal().getName();
				}
			});
			// Started before the client connects so that accept is already waiting. peer.get below
			// blocks until the server side finishes.
			new Thread(peer).start();
			try (SSLSocket socket = (SSLSocket) factory.createSocket("127.0.0.1", server.getLocalPort())) {
				socket.getOutputStream().write("ping\n".getBytes());
				assertEquals("ping", new Scanner(socket.getInputStream()).nextLine());
				// Example: a TLS context and client alias localhost yield "TLSv1.3 CN=localhost".
				return socket.getSession().getProtocol() + " " + peer.get();
			}
		}
	}

	@After
	public void clearProperties() {
		// The config-param test expects CERT_ALIAS to be unset when it starts.
		for (SSLContextFactoryConfigParam param : SSLContextFactoryConfigParam.values()) {
			System.clearProperty(param.getSysParameter());
		}
	}

	@Test
	public void defaultConstructorReadsSystemProperties() throws Exception {
		System.setProperty("dsp.ssl.context.factory.truststore.path", CERTS + "truststore.jks");
		System.setProperty("dsp.ssl.context.factory.keystore.path", CERTS + "keystore.jks");
		System.setProperty("dsp.ssl.context.factory.cert.alias", "other");
		// The expected result shows that the client held the session to TLSv1.2 and presented the
		// key under alias other.
		System.setProperty("dsp.ssl.context.factory.protocol", "TLSv1.2");
		assertEquals("TLSv1.2 CN=other", roundTrip(new SSLSocketFactoryImpl(), "localhost"));
	}

	@Test
	public void givenContextFactoryConnectsOnlyToTrustedServer() throws Exception {
		SSLSocketFactoryImpl factory = new SSLSocketFactoryImpl(contextFactory("localhost"));
		assertEquals("TLSv1.3 CN=localhost", roundTrip(factory, "localhost"));
		// The test expects the client's trust store to reject the key under stranger, failing the
		// handshake.
		assertThrows(SSLHandshakeException.class, () -> roundTrip(factory, "stranger"));
	}

	@Test
	public void unusableConfigurationFails() {
		SSLContextFactory wrongPassword = contextFactory("localhost");
		wrongPassword.setKeyStorePassword("wrong");
		SSLContextFactory missingFile = contextFactory("localhost");
		missingFile.setTrustStorePath(CERTS + "missing.jks");
		// Covers a wrong key store password, a missing trust store file and an alias with no key
		// entry.
		for (SSLContextFactory contextFactory : new SSLContextFactory[] { wrongPassword, missingFile, contextFactory("nobody") }) {
			assertThrows(SSLContextFactoryException.class, contextFactory::newSSLContext);
			// The test expects the socket factory constructor to fail at once, wrapping the
			// context failure.
			RuntimeException e = assertThrows(RuntimeException.class, () -> new SSLSocketFactoryImpl(contextFactory));
			assertTrue(e.getCause() instanceof SSLContextFactoryException);
		}
	}

	@Test
	public void configParamReadsPropertyOnEveryCallAndFallsBackOnlyWhenUnset() {
		SSLContextFactoryConfigParam alias = SSLContextFactoryConfigParam.CERT_ALIAS;
		assertEquals("localhost", alias.getSysValueOrDefault());
		System.setProperty(alias.getSysParameter(), "other");
		assertEquals("other", alias.getSysValueOrDefault());
		// An empty string counts as set, so it is returned instead of the default.
		System.setProperty(alias.getSysParameter(), "");
		assertEquals("", alias.getSysValueOrDefault());
	}
}
