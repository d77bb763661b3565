/*
 * An event's name and the ordered actions added to it. The getter hands out the live list, so
 * actions added later are visible to anyone holding it.
 */
package payment.lib;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import mobilepay.lib.model.Action;

/**
 * A named event of a payment action response, with the actions it triggers.
 */
@Getter
public class PaymentEvent {
    private final String name;
    private final List<Action> actions = new ArrayList<>();

    public PaymentEvent(String name) {
        this.name = name;
    }

    public void addAction(Action action) {
        actions.add(action);
    }
}
