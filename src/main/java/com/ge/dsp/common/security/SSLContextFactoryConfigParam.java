/*
 * Defines the settings used to build an SSL context: protocol, trust store and key store type,
 * path and password, certificate alias and key manager password. Each setting pairs a system
 * property key with a fallback value. The property is read each time a value is asked for, so
 * setting it before that call overrides the default.
 */
package com.ge.dsp.common.security;

public enum SSLContextFactoryConfigParam {
	PROTOCOL("dsp.ssl.context.factory.protocol", "TLS"),
	TRUST_STORE_TYPE("dsp.ssl.context.factory.truststore.type", "JKS"),
	TRUST_STORE_PATH("dsp.ssl.context.factory.truststore.path", "certs/truststore.jks"),
	TRUST_STORE_PASSWORD("dsp.ssl.context.factory.truststore.pwd", "password"),
	KEY_STORE_TYPE("dsp.ssl.context.factory.keystore.type", "JKS"),
	KEY_STORE_PATH("dsp.ssl.context.factory.keystore.path", "certs/keystore.jks"),
	KEY_STORE_PASSWORD("dsp.ssl.context.factory.keystore.pwd", "password"),
	CERT_ALIAS("dsp.ssl.context.factory.cert.alias", "localhost"),
	KEY_MANAGER_PASSWORD("dsp.ssl.context.factory.keymanager.pwd", "password");

	private String sysParameter;
	private String defaultValue;

	SSLContextFactoryConfigParam(String sysParameter, String defaultValue) {
		this.sysParameter = sysParameter;
		this.defaultValue = defaultValue;
	}

	/**
	 * The default is used only when the property is absent (null); a property set to an empty
	 * string is returned as is.
	 */
	public String getSysValueOrDefault() {
		String value = System.getProperty(sysParameter);
		if (value == null) {
			value = defaultValue;
		}
		return value;
	}

	public String getSysParameter() {
		return sysParameter;
	}
}
