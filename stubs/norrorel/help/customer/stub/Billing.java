// Billing stand-in: the app has no payment SDK (Alipay/WeChat); this payer never takes money and always answers unpaid.
package norrorel.help.customer.stub;

/** What ChoosePayActivity pays through. Only a test may install another payer. */
public final class Billing {
	public interface Payer {
		/** True once the order is paid; method is the payment code (1 支付宝, 2 微信). */
		boolean pay(String orderNo, String amount, String method);
	}

	public static Payer payer = new Payer() {
		public boolean pay(String orderNo, String amount, String method) {
			return false;
		}
	};

	private Billing() {
	}
}
