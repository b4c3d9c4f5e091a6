/*
 * Backend replacement for the app's REST server (the real one cannot be had): the billing step of
 * the purchase widget. The widget's payment form is handed to the installed gateway; only an
 * approved payment creates an order. The default gateway declines every payment (nothing is ever
 * charged here); only tests install an approving gateway of their own with Backend.setPaymentGateway.
 */
package stubs.backend;

public interface PaymentGateway {

    /** What the payment form sent, with the amount the backend computed. */
    final class Payment {
        public final int seanceId;
        public final int places;
        public final double amount;
        public final String email;
        public final String cardNumber;
        public final String expMonth;
        public final String expYear;
        public final String cvc;

        Payment(int seanceId, int places, double amount, String email, String cardNumber, String expMonth,
                String expYear, String cvc) {
            this.seanceId = seanceId;
            this.places = places;
            this.amount = amount;
            this.email = email;
            this.cardNumber = cardNumber;
            this.expMonth = expMonth;
            this.expYear = expYear;
            this.cvc = cvc;
        }
    }

    /** True when the payment is approved. */
    boolean pay(Payment payment);

    PaymentGateway DECLINE_ALL = new PaymentGateway() {
        @Override
        public boolean pay(Payment payment) {
            return false;
        }
    };
}
