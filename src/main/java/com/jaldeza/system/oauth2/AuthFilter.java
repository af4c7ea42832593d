package com.jaldeza.system.oauth2;

import com.jaldeza.system.utils.HTTPUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jboss.logging.Logger;

/**
 * Servlet filter that sends any request for a page that is neither a static resource nor listed as
 * free to the authorization server, unless the caller is already authorized.
 */
public class AuthFilter implements Filter {

	static final Logger LOG = Logger.getLogger(AuthFilter.class);
	
	private Set<String> freeResources = new HashSet<>();
	private String loginPage = "login.jsf";
	private ServletContext context = null;
	/** The folder of localRedirectEndpoint, e.g. "/api/auth/", where the service's free endpoints match by name. */
	private String serviceFolder = "/";
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
		String freePagesParam = filterConfig.getInitParameter("freePages");
		if(freePagesParam != null) {
			// The limit -1 keeps trailing empty entries, so "a,b," also adds "" to the free set;
			// entries are not trimmed, so "a, b" stores " b" with its space.
			String splitResult[] = freePagesParam.split(",", -1);
			for (String page : splitResult) {
				freeResources.add(page);
			}
		}

		String loginPageParam = filterConfig.getInitParameter("loginPage");
		// A blank loginPage parameter keeps the default "login.jsf", and only a configured login
		// page is added to the free set.
		if(loginPageParam != null && !loginPageParam.trim().isEmpty()) {
			loginPage = loginPageParam;
			freeResources.add(loginPage);
		}
		
		context = filterConfig.getServletContext();
		String service = context.getInitParameter("localRedirectEndpoint");
		serviceFolder = "/" + (service != null ? service.substring(0, service.lastIndexOf("/") + 1) : "");
	}

	
	@Override
	public void destroy() {
		
	}

	
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {

	      HttpServletRequest request = (HttpServletRequest)req;
	      HttpServletResponse response = (HttpServletResponse)res;
		  
		  String requestURL = request.getRequestURL().toString(); 
		  // servlet path and path info are decoded and normalized by the container
		  // and carry no path parameters such as ";jsessionid=..."
		  String servletPath = request.getServletPath();
		  String pathInfo = request.getPathInfo();
		  String requestRest = (servletPath != null ? servletPath : "") + (pathInfo != null ? pathInfo : "");
		  
	      // A free page matches only its own path under the application root, so "login.jsf" frees
	      // "/login.jsf" but not "/admin/login.jsf"; the service's endpoints ("redirect", "register")
	      // match by name beside localRedirectEndpoint. "/" yields "" and matches only if "" was configured.
	      requestRest = requestRest.substring(requestRest.startsWith(serviceFolder) ? serviceFolder.length() : Math.min(1, requestRest.length()));

	      if (!HTTPUtils.isResource(requestURL) && !freeResources.contains(requestRest)) {
	    	  	String redirect = BaseJWTAuthService.buildAuthorizeServerEndpointPath(request, context);
	    	    
	    	  	// Must run before the redirect decision; on a token-parameter login it also
	    	  	// creates the session that later requests rely on.
	    	  	boolean authorized = BaseJWTAuthService.isAuthorized(request, response, context);
	    	  	
	    	  	LOG.debug("Authorized: " + authorized);
	    	  	
	    	    if(authorized) {	    	    	
	    	    	chain.doFilter(request, response);
	    	    } else {
	    	    	LOG.debug("Redirect to auth server: " + redirect);
	    	           
	    	        response.sendRedirect(redirect);
	    	    }
	      } else {
	            	chain.doFilter(request, response);
	      }
	}
}
