/*
 * Play action that guards a wrapped action. It first clears the session user when the start stamp
 * is missing or expired. It then signs the session in as the user mapped to the request's
 * User-Agent, if the configuration maps that agent. Finally it runs the wrapped action directly
 * for a signed-in session, or hands the request and that action to the injected authenticator.
 */
package fr.pelnenia.ig.authentication;

import java.util.concurrent.CompletionStage;

import javax.inject.Inject;

import play.Logger;
import play.mvc.Action;
import play.mvc.Http.Context;
import play.mvc.Http.Session;
import play.mvc.Result;

public class Authenticate extends Action.Simple {
	private static final Logger.ALogger   logger = Logger.of(Authenticate.class);

	private final IAuthenticator authenticator;
	private final Authentication.Configuration conf;
	
	@Inject public Authenticate(
			Authentication.Configuration configuration,
			IAuthenticator authenticator) {
		conf = configuration;
		this.authenticator = authenticator;
	}
	
	@Override
	public CompletionStage<Result> call(Context context) {
		Session session = context.session();
		
		long duration = conf.sessionDuration();
		if(Authentication.isTimedOutSession(session,duration)) {
			logger.debug("no session or timed out ({}ms)", duration);
			Authentication.unauthenticateSession(session);
		}

		/* allow authentication bypass based on the User-Agent 
		 * header, using the configured agent to user mapping
		 */
		String userAgent = context.request().header("User-Agent").orElse("");
		String agentByPass = conf.agentByPass(userAgent);
		if(agentByPass != null) {
			Authentication.authenticateSession(session, agentByPass);
		}
		
		// This check comes after the bypass, so a mapped agent skips the authenticator and goes
		// straight to the delegate.
		if(Authentication.isAuthenticatedSession(session)) {
			logger.debug("already authenticated, using '{}'", Authentication.getUser(session));
			return delegate.call(context);
		} else {
			logger.debug("running authenticator {}", authenticator);
			return authenticator.authenticate(context, delegate);
		}
	}
	
}
