/*
 * Shows a titled page whose image is fetched off the main thread. onCreate reads title and url
 * from the launch extras, makes the back button finish the page, then starts ImageLoadTask. The
 * task downloads the picture through the shared api service in the background, and its result
 * either fills imageView or shows a failure toast.
 */
package com.lanlador.paysdk.ui.assist;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.ui.ExActivity;
import com.lanlador.paysdk.widget.dialog.ProgressTask;

/**
 * 公共图片页面: 显示 extras 中 title 标题, 并下载显示 url 图片.
 */
public class PublicImageActivity extends ExActivity {
	private ImageView imageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.public_image_paysdk);

		Bundle bundle = getIntent().getExtras();
		// Extras must be present, and the url key supplies the image address that becomes the
		// task's only parameter.
		String title = bundle.getString("title");
		String url = bundle.getString("url");

		((ImageView) findViewById(R.id.img_back)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView) findViewById(R.id.tv_title)).setText(title);
		imageView = (ImageView) findViewById(R.id.iv_content);
		new ImageLoadTask(this).executeFast(url);
	}

	/**
	 * 下载图片
	 */
	private class ImageLoadTask extends ProgressTask<String, Bitmap> {

		public ImageLoadTask(Activity activity) {
			super(activity, false, true, true);
		}

		@Override
		public Bitmap doInBackground(String... params) {
			return AppEnvService.getInstance().apiService.downloadPic(params[0]);
		}

		@Override
		public void doStuffWithResult(Bitmap bitmap) {
			// A null bitmap is the only failure signal checked here, and it leaves the view empty.
			if (bitmap == null) {
				UiEnvService.getInstance().showToast(PublicImageActivity.this, getString(R.string.public_image_fail_paysdk));
				return;
			}
			imageView.setImageBitmap(bitmap);
		}
	}
}
