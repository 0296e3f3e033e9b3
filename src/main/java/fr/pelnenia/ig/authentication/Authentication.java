/*
 * Static helpers that keep a user name and a start time in the Play session and decide whether
 * that login has expired. An injected singleton holds the session duration, the agent-to-user
 * bypass map and an optional logout redirect, all read from config. Callers first run
 * isTimedOutSession and clear an expired session with unauthenticateSession, then test
 * isAuthenticatedSession. authenticateSession writes both keys. Because
 * enableBackwardCompatibility is a constant false, the second pair of key names and the long-based
 * variants are the ones in use.
 */
package fr.pelnenia.ig.authentication;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import play.Logger;
import play.mvc.Http.Context;
import play.mvc.Http.Session;

public class Authentication {
	
	protected static final Logger.ALogger   logger = Logger.of(Authentication.class);

	/**
	 * This flag selects both the session key names and whether start stamps are stored as long or
	 * int millis. Sessions written under the other setting would be read as having no start time.
	 */
	private static final boolean enableBackwardCompatibility = false;
	
	@Singleton
	public static class Configuration {

		public static final String CONF_DURATION_PATH = "authentication.duration";
		public static final String CONF_AGENTS_BYPASS_PATH = "authentication.agents_bypass";
		public static final String CONF_LOGOUT_REDIRECT_PATH = "authentication.logout_redirect";

		private final long                duration;
		private final Map<String, String> agentsBypass;
		private final String              logoutRedirectURL;
		
		@Inject public Configuration(Config config) {
			if(config.hasPath(CONF_DURATION_PATH)) {
				// Negative durations are clamped to 0, and isTimedOutSession treats 0 as no expiry
				// for a session that has a user.
				this.duration= Math.max(0L,config.getDuration(CONF_DURATION_PATH).toMillis());
			} else {
				logger.warn("no session duration set, session will have infinite duration");
				duration = 0L;
			}
			agentsBypass = new HashMap<>();
			if(config.hasPath(CONF_AGENTS_BYPASS_PATH)) {
				Config agents = config.getConfig(CONF_AGENTS_BYPASS_PATH);
				for(Map.Entry<String,ConfigValue> e : agents.entrySet()) {
					// Each entry maps a User-Agent string to a user name, and non-string values
					// become text, e.g. a number 42 becomes "42". Typesafe Config entrySet yields
					// flattened paths, so a nested key appears as a dotted path.
					agentsBypass.put(e.getKey(), String.valueOf(e.getValue().unwrapped()));
				}
			}
			for(Map.Entry<String,String> e : agentsBypass.entrySet()) {
				logger.debug("agent bypass '{}' -> '{}'", e.getKey(), e.getValue());
			}
			
			if(config.hasPath(CONF_LOGOUT_REDIRECT_PATH)) {
				this.logoutRedirectURL = config.getString(CONF_LOGOUT_REDIRECT_PATH);
			} else this.logoutRedirectURL = null;
		}
		
		public long sessionDuration() { return duration; }
		/**
		 * The full header value must match exactly; an agent with no mapping gives null.
		 */
		public String agentByPass(String agent) { return agentsBypass.get(agent); }
		
		public String logoutRedirectURL() { return logoutRedirectURL; }
	}
	
	//
	// Session introspection
	//
	
	public static String SESSION_USER_KEY;
	public static String SESSION_START_KEY;
	static {
		// check for backward compatibility
		if(enableBackwardCompatibility) {
			SESSION_USER_KEY  = "NGL_FILTER_USER";
			SESSION_START_KEY = "NGL_FILTER_TIMEOUT";
		} else {
			SESSION_USER_KEY  = "authUser";
			SESSION_START_KEY = "authStart";
		}
	
	}

	public static boolean isAuthenticatedSession(Session session) { 
		return getUser(session) != null;
	}
	
	public static boolean isTimedOutSession(Session session,long duration) {
		if(enableBackwardCompatibility) {
			return isTimedOutSessionInt(session,duration);
		} else {
			return isTimedOutSessionLong(session,duration);
		}
	}

	private static boolean isTimedOutSessionLong(Session session, long duration) {
		String startString = session.get(SESSION_START_KEY);
		// A session never signed in, or already cleared, has no stamp and counts as timed out even
		// when duration is 0.
		if(startString == null) {
			logger.debug("no start time found in session, timed out (user:{})", getUser(session));
			return true;
		}
		
		if(duration <= 0 && session.get(SESSION_USER_KEY) != null) {
			/* no timeout and a valid user, consider the session as being always active */ 
			logger.debug("no timeout ({} <= 0), considering session as valid", duration);
			return false;
		}
		
		try {
			// Long.decode also accepts hex or leading-zero octal forms, and any unparsable stamp
			// counts as timed out. Example: start 1000 with duration 600000 gives end 601000, so a
			// check at 601001 reports timed out.
			Long start   = Long.decode(startString);
			long current = System.currentTimeMillis();
			long end     = start + duration;
			boolean timedOut = current > end;
			logger.debug("time out check {} > {} : {}",current,end,timedOut);
			return timedOut;
		} catch(NumberFormatException nfp) {
			return true;
		}
	}
	
	/**
	 * Same steps as the long version, but on int-cast millis, matching the stamps written by
	 * authenticateSessionInt.
	 */
	private static boolean isTimedOutSessionInt(Session session,long duration) {
		String startString = session.get(SESSION_START_KEY);
		if(startString == null) {
			logger.debug("no start time found in session, timed out (user:{})", getUser(session));
			return true;
		}
		
		if(duration <= 0 && session.get(SESSION_USER_KEY) != null) {
			/* no timeout and a valid user, consider the session as being always active */ 
			logger.debug("no timeout ({} <= 0), considering session as valid", duration);
			return false;
		}
		
		try {
			int start = Integer.decode(startString);
			int current = (int)System.currentTimeMillis();
			int end = start + (int) duration;
			boolean timedOut = current > end;
			logger.debug("time out check {} > {} : {}",current,end,timedOut);
			return timedOut;
		} catch(NumberFormatException nfp) {
			return true;
		}
	}
	
	//
	// Modification
	//
	
	public static void authenticateSession(Session session, String user) {
		if(enableBackwardCompatibility) {
			authenticateSessionInt(session,user);
		} else {
			authenticateSessionLong(session,user);
		}
	}

	/**
	 * Writes the user and the current epoch millis, so calling it again restarts the timeout
	 * window.
	 */
	private static void authenticateSessionLong(Session session, String user) {
		long startTime = System.currentTimeMillis();
		logger.debug("authenticating session for {} starting at {}",user,startTime);
		session.put(Authentication.SESSION_USER_KEY, user);
		session.put(Authentication.SESSION_START_KEY, Long.toString(startTime));
	}
	
	private static void authenticateSessionInt(Session session, String user) {
		int startTime = (int) System.currentTimeMillis();
		logger.debug("authenticating session for {} starting at {}",user,startTime);
		session.put(Authentication.SESSION_USER_KEY, user);
		session.put(Authentication.SESSION_START_KEY, Integer.toString(startTime));
	}
	
	/**
	 * With both keys gone, the next isTimedOutSession reports true and isAuthenticatedSession
	 * reports false.
	 */
	public static void unauthenticateSession(Session session) {
		session.remove(Authentication.SESSION_USER_KEY);
		session.remove(Authentication.SESSION_START_KEY);
	}

	public static String getUser(Session session) { return session.get(SESSION_USER_KEY); }
	
	/**
	 * Reads the session of the request bound to the current thread, so it needs a current HTTP
	 * context.
	 */
	public static String getUser() { return getUser(Context.current().session()); }
}
