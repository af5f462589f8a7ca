/*
 * Runs a credit card verification form: the card number comes from the launching extras and is
 * shown in groups of four, while the user types holder name, ID number, phone and an SMS code.
 * Every click on the page and on its three dialogs goes through one onClick, which checks the
 * fields and then starts SendCodeTask or SubmitCardTask. A successful send starts
 * CodeCountDownTimer, which locks the get-code view until it runs out. A submit stores the server
 * code in lastResultCode and fills the state dialog, and that dialog's button later branches on
 * the stored code. A zhenxin_sign extra switches the back key and success handling between
 * finishing this page and calling UiEnvService.exit.
 */
package com.lanlador.paysdk.ui.card;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.beans.FourPyCodeResult;
import com.lanlador.paysdk.framework.beans.General;
import com.lanlador.paysdk.framework.beans.User;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.core.constant.ServerUrls;
import com.lanlador.paysdk.framework.ui.ExActivity;
import com.lanlador.paysdk.framework.util.ChineseNameChecker;
import com.lanlador.paysdk.widget.dialog.ProgressTask;

/**
 * Serves as the click listener for its own views and for the buttons inside all three dialogs, so
 * each click is told apart only by view id in onClick.
 */
public class AddCardFirstActivity extends ExActivity implements OnClickListener {

	private TextView submitButton;
	private TextView smsCodeEdit;
	private EditText cardNumberEdit;
	private Dialog stateDialog;
	private ImageView stateImage;
	private TextView stateDescription;
	private Button stateButton;
	private Button goOnButton;
	private Button takePhotoButton;
	private LinearLayout buttonGroup;
	private InputMethodManager inputMethodManager;
	private EditText cardHolderEdit;
	private EditText idNumberEdit;
	private EditText phoneEdit;
	/**
	 * Its tag is 1 while a code may be requested and 0 during the countdown, and it is also made
	 * unclickable while the countdown runs.
	 */
	private TextView getCodeView;
	/**
	 * Stays null until the first successful code send, which is why onTick and onDestroy check it
	 * before cancelling.
	 */
	private CodeCountDownTimer countDownTimer;
	private Dialog identifyTipDialog;
	private Dialog messageDialog;
	private TextView messageDescription;
	/**
	 * Taken from the "cardNum" extra and null when that extra is absent, in which case the card
	 * field shows empty text.
	 */
	private String cardNumber;
	/**
	 * Stays at -1 until a submit answer arrives, and the btn_go branch of onClick reads it; -1
	 * falls to that switch's default and only closes the dialog.
	 */
	private int lastResultCode = -1;
	/**
	 * Set from the mere presence of the extra key; the value stored under it is never read.
	 */
	private boolean zhenxinFlow = false;
	/**
	 * Each icon clears one field and is visible only while that field has text, as inputWatcher
	 * decides.
	 */
	private ImageView nameClearIcon, idClearIcon, phoneClearIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		inputMethodManager = (InputMethodManager) this
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		setContentView(R.layout.add_card_firststep_paysdk);
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null && bundle.containsKey("zhenxin_sign")) {
			zhenxinFlow = true;
		}
		if (bundle != null && bundle.containsKey("cardNum")) {
			cardNumber = bundle.getString("cardNum");
		}
		// The dialogs must be built before showIdentifyTip runs, because it shows
		// identifyTipDialog.
		initViews();
		initStateDialog();
		initIdentifyTipDialog();
		initMessageDialog();
		showIdentifyTip();
	}

	/**
	 * Shows the prefill prompt only when the shared user has state 4, a nonzero member id and a
	 * non-empty name; otherwise the form starts blank.
	 */
	private void showIdentifyTip() {
		User user = AppEnvService.getInstance().user;
		if (user.getState() == 4) {
			if (user.getMemberId() != 0 && !user.getName().equals("")) {
				identifyTipDialog.show();
			}
		}
	}

	/**
	 * Shown when a code request comes back unsuccessful with a server message; one button closes
	 * it, the other opens page 81 with the card number.
	 */
	private void initMessageDialog() {

		messageDialog = new Dialog(AddCardFirstActivity.this,
				R.style.Transparent_paysdk);
		View dialogView = View.inflate(AddCardFirstActivity.this,
				R.layout.message_dialog_paysdk, null);

		// 文字设置和信息反馈

		messageDescription = (TextView) dialogView
				.findViewById(R.id.message_desription);
		(dialogView.findViewById(R.id.btn_message_on))
				.setOnClickListener(this);
		(dialogView.findViewById(R.id.btn_message_pai))
				.setOnClickListener(this);
		messageDialog.setContentView(dialogView);
		messageDialog.setCancelable(true);

	}

	private void initIdentifyTipDialog() {
		identifyTipDialog = new Dialog(AddCardFirstActivity.this,
				R.style.Transparent_paysdk);
		View dialogView = View.inflate(AddCardFirstActivity.this,
				R.layout.card_identify_tip_paysdk, null);
		dialogView.findViewById(R.id.tv_no_mine).setOnClickListener(this);
		dialogView.findViewById(R.id.tv_mine).setOnClickListener(this);
		identifyTipDialog.setContentView(dialogView);
		// Not cancelable, so the prompt closes only through its tv_mine or tv_no_mine button.
		identifyTipDialog.setCancelable(false);
	}

	/**
	 * One dialog is reused for every submit answer; handleSubmitResult sets its image, text and
	 * visible buttons before each show.
	 */
	private void initStateDialog() {
		stateDialog = new Dialog(this, R.style.Transparent_paysdk);
		View dialogView = View.inflate(this,
				R.layout.add_cardientify_state_dialog_paysdk, null);
		stateImage = (ImageView) dialogView.findViewById(R.id.iv_state_img);
		stateDescription = (TextView) dialogView
				.findViewById(R.id.tv_desription);
		stateButton = (Button) dialogView.findViewById(R.id.btn_go);
		stateButton.setOnClickListener(this);
		buttonGroup = (LinearLayout) dialogView.findViewById(R.id.mul_bt);
		goOnButton = (Button) dialogView.findViewById(R.id.btn_go_on);
		takePhotoButton = (Button) dialogView.findViewById(R.id.btn_go_pai);
		goOnButton.setOnClickListener(this);
		takePhotoButton.setOnClickListener(this);
		stateDialog.setContentView(dialogView);
		stateDialog.setCancelable(true);
	}

	private void initViews() {

		cardNumberEdit = (EditText) findViewById(R.id.ed_cardofnumber_1);
		// The formatter is attached before setText, so the number from the extras is shown grouped
		// in fours as it is filled in.
		this.addCardNumberFormatter(cardNumberEdit);
		cardNumberEdit.setText(cardNumber);
		// Disabled and unfocusable, so the card number can only come from the extras and the user
		// cannot edit it.
		cardNumberEdit.setEnabled(false);
		cardNumberEdit.setFocusable(false);

		submitButton = (TextView) findViewById(R.id.btnSubmit);
		// The tag mirrors the enabled state; inputWatcher updates both, and onClick reads the tag
		// before submitting.
		submitButton.setTag(false);
		submitButton.setOnClickListener(this);

		cardHolderEdit = (EditText) findViewById(R.id.ed_cardHolder);
		idNumberEdit = (EditText) findViewById(R.id.ed_cardofnumber_sf);
		phoneEdit = (EditText) findViewById(R.id.ed_cardofnumber_tel);
		smsCodeEdit = (EditText) findViewById(R.id.edTel);
		getCodeView = (TextView) findViewById(R.id.tvGet);
		getCodeView.setTag(1);
		getCodeView.setOnClickListener(this);
		findViewById(R.id.tv_agree).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("title", "信用卡认证协议");
				bundle.putString("url", ServerUrls.URL_YINHANGKARENZHENG.getUrl());
				UiEnvService.getInstance().startPage(68, bundle);
			}
		});
		// The watcher is attached after the card text was set, so that first fill does not run it
		// and the submit tag stays false until the user edits any field.
		cardNumberEdit.addTextChangedListener(inputWatcher);
		cardHolderEdit.addTextChangedListener(inputWatcher);
		idNumberEdit.addTextChangedListener(inputWatcher);
		smsCodeEdit.addTextChangedListener(inputWatcher);
		phoneEdit.addTextChangedListener(inputWatcher);

		findViewById(R.id.img_back).setOnClickListener(this);
		((TextView) findViewById(R.id.tv_title)).setText("信用卡认证");
		// Sends the card number as displayed, spaces included, unlike the submit path, which
		// strips them.
		findViewById(R.id.to_photo).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("cardNum", cardNumberEdit.getText().toString());
				UiEnvService.getInstance().startPage(81, bundle);
			}
		});
		nameClearIcon = (ImageView) findViewById(R.id.iv_name);
		idClearIcon = (ImageView) findViewById(R.id.iv_sfz);
		phoneClearIcon = (ImageView) findViewById(R.id.iv_phone);
		nameClearIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				cardHolderEdit.setText("");
			}
		});
		idClearIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				idNumberEdit.setText("");
			}
		});
		phoneClearIcon.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				phoneEdit.setText("");
			}
		});
		findViewById(R.id.tv_missInfo).setOnClickListener(
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("cardNum", cardNumberEdit.getText()
								.toString());
						UiEnvService.getInstance()
								.startPage(81, bundle);
					}
				});

	}

	/**
	 * A field initializer runs when the instance is created, before onCreate, so this watcher
	 * already exists when initViews registers it on the five fields.
	 */
	private TextWatcher inputWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {

			// Lengths here are untrimmed, so a field holding only spaces still enables submit;
			// onClick repeats the check with trim on the card and name.
			if ((cardNumberEdit.getText().toString().length() > 0)
					&& (cardHolderEdit.getText().toString().length() > 0)
					&& (idNumberEdit.getText().toString().length() > 0)
					&& (smsCodeEdit.getText().toString().length() > 0)
					&& (phoneEdit.getText().toString().length() > 0)) {
				submitButton.setTag(true);
				submitButton.setEnabled(true);
			} else {
				submitButton.setTag(false);
				submitButton.setEnabled(false);
			}
			if (cardHolderEdit.getText().toString().length() > 0) {
				nameClearIcon.setVisibility(View.VISIBLE);
			} else {
				nameClearIcon.setVisibility(View.INVISIBLE);
			}
			if (phoneEdit.getText().toString().length() > 0) {
				phoneClearIcon.setVisibility(View.VISIBLE);
			} else {
				phoneClearIcon.setVisibility(View.INVISIBLE);
			}
			if (idNumberEdit.getText().toString().length() > 0) {
				idClearIcon.setVisibility(View.VISIBLE);
			} else {
				idClearIcon.setVisibility(View.INVISIBLE);
			}
		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A zhenxin flow leaves through UiEnvService.exit on back, any other flow simply finishes
		// this page; the key is consumed either way.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (zhenxinFlow) {
				UiEnvService.getInstance().exit();
			} else {
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	};

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.img_back) {
			this.onBackPressed();
		} else if (v.getId() == R.id.btnSubmit) {
			// The checks run in a fixed order (all filled, tag set, 11-character phone, no spaces,
			// Chinese name, ID of 15 or 18 characters), and the first one that fails shows its
			// message and stops.
			if ((cardNumberEdit.getText().toString().trim().length() > 0)
					&& (cardHolderEdit.getText().toString().trim().length() > 0)
					&& (idNumberEdit.getText().toString().length() > 0)
					&& (phoneEdit.getText().toString().length() > 0)
					&& (smsCodeEdit.getText().toString().length() > 0)) {
				if ((Boolean) submitButton.getTag()) {
					// Only the length is checked, so any 11 characters pass this step.
					if (phoneEdit.getText().toString().length() != 11) {
						UiEnvService.getInstance().showToast(AddCardFirstActivity.this, "请输入正确的手机号码");
						return;
					}
					if (!cardHolderEdit.getText().toString().contains(" ")
							&& !idNumberEdit.getText().toString().contains(" ")
							&& !phoneEdit.getText().toString().contains(" ")
							&& !smsCodeEdit.getText().toString().contains(" ")) {
						if (!ChineseNameChecker.isChinese(cardHolderEdit.getText()
								.toString().trim())) {
							UiEnvService.getInstance().showMessage(this, "户名只能输入中文", "");
							return;
						}
						// The length is taken after trim, so a 17-character ID is rejected while
						// 15 or 18 pass.
						if (!((idNumberEdit.getText().toString().trim()
								.length() == 15) || (idNumberEdit.getText()
								.toString().trim().length() == 18))) {
							UiEnvService.getInstance().showMessage(this, "身份证格式不正确", "");
							return;
						}
						if (!idNumberEdit.getText().toString().trim()
								.equals("")
								&& idNumberEdit.getText().toString()
										.contains(" ")) {
							UiEnvService.getInstance().showToast(this, "身份证号不能有空格");
							return;
						}
						// Turns a trailing lowercase x into X before the ID is read for the task,
						// so "11010519491231002x" is sent as "11010519491231002X"; the setText
						// also fires inputWatcher again.
						if (idNumberEdit.getText().toString().endsWith("x")) {
							StringBuffer str = new StringBuffer(idNumberEdit
									.getText().toString());
							str.deleteCharAt(str.length() - 1);
							idNumberEdit.setText(str.append("X").toString());

						}

						// The argument order is fixed by submitCard: [0] card number with spaces
						// removed, [1] ID, [2] holder name, [3] phone, [4] smsCodeEdit, the field that
						// takes focus after a code is sent.
						new SubmitCardTask(this)
								.executeFast(new String[] {
										cardNumberEdit
												.getText()
												.toString()
												.trim()
												.contains(" ") ? cardNumberEdit
												.getText().toString().trim()
												.replaceAll(" ", "")
												: cardNumberEdit.getText()
														.toString().trim(),
										idNumberEdit.getText().toString(),
										cardHolderEdit.getText().toString(),
										phoneEdit.getText().toString(),
										smsCodeEdit.getText().toString() });
					} else {
						UiEnvService.getInstance().showToast(this, "请检查输入信息是否包含空格");
					}
				} else {
					UiEnvService.getInstance().showToast(this, "请检查信息是否填写完整");
				}
			} else {
				UiEnvService.getInstance().showToast(this, "请检查信息是否填写完整");
			}

		}
		// 信息提交后确定、 录入密码、 拍照
		else if (v.getId() == R.id.btn_go) {
			// Branches on the code saved by handleSubmitResult, so this button's action always
			// follows the last submit answer.
			switch (lastResultCode) {
			case 0:
				// On success a zhenxin caller gets RESULT_OK back through finish, while any other
				// flow exits through UiEnvService.
				if (zhenxinFlow) {
					setResult(RESULT_OK);
					finish();
				} else {
					UiEnvService.getInstance().exit();
				}
				break;
			case 49:
				stateDialog.dismiss();
				break;
			case 41:
				stateDialog.dismiss();
				break;
			// Codes 42 and 44 send the user to page 81 with the card number, the same page the
			// photo buttons open.
			case 42:
				Bundle bundle = new Bundle();
				bundle.putString("cardNum", cardNumberEdit.getText().toString());
				// 人工认证
				UiEnvService.getInstance().startPage(81, bundle);
				break;
			case 44:
				Bundle photoBundle = new Bundle();
				photoBundle.putString("cardNum", cardNumberEdit.getText().toString());
				// 人工认证
				UiEnvService.getInstance().startPage(81, photoBundle);
				break;
			case 45:
				stateDialog.dismiss();
				break;
			default:
				break;
			}
			// Closes the dialog for every code, including 0, 42 and 44, whose cases do not dismiss
			// it themselves.
			if (stateDialog.isShowing()) {
				stateDialog.dismiss();
			}
		} else if (v.getId() == R.id.tvGet) {
			// Same checks as submit, except that smsCodeEdit is not required, since it stays empty
			// until a code has been sent.
			if ((cardNumberEdit.getText().toString().trim().length() > 0)
					&& (cardHolderEdit.getText().toString().trim().length() > 0)
					&& (idNumberEdit.getText().toString().length() > 0)
					&& (phoneEdit.getText().toString().length() > 0)) {
				if (phoneEdit.getText().toString().length() != 11) {
					UiEnvService.getInstance().showToast(AddCardFirstActivity.this, "请输入正确的手机号码");
					return;
				}
				if (!cardHolderEdit.getText().toString().contains(" ")
						&& !idNumberEdit.getText().toString().contains(" ")
						&& !phoneEdit.getText().toString().contains(" ")) {
					if (!ChineseNameChecker.isChinese(cardHolderEdit.getText()
							.toString().trim())) {
						UiEnvService.getInstance().showMessage(this, "户名只能输入中文", "");
						return;
					}
					if (!((idNumberEdit.getText().toString().trim().length() == 15) || (idNumberEdit
							.getText().toString().trim().length() == 18))) {
						UiEnvService.getInstance().showMessage(this, "身份证格式不正确", "");
						return;
					}
					if (!idNumberEdit.getText().toString().trim().equals("")
							&& idNumberEdit.getText().toString().contains(" ")) {
						UiEnvService.getInstance().showToast(this, "身份证号不能有空格");
						return;
					}
					// Upper-cases the trailing x here as well, so the field already holds the form
					// the later submit reads, although only the phone is sent now.
					if (idNumberEdit.getText().toString().endsWith("x")) {
						StringBuffer str = new StringBuffer(idNumberEdit
								.getText().toString());
						str.deleteCharAt(str.length() - 1);
						idNumberEdit.setText(str.append("X").toString());

					}

					// 获取验证码
					new SendCodeTask(this).executeFast(new String[] { phoneEdit
							.getText().toString() });
				} else {
					UiEnvService.getInstance().showToast(this, "请检查输入信息是否包含空格");
				}
			} else {
				UiEnvService.getInstance().showToast(this, "请检查信息是否填写完整");
			}

		}

		else if (v.getId() == R.id.btn_go_on) {
			// 继续录入

			if (stateDialog.isShowing()) {
				stateDialog.dismiss();
			}

		} else if (v.getId() == R.id.btn_go_pai) {
			Bundle bundle = new Bundle();
			bundle.putString("cardNum", cardNumberEdit.getText().toString());
			UiEnvService.getInstance().startPage(81, bundle);
			// 拍照
			if (stateDialog.isShowing()) {
				stateDialog.dismiss();
			}
		} else if (v.getId() == R.id.tv_no_mine) {

			identifyTipDialog.dismiss();
		} else if (v.getId() == R.id.tv_mine) {
			// Prefills the form from the shared user: name, member id into the phone field, uid
			// into the ID field. Each is skipped when empty or 0. Focus then moves to smsCodeEdit with
			// the keyboard shown.
			User user = AppEnvService.getInstance().user;
			if (!user.getName().equals(""))
				cardHolderEdit.setText(user.getName());
			if (user.getMemberId() != 0)
				phoneEdit.setText(String.valueOf(user.getMemberId()));
			if (!user.getUid().equals(""))
				idNumberEdit.setText(user.getUid());
			identifyTipDialog.dismiss();
			// 聚焦输入框并弹出软键盘
			smsCodeEdit.setFocusable(true);
			smsCodeEdit.requestFocus();
			onClick(smsCodeEdit);

			// toggleSoftInput flips the keyboard's current visibility rather than always showing
			// it.
			inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else if (v.getId() == R.id.btn_message_on) {

			messageDialog.dismiss();
		} else if (v.getId() == R.id.btn_message_pai) {
			Bundle bundle = new Bundle();
			bundle.putString("cardNum", cardNumberEdit.getText().toString());
			UiEnvService.getInstance().startPage(81, bundle);
			messageDialog.dismiss();
		}

	}

	/**
	 * Drives the label of the get-code view and restores it when the count reaches zero; onFinish
	 * does nothing, so the reset happens only inside onTick.
	 */
	class CodeCountDownTimer extends CountDownTimer {

		long second = 0;

		public CodeCountDownTimer(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Two seconds are subtracted, so with 61000 ms left the label reads 59, and a tick
			// with 2000 to 2999 ms left gives 0 and triggers the reset.
			second = millisUntilFinished / 1000 - 2;
			// The subtraction makes ticks under 2000 ms negative, and those leave the label
			// unchanged.
			if (second < 0) {
				return;
			}
			getCodeView.setText(second + "");
			// At zero the timer is cancelled and the view gets back tag 1, its clickability and
			// its label, ready for another request.
			if (countDownTimer != null && second == 0) {
				countDownTimer.cancel();
				getCodeView.setClickable(true);
				getCodeView.setTag(1);
				getCodeView.setText("获取验证码");
			}

		}

	}

	/**
	 * Requests an SMS code for the phone number in its only argument; fetchSmsCode produces the
	 * result and handleSendResult acts on it.
	 */
	private class SendCodeTask extends ProgressTask<String, General> {
		public SendCodeTask(Activity activity) {
			super(activity);
		}

		@Override
		public General doInBackground(String... params) {
			return fetchSmsCode(params);
		}

		@Override
		public void doStuffWithResult(General result) {
			handleSendResult(result);
		}

		// 异步调用服务器接口
		public General fetchSmsCode(String... params) {
			// Only the client id and the phone are sent, so the code is tied to the number in the
			// phone field.
			return AppEnvService.getInstance().apiService.getActivationCode(AppEnvService.getInstance().clientId,
					params[0]);
		}

		public void handleSendResult(General result) {
			// A null result or code -1 counts as a load failure and shows only a toast; any other
			// unsuccessful code shows the server message in messageDialog.
			if (result == null || result.code == -1) {

				UiEnvService.getInstance().showToast(AddCardFirstActivity.this,
						getString(R.string.load_fail_paysdk));
				return;
			}
			if (result.isSuccess()) {

		    	getCodeView.setTag(0);
				getCodeView.setText("60");
		    	getCodeView.setClickable(false); 
				// 62000 ms at 1000 ms steps, together with the minus two in onTick, makes the
				// label run down from about 59 and reset a little before the timer itself ends.
				countDownTimer = new CodeCountDownTimer(62000,1000);
				countDownTimer.start();
				smsCodeEdit.setFocusable(true);
				smsCodeEdit.requestFocus();
				// Focus moves to the code field and the keyboard is asked for, so the user can
				// type the code at once.
				onClick(smsCodeEdit);
				inputMethodManager.showSoftInput(smsCodeEdit, InputMethodManager.SHOW_IMPLICIT);
			} else {

				messageDescription.setText(result.msg);
				messageDialog.show();

			}
		}
	}

	/**
	 * Sends all five checked fields for verification and turns the answer into the state dialog or
	 * a toast.
	 */
	private class SubmitCardTask extends ProgressTask<String, FourPyCodeResult> {
		public SubmitCardTask(Activity activity) {
			super(activity);
		}

		@Override
		public FourPyCodeResult doInBackground(String... params) {
			return submitCard(params);
		}

		@Override
		public void doStuffWithResult(FourPyCodeResult result) {
			handleSubmitResult(result);
		}

		public FourPyCodeResult submitCard(String... params) {
			// 异步调用服务器接口
			return AppEnvService.getInstance().apiService.verifyFourElements(
					AppEnvService.getInstance().clientId, params[0],
					params[1], "", params[2],
					String.valueOf(AppEnvService.getInstance().user.getMemberId()),
					params[3], params[4]);
		}

		public void handleSubmitResult(FourPyCodeResult result) {
			// A null result or code -1 counts as a load failure; lastResultCode is left as it was
			// and no dialog opens.
			if (result == null || result.getCode() == -1) {
				UiEnvService.getInstance().showToast(AddCardFirstActivity.this,
						getString(R.string.load_fail_paysdk));
				return;
			}
			// In the success branch, any code other than 0, 41, 42, 44, 45 or 49 gets a generic
			// failure text and is stored as 45, so btn_go then only closes the dialog.
			if (result.isSuccess()) {

				lastResultCode = result.getCode();

				switch (lastResultCode) {
				case 0:
					stateImage
							.setImageResource(R.drawable.card_identify_success_paysdk);
					stateDescription.setText("认证成功");
					stateButton.setText("确定");
					break;
				case 49:
					// 录入错误
					stateImage
							.setImageResource(R.drawable.card_identify_failed_paysdk);
					stateDescription.setText("验证码输入错误");
					stateButton.setText("重新输入");
					stateButton.setTag(0);

					break;
				case 45:
					stateImage
							.setImageResource(R.drawable.card_identify_failed_paysdk);
					stateDescription.setText("已锁卡，请联系客服");
					stateButton.setText("确定");
					stateButton.setTag(0);
					break;
				case 41:
					stateImage
							.setImageResource(R.drawable.card_identify_failed_paysdk);
					stateDescription.setText("您填写的持卡人信息与银行预留信息不匹配，请核对后再提交");
					stateButton.setText("确定");
					stateButton.setTag(0);
					break;
				case 42:

					stateImage
							.setImageResource(R.drawable.card_identify_warn_paysdk);
					stateDescription.setText("系统维护中，请进行人工认证。");
					stateButton.setText("马上认证");
					stateButton.setTag(0);
					break;
				case 44:

					stateImage
							.setImageResource(R.drawable.card_identify_warn_paysdk);
					stateDescription.setText("系统维护中，请进行人工认证。");
					stateButton.setText("马上认证");
					stateButton.setTag(0);
					break;

				default:
					stateImage
							.setImageResource(R.drawable.card_identify_failed_paysdk);
					stateDescription.setText("认证失败，请稍后再尝试");
					stateButton.setText("确定");
					stateButton.setTag(0);
					// Replaces an unknown code with 45, so both updateStateViews and the later
					// btn_go click treat it like a locked card.
					lastResultCode = 45;
					break;
				}
				updateStateViews(lastResultCode);
				stateDialog.show();
			} else {

				// In the unsuccessful branch the known codes fill the dialog as above, but 42 and
				// 44 get the failed image instead of the warning one.
				lastResultCode = result.getCode();
				switch (lastResultCode) {
				case 0:
					stateImage
							.setImageResource(R.drawable.card_identify_success_paysdk);
					stateDescription.setText("认证成功");
					stateButton.setText("确定");
					updateStateViews(lastResultCode);
					stateDialog.show();
					break;
				case 49:
					// 录入错误
					stateImage
							.setImageResource(R.drawable.card_identify_failed_paysdk);
					stateDescription.setText("验证码输入错误");
					stateButton.setText("重新输入");
					stateButton.setTag(0);
					updateStateViews(lastResultCode);
					stateDialog.show();
					break;
				case 45:
					stateImage
							.setImageResource(R.drawable.card_identify_failed_paysdk);
					stateDescription.setText("已锁卡，请联系客服");
					stateButton.setText("确定");
					stateButton.setTag(0);
					updateStateViews(lastResultCode);
					stateDialog.show();
					break;
				case 41:
					stateImage
							.setImageResource(R.drawable.card_identify_failed_paysdk);
					stateDescription.setText("您填写的持卡人信息与银行预留信息不匹配，请核对后再提交");
					stateButton.setText("确定");
					stateButton.setTag(0);
					updateStateViews(lastResultCode);
					stateDialog.show();
					break;
				case 42:

					stateImage
							.setImageResource(R.drawable.card_identify_failed_paysdk);
					stateDescription.setText("系统维护中，请进行人工认证。");
					stateButton.setText("马上认证");
					stateButton.setTag(0);
					updateStateViews(lastResultCode);
					stateDialog.show();
					break;
				case 44:

					stateImage
							.setImageResource(R.drawable.card_identify_failed_paysdk);
					stateDescription.setText("系统维护中，请进行人工认证。");
					stateButton.setText("马上认证");
					stateButton.setTag(0);
					updateStateViews(lastResultCode);
					stateDialog.show();
					break;
				// An unknown code here only shows the server message; lastResultCode keeps that
				// raw code and the dialog stays hidden.
				default:
					UiEnvService.getInstance().showToast(AddCardFirstActivity.this,
							result.msg);
					break;
				}
				// Runs after the dialog or toast above; a count of 1 or 2 warns how many tries are
				// left, while 0 or 3 and more show nothing.
				if (result.getRe_v_count() != 0
						&& (result.getRe_v_count() <= 2)) {

					UiEnvService.getInstance().showToast(
							AddCardFirstActivity.this,
							"认证错误五次后将锁卡，还有" + result.getRe_v_count()
									+ "次机会");

				}

			}
		}

		/**
		 * The parameter hides the field of the same name. Codes 49, 41 and 45 show the
		 * continue/photo button pair and hide the single button; every other code shows only the
		 * single button, whose action comes from the btn_go branch of onClick.
		 */
		private void updateStateViews(int lastResultCode) {
			switch (lastResultCode) {
			case 49:
				buttonGroup.setVisibility(View.VISIBLE);
				stateButton.setVisibility(View.GONE);
				break;
			// Case 41 has no break and falls through to 45, giving the same layout.
			case 41:

			case 45:
				buttonGroup.setVisibility(View.VISIBLE);
				stateButton.setVisibility(View.GONE);
				break;
			default:
				buttonGroup.setVisibility(View.GONE);
				stateButton.setVisibility(View.VISIBLE);
				break;
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further onTick calls from writing to getCodeView after the page is
		// gone.
		if (countDownTimer != null)
			countDownTimer.cancel();
		// Dismissing open dialogs here keeps their windows from outliving the activity.
		if (stateDialog.isShowing())
			stateDialog.dismiss();
		if (identifyTipDialog.isShowing())
			identifyTipDialog.dismiss();
		if (messageDialog.isShowing())
			messageDialog.dismiss();
	}

	private void destroyResources() {
		super.onDestroy();
		if (stateDialog.isShowing())
			stateDialog.dismiss();
	}

	/**
	 * Regroups the digits of the field into blocks of four after each edit: beforeTextChanged
	 * counts the spaces, onTextChanged copies the new text into buffer, and afterTextChanged
	 * rebuilds the text and moves the cursor.
	 */
	public void addCardNumberFormatter(EditText editText) {
		editText.addTextChangedListener(new TextWatcher() {
			// These counters and the buffer belong to this one watcher and carry values from one
			// callback to the next within a single edit.
			int beforeLength = 0;
			int afterLength = 0;
			boolean touchFlag = false;
			int pos = 0;
			private char[] tempChar;
			private StringBuffer buffer = new StringBuffer();
			int spaceBefore = 0;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				beforeLength = s.length();
				if (buffer.length() > 0) {
					// Clearing the buffer here means it holds only the latest text once
					// onTextChanged has appended it.
					buffer.delete(0, buffer.length());
				}
				spaceBefore = 0;
				for (int i = 0; i < s.length(); i++) {
					if (s.charAt(i) == ' ') {
						spaceBefore++;
					}
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				afterLength = s.length();
				buffer.append(s.toString());
				// Reformatting is armed only when the length changed, the text is longer than 3
				// and no reformat is already running; the last condition is what stops the setText
				// below from reformatting again.
				if ((afterLength != beforeLength) && (afterLength > 3)
						&& !touchFlag) {
					touchFlag = true;
				} else {
					touchFlag = false;
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (touchFlag) {
					// The cursor position is saved before the rebuild so it can be moved by the
					// number of spaces added.
					pos = editText.getSelectionEnd();

					// 去除空格
					int index = 0;
					// The index advances only when no character was removed, so runs of several
					// spaces are fully removed.
					while (index < buffer.length()) {
						if (buffer.charAt(index) == ' ') {
							buffer.deleteCharAt(index);
						} else {
							index++;
						}
					}
					int spaceAfter = 0;
					for (int i = 0; i < buffer.length(); i++) {
						// i keeps counting through the growing buffer, so 16 digits become "1234
						// 5678 9012 3456"; the loop ends at length 19, so no space trails, while a
						// 17th digit adds a fourth space before itself.
						if (i == 4 || i == 9 || i == 14 || i == 19) {
							buffer.insert(i, ' ');
							spaceAfter++;
						}
					}
					// For example, typing the fifth digit after "1234" gives spaceAfter 1 against
					// spaceBefore 0, so the cursor moves one place to sit after the new digit.
					if (spaceAfter > spaceBefore) {
						pos += (spaceAfter - spaceBefore);
					}
					tempChar = new char[buffer.length()];
					buffer.getChars(0, buffer.length(), tempChar, 0);
					String str = buffer.toString();
					// Clamped because the saved position may lie outside the rebuilt text after a
					// deletion.
					if (pos > str.length()) {
						pos = str.length();
					} else if (pos < 0) {
						pos = 0;
					}
					// setText runs this watcher again: touchFlag is still true, so the nested
					// onTextChanged sets it to false and the nested afterTextChanged does nothing.
					editText.setText(str);

					// 定位光标的位置需要注意字符串的长度
					Selection.setSelection(editText.getText(), pos);
					touchFlag = false;
				}
			}
		});

	}
}
