/*
 * Shows a progress dialog with its own layout instead of the platform one. setMessage only stores
 * the text, and onCreate later either puts that text into the layout's message view or hides the
 * view.
 */
package org.belrito.iris.dialogs;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.redcentric.connect_mobile.R;

public class ProgressMessageDialog extends ProgressDialog {
	private TextView messageView;
	private String message;
	private Context context;

	public ProgressMessageDialog(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public void setMessage (CharSequence message) {
		this.message = message.toString();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initViews();
	}

	private void initViews() {
		setContentView(R.layout.dialogprogress);
		messageView = findViewById(R.id.progressMessage);
		// TextUtils.isEmpty covers both a null field, when setMessage was never called, and an
		// empty string.
		if (!TextUtils.isEmpty(message)) {
			messageView.setText(message);
		} else {
			messageView.setVisibility(View.GONE);
		}

	}
	
	@Override
	public void dismiss () {
		super.dismiss();
	}
}
