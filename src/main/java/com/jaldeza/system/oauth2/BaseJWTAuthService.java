/*
 * Implements the client side of an authorization-code sign-in against an auth server as JAX-RS
 * endpoints. A subclass supplies loadUserData. The login endpoint redirects to the authorize URL,
 * and building that URL stores a random state in the session. The auth server then calls the
 * redirect endpoint with a code and that state. The state is checked, the code is exchanged for a
 * token, and the token is stored in a new session id before the user goes to the home page. Logout
 * invalidates the session and redirects to the auth server's logout page with the same client
 * parameters.
 */
package com.jaldeza.system.oauth2;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jaldeza.system.utils.HTTPUtils;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import javax.annotation.security.PermitAll;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.jboss.logging.Logger;

public abstract class BaseJWTAuthService extends RestService {
	
	static final Logger LOG = Logger.getLogger(BaseJWTAuthService.class);

	/**
	 * Injected by the JAX-RS runtime for the current request, so every endpoint reads init
	 * parameters and the session through these fields.
	 */
	@Context
    private ServletContext context;
	@Context
    private HttpServletRequest request;
	@Context 
	private HttpServletResponse response;
	@Context
	private UriInfo info;
    
	@GET
	@Path("/login")
	public Response loginWithAuth() throws UnsupportedEncodingException, URISyntaxException {
		// Building this URL also puts a state in the session if none is there yet, which /redirect
		// needs before it will accept a code.
		String redirect = buildAuthorizeServerEndpointPath(this.request, this.context);
		URI loginURI = new URI(redirect);
		return Response.temporaryRedirect(loginURI).build();
	}

	@GET
	@Path("/register")
	public Response registerWithAuth() throws UnsupportedEncodingException, URISyntaxException {
		// The register URL carries no state, so a later code is accepted only if this session
		// already got a state from an authorize URL.
		String redirect = buildRegiserEndpointPath(this.request, this.context);
		URI registerURI = new URI(redirect);

		return Response.temporaryRedirect(registerURI).build();
	}
	
	@GET
	@Path("/redirect")
	public Response redirect(@QueryParam("code") String code) {
		LOG.info("Accessing redirect...");
		
		final String authServerAddress = context.getInitParameter("authServerAddress"); 
		LOG.info("authServerAddress: " + authServerAddress);
		
		final String localAddress = HTTPUtils.getServerAddress(request);
		LOG.info("localAddress: " + localAddress);
		
		String homePage = context.getInitParameter("homePage"); 
		LOG.info("homePage: " + homePage);
		
		Client client = null;
		try {
			// A missing or empty code, a state other than the session's, or any exception, ends in
			// the shared 500 response with no body.
			if(code != null && !code.isEmpty()) {
				LOG.info("Code received: " + code);
				
				HttpSession session = request.getSession();
				String state = request.getParameter("state");
				// In a brand-new session the attribute is null, so any state fails the check and
				// the request gets the 500.
				if(state == null || !state.equals(session.getAttribute(OAUTH2_STATE))) {
					LOG.info("State does not match the session's");
					return INTERNAL_SERVER_ERROR;
				}
				
				LOG.info("Building token request...");
				client = ClientBuilder.newClient();
				// authServerAddress is concatenated as is, so it must end with "/": for example,
				// ".../api/" becomes ".../api/jwt/token".
				WebTarget target = client.target(authServerAddress + "jwt/token");
				
				Entity<String> entity = Entity.entity(buildTokenRequest(this.request, this.context, code), "application/x-www-form-urlencoded");
				
				Response tokenResponse = target.request().post(entity);

				switch(tokenResponse.getStatus()) {
					case 200:
						String data = tokenResponse.readEntity(String.class);
						// A body without a "token" member makes json.get return null, and the
						// resulting exception is caught and answered with 500.
						JsonObject json = new JsonParser().parse(data).getAsJsonObject();
						LOG.info("Data received");
						// a new session id on sign-in, so an id known before it is worth nothing after
						request.changeSessionId();
						// Get info entity
						session.setAttribute("token", json.get("token").getAsString());
						
						// Called after the token is stored, so the subclass sees it in the session
						// along with the full parsed reply.
						loadUserData(session, json);
						
						tokenResponse.close();
	
						// The home page is relative to this server's address, as in localAddress
						// plus "index.jsf".
						URI uri = new URI(localAddress + homePage);
						return Response.temporaryRedirect(uri).build();
					default: 
						LOG.info("Error in authorization: " + tokenResponse.getStatus());
						return INTERNAL_SERVER_ERROR;
	
				}
			}
		} catch (Exception e) {
			// After logging, control falls through the finally block to the shared 500 below.
			LOG.error("Exception: " + e.getMessage());
			e.printStackTrace();
		} finally {
			// also closes the token response on every path
			if(client != null) {
				client.close();
			}
		}

		// Reached when the code is null or empty, or after a caught exception.
		return INTERNAL_SERVER_ERROR;
	}
	
	@GET
	@Path("/logout")
	@PermitAll
    public Response logout() throws URISyntaxException, MalformedURLException, UnsupportedEncodingException {
		final String authServerAddress = context.getInitParameter("authServerAddress"); 
		LOG.debug("authServerAddress: " + authServerAddress);
		
		final String localAddress = HTTPUtils.getServerAddress(request);
		LOG.debug("localAddress: " + localAddress);
		
		final String clientId = context.getInitParameter("clientId");
		LOG.debug("clientId: " + clientId);
		
		final String localRedirectEndpoint = context.getInitParameter("localRedirectEndpoint");
		LOG.debug("localRedirectEndpoint: " + localRedirectEndpoint);
		
		String forgotPassword = context.getInitParameter("forgotPassword"); 
		LOG.info("ForgotPassword: " + forgotPassword);	
		
		String loginCert = context.getInitParameter("loginCert"); 
		LOG.info("LoginCert: " + loginCert);
		
		String samlLogin = context.getInitParameter("samlLogin"); 
		LOG.info("samlLogin: " + samlLogin);
		
		String mainTitle = context.getInitParameter("mainTitle"); 
		LOG.info("MainTitle: " + mainTitle);
		
		String serviceLoginImplementation = context.getInitParameter("serviceLoginImplementation"); 
		LOG.info("ServiceLoginImplementation: " + serviceLoginImplementation);
		
		String registrationExt = context.getInitParameter("registrationExt"); 
		LOG.info("RegistrationExt: " + registrationExt);
		
		String homePage = null;
		String logoutExt = context.getInitParameter("logoutExt"); 
		LOG.info("logoutExt: " + logoutExt);
		
		// Only the exact text "true", ignoring surrounding spaces, adds a homePage parameter to
		// the logout URL.
		if(logoutExt != null && logoutExt.trim().equals("true")) {
			homePage = context.getInitParameter("homePage"); 
			LOG.info("homePage: " + homePage);
			homePage = localAddress + homePage;
		}
		
		// Passing false avoids creating a session just to invalidate it.
		HttpSession session = request.getSession(false);
		if(session != null) {
			session.removeAttribute("token");
			session.invalidate();
		} 

		
		StringBuilder sb = new StringBuilder();
		// Encoded the same way as in the authorize and token requests, so the auth server gets an
		// identical redirect_uri.
		final String redirectURL = URLEncoder.encode(localAddress + localRedirectEndpoint, "UTF-8");
		sb.append(authServerAddress);
		sb.append("aaserver/logout");
		sb.append("?");
		sb.append("client_id=" + clientId);
		sb.append("&");
		sb.append("redirect_uri=" + redirectURL);
		
		// Each optional parameter is appended only when it is non-blank; only mainTitle and
		// homePage are URL-encoded.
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
		
		if(homePage != null) {
			sb.append("&homePage=" + URLEncoder.encode(homePage, "UTF-8"));
		}
		
		URI logoutURI = new URI(sb.toString());

		return Response.temporaryRedirect(logoutURI).build();
    }
	
	
	/**
	 * Receives the token reply after the session id has changed; an exception thrown here ends the
	 * sign-in with 500.
	 */
	protected abstract void loadUserData(HttpSession session, JsonObject json);
}
