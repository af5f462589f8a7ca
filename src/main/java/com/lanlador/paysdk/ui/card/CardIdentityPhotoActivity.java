/*
 * Collects two camera photos for a card and uploads them with the card number. Each image view
 * launches the camera with its own request code, and onActivityResult keeps the returned bitmap in
 * the matching field and shows it. Submit checks that both photos are present. UploadPicTask then
 * compresses each one to JPEG, Base64-encodes it and uploads in the background. On success it
 * opens page 82 with two messages and finishes; otherwise it shows a toast.
 */
package com.lanlador.paysdk.ui.card;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.beans.General;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.ui.ExActivity;
import com.lanlador.paysdk.framework.util.ByteEncoder;
import com.lanlador.paysdk.framework.util.ImageUtil;
import com.lanlador.paysdk.widget.dialog.ProgressTask;

/**
 * 拍照认证: 拍摄银行卡照片与手持银行卡照片, 上传(member.bankcard.upload)后进入结果页(82).
 */
public class CardIdentityPhotoActivity extends ExActivity implements View.OnClickListener {

	private static final int REQUEST_CARD_PIC = 1;
	private static final int REQUEST_MEMBER_PIC = 2;

	/**
	 * Defaults to empty when no cardNum extra arrives, so the upload still sends a string.
	 */
	private String cardNumber = "";
	private ImageView cardPicView;
	private ImageView memberPicView;
	private Bitmap cardPic;
	private Bitmap memberPic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.card_identity_photo_paysdk);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("cardNum")) {
			// 卡号可能带有分组空格
			cardNumber = bundle.getString("cardNum").replaceAll(" ", "");
		}
		((TextView) findViewById(R.id.tv_title)).setText(R.string.card_photo_title_paysdk);
		((TextView) findViewById(R.id.tv_card_num)).setText(cardNumber);
		cardPicView = (ImageView) findViewById(R.id.iv_card_pic);
		memberPicView = (ImageView) findViewById(R.id.iv_member_pic);
		cardPicView.setOnClickListener(this);
		memberPicView.setOnClickListener(this);
		findViewById(R.id.img_back).setOnClickListener(this);
		findViewById(R.id.btnSubmit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.img_back) {
			finish();
		} else if (v.getId() == R.id.iv_card_pic) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CARD_PIC);
		} else if (v.getId() == R.id.iv_member_pic) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_MEMBER_PIC);
		} else if (v.getId() == R.id.btnSubmit) {
			// The card photo is checked first, so when both are missing only the card message
			// shows.
			if (cardPic == null) {
				UiEnvService.getInstance().showToast(this, getString(R.string.card_photo_need_card_paysdk));
			} else if (memberPic == null) {
				UiEnvService.getInstance().showToast(this, getString(R.string.card_photo_need_member_paysdk));
			} else {
				new UploadPicTask(this).executeFast();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture keeps any earlier photo.
		if (resultCode != RESULT_OK || data == null || data.getExtras() == null) {
			return;
		}
		// 相机返回的缩略图
		Bitmap bitmap = (Bitmap) data.getExtras().get("data");
		// The request code picks the slot, so a retake replaces only that one photo.
		if (requestCode == REQUEST_CARD_PIC) {
			cardPic = bitmap;
			cardPicView.setImageBitmap(bitmap);
		} else if (requestCode == REQUEST_MEMBER_PIC) {
			memberPic = bitmap;
			memberPicView.setImageBitmap(bitmap);
		}
	}

	private static String encode(Bitmap bitmap) {
		// Quality 100 keeps the most detail at the largest size. Encoding runs inside
		// doInBackground, off the main thread.
		return new ByteEncoder().encode(ImageUtil.compressBitmap(bitmap, 100).toByteArray());
	}

	private class UploadPicTask extends ProgressTask<Void, General> {

		public UploadPicTask(Activity activity) {
			super(activity);
		}

		@Override
		public General doInBackground(Void... params) {
			// Reads both bitmap fields when it runs; both are non-null because submit checked them
			// first.
			return AppEnvService.getInstance().apiService.uploadBankCardPic(cardNumber, encode(cardPic), encode(memberPic));
		}

		@Override
		public void doStuffWithResult(General result) {
			// A null result or code -1 means the call itself failed and gets a generic message; a
			// server refusal shows its msg.
			if (result == null || result.code == -1) {
				UiEnvService.getInstance().showToast(CardIdentityPhotoActivity.this, getString(R.string.load_fail_paysdk));
			} else if (result.isSuccess()) {
				Bundle bundle = new Bundle();
				bundle.putString("FLAG_RESULT_MSG", getString(R.string.card_photo_submitted_paysdk));
				bundle.putString("FLAG_DETAIL_MSG", getString(R.string.card_photo_review_paysdk));
				UiEnvService.getInstance().startPage(82, bundle);
				// Finishing removes the photo page, so going back from the result page does not
				// return here.
				finish();
			} else {
				UiEnvService.getInstance().showToast(CardIdentityPhotoActivity.this, result.msg);
			}
		}
	}
}
