package payment;

import java.io.Serializable;

/**
 *
 * Payment plans
 *
 */
public class PaymentPlan implements Serializable {
}
