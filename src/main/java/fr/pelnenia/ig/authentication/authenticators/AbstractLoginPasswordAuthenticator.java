/*
 * Base for authenticators that ask for a login and password. authenticate() answers the protected
 * request with a login form whose target carries the request URI, encoded. callback() binds login
 * and password from the request and checks them with a validator resolved by class name from
 * config. On success it sets the session user and redirects to the decoded URL; on failure it
 * re-renders the form with the failure message. Subclasses supply only the config paths for
 * validator class names and for form views.
 */
package fr.pelnenia.ig.authentication.authenticators;

import com.typesafe.config.Config;

import fr.pelnenia.ig.authentication.Authentication;
import fr.pelnenia.ig.authentication.ClassResolver;
import fr.pelnenia.ig.authentication.EncodedURL;
import fr.pelnenia.ig.authentication.IAuthenticator;
import fr.pelnenia.ig.authentication.ILoginPasswordValidator;
import fr.pelnenia.ig.authentication.validators.ErrorLoginPasswordValidator;
import fr.pelnenia.ig.reflect.Renderer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import play.Logger;
import play.data.DynamicForm;
import play.data.FormFactory;
import play.inject.Injector;
import play.libs.concurrent.HttpExecutionContext;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;
import play.mvc.Results;
import play.twirl.api.Html;

import views.html.loginPassForm;

public abstract class AbstractLoginPasswordAuthenticator implements IAuthenticator {

	private static final Logger.ALogger   logger = Logger.of(AbstractLoginPasswordAuthenticator.class);
	
	protected final HttpExecutionContext httpExecutionContext;
	protected final FormFactory formFactory;
	protected final Config   config;
	protected final Injector injector;
		   
	public AbstractLoginPasswordAuthenticator(
			Config config,Injector injector,
			FormFactory             formFactory,
			HttpExecutionContext    httpExecutionContext) {
		this.formFactory = formFactory;
		this.injector    = injector;
		this.httpExecutionContext = httpExecutionContext;
		this.config = config;
	}

	/**
	 * The delegate is not run here. The original URI travels in the form so callback can redirect
	 * back to it.
	 */
	@Override
	public CompletionStage<Result> authenticate(Http.Context ctx, Action<?> delegate) {
		EncodedURL redirect = EncodedURL.fromURL(ctx.request().uri());
		// Runs on the HTTP execution context so the request context stays available while
		// rendering.
		return CompletableFuture.supplyAsync(()->Results.ok(getLoginForm(redirect.getEncodedURL(), null)),httpExecutionContext.current());
	}
	
	protected Html getDefaultLoginForm(String redirect,String message) {
		return loginPassForm.render(redirect, message);
	}
	
    protected abstract String[] getValidatorPaths();
    protected abstract String[] getViewPaths();

    /**
     * Custom views from getViewPaths are tried first. A null renderer or any render error falls
     * back to the bundled loginPassForm template.
     */
    protected Html getLoginForm(String redirect,String message) {
    	try {
    		Renderer r = Renderer.create(injector, config, getViewPaths());
    		if(r != null)  {
    			return r.apply(redirect, message);
    		}
    	} catch(Exception e) {
    		logger.warn("failed to create or render using paths : "+String.join(" ",getViewPaths()),e);
    	}
    	return getDefaultLoginForm(redirect, message);    	
    }
	
	/**
	 * Resolved anew on each callback. Every configured path contributes one class name, and
	 * classes that fail to load or do not implement the interface are logged and skipped.
	 */
	protected ILoginPasswordValidator createValidator() {
		List<String> names = new ArrayList<>();
		for(String key : getValidatorPaths()) {
			if(config.hasPath(key)) names.add(config.getString(key));
		}
		List<ILoginPasswordValidator> validators = new ArrayList<>();
		for(String name : names) {
			try {
				Object validator = ClassResolver.instanceOf(injector, name);
				if(validator instanceof ILoginPasswordValidator)
					validators.add((ILoginPasswordValidator)validator);
				else 
					logger.error("{} does not implement {}",name,ILoginPasswordValidator.class.getName());
			} catch (ClassNotFoundException e) {
				logger.error("could not load validator class {} : {}",name,e.getMessage());
				logger.debug("validator loading error : ",e);
			}
		}
		// With no validator, an ErrorLoginPasswordValidator carrying the message is returned. With
		// several, the first in getValidatorPaths order wins, e.g. paths a and b both set gives
		// a's validator.
		switch(validators.size()) {
		case 0: {
			String message = "no login password validator was found in configuration ("+String.join(",",getValidatorPaths())+")";
			logger.error(message);
			return new ErrorLoginPasswordValidator(message); 
		}
		case 1: return validators.get(0);
		default: {
			ILoginPasswordValidator validator = validators.get(0);
			logger.warn("mutliple definition of validators, keeping {}",validator);
			return validator;
		}
		}
	}
	
	@Override
	public Result callback(EncodedURL url) {
		DynamicForm	form  = formFactory.form().bindFromRequest();
		String login    = form.get("login");
		String password = form.get("password");
		String redirect = url.getURL();

		try {
			createValidator().validate(login,password);
			logger.debug("authentication succeeded for '{}'",login);
			// Reached only when validate returns without throwing. The login becomes the session
			// user with a fresh start time.
			Authentication.authenticateSession(Http.Context.current().session(), login);
			logger.debug("authentication success, redirect to '{}'",redirect);
			return Results.redirect(redirect);
		} catch (ILoginPasswordValidator.ValidationFailedException e) {
			String errorMessage = e.getMessage();
			logger.debug("authentication failed for '{}' : {}",login,errorMessage);
			// Failure keeps the same encoded redirect, so a retry still returns to the original
			// page.
			return Results.ok(getLoginForm(url.getEncodedURL(), errorMessage));
		}
		
	}

}
