/*
 * Shows the sales slip for a finished payment and uploads a picture of it. onCreate copies the
 * payment result extras into fields, binds the views, then starts BillDetailTask, which queries
 * slip details by orderNo in doInBackground and fills the merchant, card, batch and amount views
 * in doStuffWithResult. After that handler runs, the signature layout is captured into signBitmap
 * and UploadSignatureTask sends it, encoded, together with orderNo. The continue button forwards
 * the same extras, under the same keys, to page 39, so the fields must still hold what onCreate
 * read.
 */
package com.lanlador.paysdk.ui.payflow;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.FlowResultHandler;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.log.DebugLog;
import com.lanlador.paysdk.framework.beans.BankCardInfo;
import com.lanlador.paysdk.framework.beans.BillDetailInfo;
import com.lanlador.paysdk.framework.beans.General;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.ui.ExActivity;
import com.lanlador.paysdk.framework.util.ByteEncoder;
import com.lanlador.paysdk.framework.util.DateFormatUtil;
import com.lanlador.paysdk.framework.util.ImageUtil;
import com.lanlador.paysdk.util.AmountValidator;
import com.lanlador.paysdk.widget.dialog.ProgressTask;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.Date;

public class SaleSlipActivity extends ExActivity implements View.OnClickListener {
    /**
     * Values copied from the launch extras; title is only forwarded by the continue button, while
     * price is also shown formatted and orderNo keys both server calls.
     */
    private String title;
    private boolean flagSuccess;
    private int flagCode;
    private String resultMsg;
    private String detailMsg;
    private String price;
    private String orderNo;

    /**
     * Source of the masked card number and expiry shown on a successful detail load; its getters
     * are called without a null check, so the extra is expected whenever details load.
     */
    private BankCardInfo cardInfo;

    // 标题
    private TextView titleView;

    private TextView merchantNameView;
    private TextView merchantNumView;
    private TextView terminalNumView;
    private TextView fromBankView;
    private TextView cardInfoView;
    private TextView cardPayMemberView;
    private TextView batchNoView;
    private TextView voucherNoView;
    private TextView cardValidTimeView;
    private TextView authTimeView;
    private TextView referenceView;
    private TextView tradeTimeView;
    private TextView tradeNumView;
    private TextView toBankView;

    private ImageView signImageView;
    private LinearLayout signLayout;

    private TextView goButton;

    /**
     * Snapshot of the signature layout taken after the detail handler runs; the upload task reads
     * it and uploads nothing when it is null.
     */
    private Bitmap signBitmap;

    /**
     * Always two decimals with at least one integer digit, so "12.5" is shown as "12.50" and "0.5"
     * as "0.50".
     */
    private static final DecimalFormat amountFormat = new DecimalFormat("#0.00");
    private static final String TAG = "SaleSlipActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sale_slip_paysdk);

        // 从发起交易获取参数
        Bundle bundle = getIntent().getExtras();
        // Each key is read only when present, so a missing extra leaves the field at its default
        // (null, false or 0), which is then forwarded as such.
        if (bundle.containsKey("title")) {
            title = bundle.getString("title");
        }
        if (bundle.containsKey("FLAG_SUCCESS")) {
            flagSuccess = bundle.getBoolean("FLAG_SUCCESS");
        }
        if (bundle.containsKey("FLAG_CODE")) {
            flagCode = bundle.getInt("FLAG_CODE");
        }
        if (bundle.containsKey("FLAG_RESULT_MSG")) {
            resultMsg = bundle.getString("FLAG_RESULT_MSG");
        }
        if (bundle.containsKey("FLAG_DETAIL_MSG")) {
            detailMsg = bundle.getString("FLAG_DETAIL_MSG");
        }
        if (bundle.containsKey("FLAG_PRICE")) {
            price = bundle.getString("FLAG_PRICE");
        }
        if (bundle.containsKey("FLAG_ORDER_NO")) {
            orderNo = bundle.getString("FLAG_ORDER_NO");
        }
        if (bundle.containsKey("cardinfo")) {
            cardInfo = (BankCardInfo) bundle.getSerializable("cardinfo");
        }

        // Views must be bound before the detail task starts, because its result handler writes
        // straight into them.
        initViews();

        // The task takes no arguments; it reads orderNo from the activity.
        new BillDetailTask(this).executeFast(new String[0]);
    }

    /**
     * 初始化页面View
     */
    private void initViews() {
        // 返回按钮
        ((ImageView) findViewById(R.id.img_back)).setOnClickListener(this);

        // 标题
        titleView = (TextView) findViewById(R.id.tv_title);
        // The header always shows the fixed string resource, not the title extra.
        titleView.setText(getResources().getString(R.string.qgd_paysdk));

        // 商户信息
        merchantNameView = (TextView) findViewById(R.id.tv_merchant_name_n);
        merchantNumView = (TextView) findViewById(R.id.tv_merchant_num_n);
        terminalNumView = (TextView) findViewById(R.id.tv_terminal_num_n);
        fromBankView = (TextView) findViewById(R.id.tv_frombank_name_n);
        toBankView = (TextView) findViewById(R.id.tv_tobank_name_n);
        cardValidTimeView = (TextView) findViewById(R.id.tv_card_valid_time);
        cardPayMemberView = (TextView) findViewById(R.id.tv_card_pay_member_n);
        cardInfoView = (TextView) findViewById(R.id.tv_card_info_n);
        batchNoView = (TextView) findViewById(R.id.tv_pici_n);
        voucherNoView = (TextView) findViewById(R.id.tv_pingzhen_n);
        authTimeView = (TextView) findViewById(R.id.tv_shouquan_time);
        referenceView = (TextView) findViewById(R.id.tv_cankao_n);
        tradeTimeView = (TextView) findViewById(R.id.tv_trade_time_n);
        tradeNumView = (TextView) findViewById(R.id.tv_trade_num_new);

        signImageView = (ImageView) findViewById(R.id.iv_img);
        try {
            // The signature comes from the bitmap held on the shared AppEnvService instance; any
            // exception while setting it only shows a toast, and the page keeps loading.
            signImageView.setImageBitmap(AppEnvService.getInstance().signBitmap);
        } catch (Exception e) {
            UiEnvService.getInstance().showToast(this, "获取签名失败");
            e.printStackTrace();
        }
        signLayout = (LinearLayout) findViewById(R.id.lin_signPic);

        goButton = (TextView) findViewById(R.id.btnGo);
        goButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back) {
            finish();
        } else if (v.getId() == R.id.btnGo) {
            // Rebuilds the extras with the same keys onCreate reads, passing the stored values on
            // unchanged.
            Bundle arg = new Bundle();
            arg.putString("title", title);
            arg.putBoolean("FLAG_SUCCESS", flagSuccess);
            arg.putInt("FLAG_CODE", flagCode);
            arg.putString("FLAG_RESULT_MSG", resultMsg);
            arg.putString("FLAG_DETAIL_MSG", detailMsg);
            arg.putString("FLAG_PRICE", price);
            arg.putString("FLAG_ORDER_NO", orderNo);
            arg.putSerializable("cardinfo", cardInfo);
            UiEnvService.getInstance().startPage(39, arg);
        }
    }

    /**
     * 格式化卡有效期
     */
    private String formatExpiry( String expiry ) {
        // Null or empty input gives an empty string rather than an error.
        if (null == expiry || expiry.equals("")) {
            return "";
        }

        StringBuffer buff = new StringBuffer();
        try {
            char[] cs = expiry.toCharArray();
            // Only the first four characters are used; input shorter than four throws inside the
            // try and yields "".
            for (int i = 0; i < 4; i++) {
                buff.append(cs[i]);
            }
            buff.insert(2, "/");
            String[] split = buff.toString().split("/");
            // Swaps the two two-character halves: "2512" becomes "25/12" after the insert and is
            // returned as "12/25".
            return split[1] + "/" + split[0];
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 格式化批次号
     */
    private String padBatchNo( String batchNo ) {
        try {
            // Reversing, appending zeros and reversing back left-pads to six characters: "123"
            // becomes "000123"; a value of six or more characters is returned unchanged.
            StringBuffer buff = new StringBuffer(batchNo);
            buff = buff.reverse();
            int length = buff.length();
            for (int i = 0; i < 6 - length; i++) {
                buff.append("0");
            }
            batchNo = buff.reverse().toString();
        } catch (Exception e) {
        }
        // A null batch number makes the StringBuffer constructor throw; the exception is swallowed
        // and null is returned as is.
        return batchNo;
    }

    /**
     * 上传签名
     */
    private class UploadSignatureTask extends ProgressTask<String, General> {
        public UploadSignatureTask( Activity activity ) {
            super(activity, true, true, true);
        }

        @Override
        public General doInBackground( String... param ) {
            return uploadSignature(param);
        }

        /**
         * 上传签名
         */
        public General uploadSignature( String... param ) {
            General generalData = null;

            // signBitmap is set by the detail handler just before this task starts, so it reflects
            // the layout at that moment.
            if (signBitmap != null) {

                // Compresses at quality 100, then the bytes are turned into a string with
                // ByteEncoder for the API call.
                ByteArrayOutputStream byteArrayOutputStream = ImageUtil.compressBitmap(signBitmap, 100);
                byte [] result = byteArrayOutputStream.toByteArray();

                String signData = new ByteEncoder().encode(result);

                // A null result here, like a null bitmap, is treated by handleUploadResult as a
                // failed upload.
                generalData = AppEnvService.getInstance().apiService.uploadSignImg(signData, orderNo);
            } else {
                Log.e(TAG, "signdata 无法转成bitmap");
            }

            return generalData;
        }

        @Override
        public void doStuffWithResult( General generalData ) {
            handleUploadResult(generalData);
        }

        /**
         * 上传签名结果处理
         */
        public void handleUploadResult( General generalData ) {
            do {
                // Null or code -1 is logged as a failed upload; no toast is shown.
                if (generalData == null || generalData.getCode() == -1) {
                    DebugLog.d(TAG, "签购单上传失败");
                    break;
                }

                // Only a successful upload is visible to the user; any other result only goes to
                // the debug log.
                if (generalData.isSuccess()) {
                    UiEnvService.getInstance().showToast(SaleSlipActivity.this, "签购单上传成功");
                } else {
                    DebugLog.d(TAG, "签购单上传失败");
                }
            }
            while (false);
        }
    }

    /**
     * 获取签购单详情
     */
    private class BillDetailTask extends ProgressTask<String, BillDetailInfo> {
        public BillDetailTask( Activity activity ) {
            super(activity);
        }

        @Override
        public BillDetailInfo doInBackground( String... param ) {
            return fetchBillDetail(param);
        }

        /**
         * 获取签购单详情
         */
        public BillDetailInfo fetchBillDetail( String... param ) {
            // The param array is not read; the query depends only on orderNo.
            return AppEnvService.getInstance().apiService.querySignImgInfo(orderNo);
        }

        @Override
        public void doStuffWithResult( BillDetailInfo billDetailInfo ) {
            showBillDetail(billDetailInfo);
        }

        /**
         * 显示签购单详情
         */
        public void showBillDetail( BillDetailInfo billDetailInfo ) {
            do {
                // Null or code -1 counts as a load failure and shows the generic load-failure
                // toast.
                if (billDetailInfo == null || billDetailInfo.getCode() == -1) {
                    UiEnvService.getInstance().showToast(SaleSlipActivity.this, getString(R.string.load_fail_paysdk));
                    break;
                }

                if (billDetailInfo.isSuccess()) {
                    // 签购单详细信息
                    merchantNameView.setText(billDetailInfo.getAccptr_name());
                    merchantNumView.setText(billDetailInfo.getAccptr_id());
                    terminalNumView.setText(billDetailInfo.getTermnl_id());
                    fromBankView.setText(billDetailInfo.getBank_name());
                    cardPayMemberView.setText(billDetailInfo.getOperating_code());
                    // The card number and expiry come from the card extra, not from the server
                    // response.
                    cardInfoView.setText(AmountValidator.formatCardNo(cardInfo.getMaskedPAN()));
                    cardValidTimeView.setText(formatExpiry(cardInfo.getA14()));
                    // The batch number is zero-padded to six characters, e.g. "45" shows as
                    // "000045".
                    batchNoView.setText(padBatchNo(billDetailInfo.getBatch_no()));
                    voucherNoView.setText(billDetailInfo.getTrade_sn());
                    toBankView.setText(billDetailInfo.getAcquirer());
                    authTimeView.setText(billDetailInfo.getAuthorization_code());
                    referenceView.setText(billDetailInfo.getReaturn_code());
                    // The trade time shown is the device clock when the details arrive, not a
                    // value from the response.
                    tradeTimeView.setText(DateFormatUtil.formatDateTime(new Date()));
                    try {
                        // Parse then reformat to two decimals; a price that cannot be parsed,
                        // including null, falls back to the raw text with the yuan suffix.
                        tradeNumView.setText(amountFormat.format(Double.parseDouble(price)));
                    } catch (Exception e) {
                        tradeNumView.setText(price + "元");
                    }
                } else {
                    // Code 29 ends the whole flow through FlowResultHandler with the invalid-token
                    // result instead of showing a toast.
                    if (billDetailInfo.code == 29) {// Token验签失败
                        FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN);
                        break;
                    } else {
                        UiEnvService.getInstance().showToast(SaleSlipActivity.this, billDetailInfo.msg);
                    }
                }
            }
            while (false);

            // Every branch above only breaks out of the do-while, so the capture and upload below
            // run whatever the detail result was, including a failed load.
            signBitmap = ImageUtil.getViewBitmap(signLayout, true);

            // The upload starts only after the detail views are filled, so on a successful load
            // the snapshot includes them.
            new UploadSignatureTask(SaleSlipActivity.this).executeFast(new String[0]);
        }
    }

}
