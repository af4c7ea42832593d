package com.jaldeza.system.oauth2;

import com.jaldeza.system.utils.HTTPUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.Response;

import org.jboss.logging.Logger;

/**
 * Shared response constants and URL builders for the OAuth2 flow. Every endpoint setting comes
 * from servlet context init parameters.
 */
public class RestService {
	
	static final Logger LOG = Logger.getLogger(RestService.class);

	public static final String HEADER_AUTHORIZATION = "Authorization";
	
	public static final String AUTHORIZATION_HEADER_OAUTH2 = "Bearer ";
	
	/**
	 * These are prebuilt Response instances shared by every caller.
	 */
	public static final Response OK = Response.ok().build();
	
	public static final Response ACCESS_UNAUTHORIZED = Response.status(Response.Status.UNAUTHORIZED).build();
	
	public static final Response INTERNAL_SERVER_ERROR = Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
	
	/** Session attribute with the state that the redirect endpoint expects back with a code. */
	public static final String OAUTH2_STATE = "oauth2State";
	
	/**
	 * Response.
	 *
	 * @param status the status
	 * @param entity the entity
	 * @return the response
	 */
	public Response response(Response.Status status, String entity) {
		
		return Response.status(status).entity(entity).build();
	}	
	
	/**
	 * Builds the authorize server endpoint path.
	 *
	 * @param req the req
	 * @param sc the sc
	 * @return the string
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static String buildAuthorizeServerEndpointPath(HttpServletRequest req, ServletContext sc) throws UnsupportedEncodingException {
		final String authServerAddress = sc.getInitParameter("authServerAddress"); 
		LOG.info("authServerAddress: " + authServerAddress);
		
		final String localAddress = HTTPUtils.getServerAddress(req);
		LOG.info("localAddress: " + localAddress);
		
		final String clientId = sc.getInitParameter("clientId");
		LOG.info("clientId: " + clientId);
		
		final String localRedirectEndpoint = sc.getInitParameter("localRedirectEndpoint");
		LOG.info("localRedirectEndpoint: " + localRedirectEndpoint);
	
		String forgotPassword = sc.getInitParameter("forgotPassword"); 
		LOG.info("ForgotPassword: " + forgotPassword);	
		
		String loginCert = sc.getInitParameter("loginCert"); 
		LOG.info("LoginCert: " + loginCert);
		
		String samlLogin = sc.getInitParameter("samlLogin"); 
		LOG.info("samlLogin: " + samlLogin);
		
		String mainTitle = sc.getInitParameter("mainTitle"); 
		LOG.info("MainTitle: " + mainTitle);
		
		String serviceLoginImplementation = sc.getInitParameter("serviceLoginImplementation"); 
		LOG.info("ServiceLoginImplementation: " + serviceLoginImplementation);
		
		String registrationExt = sc.getInitParameter("registrationExt"); 
		LOG.info("RegistrationExt: " + registrationExt);
		
		StringBuilder sb = new StringBuilder();
		
		// The full callback URL is encoded as one query value, so ":" and "/" become %3A and %2F.
		final String redirectURL = URLEncoder.encode(localAddress + localRedirectEndpoint, "UTF-8");
		
		sb.append(authServerAddress);
		sb.append("jwt/authorize");
		sb.append("?");
		
		sb.append("client_id=" + clientId);
		sb.append("&");
		sb.append("redirect_uri=" + redirectURL);
		
		// Parameters are appended only when they are non-blank. Only mainTitle is URL-encoded, so
		// the other values must already be URL-safe.
		if(forgotPassword != null && forgotPassword.trim().length() > 0) {
			sb.append("&forgotPassword=" + forgotPassword);
		}
		
		if(loginCert != null  && loginCert.trim().length() > 0) {
			sb.append("&certButton=" + loginCert);
		}
		
		if(samlLogin != null  && samlLogin.trim().length() > 0) {
			sb.append("&samlLogin=" + samlLogin);
		}
		
		if(mainTitle != null && mainTitle.trim().length() > 0) {
			sb.append("&mainTitle=" + URLEncoder.encode(mainTitle, "UTF-8"));
		}
		
		if(serviceLoginImplementation != null && serviceLoginImplementation.trim().length() > 0) {
			sb.append("&serviceLoginImplementation=" + serviceLoginImplementation);
		}
		
		if(registrationExt != null && registrationExt.trim().length() > 0) {
			sb.append("&registrationExt=" + registrationExt);
		}
		
		// A random state kept in the session: the redirect endpoint takes a code only with it
		HttpSession session = req.getSession();
		if(session.getAttribute(OAUTH2_STATE) == null) {
			session.setAttribute(OAUTH2_STATE, UUID.randomUUID().toString());
		}
		sb.append("&state=" + session.getAttribute(OAUTH2_STATE));
		
		LOG.info("Authorize endpoint is " + sb.toString());
		
		return sb.toString();		
	}
	
	/**
	 * Builds the register endpoint path.
	 *
	 * @param req the req
	 * @param sc the sc
	 * @return the string
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static String buildRegiserEndpointPath(HttpServletRequest req, ServletContext sc) throws UnsupportedEncodingException {
		final String authServerAddress = sc.getInitParameter("authServerAddress"); 
		LOG.info("authServerAddress: " + authServerAddress);
		
		final String localAddress = HTTPUtils.getServerAddress(req);
		LOG.info("localAddress: " + localAddress);
		
		final String clientId = sc.getInitParameter("clientId");
		LOG.info("clientId: " + clientId);
		
		final String localRedirectEndpoint = sc.getInitParameter("localRedirectEndpoint");
		LOG.info("localRedirectEndpoint: " + localRedirectEndpoint);
		
		StringBuilder sb = new StringBuilder();
		
		final String redirectURL = URLEncoder.encode(localAddress + localRedirectEndpoint, "UTF-8");
	
		sb.append(authServerAddress.replace("/api/", "/"));
		sb.append("register.html");
		sb.append("?");
		
		sb.append("client_id=" + clientId);
		sb.append("&");
		sb.append("redirect_uri=" + redirectURL);
		
		LOG.info("Register endpoint is " + sb.toString());
		
		return sb.toString();		
	}
	
	/**
	 * Builds the token request.
	 *
	 * @param req the req
	 * @param sc the sc
	 * @param code the code
	 * @return the string
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static String buildTokenRequest(HttpServletRequest req, ServletContext sc, String code) throws UnsupportedEncodingException {
		final String localAddress = HTTPUtils.getServerAddress(req);
		LOG.info("localAddress: " + localAddress);
		
		final String clientId = sc.getInitParameter("clientId");
		LOG.info("clientId: " + clientId);
		
		final String clientSecret = sc.getInitParameter("clientSecret");
		// The secret itself is never logged; only whether it is present.
		LOG.info("clientSecret: " + (clientSecret != null ? "****" : null));
	
		final String localRedirectEndpoint = sc.getInitParameter("localRedirectEndpoint");
		LOG.info("localRedirectEndpoint: " + localRedirectEndpoint);
		
		final String redirectURL = URLEncoder.encode(localAddress + localRedirectEndpoint, "UTF-8");
		
		StringBuilder sb = new StringBuilder();
		
		sb.append("client_id=" + clientId);
		sb.append("&");
		// The secret is not URL-encoded, so it must not contain "&", "=" or "+".
		sb.append("client_secret=" + clientSecret);
		sb.append("&");
		sb.append("grant_type=authorization_code");
		sb.append("&");
		// URLEncoder throws NullPointerException on a null code; the redirect endpoint checks for
		// this first.
		sb.append("code=" + URLEncoder.encode(code, "UTF-8"));
		sb.append("&");
		// This must match the redirect_uri sent to the authorize endpoint, or the server can
		// reject the exchange.
		sb.append("redirect_uri=" + redirectURL);
		
		LOG.info("Token auth params built for client " + clientId);
		
		return sb.toString();
	}
	
	/**
	 * Checks if is authorized.
	 *
	 * @param request the request
	 * @param response the response
	 * @param context the context
	 * @return true, if is authorized
	 * @throws UnsupportedEncodingException the unsupported encoding exception
	 */
	public static boolean isAuthorized(HttpServletRequest request, HttpServletResponse response, ServletContext context) throws UnsupportedEncodingException {
		boolean isAuthorized = false;
		
	    final String localAddress = HTTPUtils.getServerAddress(request);
	    final String localRedirectEndpoint = context.getInitParameter("localRedirectEndpoint");
	    final String redirectURL = URLEncoder.encode(localAddress + localRedirectEndpoint, "UTF-8");

	    // find by cookie first
	    Cookie[] cookies = request.getCookies();
	    String token = null;
	    if (cookies != null) {
	    	for (Cookie c : cookies) { 
	            if ("auth".equals(c.getName())) {
	            	// Overwritten below before any use, so the "auth" cookie value never affects
	            	// the result.
	            	token = c.getValue();
	                break;
	            }
	        }
	    }
	    
	    String clientId = context.getInitParameter("clientId");
	    
	    // first check by session
	    HttpSession session = request.getSession(false);
	    if (session != null && session.getAttribute("token") != null) {
        	isAuthorized = true;
        } else {
        	// Not found by session so check by parameter
        	// When auth is done with parameter every request should contain the token
        	token = request.getParameter("token");
        
	        if (token != null) {
	        	
	        	LOG.debug("Searching for user by token");
	        	// Token auth service: jwt/authorizeByToken (authorize/resource server endpoint). 
				// Parameters the same as /authorize: client_id, redirect_uri
	        	final String authServerAddress = context.getInitParameter("authServerAddress"); 
	    		
	    		Form form = new Form();
	    		// A 200 from authorizeByToken is the only success; network errors propagate as
	    		// exceptions to the filter.
	    		form.param("token", token);
	    		form.param("client_id", clientId);
	    		form.param("redirect_uri", redirectURL);
	    		
	    		Client client = ClientBuilder.newClient();
	    		try {
		    		WebTarget target = client.target(authServerAddress + "jwt/authorizeByToken");
		       		Response restResponse = target.request()
		    										.cookie(new javax.ws.rs.core.Cookie("auth", token))
		    										.post(Entity.entity(form, "application/x-www-form-urlencoded"));
	       		
		       		if(restResponse.getStatus() == 200) {
		       			isAuthorized = true;
	       			
		       			if(isAuthorized) {
		       				// Create a session to hold user data
		       				session = request.getSession(true); // for Java EE API
		       				request.changeSessionId();
		       				session.setAttribute("token", token);
		       			}
	       			
		       			LOG.debug("User authorized: " + isAuthorized);
		       		} else {
		       			isAuthorized = false;
		       		}
	    		} finally {
	    			// also closes the response
	    			client.close();
	    		}
	        }
	    }
		
	    return isAuthorized;
	}	
}
