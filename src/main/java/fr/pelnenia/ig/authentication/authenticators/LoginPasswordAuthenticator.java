/*
 * Fixes the configuration keys from which the abstract parent reads the validator class and the
 * login view class, passing every injected service on unchanged.
 */
package fr.pelnenia.ig.authentication.authenticators;

import com.typesafe.config.Config;

import javax.inject.Inject;

import play.data.FormFactory;
import play.inject.Injector;
import play.libs.concurrent.HttpExecutionContext;

public class LoginPasswordAuthenticator extends AbstractLoginPasswordAuthenticator {

	/**
	 * An absent key, an unknown class or a class that is not a validator all end in refusing every
	 * login, per the tests.
	 */
	public static final String CONF_VALIDATOR_PATH = "authentication.validator";
	/**
	 * An unloadable view class leads to the built-in form.
	 */
	public static final String CONF_VIEW_PATH = "authentication.view";

	@Inject public LoginPasswordAuthenticator(
			Config config,Injector injector,
			FormFactory             formFactory,
			HttpExecutionContext    httpExecutionContext) {
		super(config, injector, formFactory, httpExecutionContext);
	}

	@Override
	protected String[] getValidatorPaths() { return new String[] { CONF_VALIDATOR_PATH }; }

	@Override
	protected String[] getViewPaths() { return new String[] { CONF_VIEW_PATH }; }
}
