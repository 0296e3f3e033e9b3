/*
 * Play controller endpoints for signing in, signing out, reporting status and receiving
 * authenticator callbacks. authentication() clears an expired session and redirects at once if a
 * user is already set. Otherwise it runs the authenticator with an inner action that only
 * redirects, and waits for the result. The callback routes, one per HTTP method, each decode the
 * target URL and pass it to the authenticator.
 */
package fr.pelnenia.ig.authentication;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import javax.inject.Inject;

import play.Logger;
import play.mvc.Action;
import play.mvc.Http.Context;
import play.mvc.Http.Session;
import play.mvc.Result;
import play.mvc.Results;

public class AuthenticationController {
	private static final Logger.ALogger   logger = Logger.of(AuthenticationController.class);

	private IAuthenticator authenticator;
	private final Authentication.Configuration configuration;
	
	@Inject public AuthenticationController(Authentication.Configuration configuration,IAuthenticator authenticator) { 
		this.authenticator = authenticator;
		this.configuration = configuration;
	}
	
	public Result authentication() { 
		Session session = Context.current().session();
		
		long duration = configuration.sessionDuration();
		if(Authentication.isTimedOutSession(session,duration)) {
			logger.debug("no session or timed out ({}ms)", duration);
			Authentication.unauthenticateSession(session);
		}

		if(Authentication.isAuthenticatedSession(Context.current().session())) {
			return standardRedirect();
		}
		logger.debug("authentication");
		try {
			logger.debug("current context {}", Context.current());
			// Blocks on the future so a plain Result can be returned. Any failure, including
			// interruption, becomes a 500 carrying the exception message.
			return authenticator.authenticate(Context.current(), new Action.Simple() {
				@Override
				public CompletionStage<Result> call(Context context) {
					return CompletableFuture.supplyAsync(()->standardRedirect());
				}
			})
			.toCompletableFuture()
			.get();
		} catch (Exception e) {
			logger.error("authentication failed",e);
			return Results.internalServerError(e.getMessage());
		} 
	}
	
	public Result logOut() {
		Authentication.unauthenticateSession(Context.current().session());
		return standardRedirect();
	}
	
	/**
	 * Used after login and logout alike; without logout_redirect configured, it sends the browser
	 * to the status page.
	 */
	protected Result standardRedirect() {
		if(configuration.logoutRedirectURL() != null) {
			return Results.redirect(configuration.logoutRedirectURL());
		} else {
			return Results.redirect(routes.AuthenticationController.status());	
		}	
	}
	
	public Result status() {
		String user = Authentication.getUser();
		return Results.ok(user == null ? "not authenticated" : "authenticated as " + user);
	}
	
	public Result callback(String encodedRedirect) {
		logger.debug("encoded redirect {}",encodedRedirect);
		EncodedURL url = EncodedURL.fromEncodedURL(encodedRedirect);
		return authenticator.callback(url);
	}
	
	public Result callback_GET(String encodedRedirect)  { return callback(encodedRedirect); }
	public Result callback_POST(String encodedRedirect) { return callback(encodedRedirect); }
	public Result callback_PUT(String encodedRedirect)  { return callback(encodedRedirect); }
}
