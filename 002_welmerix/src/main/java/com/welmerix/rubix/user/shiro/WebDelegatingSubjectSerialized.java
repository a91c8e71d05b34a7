/*
 * A web subject that can be written to and read from Java serialization, keeping only its
 * principals, authenticated flag and host; the session, request, response and security manager are
 * not carried over. The public no-arg constructor, which Externalizable reading requires, binds
 * the new object to either the static or the global security manager before the fields are
 * restored. An authorization check on a subject without principals is turned into a login error
 * coded as an invalid session.
 */
package com.welmerix.rubix.user.shiro;

import com.welmerix.rubix.user.management.UMProperties;
import com.welmerix.rubix.user.management.exceptions.LoginException;
import com.welmerix.rubix.user.management.exceptions.RubixExceptionConstants;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamField;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.authz.AuthorizationException;
import org.apache.shiro.authz.UnauthenticatedException;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.web.subject.support.WebDelegatingSubject;

/**
 * A wrapper around {@link org.apache.shiro.subject.support.DelegatingSubject} to support {@link java.io.Serializable}
 * and {@link Externalizable} interfaces.
 * 
 *
 */
public class WebDelegatingSubjectSerialized extends WebDelegatingSubject implements Externalizable {
		
	/** Serial version UID. */
    private static final long serialVersionUID = 1L;
	
    /**
     * These names and types must match the ones that writeObject writes and readObject reads.
     */
    private static final ObjectStreamField[] serialPersistentFields =
        new ObjectStreamField[] {
            new ObjectStreamField("principals",   PrincipalCollection.class),
            new ObjectStreamField("authenticated", Boolean.class),
            new ObjectStreamField("host", String.class)
        };
	
	/**
	 * Creates an empty, unauthenticated subject bound to the static security manager
	 * when that is enabled, otherwise to the global security manager.
	 */
	public WebDelegatingSubjectSerialized() {
		// When the static manager is enabled but the INI environment has not been configured yet,
		// getStaticSecurityManager throws IllegalStateException and construction fails.
		this(null, false, null, null, null, null, 
				UMProperties.IS_STATIC_SECURITY_MANAGER_ENABLED_IN_SHIRO_ENVIRONMENT.getBooleanValue() ? 
						StaticSecurityManagerIniWebEnvironment.getStaticSecurityManager() : 
							SecurityUtils.getSecurityManager());
	}
	
    /**
     * Creates a subject with sessions enabled.
     * @param principals
     * @param authenticated
     * @param host
     * @param session
     * @param request
     * @param response
     * @param securityManager
     */
    public WebDelegatingSubjectSerialized(PrincipalCollection principals, boolean authenticated, String host, Session session, ServletRequest request, ServletResponse response, org.apache.shiro.mgt.SecurityManager securityManager) {
        // Sessions are always enabled through this constructor.
        this(principals, authenticated, host, session, true, request, response, securityManager);
    }
    
    /**
     * The complete constructor.
     * @param principals
     * @param authenticated
     * @param host
     * @param session
     * @param sessionEnabled
     * @param request
     * @param response
     * @param securityManager
     */
    public WebDelegatingSubjectSerialized(PrincipalCollection principals, boolean authenticated, String host, Session session, boolean sessionEnabled, ServletRequest request, ServletResponse response, org.apache.shiro.mgt.SecurityManager securityManager) {    	
        super(principals, authenticated, host, session, sessionEnabled, request, response, securityManager);
    }
	
    //Methods from Serializable interface
    private void writeObject(ObjectOutputStream out) throws IOException {
        ObjectOutputStream.PutField fields = out.putFields();
        fields.put("principals", principals);
        fields.put("authenticated", new Boolean(authenticated));
        fields.put("host", host);
		out.writeFields();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        ObjectInputStream.GetField fields = in.readFields();
        // Fields missing from the stream fall back to null principals, false and a null host.
        principals = (PrincipalCollection) fields.get("principals", null);
        authenticated = fields.get("authenticated", false);
        host = (String) fields.get("host", null);
    }
    
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Reads in exactly the order that writeExternal writes: the flag, then the host, then the
		// principals; changing one side without the other corrupts the restored object.
		authenticated = in.readBoolean();
		host = (String) in.readObject();
		principals = (PrincipalCollection) in.readObject();
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		// The host and principals are written as objects, so the principal collection must itself
		// be serializable.
		out.writeBoolean(authenticated);
		out.writeObject(host);
		out.writeObject(principals);
	}
	
	@Override
	protected void assertAuthzCheckPossible() throws AuthorizationException {
		
		try {
			// Shiro's check throws UnauthenticatedException when the subject has no principals;
			// only that case is translated, and other authorization exceptions pass through
			// unchanged.
			super.assertAuthzCheckPossible();
		}
		catch(UnauthenticatedException e) {
			// The enum constant's name becomes the error code, so callers see an invalid session
			// rather than a generic authorization failure.
			throw new LoginException(RubixExceptionConstants.INVALID_SESSION.name(), e, null);
		}
	}
}
