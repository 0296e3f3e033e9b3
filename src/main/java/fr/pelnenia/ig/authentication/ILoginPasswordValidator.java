/*
 * Validators refuse a login by throwing the nested checked exception; its message is what the
 * login page shows, as the tests check.
 */
package fr.pelnenia.ig.authentication;

public interface ILoginPasswordValidator {

	@SuppressWarnings("serial")
	class ValidationFailedException extends Exception {
		public ValidationFailedException(String message) { super(message); }
	}

	void validate(String login, String password) throws ValidationFailedException;

}
