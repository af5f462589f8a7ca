/*
 * Wraps a Dialog that holds a grid of twelve buttons and a six-slot indicator. Each button hands
 * its label to press, which edits the shared password buffer and redraws the indicator. create
 * must run before press or updateView can reach the views, and show calls it when needed.
 * Subclasses react through the three abstract callbacks.
 */
package com.lanlador.paysdk.framework.mposdriver.widget.keyboard;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import com.lanlador.paysdk.R;

/**
 * 六位数字密码键盘。输满六位时回调onInputComplete,取消(按钮或返回键)时回调onCancel。
 */
public abstract class PayKeyboradDialog {

	private static final int PWD_LENGTH = 6;
	private static final String KEY_CANCEL = "取消", KEY_DELETE = "删除";

	private final Activity activity;
	private Dialog dialog;
	private TextView pwdView;
	private final StringBuilder password = new StringBuilder();

	public PayKeyboradDialog(Activity activity) {
		this.activity = activity;
	}

	public PayKeyboradDialog create() {
		dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.pay_keyboard_dialog_paysdk);
		pwdView = (TextView) dialog.findViewById(R.id.tv_keyboard_pwd_paysdk);
		GridLayout keys = (GridLayout) dialog.findViewById(R.id.grid_keyboard_keys_paysdk);
		// The order sets each key's place in the grid: digits 1 to 9 come first, then cancel, 0
		// and delete.
		String[] labels = {"1", "2", "3", "4", "5", "6", "7", "8", "9", KEY_CANCEL, "0", KEY_DELETE};
		for (final String label : labels) {
			Button key = new Button(activity);
			key.setText(label);
			key.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					press(label);
				}
			});
			// Weight 1 on both axes with width 0 makes each key share the row and column space
			// equally instead of sizing to its text.
			GridLayout.LayoutParams lp = new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, 1f), GridLayout.spec(GridLayout.UNDEFINED, 1f));
			lp.width = 0;
			keys.addView(key, lp);
		}
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface d) {
				// Both the cancel key and the back key end here, so the buffer is emptied before
				// the subclass hears of it.
				clearPassword();
				PayKeyboradDialog.this.onCancel();
			}
		});
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				PayKeyboradDialog.this.onDismiss();
			}
		});
		// Draws six empty slots, or slots matching whatever the buffer already holds.
		updateView();
		return this;
	}

	private void press(String key) {
		if (KEY_CANCEL.equals(key)) {
			// cancel runs the cancel listener set in create, which clears the buffer, and then
			// dismisses the dialog.
			dialog.cancel();
		} else if (KEY_DELETE.equals(key)) {
			if (password.length() > 0) {
				password.deleteCharAt(password.length() - 1);
			}
		} else if (password.length() < PWD_LENGTH) {
			password.append(key);
		}
		updateView();
		// Cancel is excluded, so onInputComplete never fires while cancelling. A digit pressed
		// when six are already held is not appended, but the length is still six, so
		// onInputComplete fires again with the same value.
		if (!KEY_CANCEL.equals(key) && password.length() == PWD_LENGTH) {
			onInputComplete(password.toString());
		}
	}

	private void updateView() {
		if (pwdView != null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < PWD_LENGTH; i++) {
				// A filled dot marks each entered digit and an empty one marks the rest, so two
				// digits show as ●●○○○○.
				sb.append(i < password.length() ? '●' : '○');
			}
			pwdView.setText(sb);
		}
	}

	public void show() {
		if (dialog == null) {
			create();
		}
		// Nothing is shown for a finishing activity, and a dialog that is already showing is not
		// shown twice.
		if (!activity.isFinishing() && !dialog.isShowing()) {
			dialog.show();
		}
	}

	public void dismiss() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	public String getPassword() {
		return password.toString();
	}

	public void clearPassword() {
		password.setLength(0);
		updateView();
	}

	/**
	 * 已输满六位密码
	 */
	public abstract void onInputComplete(String inputedPwd);

	public abstract void onCancel();

	public abstract void onDismiss();
}
