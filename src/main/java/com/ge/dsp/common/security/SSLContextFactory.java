/*
 * Builds an SSLContext from setter-supplied settings by loading a trust store and a key store from
 * files, then copying one key entry into a fresh store so the key manager holds only that key. The
 * fields have no defaults, so every setter must be called before newSSLContext. Each call reloads
 * both files. Every failure comes out as SSLContextFactoryException.
 */
package com.ge.dsp.common.security;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Builds SSLContexts that trust the certificates of a trust store and present the one key entry
 * stored under the cert alias of a key store. Store paths are file paths.
 */
public class SSLContextFactory {
	private String protocol;
	private String trustStoreType;
	private String trustStorePath;
	private String trustStorePassword;
	private String keyStoreType;
	private String keyStorePath;
	private String keyStorePassword;
	private String certAlias;
	private String keyManagerPassword;

	/**
	 * Loads both stores on every call; any failure comes out as SSLContextFactoryException.
	 */
	public SSLContext newSSLContext() throws SSLContextFactoryException {
		// The trust store loads first, so when both paths are bad the error names the trust store.
		KeyStore trustStore = loadStore(trustStoreType, trustStorePath, trustStorePassword);
		KeyStore keyStore = loadStore(keyStoreType, keyStorePath, keyStorePassword);
		try {
			// Checked before copying, so a missing alias gets its own message instead of a generic
			// wrapped one.
			if (!keyStore.isKeyEntry(certAlias)) {
				throw new SSLContextFactoryException("No key entry under alias '" + certAlias + "' in " + keyStorePath);
			}
			// One password both unlocks the entry in the file store and protects its copy, so it
			// must match that entry's password in the key store file.
			char[] keyPassword = keyManagerPassword.toCharArray();
			KeyStore aliasStore = KeyStore.getInstance(keyStoreType);
			// Loading with null gives an empty store of the same type. Copying only the alias
			// entry into it keeps the file's other key entries out of the handshake.
			aliasStore.load(null, null);
			aliasStore.setKeyEntry(certAlias, keyStore.getKey(certAlias, keyPassword), keyPassword,
					keyStore.getCertificateChain(certAlias));
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(aliasStore, keyPassword);
			TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trustManagerFactory.init(trustStore);
			SSLContext sslContext = SSLContext.getInstance(protocol);
			sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
			return sslContext;
		} catch (SSLContextFactoryException e) {
			// Rethrown as is, so the catch below does not wrap the alias message again.
			throw e;
		} catch (Exception e) {
			throw new SSLContextFactoryException("Cannot create " + protocol + " context with key '" + certAlias + "'", e);
		}
	}

	private static KeyStore loadStore(String type, String path, String password) throws SSLContextFactoryException {
		try (InputStream in = new FileInputStream(path)) {
			KeyStore store = KeyStore.getInstance(type);
			// A wrong password or an unreadable file fails here, and the catch below wraps the
			// failure with the store type and path.
			store.load(in, password.toCharArray());
			return store;
		} catch (Exception e) {
			throw new SSLContextFactoryException("Cannot load " + type + " store " + path, e);
		}
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public void setTrustStoreType(String trustStoreType) {
		this.trustStoreType = trustStoreType;
	}

	public void setTrustStorePath(String trustStorePath) {
		this.trustStorePath = trustStorePath;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}

	public void setKeyStorePath(String keyStorePath) {
		this.keyStorePath = keyStorePath;
	}

	public void setKeyStorePassword(String keyStorePassword) {
		this.keyStorePassword = keyStorePassword;
	}

	public void setCertAlias(String certAlias) {
		this.certAlias = certAlias;
	}

	public void setKeyManagerPassword(String keyManagerPassword) {
		this.keyManagerPassword = keyManagerPassword;
	}
}
