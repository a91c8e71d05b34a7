/*
 * Builds SAML 2.0 responses in memory and checks how SAML20Validator and the Shiro SAML realm
 * treat them. setUp uses keytool to write two self-signed keys. One goes into the class path root
 * under the name the validator's keystore setting gives, the other into a temporary file outside
 * it. signedResponse signs an assertion with either key and post wraps the result as a form POST.
 * The tests expect a sign-in under the NameID for the first key and a refusal for the second, and
 * tearDown removes both keystore files.
 */
package com.welmerix.rubix.user.management.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welmerix.rubix.user.management.UMProperties;
import com.welmerix.rubix.user.shiro.LoginTestSupport;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.servlet.http.HttpServletRequest;
import javax.xml.namespace.QName;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.opensaml.common.SAMLVersion;
import org.opensaml.saml2.core.Assertion;
import org.opensaml.saml2.core.Conditions;
import org.opensaml.saml2.core.Issuer;
import org.opensaml.saml2.core.NameID;
import org.opensaml.saml2.core.Response;
import org.opensaml.xml.Configuration;
import org.opensaml.xml.XMLObject;
import org.opensaml.xml.security.x509.BasicX509Credential;
import org.opensaml.xml.signature.Signature;
import org.opensaml.xml.signature.SignatureConstants;
import org.opensaml.xml.signature.Signer;
import org.opensaml.xml.util.XMLHelper;

/**
 * A SAML 2.0 response posted by an identity provider, its assertion signed by a key whose
 * self-signed certificate the test puts in the keystore SAML20Validator reads (/sso.jks on the
 * class path).
 */
public class SAML20ValidatorTest {

	private static File keystore;
	private static File foreignKeystore;

	@BeforeClass
	public static void setUp() throws Exception {
		LoginTestSupport.setUp();
		// The root the test classes were loaded from; writing the keystore there makes it a class
		// path resource.
		File classpathRoot = new File(SAML20ValidatorTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		keystore = new File(classpathRoot, UMProperties.KEYSTORE_NAME.getValue());
		foreignKeystore = File.createTempFile("foreign", ".p12");
		// Only a free file name is wanted. The empty file is deleted so that keytool creates the
		// keystore itself rather than finding an existing empty file.
		foreignKeystore.delete();
		makeSelfSignedKey(keystore, "CN=idp.localhost");
		// Uses the same alias and password as the first key but a different certificate, so only
		// the keystore's contents separate the two tests.
		makeSelfSignedKey(foreignKeystore, "CN=other.localhost");
	}

	@AfterClass
	public static void tearDown() {
		keystore.delete();
		foreignKeystore.delete();
	}

	@Test
	public void samlRealmSignsInTheNameIdOfAnAssertionSignedWithAKeystoreCertificate() throws Exception {
		LoginTestSupport.newClient();
		Subject subject = SecurityUtils.getSubject();
		// After sign-in, the principal is the value of the assertion's NameID.
		subject.login(new SAMLToken(post(signedResponse("samluser", keystore))));
		assertEquals("samluser", subject.getPrincipal());
	}

	@Test
	public void assertionSignedByAnUnknownKeyIsRefused() throws Exception {
		try {
			// Calls the validator directly. The foreign certificate is not in the class path
			// keystore, so no assertion passes.
			new SAML20Validator().validateToken(new SAMLToken(post(signedResponse("samluser", foreignKeystore))));
			fail("an assertion signed by a key outside the keystore must be refused");
		} catch (RuntimeException e) {
			assertEquals("No valid assertions found.", e.getMessage());
		}
	}

	private static void makeSelfSignedKey(File file, String dname) throws Exception {
		String password = UMProperties.KEYSTORE_PASSWORD.getValue();
		// Runs the keytool of the running JDK. Store and key share the configured password, which
		// signedResponse relies on when it reads the private key. The store type is the default
		// type that KeyStore.getInstance later loads, and the key is valid for 2 days.
		Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "idp", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", dname,
				"-storetype", KeyStore.getDefaultType(), "-keystore", file.getPath(), "-storepass", password,
				"-keypass", password).redirectErrorStream(true).start();
		// Output is drained before waiting so that a full pipe cannot stall keytool. Exit code 0
		// means the key was written.
		keytool.getInputStream().readAllBytes();
		assertEquals(0, keytool.waitFor());
	}

	@SuppressWarnings("unchecked")
	private static <T extends XMLObject> T build(QName name) {
		// The cast takes its type from the caller's assignment. A mismatch between the element
		// name and the variable type fails with ClassCastException there.
		return (T) Configuration.getBuilderFactory().getBuilder(name).buildObject(name);
	}

	private static String signedResponse(String nameId, File signingKeystore) throws Exception {
		char[] password = UMProperties.KEYSTORE_PASSWORD.getValue().toCharArray();
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		try (InputStream in = new FileInputStream(signingKeystore)) {
			ks.load(in, password);
		}
		BasicX509Credential credential = new BasicX509Credential();
		credential.setEntityCertificate((X509Certificate) ks.getCertificate("idp"));
		// Both entries are read under the alias "idp" that makeSelfSignedKey writes.
		credential.setPrivateKey((PrivateKey) ks.getKey("idp", password));

		DateTime now = new DateTime();
		Assertion assertion = build(Assertion.DEFAULT_ELEMENT_NAME);
		assertion.setID("_assertion1");
		assertion.setVersion(SAMLVersion.VERSION_20);
		assertion.setIssueInstant(now);
		Issuer issuer = build(Issuer.DEFAULT_ELEMENT_NAME);
		issuer.setValue("idp.localhost");
		assertion.setIssuer(issuer);
		org.opensaml.saml2.core.Subject subject = build(org.opensaml.saml2.core.Subject.DEFAULT_ELEMENT_NAME);
		NameID name = build(NameID.DEFAULT_ELEMENT_NAME);
		name.setValue(nameId);
		subject.setNameID(name);
		assertion.setSubject(subject);
		Conditions conditions = build(Conditions.DEFAULT_ELEMENT_NAME);
		// The assertion is valid from five minutes before to five minutes after it is built, so
		// small clock differences do not matter.
		conditions.setNotBefore(now.minusMinutes(5));
		conditions.setNotOnOrAfter(now.plusMinutes(5));
		assertion.setConditions(conditions);
		Signature signature = build(Signature.DEFAULT_ELEMENT_NAME);
		signature.setSigningCredential(credential);
		signature.setSignatureAlgorithm(SignatureConstants.ALGO_ID_SIGNATURE_RSA_SHA256);
		signature.setCanonicalizationAlgorithm(SignatureConstants.ALGO_ID_C14N_EXCL_OMIT_COMMENTS);
		// Only the assertion is signed; the response itself carries no signature.
		assertion.setSignature(signature);

		Response response = build(Response.DEFAULT_ELEMENT_NAME);
		response.setID("_response1");
		response.setVersion(SAMLVersion.VERSION_20);
		response.setIssueInstant(now);
		response.getAssertions().add(assertion);
		// Marshalling builds the DOM that Signer.signObject computes the signature on, so it must
		// come before signing.
		Configuration.getMarshallerFactory().getMarshaller(response).marshall(response);
		Signer.signObject(signature);
		return XMLHelper.nodeToString(response.getDOM());
	}

	/**
	 * The identity provider's HTTP POST of the response to this server.
	 */
	private static HttpServletRequest post(String responseXml) {
		// The HTTP-POST binding carries the response base64-encoded in the SAMLResponse form
		// field.
		final String samlResponse = Base64.getEncoder().encodeToString(responseXml.getBytes(StandardCharsets.UTF_8));
		return (HttpServletRequest) Proxy.newProxyInstance(SAML20ValidatorTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, new InvocationHandler() {
					@Override
					public Object invoke(Object proxy, Method method, Object[] args) {
						String m = method.getName();
						if (m.equals("getMethod")) {
							return "POST";
						}
						if (m.equals("getParameter")) {
							// Any other parameter is absent.
							return "SAMLResponse".equals(args[0]) ? samlResponse : null;
						}
						if (m.equals("equals")) {
							// Identity equality, as for an object without its own equals.
							return proxy == args[0];
						}
						if (m.equals("toString")) {
							return "POST /SSOServlet";
						}
						if (m.equals("getRequestURL")) {
							return new StringBuffer("http://127.0.0.1:8080/SSOServlet");
						}
						// A proxy that returns null for a primitive return type throws
						// NullPointerException. Booleans therefore get false and ints get 0, while
						// every other call gets null.
						if (method.getReturnType() == boolean.class) {
							return false;
						}
						if (method.getReturnType() == int.class) {
							return 0;
						}
						return null;
					}
				});
	}
}
