/*
 * Groups a widget view with its payment handler and status request.
 */
package mobilepay.lib.model;

import payment.lib.PaymentHandler;
import payment.lib.StatusRequest;

class WidgetHolder {
    Widget.FortumoAndroid view;
    PaymentHandler handler;
    StatusRequest request;
}
