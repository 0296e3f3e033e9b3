/*
 * Exercises the login flow end to end inside a Guice-built Play application routed to
 * authentication.Routes: the login form, posting credentials, redirecting back to the asked URL,
 * validator and view lookup from configuration, logout, session expiry, the robot bypass and the
 * status page. Each test starts a fresh application with extra configuration pairs, and stop runs
 * after every test, so tests that restart partway call stop themselves before the next start.
 * Guarded actions are driven by calling Authenticate directly inside a Play context rather than
 * through a route.
 */
package fr.pelnenia.ig.authentication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThat;
import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.not;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

import com.google.common.collect.ImmutableMap;

import fr.pelnenia.ig.authentication.authenticators.LoginPasswordAuthenticator;
import play.Application;
import play.api.test.CSRFTokenHelper;
import play.core.j.JavaContextComponents;
import play.inject.guice.GuiceApplicationBuilder;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;
import play.test.Helpers;
import play.twirl.api.Html;

public class AuthenticationTest {

	/* the app's own validator */
	public static class Validator implements ILoginPasswordValidator {
		@Override
		public void validate(String login, String password) throws ValidationFailedException {
			// Any login passes as long as the password is secret; the message names the login,
			// which the bad-login test looks for.
			if(!"secret".equals(password)) throw new ValidationFailedException("wrong password for " + login);
		}
	}

	/* the app's own login view */
	public static class View {
		/**
		 * Static, so Renderer calls it without asking the injector for an instance.
		 */
		public static Html render(String redirect, String message) { return Html.apply("custom view " + message); }
	}

	private static final String VALIDATOR = LoginPasswordAuthenticator.CONF_VALIDATOR_PATH;
	private static final String VIEW = LoginPasswordAuthenticator.CONF_VIEW_PATH;

	private Application app;

	/**
	 * Arguments are read as key, value pairs, so their count must be even.
	 */
	private void start(String... keyValues) {
		// Every application gets a one-minute session duration and a bypass mapping the user agent
		// robot to the user bot, which authenticateGuardsTheAction relies on.
		GuiceApplicationBuilder builder = new GuiceApplicationBuilder()
			.configure("play.http.router", "authentication.Routes")
			.configure(Authentication.Configuration.CONF_DURATION_PATH, "1 minute")
			.configure(Authentication.Configuration.CONF_AGENTS_BYPASS_PATH + ".robot", "bot");
		for(int i = 0; i < keyValues.length; i += 2) builder = builder.configure(keyValues[i], keyValues[i + 1]);
		app = builder.build();
		Helpers.start(app);
	}

	@After
	public void stop() { Helpers.stop(app); }

	private Result route(Http.RequestBuilder request) { return Helpers.route(app, request); }

	/**
	 * Posts alice with the given password to the form's action URL, adding a CSRF token as the
	 * login form carries one.
	 */
	private Result postLogin(String action, String password) {
		return route(CSRFTokenHelper.addCSRFToken(new Http.RequestBuilder().method("POST").uri(action)
				.bodyForm(ImmutableMap.of("login", "alice", "password", password))));
	}

	private String loginForm() {
		Result result = route(new Http.RequestBuilder().uri("/login"));
		assertEquals(200, result.status());
		return Helpers.contentAsString(result);
	}

	/* runs a guarded action as @With(Authenticate.class) does, the action answering the session's user */
	private Result guarded(Http.RequestBuilder request) throws Exception {
		// A fresh Authenticate comes from the injector, and its delegate is replaced by an action
		// whose body shows whether it ran and for which user.
		Authenticate authenticate = app.injector().instanceOf(Authenticate.class);
		authenticate.delegate = new Action.Simple() {
			@Override
			public CompletionStage<Result> call(Http.Context ctx) {
				return CompletableFuture.completedFuture(Results.ok("action for " + Authentication.getUser()));
			}
		};
		JavaContextComponents components = app.injector().instanceOf(JavaContextComponents.class);
		// invokeWithContext sets Http.Context.current for the call that Authenticate.call
		// receives, and get blocks until the asynchronous result completes.
		return Helpers.invokeWithContext(CSRFTokenHelper.addCSRFToken(request), components,
				() -> authenticate.call(Http.Context.current()).toCompletableFuture().get());
	}

	/**
	 * The login form's action carries the asked page, since posting to it alone redirects there in
	 * the redirect test.
	 */
	private static String formAction(String html) {
		Matcher m = Pattern.compile("action=\"([^\"]+)\"").matcher(html);
		// find is not checked, so HTML without an action attribute makes group throw
		// IllegalStateException.
		m.find();
		return m.group(1);
	}

	/**
	 * Builds a request to /wanted?page=2 whose session already names alice, started at the given
	 * milliseconds since the epoch.
	 */
	private static Http.RequestBuilder session(String start) {
		return new Http.RequestBuilder().uri("/wanted?page=2")
				.session(Authentication.SESSION_USER_KEY, "alice").session(Authentication.SESSION_START_KEY, start);
	}

	@Test
	public void loginPageShowsTheForm() {
		start();
		String form = loginForm();
		assertThat(form, containsString("name=\"login\""));
		assertThat(form, containsString("name=\"password\""));
		assertThat(form, containsString("name=\"csrfToken\""));
	}

	@Test
	public void guardedActionAsksForLoginThenRedirectsToTheAskedURL() throws Exception {
		// The test's own validator accepts only the password secret.
		start(VALIDATOR, Validator.class.getName());
		// Without a session, the guarded action answers with the login form instead of running.
		String form = Helpers.contentAsString(guarded(new Http.RequestBuilder().uri("/wanted?page=2")));
		assertThat(form, containsString("name=\"login\""));

		Result result = postLogin(formAction(form), "secret");
		// A 303 sends the browser back to the original path and query, and the session now holds
		// alice.
		assertEquals(303, result.status());
		assertEquals("/wanted?page=2", result.redirectLocation().get());
		assertEquals("alice", result.session().get(Authentication.SESSION_USER_KEY));
	}

	@Test
	public void badLoginShowsTheValidatorMessage() {
		start(VALIDATOR, Validator.class.getName());
		// A refused login gives 200 with the form again, carrying the validator's exception
		// message.
		Result result = postLogin(formAction(loginForm()), "guess");
		assertEquals(200, result.status());
		assertThat(Helpers.contentAsString(result), containsString("wrong password for alice"));
	}

	@Test
	public void unusableValidatorsRefuseEveryLogin() {
		// Three cases reach the same refusal: no validator key, a class that does not exist, and a
		// class that exists but is not a validator.
		start();
		assertThat(Helpers.contentAsString(postLogin(formAction(loginForm()), "secret")),
				containsString("no login password validator was found"));
		stop();
		start(VALIDATOR, "no.such.Validator");
		assertThat(Helpers.contentAsString(postLogin(formAction(loginForm()), "secret")),
				containsString("no login password validator was found"));
		stop();
		start(VALIDATOR, View.class.getName());
		assertThat(Helpers.contentAsString(postLogin(formAction(loginForm()), "secret")),
				containsString("no login password validator was found"));
	}

	@Test
	public void logOutClearsTheSessionAndRedirects() {
		start();
		// Logout answers 303 to /status by default and leaves no user in the session; the second
		// half shows the logout redirect key overriding that target.
		Result result = route(session(Long.toString(System.currentTimeMillis())).uri("/logout"));
		assertEquals(303, result.status());
		assertEquals("/status", result.redirectLocation().get());
		assertNull(result.session().get(Authentication.SESSION_USER_KEY));
		stop();
		start(Authentication.Configuration.CONF_LOGOUT_REDIRECT_PATH, "/bye");
		assertEquals("/bye", route(new Http.RequestBuilder().uri("/logout")).redirectLocation().get());
	}

	@Test
	public void configuredViewReplacesTheDefaultForm() {
		start(VIEW, View.class.getName());
		// View's static render is called with a null message on a plain GET, so the page reads
		// custom view null.
		assertEquals("custom view null", loginForm());
		stop();
		// An unloadable view class falls back to the built-in form instead of failing.
		start(VIEW, "no.such.View");
		assertThat(loginForm(), containsString("name=\"login\""));
	}

	@Test
	public void authenticateGuardsTheAction() throws Exception {
		start();
		// A start of now lies within the one-minute duration, so the action runs as alice; a start
		// of 0 is far older, so the login form is shown and the action never runs.
		String now = Long.toString(System.currentTimeMillis());
		assertEquals("action for alice", Helpers.contentAsString(guarded(session(now))));

		String form = Helpers.contentAsString(guarded(session("0")));
		assertThat(form, containsString("name=\"login\""));
		assertThat(form, not(containsString("action for")));

		// With no session, the user agent robot is mapped to bot by the bypass set in start, and
		// the action runs as that user.
		Http.RequestBuilder robot = new Http.RequestBuilder().uri("/wanted").header("User-Agent", "robot");
		assertEquals("action for bot", Helpers.contentAsString(guarded(robot)));
	}

	@Test
	public void statusTellsTheSessionUser() {
		start();
		// Without a session the status page reports not authenticated; with a fresh session it
		// names alice.
		assertThat(Helpers.contentAsString(route(new Http.RequestBuilder().uri("/status"))), containsString("not authenticated"));
		String now = Long.toString(System.currentTimeMillis());
		assertThat(Helpers.contentAsString(route(session(now).uri("/status"))), containsString("alice"));
	}
}
