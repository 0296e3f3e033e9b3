/*
 * Greets the current user by name; Play runs the Authenticate action before index because of the
 * @With annotation.
 */
package controllers;

import fr.pelnenia.ig.authentication.Authenticate;
import fr.pelnenia.ig.authentication.Authentication;
import play.mvc.Controller;
import play.mvc.Result;
import play.mvc.With;

@With(Authenticate.class)
public class HomeController extends Controller {

	public Result index() { return ok("Hello " + Authentication.getUser()); }

}
