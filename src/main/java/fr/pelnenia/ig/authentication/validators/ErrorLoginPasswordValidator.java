package fr.pelnenia.ig.authentication.validators;

import fr.pelnenia.ig.authentication.ILoginPasswordValidator;

/* refuses every login, telling why no usable validator is there */
public class ErrorLoginPasswordValidator implements ILoginPasswordValidator {

	private final String message;

	public ErrorLoginPasswordValidator(String message) { this.message = message; }

	@Override
	public void validate(String login, String password) throws ValidationFailedException {
		throw new ValidationFailedException(message);
	}
}
