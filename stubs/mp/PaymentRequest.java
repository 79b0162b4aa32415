/*
 * Stand-in for the Fortumo carrier-billing SDK's PaymentRequest; billing is not rebuilt here.
 * toIntent gives the intent of the SDK's payment screen (action ACTION_PAYMENT_REQUEST, the
 * request's fields as extras). The SDK answers with a broadcast "mp.info.PAYMENT_STATUS_CHANGED"
 * (extras "billing_status" int and "product_name"), which this stand-in does not send.
 */
package mp;

import android.app.Activity;
import android.content.Intent;

public class PaymentRequest {
	public static final String ACTION_PAYMENT_REQUEST = "mp.info.PAYMENT_REQUEST";

	private final String mServiceId;
	private final String mInAppSecret;
	private final String mDisplayString;
	private final String mProductName;
	private final int mType;
	private final int mIcon;

	private PaymentRequest(PaymentRequestBuilder builder) {
		mServiceId = builder.mServiceId;
		mInAppSecret = builder.mInAppSecret;
		mDisplayString = builder.mDisplayString;
		mProductName = builder.mProductName;
		mType = builder.mType;
		mIcon = builder.mIcon;
	}

	public Intent toIntent(Activity activity) {
		Intent intent = new Intent(ACTION_PAYMENT_REQUEST);
		intent.putExtra("service_id", mServiceId);
		intent.putExtra("in_app_secret", mInAppSecret);
		intent.putExtra("display_string", mDisplayString);
		intent.putExtra("product_name", mProductName);
		intent.putExtra("type", mType);
		intent.putExtra("icon", mIcon);
		return intent;
	}

	public static class PaymentRequestBuilder {
		private String mServiceId;
		private String mInAppSecret;
		private String mDisplayString;
		private String mProductName;
		private int mType;
		private int mIcon;

		public void setService(String serviceId, String inAppSecret) {
			mServiceId = serviceId;
			mInAppSecret = inAppSecret;
		}

		public void setDisplayString(String displayString) {
			mDisplayString = displayString;
		}

		public void setProductName(String productName) {
			mProductName = productName;
		}

		public void setType(int type) {
			mType = type;
		}

		public void setIcon(int icon) {
			mIcon = icon;
		}

		public PaymentRequest build() {
			return new PaymentRequest(this);
		}
	}
}
