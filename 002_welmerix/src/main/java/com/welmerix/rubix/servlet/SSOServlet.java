/*
 * Completes a single sign-on login from the artifactId request parameter. The id is wrapped in a
 * PamSAMLToken and passed to the user-management login, and on success the browser is redirected
 * to the site root. A blank id, or any exception during login, redirects instead to /ssoError.html
 * with the message URL-encoded in the code parameter.
 */
package com.welmerix.rubix.servlet;

import com.welmerix.rubix.user.management.sso.PamSAMLToken;
import com.welmerix.rubix.user.management.utils.UserManagementUtils;
import com.welmerix.rubix.user.management.vo.LoginRequest;
import com.welmerix.rubix.user.management.vo.LoginResponse;

import java.io.IOException;
import java.net.URLEncoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.log.LoggerUtils;

public class SSOServlet extends HttpServlet {
	
	private static final long serialVersionUID = -7232856328625690447L;
	private static final String ARTIFACT_MISSING_MSG = "Artifact Id is blank or missing!";
	private static Logger logger = LoggerFactory.getLogger(SSOServlet.class);

	protected void doGet(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		
		String artifactId = req.getParameter("artifactId");

		LoginRequest request = new LoginRequest();
		String errorMessage = null;
		if (!StringUtils.isBlank(artifactId)) {
			request.setAuthToken(new PamSAMLToken(artifactId));

			try {
				LoginResponse response = UserManagementUtils.getIWebUMService()
						.login(request);
				// The user name is read through the response's session info, so an exception here
				// also lands in the catch and ends on the error page.
				logger.info("User " + response.getCurrentSessionInfo().getUserProfileInfo().getUserName() + " successfully logged in using SSO!");
				resp.sendRedirect("/");
				// Returning here keeps the error redirect below from sending a second redirect.
				return;
			} catch (Exception e) {
				errorMessage = e.getMessage();
				LoggerUtils.printStackTraceInError(logger, e);
			}
		} else {
			errorMessage = ARTIFACT_MISSING_MSG;
		}
		
		// defaultString turns a null exception message into an empty code rather than the text
		// null.
		resp.sendRedirect("/ssoError.html?code=" + URLEncoder.encode(StringUtils.defaultString(errorMessage), "UTF-8"));
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse resp)
			throws ServletException, IOException {
		// POST requests get exactly the same handling as GET.
		doGet(req, resp);
	}
}
