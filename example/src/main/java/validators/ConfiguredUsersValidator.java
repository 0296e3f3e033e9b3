/*
 * Reads the users object once at construction; each key is a login and each value the password
 * expected for it.
 */
package validators;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigObject;
import com.typesafe.config.ConfigValue;

import javax.inject.Inject;

import fr.pelnenia.ig.authentication.ILoginPasswordValidator;

/* checks the login and password against the users of example.users */
public class ConfiguredUsersValidator implements ILoginPasswordValidator {

	private final ConfigObject users;

	@Inject public ConfiguredUsersValidator(Config config) { users = config.getObject("example.users"); }

	@Override
	public void validate(String login, String password) throws ValidationFailedException {
		ConfigValue known = users.get(login);
		// An unknown login yields null, and a non-string value such as an unquoted number never
		// equals the given password.
		if(known == null || !known.unwrapped().equals(password)) {
			throw new ValidationFailedException("unknown login or wrong password");
		}
	}
}
