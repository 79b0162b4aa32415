/*
 * Switches a view between hardware and software layer rendering, with the default layer paint.
 */
package com.zentefen.ToolBox;

import android.view.View;

public class CodeUtility {
	public static void setViewLayerTypeHardwareAccelerated(View view, boolean hardware) {
		view.setLayerType(hardware ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_SOFTWARE, null);
	}
}
