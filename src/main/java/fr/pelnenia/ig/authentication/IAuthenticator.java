/*
 * Declares the authentication step that receives the wrapped action as its delegate; through
 * @ImplementedBy, Guice supplies LoginPasswordAuthenticator wherever no other binding is
 * configured.
 */
package fr.pelnenia.ig.authentication;

import java.util.concurrent.CompletionStage;

import com.google.inject.ImplementedBy;

import fr.pelnenia.ig.authentication.authenticators.LoginPasswordAuthenticator;
import play.mvc.Action;
import play.mvc.Http;
import play.mvc.Result;

@ImplementedBy(LoginPasswordAuthenticator.class)
public interface IAuthenticator {

	CompletionStage<Result> authenticate(Http.Context ctx, Action<?> delegate);

	Result callback(EncodedURL url);

}
