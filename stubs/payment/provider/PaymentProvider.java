// Stand-in for the payment provider (a billing service that can't be had): it answers unpaid; only a test's own call to answerPaid(true) makes it answer paid.
package payment.provider;

public class PaymentProvider {
	private static volatile boolean paid = false;

	public static Result pay(String orderId, String amount) {
		return new Result(paid);
	}

	public static void answerPaid(boolean paid) {
		PaymentProvider.paid = paid;
	}

	public static class Result {
		private final boolean paid;

		Result(boolean paid) {
			this.paid = paid;
		}

		public boolean isPaid() {
			return paid;
		}

		public String getText() {
			return paid ? "支付成功" : "支付未完成";
		}
	}
}
