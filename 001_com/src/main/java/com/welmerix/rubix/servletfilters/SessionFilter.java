/*
 * Wraps every filtered request. It takes the "login" attribute from the current Shiro session,
 * creating a session when there is none, and records it through HttpUtils. It then asks
 * UsrManagementService to validate access to the request URI, and only after that passes the
 * request down the chain, calling HttpUtils.recycle once the chain returns.
 */
package com.welmerix.rubix.servletfilters;

import com.welmerix.rubix.user.management.utils.HttpUtils;
import com.welmerix.rubix.usermanagement.UsrManagementService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.session.Session;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SessionFilter implements Filter {

	private Logger logger = LoggerFactory.getLogger(SessionFilter.class); 
	private UsrManagementService umService = new UsrManagementService();
	
	@Override
    public void init(FilterConfig filterConfig) throws ServletException {
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain chain) throws IOException, ServletException {
		
		HttpServletRequest httpRequest = (HttpServletRequest) request; 
		activateHttpUtils(httpRequest);
		chain.doFilter(request, response);
		HttpUtils.recycle();
	}

	@Override
	public void destroy() {
	}

	private void activateHttpUtils(HttpServletRequest request) {
		
		Subject sub = SecurityUtils.getSubject();
		// Passing true creates a session when none exists, so on a first request setLoginInfo
		// receives a null username.
		Session session = sub.getSession(true);
		String username = (String)session.getAttribute("login");
		HttpUtils.setLoginInfo(username);
		// Runs before chain.doFilter, so if the check throws, the request never reaches later
		// filters or the servlet.
		umService.validateResourceAccess(request.getRequestURI());
	}
	
	
}
