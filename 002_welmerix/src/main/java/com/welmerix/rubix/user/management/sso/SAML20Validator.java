/*
 * Validates a SAML 2.0 response posted over HTTP and returns the NameID value of the first
 * assertion that passes every check. The token's credential must be the HttpServletRequest; the
 * shared decoder pulls the Response out of it. Each assertion is checked in order for a signature
 * that verifies against some certificate in the configured keystore, then for a current validity
 * window. Any decode failure, an empty assertion list or no passing assertion ends in a
 * RuntimeException. OpenSAML is bootstrapped once when the class loads, before any decoding.
 */
package com.welmerix.rubix.user.management.sso;

import com.welmerix.rubix.user.management.UMProperties;

import java.io.InputStream;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.spec.EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;

import org.joda.time.DateTime;
import org.opensaml.DefaultBootstrap;
import org.opensaml.common.binding.BasicSAMLMessageContext;
import org.opensaml.saml2.binding.decoding.HTTPPostDecoder;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Response;
import org.opensaml.saml2.core.Subject;
import org.opensaml.security.SAMLSignatureProfileValidator;
import org.opensaml.ws.message.MessageContext;
import org.opensaml.ws.transport.http.HttpServletRequestAdapter;
import org.opensaml.xml.ConfigurationException;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenSAML 2.0 based Validator
 */
public class SAML20Validator implements ISAMLValidator {
	private static Logger logger = LoggerFactory.getLogger(SAML20Validator.class);

	/**
	 * Both values are read once at class load, so property changes after that do not reach this
	 * validator.
	 */
	private static final String KEYSTORE_NAME = UMProperties.KEYSTORE_NAME
			.getValue();
	private static final String KEYSTORE_PASSWORD = UMProperties.KEYSTORE_PASSWORD
			.getValue();

	static {
		// A bootstrap failure rethrown here aborts class initialisation, so no instance can be
		// created.
		try {
			DefaultBootstrap.bootstrap();
		} catch (ConfigurationException e) {
			logger.error("Error while bootstrapping Open SAML", e);
			throw new RuntimeException(e);
		}
	}
	/**
	 * A single decoder instance is reused by every validateToken call on this validator.
	 */
	HTTPPostDecoder decoder = new HTTPPostDecoder();

	@Override
	public String validateToken(SAMLToken token) {

		HttpServletRequest request = (HttpServletRequest) token.getCredentials();
		// decode response out of the request via HTTP POST
		MessageContext messageContext = new BasicSAMLMessageContext();
		messageContext
				.setInboundMessageTransport(new HttpServletRequestAdapter(
						request));

		try {
			decoder.decode(messageContext);
		} catch (org.opensaml.xml.security.SecurityException se) {
			logger.error("Security check failed while decoding request", se);
			throw new RuntimeException(se);
		} catch (Throwable t) {
			logger.error("error while decoding request", request);
			throw new RuntimeException(t);
		}
		// cast to the proper type
		Response samlResponse = (Response) messageContext.getInboundMessage();
		// Only assertions carried directly in the response are read.
		List<Assertion> assertions = samlResponse.getAssertions();
		if (assertions != null && !assertions.isEmpty()) {
			for (Assertion assertion : assertions) {
				// The first assertion that passes wins; any later ones are not examined.
				if (isValidAssertion(assertion)) {
					Subject subject = assertion.getSubject();
					// A passing assertion with no Subject or NameID fails here with a
					// NullPointerException.
					String username = subject.getNameID().getValue(); // not
																		// using
																		// NameIdentifier

					return username;
				}
			}
			// This is reached when assertions exist but none passed the signature and date checks.
			logger.error("No valid assertions found in request", request);
			throw new RuntimeException("No valid assertions found.");
		} else {
			logger.error("No assertions found in request", request);
			throw new RuntimeException("No assertions found.");
		}
	}

	/**
	 * Checks the signature first, so the date checks only run on signed content. An assertion
	 * without Conditions fails with a NullPointerException.
	 */
	private boolean isValidAssertion(Assertion assertion) {
		if (!isValidSignature(assertion.getSignature())) {
			return false;
		}
		Conditions conditions = assertion.getConditions();
		DateTime notBefore = conditions.getNotBefore();
		DateTime notOnOrAfter = conditions.getNotOnOrAfter();
		if (notBefore == null || notOnOrAfter == null) {
			logger.debug("Missing valid date range for assertion.");
			return false;
		}
		// The time zone set on the Calendar does not change the epoch milliseconds, so this
		// compares absolute instants.
		long currentTime = getCurrentTimeInUtc().getTime();
		if (currentTime < notBefore.getMillis()) {
			logger.debug("Assertion not yet valid.");
			return false;
		}
		// The window is half-open: with notBefore at 1000 and notOnOrAfter at 2000, times 1000
		// through 1999 pass, while 2000 counts as expired.
		if (notOnOrAfter.getMillis() <= currentTime) {
			logger.debug("Assertion expired");
			return false;
		}
		return true;
	}

	private Date getCurrentTimeInUtc() {
		Calendar c = Calendar.getInstance();
		c.setTimeZone(TimeZone.getTimeZone("UTC"));
		return c.getTime();
	}

	/**
	 * Reloads the keystore on every call and tries each alias until one certificate verifies. Any
	 * exception, including loading failures, is logged and results in false.
	 */
	private boolean isValidSignature(Signature signature) {
		try {
			KeyStore keystore = getKeyStore(KEYSTORE_NAME, KEYSTORE_PASSWORD);
			// nextElement is called before hasMoreElements, so an empty keystore throws
			// NoSuchElementException, which the catch below turns into false.
			for (Enumeration<String> alias = keystore.aliases(); true;) {
				Certificate certificate = keystore.getCertificate(alias.nextElement());
				if (isValidSignature(certificate, signature)) {
					return true;
				}
				if (!alias.hasMoreElements()) {
					break;
				}
			}
		} catch (Throwable t) {
			logger.error("Error validating signature {}: {} ", new Object[] { signature, t });
		}
		return false;
	}

	private boolean isValidSignature(Certificate certificate, Signature signature) {
		try {
			EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(certificate.getPublicKey().getEncoded());
			String signatureAlgorithmURL = signature.getSignatureAlgorithm();
			// Takes the text between '#' and the first '-' of the algorithm URI. For example,
			// "...#rsa-sha256" gives "rsa", which is then passed to KeyFactory. A URI with no '#'
			// throws and returns false.
			String signatureAlgorithm = signatureAlgorithmURL.split("#")[1]
					.split("-")[0];
			KeyFactory keyFactory = KeyFactory.getInstance(signatureAlgorithm);
			PublicKey publicKey = keyFactory.generatePublic(encodedKeySpec);
			BasicX509Credential x509Credential = new BasicX509Credential();
			x509Credential.setPublicKey(publicKey);
			// Checks the signature's structure against the SAML profile before the cryptographic
			// verification with the certificate key.
			new SAMLSignatureProfileValidator().validate(signature);
			SignatureValidator validator = new SignatureValidator(x509Credential);
			validator.validate(signature);
			return true;
		} catch (Throwable t) {
			logger.error("Error validating signature {}: {} ", new Object[] { signature, t });
			return false;
		}
	}

	/**
	 * Loads the keystore as a classpath resource relative to this class. If the resource is
	 * missing, the null stream makes the close call throw, and that is rethrown as a
	 * RuntimeException.
	 */
	public KeyStore getKeyStore(String filename, String password) {
		try {
			KeyStore result = KeyStore.getInstance(KeyStore.getDefaultType());
			InputStream in = getClass().getResourceAsStream(filename);
			try {
				result.load(in, password.toCharArray());
			} finally {
				in.close();
			}
			return result;
		} catch (Exception e) {
			logger.error("Failed to read keystore:", e);
			throw new RuntimeException(e);
		}
	}
}
