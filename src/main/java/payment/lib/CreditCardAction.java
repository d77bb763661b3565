/*
 * An Action whose type is always credit_card; ActionFactory makes one for that type in any letter
 * case.
 */
package payment.lib;

import mobilepay.lib.model.Action;

/**
 * An action that pays by credit card; the payment action parser keeps it apart.
 */
public class CreditCardAction extends Action {
    public CreditCardAction(String name) {
        super(name, "credit_card");
    }
}
