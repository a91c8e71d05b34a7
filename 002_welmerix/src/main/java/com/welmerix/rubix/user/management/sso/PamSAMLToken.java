/*
 * Carries a PAM artifact id as the token credential instead of an HTTP request. Both constructors
 * pass a null request to the parent, and the principal stays null.
 */
package com.welmerix.rubix.user.management.sso;

/**
 * SAML Token that is received from PAM
 */
public class PamSAMLToken extends SAMLToken {

	private static final long serialVersionUID = 1215975690287500283L;
	private String artifactId;

	public PamSAMLToken() {
		super(null);
	}

	public PamSAMLToken(String artifactId) {
		super(null);
		this.setArtifactId(artifactId);
	}

	@Override
	public Object getPrincipal() {
		return null;
	}

	@Override
	public Object getCredentials() {
		// The credential is the artifact id, which may be null when the no-argument constructor
		// was used and no setter has been called.
		return this.artifactId;
	}

	@Override
	public String toString() {
		return new StringBuilder("PamSAMLToken [artifactId=")
				.append(artifactId).append("]").toString();
	}

	public String getArtifactId() {
		return artifactId;
	}

	public void setArtifactId(String artifactId) {
		this.artifactId = artifactId;
	}

}
