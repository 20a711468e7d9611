package com.quasaren.mclient.activity;

import android.view.View;

/**
 * Implemented by the activities that host form fields built by FieldUI. The fields pass their
 * focus changes on to the host through this interface.
 */
public interface FieldOnFocusChangeInterface {
	void onFocusChange(View v, boolean hasFocus);
}
