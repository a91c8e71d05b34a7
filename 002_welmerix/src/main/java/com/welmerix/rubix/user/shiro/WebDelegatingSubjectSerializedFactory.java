package com.welmerix.rubix.user.shiro;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.apache.shiro.mgt.SecurityManager;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.PrincipalCollection;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.subject.SubjectContext;
import org.apache.shiro.web.mgt.DefaultWebSubjectFactory;
import org.apache.shiro.web.subject.WebSubjectContext;

/**
 * Subject factory of the security manager: every subject is a {@link WebDelegatingSubjectSerialized},
 * which is what callers cast SecurityUtils.getSubject() to. Outside a web request the subject has
 * no servlet request or response.
 */
public class WebDelegatingSubjectSerializedFactory extends DefaultWebSubjectFactory {

	@Override
	public Subject createSubject(SubjectContext context) {
		SecurityManager securityManager = context.resolveSecurityManager();
		Session session = context.resolveSession();
		boolean sessionEnabled = context.isSessionCreationEnabled();
		PrincipalCollection principals = context.resolvePrincipals();
		boolean authenticated = context.resolveAuthenticated();
		String host = context.resolveHost();
		ServletRequest request = null;
		ServletResponse response = null;
		if (context instanceof WebSubjectContext) {
			request = ((WebSubjectContext) context).resolveServletRequest();
			response = ((WebSubjectContext) context).resolveServletResponse();
		}
		return new WebDelegatingSubjectSerialized(principals, authenticated, host, session, sessionEnabled,
				request, response, securityManager);
	}
}
