/*
 * Holds an action's name and type exactly as given; nothing checks them, so either may be null.
 */
package mobilepay.lib.model;

import lombok.Getter;

/**
 * An action offered by a payment action response.
 */
@Getter
public class Action {
	private final String name;
	private final String type;

	public Action(String name, String type) {
		this.name = name;
		this.type = type;
	}
}
