/*
 * Stand-in for the Fortumo carrier-billing SDK's PaymentRequest; billing is not rebuilt here.
 * toIntent gives the intent of the SDK's payment screen (action ACTION_PAYMENT_REQUEST, the
 * request's fields as extras). The SDK answers with a broadcast "mp.info.PAYMENT_STATUS_CHANGED"
 * (extras "billing_status" int and "product_name"), which this stand-in does not send.
 */
package mp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentRequest {
	public static final String ACTION_PAYMENT_REQUEST = "mp.info.PAYMENT_REQUEST";

	private final Bundle mFields;

	private PaymentRequest(Bundle fields) {
		mFields = fields;
	}

	public Intent toIntent(Activity activity) {
		return new Intent(ACTION_PAYMENT_REQUEST).putExtras(mFields);
	}

	public static class PaymentRequestBuilder {
		private final Bundle mFields = new Bundle();

		public void setService(String serviceId, String inAppSecret) {
			mFields.putString("service_id", serviceId);
			mFields.putString("in_app_secret", inAppSecret);
		}

		public void setDisplayString(String displayString) {
			mFields.putString("display_string", displayString);
		}

		public void setProductName(String productName) {
			mFields.putString("product_name", productName);
		}

		public void setType(int type) {
			mFields.putInt("type", type);
		}

		public void setIcon(int icon) {
			mFields.putInt("icon", icon);
		}

		public PaymentRequest build() {
			return new PaymentRequest(new Bundle(mFields));
		}
	}
}
