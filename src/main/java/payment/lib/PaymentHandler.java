/*
 * Single entry point that starts billing a payment, with extra parameters in a map.
 */
package payment.lib;

import java.util.Map;

import mobilepay.lib.model.Payment;

/**
 * Carries a payment through a billing method.
 */
public interface PaymentHandler {
    void dispatch(Payment payment, Map map);
}
