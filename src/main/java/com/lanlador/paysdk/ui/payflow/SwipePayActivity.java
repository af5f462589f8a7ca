/*
 * Runs the card-swipe screen of the payment flow: it reads the launch extras, checks that the user
 * has a POS id, then builds one device flow chosen by payType and starts it. The pay and balance
 * flows call back into this activity to check the device id, fetch work keys (SignTpkTask) and
 * look up card numbers (GetCardNoTask); the get-card-number flow is built without those hooks.
 * When a flow finishes, the card data goes to handleCardInfo (PIN page or balance query), to
 * VaildCardTask for verification first, or straight back to the caller as a result. The destroyed
 * flag keeps late device messages off the views, needDisconnect carries a device mismatch through
 * to onDestroy, and the bankCardInfo field holds the verified card until onActivityResult resumes.
 * readIntentExtras must run before initViews and startPosFlow, because both branch on payType.
 */
package com.lanlador.paysdk.ui.payflow;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanlador.paysdk.R;
import com.lanlador.paysdk.core.FlowResultHandler;
import com.lanlador.paysdk.core.UiEnvService;
import com.lanlador.paysdk.framework.EnumClass;
import com.lanlador.paysdk.framework.log.DebugLog;
import com.lanlador.paysdk.framework.beans.BankCard;
import com.lanlador.paysdk.framework.beans.BankCardInfo;
import com.lanlador.paysdk.framework.beans.BlanceResult;
import com.lanlador.paysdk.framework.beans.CardIdentifyResult;
import com.lanlador.paysdk.framework.beans.DevSignDoubleKeyResult;
import com.lanlador.paysdk.framework.beans.DevSignResult;
import com.lanlador.paysdk.framework.beans.DevSignWorkkey;
import com.lanlador.paysdk.framework.beans.General;
import com.lanlador.paysdk.framework.core.AppEnvService;
import com.lanlador.paysdk.framework.core.BizConstants;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApiEnum;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.BtDevApi;
import com.lanlador.paysdk.framework.mposdriver.handler.DevApiUiHandler;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceModel;
import com.lanlador.paysdk.framework.mposdriver.model.ModelDrawable;
import com.lanlador.paysdk.framework.mposdriver.posflow.AttachParam;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;
import com.lanlador.paysdk.framework.mposdriver.posflow.PosFlow;
import com.lanlador.paysdk.framework.mposdriver.posflow.callback.CheckDevCallback;
import com.lanlador.paysdk.framework.mposdriver.posflow.callback.PreProcessCardInfoCallback;
import com.lanlador.paysdk.framework.mposdriver.posflow.callback.SignTpkCallback;
import com.lanlador.paysdk.framework.mposdriver.posflow.impl.SwiperBalancePosFlow;
import com.lanlador.paysdk.framework.mposdriver.posflow.impl.SwiperGetCardNoPosFlow;
import com.lanlador.paysdk.framework.mposdriver.posflow.impl.SwiperPayPosFlow;
import com.lanlador.paysdk.framework.mposdriver.vo.BankCardInfoVO;
import com.lanlador.paysdk.framework.mposdriver.vo.CommonVO;
import com.lanlador.paysdk.framework.mposdriver.vo.SignTpkVO;
import com.lanlador.paysdk.framework.mposdriver.widget.btscandialog.BtDevScanDialog;
import com.lanlador.paysdk.framework.ui.ExActivity;
import com.lanlador.paysdk.util.AmountValidator;
import com.lanlador.paysdk.widget.dialog.ProgressTask;

/**
 * ClassName: SwipePayActivity <br/>
 * Function: 刷卡页面. <br/>
 */
public class SwipePayActivity extends ExActivity implements View.OnClickListener {

    private static final String                   TAG            = "SwipePayActivity";
    /**
     * Request code for the verification page that VaildCardTask opens with startPageForResult;
     * onActivityResult continues to handleCardInfo only when this code comes back with RESULT_OK.
     */
    private static final int REQUEST_CODE_VERIFY = 0x1110;
    //UI
    public ImageView                              animImage;
    public TextView                               titleText;
    public ImageView                              backButton;
    /**
     * Set in initViews. The flow's UI handler writes to this view, so onCreate calls initViews
     * before startPosFlow, so the view exists before any device message arrives.
     */
    public TextView                               messageText;
    public ImageView                              dialButton;
    //状态
    private BizConstants.PayType                  payType;
    //数据
    private String                                price;
    private String                                orderNo;
    private PosFlow                               posFlow;
    private DevApi                                devApi;
    /**
     * Becomes true in onDestroy. Every handler callback checks it first, so device messages that
     * arrive after destruction do not touch views or show toasts.
     */
    private boolean                               destroyed      = false;
    /**
     * Defaults to empty so the same-card check in flowFinished is skipped when no FLAG_CARDNUMBER
     * extra was passed: the length()>0 test is false for "".
     */
    private String                                cardNumber     = "";
    /**
     * Copied into every BankCardInfo built by toBankCardInfo, so it travels with the card to the
     * PIN and balance steps.
     */
    private String                                memo           = "";
    /**
     * Set only by checkDevice when the device id does not match the user's POS id; onDestroy reads
     * it and disconnects the device only in that case.
     */
    private boolean                               needDisconnect = false;

    /**
     * Shared between VaildCardTask, which stores the card here in its background step, and
     * onActivityResult, which hands it to handleCardInfo once the verification page returns OK.
     */
    BankCardInfo bankCardInfo;
    int resultCode = -1;
    Bundle pendingBundle = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.swipe_pay_paysdk);
        // Must come first: the POS-id check needs nothing from it, but initViews and startPosFlow
        // both choose their behaviour from payType, which is read here.
        readIntentExtras();
        // A null or empty POS id opens page 4 and closes this screen; the return stops views and
        // the device flow from being set up for a user without a device.
        if (AppEnvService.getInstance().user.getPosId() == null || AppEnvService.getInstance().user.getPosId().length() == 0) {
            UiEnvService.getInstance().startPage(4, null);
            finish();
            return;
        }
        initViews();
        startPosFlow();
    }

    /**
     * Every extra is optional, and a missing key leaves the field default: payType, price and
     * orderNo stay null, while cardNumber and memo stay "". When extras are present, billType is a
     * static on BizConstants and is reset to TYPE_NONE without FLAG_TYPE_BILL, so a bill type set
     * by an earlier launch is not carried over. When there are no extras at all, billType is not
     * touched.
     */
    private void readIntentExtras() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("FLAG_SWIPE"))
                payType = (BizConstants.PayType) bundle.getSerializable("FLAG_SWIPE");
            if (bundle.containsKey("FLAG_TYPE_BILL"))
                BizConstants.billType = (BizConstants.BillType) bundle.getSerializable("FLAG_TYPE_BILL");
            else {
                BizConstants.billType = BizConstants.BillType.TYPE_NONE;
            }
            if (bundle.containsKey("FLAG_PRICE"))
                price = bundle.getString("FLAG_PRICE");
            if (bundle.containsKey("FLAG_ORDER_NO"))
                orderNo = bundle.getString("FLAG_ORDER_NO");
            if (bundle.containsKey("FLAG_CARDNUMBER"))
                cardNumber = bundle.getString("FLAG_CARDNUMBER");
            if (bundle.containsKey("FLAG_MEMO")) {
                memo =  bundle.getString("FLAG_MEMO");
            }
        }
    }

    /**
     * Wires up the whole device session: a UI handler that mirrors flow messages onto the screen,
     * a driver for the current device model, and one PosFlow subclass picked by payType. For the
     * pay and balance flows, the listener sends checkDev to checkDevice and the key and card
     * lookups to background tasks, whose callbacks hand results back to the flow. A payType that
     * matches no branch, such as null, leaves posFlow null, which ends the activity at the bottom
     * of this method.
     */
    private void startPosFlow() {
        // Each override returns at once when destroyed is true; otherwise it updates a toast, the
        // message text or the animation image on this activity.
        DevApiUiHandler uiHandler = new DevApiUiHandler(this) {//页面显示对象处理
            @Override
            public void handlerShowTip(Message msg) {
                if (!destroyed) {
                    UiEnvService.getInstance().showToast(SwipePayActivity.this, String.valueOf(msg.obj));
                }
            }

            @Override
            public void handlerShowText(Message msg) {
                if (!destroyed) {
                    messageText.setText(String.valueOf(msg.obj));
                }
            }

            @Override
            public void handlerShowAnimation(Message msg) {
                if (!destroyed) {
                    // msg.obj holds an animation code. For the plug-in or power-on prompt the
                    // message line is also set to the searching text before the picture is
                    // swapped; other codes change only the image.
                    if (((int) msg.obj) == FlowEnum.EnumAnim.PlsPlugOrOnDev.getCode()) {
                        Message searchingMsg = obtainMessage();
                        searchingMsg.obj = "努力搜索设备中";
                        handlerShowText(searchingMsg);
                    }
                    DeviceModel deviceModel = AppEnvService.getInstance().deviceModel;
                    // Without a device model there is nothing to draw, so the animation message is
                    // ignored; the searching text above may still have been set.
                    if (deviceModel != null) {
                        ModelDrawable modelDrawable = deviceModel
                                .getDrawableForAnim(FlowEnum.EnumAnim
                                        .GetEnumAnim(Integer.parseInt(String
                                                .valueOf(msg.obj))));
                        // Stops the current frame animation before its drawable is replaced, so
                        // the old one is not left running.
                        if (animImage.getDrawable() != null && animImage.getDrawable() instanceof AnimationDrawable) {
                            ((AnimationDrawable) animImage
                                    .getDrawable()).stop();
                        }
                        Drawable drawable = modelDrawable.getDrawable(SwipePayActivity.this);
                        animImage.setImageDrawable(drawable);
                        // Only animated drawables are started, and only if not already running; a
                        // static drawable is shown as it is.
                        if (drawable instanceof AnimationDrawable) {
                            AnimationDrawable ad = (AnimationDrawable) animImage.getDrawable();
                            if (!ad.isRunning()) {
                                ad.start();
                            }
                        }
                    }
                }
            }
        };
        // The driver comes from the factory for the current device model; a null result means no
        // driver exists for it, and the screen closes before any flow is built.
        devApi = AppEnvService.getInstance().deviceManager.getDevApiFactory().createDevApi(AppEnvService.getInstance().deviceModel);
        if(devApi==null){
            UiEnvService.getInstance().showToast(this, "内部错误,未找到驱动!");
            finish();
            return ;
        }else if(devApi instanceof BtDevApi){
            ((BtDevApi)devApi).setBtDevScanViewHolder(new BtDevScanDialog(this,devApi.getDeviceModel()));
        }
        // Plain payment: the price goes into AttachParam for the flow, and a finished card goes to
        // the PIN page through handleCardInfo unless it matches the receiving card.
        if (payType == BizConstants.PayType.TYPE_PAY_NONE) { //支付
            AttachParam attachParam = new AttachParam();
            attachParam.setPrice(price);
            posFlow = new SwiperPayPosFlow(devApi, this, uiHandler, attachParam, new SwiperPayPosFlow.SwiperPayPosFlowRequstDataListener() {
                @Override
                public void checkDev(String posId, CheckDevCallback callback) {
                    SwipePayActivity.this.checkDevice(posId, callback);
                }

                @Override
                public void signTpk(String ksn, DevApiEnum.TYPE_SIGNTPK signTpkType, SignTpkCallback callback) {
                   new SignTpkTask(SwipePayActivity.this, ksn,signTpkType,
                            callback).execute();
                }

                @Override
                public void preProcessCardInfo(BankCardInfoVO vo, DevApiEnum.TYPE_PREPROCESS_CARDINFO preProcessCardInfoType, PreProcessCardInfoCallback callback) {
                    new GetCardNoTask(SwipePayActivity.this, vo, preProcessCardInfoType, callback).executeFast();
                }
            }
            ) {
                // Rejects a swipe whose masked PAN equals the FLAG_CARDNUMBER extra: with
                // cardNumber "6222…1234" and the same masked PAN from the reader, the user sees
                // the same-card message and the screen closes. Otherwise the card is converted
                // with the memo and handed on.
                @Override
                public void flowFinished(BankCardInfoVO vo) {
                    //判断两个卡号是否一致，如果一致，调用结束
                    if(cardNumber.length()>0 && vo.getMaskedPAN().equals(cardNumber)){
                        UiEnvService.getInstance().showToast(SwipePayActivity.this,"支付银行卡不能与收款银行卡相同");
                        messageText.setText("支付银行卡不能与收款银行卡相同");
                        SwipePayActivity.this.finish();
                    } else {
                        handleCardInfo(toBankCardInfo(vo, memo));
                    }
                }

                @Override
                public void flowInterrupted(CommonVO vo) {
                    // The toast appears only when the flow supplied a message, but the screen
                    // closes on every interruption.
                    if (vo != null && vo.getMsg() != null)
                        UiEnvService.getInstance().showToast(SwipePayActivity.this, vo.getMsg());
                    SwipePayActivity.this.finish();
                }

                // Flow steps are received but not acted on; progress reaches the user only through
                // the UI handler.
                @Override
                public void flowStep(FlowEnum.EnumFlowStep step) {
                }
            };
        } else if (payType == BizConstants.PayType.TYPE_QUERY_BALANCE) { //查询余额
            // Balance query: no AttachParam is needed. handleCardInfo sees TYPE_QUERY_BALANCE and
            // runs BalanceTask instead of opening the PIN page.
            posFlow = new SwiperBalancePosFlow(devApi, this, uiHandler, null, new SwiperBalancePosFlow.SwiperBalancePosFlowRequstDataListener() {
                @Override
                public void checkDev(String posId, CheckDevCallback callback) {
                    SwipePayActivity.this.checkDevice(posId, callback);
                }

                @Override
                public void signTpk(String ksn, DevApiEnum.TYPE_SIGNTPK signTpkType, SignTpkCallback callback) {
                    new SignTpkTask(SwipePayActivity.this, ksn, signTpkType,
                            callback).execute();
                }

                @Override
                public void preProcessCardInfo(BankCardInfoVO vo, DevApiEnum.TYPE_PREPROCESS_CARDINFO preProcessCardInfoType, PreProcessCardInfoCallback callback) {
                    new GetCardNoTask(SwipePayActivity.this, vo, preProcessCardInfoType, callback).executeFast();
                }
            }) {
                @Override
                public void flowFinished(BankCardInfoVO vo) {
                    handleCardInfo(toBankCardInfo(vo, memo));
                }

                @Override
                public void flowInterrupted(CommonVO vo) {
                    if (vo != null && vo.getMsg() != null)
                        UiEnvService.getInstance().showToast(SwipePayActivity.this, vo.getMsg());
                    SwipePayActivity.this.finish();
                }

                @Override
                public void flowStep(FlowEnum.EnumFlowStep step) {
                }
            };
        }else if (payType == BizConstants.PayType.TYPE_GET_CARDNUMBER) { //获取卡号
            // Card-number lookup: built without the request-data listener, so checkDevice,
            // SignTpkTask and GetCardNoTask are not wired to this flow here. It returns the card
            // to the caller instead of going through handleCardInfo.
            posFlow = new SwiperGetCardNoPosFlow(devApi, this, uiHandler,  null) {
                @Override
                public void flowFinished(BankCardInfoVO vo) {
                    //成功获取之后，结束此界面并返回到外部
                    Intent intent = SwipePayActivity.this.getIntent();
                    // Only the masked PAN and card type are returned; an UnKnow type matches
                    // neither branch and leaves the card type unset.
                    BankCardInfo cardInfo = new BankCardInfo();
                    cardInfo.setMaskedPAN(vo.getMaskedPAN());
                    if( BankCardInfoVO.CardType.Mcr == vo.getCardType()){
                        cardInfo.setCardtype( BankCardInfo.CardType.Mcr);
                    }else if(BankCardInfoVO.CardType.Ic == vo.getCardType()){
                        cardInfo.setCardtype( BankCardInfo.CardType.Ic);
                    }
                    intent.putExtra("cardinfo",cardInfo);
                    // The launching intent is reused as the result with custom code 0x111 (273),
                    // not RESULT_OK, so the caller has to check for that value.
                    SwipePayActivity.this.setResult(0x111,intent);
                    SwipePayActivity.this.finish();
                }

                @Override
                public void flowInterrupted(CommonVO vo) {
                    if (vo != null && vo.getMsg() != null)
                        UiEnvService.getInstance().showToast(SwipePayActivity.this, vo.getMsg());
                    SwipePayActivity.this.finish();
                }

                @Override
                public void flowStep(FlowEnum.EnumFlowStep step) {
                }
            };
        }else if (payType == BizConstants.PayType.TYPE_PAY_VAILDMCR) { //支付,业务验证
            // Payment with business verification: same device hooks as plain payment, but a card
            // without field 55 data is checked by VaildCardTask before the PIN step.
            AttachParam attachParam = new AttachParam();
            attachParam.setPrice(price);
            posFlow = new SwiperPayPosFlow(devApi, this, uiHandler, attachParam, new SwiperPayPosFlow.SwiperPayPosFlowRequstDataListener() {
                @Override
                public void checkDev(String posId, CheckDevCallback callback) {
                    SwipePayActivity.this.checkDevice(posId, callback);
                }

                @Override
                public void signTpk(String ksn, DevApiEnum.TYPE_SIGNTPK signTpkType, SignTpkCallback callback) {
                    new SignTpkTask(SwipePayActivity.this, ksn, signTpkType,
                            callback).execute();
                    }

                @Override
                public void preProcessCardInfo(BankCardInfoVO vo, DevApiEnum.TYPE_PREPROCESS_CARDINFO preProcessCardInfoType, PreProcessCardInfoCallback callback) {
                    new GetCardNoTask(SwipePayActivity.this, vo, preProcessCardInfoType, callback).executeFast();
                }
            }
            ) {
                @Override
                public void flowFinished(BankCardInfoVO vo) {
                    //判断两个卡号是否一致，如果一致，调用结束
                    if(cardNumber.length()>0 && vo.getMaskedPAN().equals(cardNumber)){
                        UiEnvService.getInstance().showToast(SwipePayActivity.this,"支付银行卡不能与收款银行卡相同");
                        messageText.setText("支付银行卡不能与收款银行卡相同");
                        SwipePayActivity.this.finish();
                        return;
                    }
                    //没有55域数据时先认证卡
                    if("".equals(vo.getA55()) || vo.getA55()==null){
                        new VaildCardTask(SwipePayActivity.this).executeFast(
                                toBankCardInfo(vo, memo));
                    }else {
                        handleCardInfo(toBankCardInfo(vo, memo));
                    }
                }

                @Override
                public void flowInterrupted(CommonVO vo) {
                    if (vo != null && vo.getMsg() != null)
                        UiEnvService.getInstance().showToast(SwipePayActivity.this, vo.getMsg());
                    SwipePayActivity.this.finish();
                }

                @Override
                public void flowStep(FlowEnum.EnumFlowStep step) {
                }
            };
        }
        // posFlow is non-null only when payType matched a branch. If valid() fails, a toast is
        // shown and the flow is not started, and this method does not close the screen. A null
        // posFlow logs and finishes.
        if (posFlow != null) {
            if (posFlow.valid())
                posFlow.start();
            else{
                UiEnvService.getInstance().showToast(this, "效验失败,流程终止");
            }
        } else {
            UiEnvService.getInstance().showToast(this, "内部错误!");
            Log.e(TAG,"内部错误!");
            finish();
        }
    }

    /**
     * The back and dial images both use this activity's onClick. The title follows payType: the
     * pay text for the two pay types, the card-number text for balance and card-number lookup. Any
     * other payType keeps the layout's title.
     */
    private void initViews() {
        animImage = (ImageView) findViewById(R.id.img_shuaka);
        titleText = (TextView) findViewById(R.id.tv_title);
        backButton = (ImageView) findViewById(R.id.img_back);
        messageText = (TextView) findViewById(R.id.tv_message);
        dialButton = (ImageView) findViewById(R.id.img_dial);

        backButton.setOnClickListener(this);
        dialButton.setOnClickListener(this);
        //显示联系客服电话
        dialButton.setVisibility(View.VISIBLE);
        if (payType == BizConstants.PayType.TYPE_PAY_NONE
                ||payType == BizConstants.PayType.TYPE_PAY_VAILDMCR) {
            //支付界面
            titleText.setText(getResources().getString(R.string.cswpierpay_paysdk));
        } else if (payType == BizConstants.PayType.TYPE_QUERY_BALANCE
                || payType == BizConstants.PayType.TYPE_GET_CARDNUMBER) {
            //查询余额/获取卡号界面
            titleText.setText(getResources().getString(R.string.cswpiergetnumber_paysdk));
        }
    }

    /**
     * Copies the reader's masked PAN, encrypted tracks and their lengths, working key, PIN block,
     * KSN and fields 14, 23 and 55 into the bean used by later pages. Card types map one to one,
     * and a type outside these three leaves cardtype unset. vo.getOpeType() must not be null,
     * since its code is read directly.
     */
    public BankCardInfo toBankCardInfo(BankCardInfoVO vo, String memo) {
        BankCardInfo bankCardInfo = new BankCardInfo();
        bankCardInfo.setMaskedPAN(vo.getMaskedPAN());
        bankCardInfo.setEncWorkingKey(vo.getEncWorkingKey());
        bankCardInfo.setTrack2Length(vo.getTrack2Length());
        bankCardInfo.setTrack3Length(vo.getTrack3Length());
        bankCardInfo.setEncTrack2(vo.getEncTrack2());
        bankCardInfo.setEncTrack3(vo.getEncTrack3());
        bankCardInfo.setExpiryDate(vo.getExpiryDate());
        bankCardInfo.setEncPin(vo.getEncPin());

        if (vo.getCardType() == BankCardInfoVO.CardType.UnKnow) {
            bankCardInfo.setCardtype(BankCardInfo.CardType.UnKown);
        } else if (vo.getCardType() == BankCardInfoVO.CardType.Mcr) {
            bankCardInfo.setCardtype(BankCardInfo.CardType.Mcr);
        } else if (vo.getCardType() == BankCardInfoVO.CardType.Ic) {
            bankCardInfo.setCardtype(BankCardInfo.CardType.Ic);
        }
        bankCardInfo.setKsn(vo.getKsn());
        bankCardInfo.setMemo(memo);

        bankCardInfo.setA14(vo.getA14());
        bankCardInfo.setA23(vo.getA23());
        bankCardInfo.setA55(vo.getA55());
        bankCardInfo.setOpeType(vo.getOpeType().code);
        return bankCardInfo;
    }

    @Override
    public void onClick(View v) {
        int vId = v.getId();
        if (vId == R.id.img_back) {
            finish();
        } else if (vId == R.id.img_dial) {
            // Dashes are stripped from the support number resource, so a value like "400-123-4567"
            // becomes "tel:4001234567". ACTION_DIAL opens the dialer with the number filled in; it
            // does not place the call.
            String tel = getResources().getString(R.string.demand_kefu_paysdk).replaceAll("-", "");
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + tel));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Disconnects only when checkDevice flagged a mismatched device; needDisconnect is set only
     * from a running flow, so devApi is non-null then. The flow is stopped and destroyed is set
     * before super.onDestroy.
     */
    @Override
    public void onDestroy() {
        if (needDisconnect) {
            devApi.disconnectDev();
        }
        if (posFlow != null)
            posFlow.stop();
        destroyed = true;
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled like the back button: the screen finishes and the key is consumed, so
        // the default handling does not run. Other keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Runs a server card lookup off the UI thread for flows that ask to preprocess card data, then
     * passes a BankCardInfoVO back through the flow's callback.
     */
    private class GetCardNoTask extends ProgressTask<Void, BankCard> {
        private BankCardInfoVO                 vo;
        private DevApiEnum.TYPE_PREPROCESS_CARDINFO preProcessCardInfoType;
        private PreProcessCardInfoCallback     callback;

        public GetCardNoTask(Activity context, BankCardInfoVO vo, DevApiEnum.TYPE_PREPROCESS_CARDINFO preProcessCardInfoType, PreProcessCardInfoCallback callback) {
            super(context);
            this.vo = vo;
            this.preProcessCardInfoType = preProcessCardInfoType;
            this.callback = callback;
        }

        @Override
        public BankCard doInBackground(Void... params) {
            // The two preprocessing types send the same KSN, working key and encrypted track 2 and
            // differ only in the last argument, "mac" or null. Any other type makes no network
            // call and returns a failed BankCard carrying its own message.
            if (preProcessCardInfoType == DevApiEnum.TYPE_PREPROCESS_CARDINFO.BBPOS64MAC) {
                // 处理64位
                return AppEnvService.getInstance().apiService.queryBankCard(vo.getKsn(),
                        vo.getEncWorkingKey(), vo.getEncTrack2(), "mac");
            } else if (preProcessCardInfoType == DevApiEnum.TYPE_PREPROCESS_CARDINFO.BBPOS64) {
                return AppEnvService.getInstance().apiService.queryBankCard(vo.getKsn(),
                        vo.getEncWorkingKey(), vo.getEncTrack2(), null);
            } else {
                BankCard bankCard = new BankCard();
                bankCard.setSuccess(false);
                bankCard.setMsg("不需要预处理");
                return bankCard;
            }
        }

        @Override
        public void doStuffWithResult(BankCard bankCard) {
            // The callback gets exactly one vo on every path. A null result, code -1 or isSuccess
            // false gives a failed vo, and so does a success whose card number fails
            // AmountValidator.isValidCardNo; a valid number replaces the masked PAN on the
            // original vo. Example: the fallback BankCard from an unhandled type reaches the
            // callback as a failed vo carrying its own message, since that message is non-null.
            // The default text is used only when the server gave no message.
            if (bankCard != null
                    && bankCard.getCode() != -1) {
                if (bankCard.isSuccess()) {
                    if (AmountValidator.isValidCardNo(bankCard.getCardNumber())) {
                        vo.setMaskedPAN(bankCard.getCardNumber());
                    } else {
                        vo = BankCardInfoVO.obtainFailed(bankCard.getMsg() == null ? "获取卡号信息失败"
                                : bankCard.getMsg());
                    }
                } else {
                    vo = BankCardInfoVO.obtainFailed(bankCard.getMsg() == null ? "获取卡号信息失败"
                            : bankCard.getMsg());
                }
            } else {
                vo = BankCardInfoVO.obtainFailed(bankCard == null || bankCard.getMsg() == null ? "获取卡号信息失败"
                        : bankCard.getMsg());
            }
            callback.callback(vo);
        }
    }

    /**
     * Fetches work keys for the reader off the UI thread: SINGLE asks for one combined key and
     * DOUBLE for separate PIN and track keys. The result is handed to the flow as a SignTpkVO.
     */
    private class SignTpkTask extends ProgressTask<Void, General> {
        private DevApiEnum.TYPE_SIGNTPK     signTpkType;
        private String                  ksn;
        private SignTpkCallback callback;

        public SignTpkTask(Activity context, String ksn, DevApiEnum.TYPE_SIGNTPK signTpkType, SignTpkCallback callback) {
            super(context);
            this.ksn = ksn;
            this.signTpkType = signTpkType;
            this.callback = callback;
        }

        @Override
        public General doInBackground(Void... params) {
            if (signTpkType == DevApiEnum.TYPE_SIGNTPK.SINGLE)
                return AppEnvService.getInstance().apiService.getWorkKey(ksn);
            else if (signTpkType == DevApiEnum.TYPE_SIGNTPK.DOUBLE)
                return AppEnvService.getInstance().apiService.getDoubleWorkKey(ksn);
            else {
                // Any other sign type returns a failed bean without a network call.
                // doStuffWithResult reports that as the generic sign-in failure, or the load-fail
                // text if its code is -1, not with this bean's own message.
                DevSignWorkkey devSignWorkkey = new DevSignWorkkey();
                devSignWorkkey.setSuccess(false);
                devSignWorkkey.setMsg("不需要签到");
                return devSignWorkkey;
            }
        }

        @Override
        public void doStuffWithResult(General gen) {
            SignTpkVO signTpkVO;
            // Null or code -1 gives the load-fail resource text; a result with isSuccess false
            // gives the network sign-in failure text. Only a successful result is split into keys.
            if (gen != null
                    && gen.getCode() != -1) {
                if (gen.isSuccess()) {
                    // The key string must hold at least 40 characters: characters 0–31 are the key
                    // and 32–39 its check value. For "AAAA…(32 chars)" followed by "12345678", key
                    // = the first 32 and check = "12345678". The same pair is used for PIN and
                    // track. The track pair is passed in both the first and the last two positions
                    // of SignTpkVO.obtain.
                    if (gen instanceof DevSignResult) {
                        // 前32位为密钥,32-40位为校验值;单密钥时磁道密钥与PIN密钥相同
                        DevSignResult result = (DevSignResult) gen;
                        String trackPinKey = result.getTpk();
                        String chkvalue = trackPinKey.substring(32, 40);
                        trackPinKey = trackPinKey.substring(0, 32);
                        String pinKey, pinCheck;
                        pinKey = trackPinKey;
                        pinCheck = chkvalue;
                        String trackKey, trackCheck;
                        trackKey = trackPinKey;
                        trackCheck = chkvalue;
                        signTpkVO = SignTpkVO.obtain(trackKey, trackCheck,
                                pinKey, pinCheck, trackKey, trackCheck);
                    } else if (gen instanceof DevSignDoubleKeyResult) {
                        // Each of the two keys is split the same way, 32 key characters then an
                        // 8-character check value, so both strings need at least 40 characters.
                        DevSignDoubleKeyResult result = (DevSignDoubleKeyResult) gen;
                        String pinKey = result.getPinkey();
                        String pinCheck = pinKey.substring(32, 40);
                        pinKey = pinKey.substring(0, 32);
                        String trackKey = result.getTrackkey();
                        String trackCheck = trackKey.substring(32, 40);
                        trackKey = trackKey.substring(0, 32);
                        signTpkVO = SignTpkVO.obtain(trackKey, trackCheck,
                                pinKey, pinCheck, trackKey, trackCheck);
                    } else {
                        // A successful result of any other General subclass cannot be split, so
                        // the flow gets a failure.
                        signTpkVO = SignTpkVO.obtainFailed("未知签到类型");
                    }
                } else {
                    signTpkVO = SignTpkVO.obtainFailed("设备网络签到失败");
                }
            } else {
                signTpkVO = SignTpkVO.obtainFailed(SwipePayActivity.this.getResources().getString(R.string.load_fail_paysdk));
            }
            callback.callback(signTpkVO);
        }
    }

    // 核对刷卡设备是否为当前启用设备
    public void checkDevice(String ksn, CheckDevCallback callback) {
        CommonVO result;
        if (AppEnvService.getInstance().user != null
                && AppEnvService.getInstance().user.getPosId() != null
                && AppEnvService.getInstance().user.getPosId().equals(ksn)) {
            result = CommonVO.obtainSuccessed();
        } else {
            result = CommonVO.obtainFailed("此设备与当前启用设备不一致,请更换设备");
            needDisconnect = true;
        }
        callback.callback(result);
    }

     /**
     * ClassName: VaildCardTask <br/>
     * Function: 验证认证卡类. <br/>
     */
    private class VaildCardTask extends ProgressTask<BankCardInfo, CardIdentifyResult> {

        public VaildCardTask(Activity context) {
            super(context);
        }

        @Override
        public CardIdentifyResult doInBackground(BankCardInfo... data) {
            bankCardInfo = data[0];
            // data[0] must be present; the masked PAN and the user's member id, turned into a
            // string, are sent to checkBankCard.
            return AppEnvService.getInstance().apiService.checkBankCard(bankCardInfo.getMaskedPAN(),"" + AppEnvService.getInstance().user.getMemberId());
        }

        @Override
        public void doStuffWithResult(CardIdentifyResult result) {
            // verifyType 2 goes straight on. verifyType 1 depends on status: 0 and 3 open page 84
            // for a result, 1 opens page 84 without a result so nothing resumes here, and 2 goes
            // on. verifyType 0 opens page 84 for a result with sign 0. Example: verifyType 1 and
            // status 3 sends sign 3, the recommend code, the PAN and the memo detail, and waits
            // for onActivityResult. Any other combination does nothing and leaves the screen open.
            if (result != null && result.getCode() != -1) {
                if (result.isSuccess()) {
                    int recommand = result.getSgsiCode();
                    int verifyType = result.getVerifyType();
                    int sign = result.getStatus();
                    String detail = result.getMemo();
                    if (verifyType == 2) {
                        handleCardInfo(bankCardInfo);
                    } else if (verifyType == 1) {
                        if (sign == 0) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("zhenxin_sign", sign);
                            bundle.putInt("zhenxin_recommand", recommand);
                            bundle.putString("cardNum", bankCardInfo.getMaskedPAN());
                            UiEnvService.getInstance().startPageForResult(84, bundle,REQUEST_CODE_VERIFY);
                        } else if (sign == 1) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("zhenxin_sign", sign);
                            bundle.putString("cardNum", bankCardInfo.getMaskedPAN());
                            UiEnvService.getInstance().startPage(84, bundle);
                        } else if (sign == 3) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("zhenxin_recommand", recommand);
                            bundle.putInt("zhenxin_sign", sign);
                            bundle.putString("cardNum", bankCardInfo.getMaskedPAN());
                            bundle.putString("detail", detail);
                            UiEnvService.getInstance().startPageForResult(84, bundle,REQUEST_CODE_VERIFY);
                        } else if (sign == 2) {
                            handleCardInfo(bankCardInfo);
                        }
                    } else if (verifyType == 0) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("zhenxin_recommand", recommand);
                        bundle.putInt("zhenxin_sign", 0);
                        bundle.putString("cardNum", bankCardInfo.getMaskedPAN());
                        UiEnvService.getInstance().startPageForResult(84, bundle,REQUEST_CODE_VERIFY);
                    }
                } else {
                    // A rejected card and a missing or code -1 reply both show a toast and close
                    // the screen.
                    UiEnvService.getInstance().showToast(SwipePayActivity.this, "认证卡失败");
                    SwipePayActivity.this.finish();
                }
            } else {
                UiEnvService.getInstance().showToast(SwipePayActivity.this, "获取数据失败,请检查网络设置");
                SwipePayActivity.this.finish();
            }
        }
    }

    /**
     * For the two pay types, opens page 37 with the card, price and order number and closes this
     * screen. For balance it starts BalanceTask, which opens the next page itself. The card-number
     * flow never calls this, and other pay types do nothing.
     */
    private void handleCardInfo(BankCardInfo bankCardInfo){
        if (payType == BizConstants.PayType.TYPE_PAY_NONE
                ||payType == BizConstants.PayType.TYPE_PAY_VAILDMCR) {
            //支付界面
            Bundle bundle = new Bundle();
            bundle.putSerializable("cardinfo", bankCardInfo);
            bundle.putString("FLAG_PRICE", price);
            bundle.putString("FLAG_ORDER_NO", orderNo);
            //跳转到pin页
            UiEnvService.getInstance().startPage(37, bundle);
            finish();
        } else if (payType == BizConstants.PayType.TYPE_QUERY_BALANCE) {
            new BalanceTask(this).executeFast(bankCardInfo);
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        DebugLog.d("result", "" + resultCode);
        // Any other code, or a result that is not RESULT_OK, leaves the screen open with no
        // further step; the card saved by VaildCardTask is used as it stands.
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CODE_VERIFY) {
            handleCardInfo(bankCardInfo);
        }
    }

    /**
     * ClassName: BalanceTask <br/>
     * Function: 查询余额. <br/>
     */
    private class BalanceTask extends ProgressTask<BankCardInfo, BlanceResult> {

        /**
         * Set in doInBackground so doStuffWithResult can put the card's masked PAN on the result
         * page.
         */
        BankCardInfo bcInfo;
        public BalanceTask(Activity context) {
            super(context);
        }

        @Override
        public BlanceResult doInBackground(BankCardInfo... params) {
            bcInfo = params[0];
            return AppEnvService.getInstance().apiService.queryBalance(bcInfo);
        }

        @Override
        public void doStuffWithResult(BlanceResult result) {
            // The query counts as a success when isSuccess is true or the message reads the
            // success text. Then page 40 gets the amount as a float and the masked PAN. Code 29
            // ends the whole payment flow with the invalid-token result and returns without
            // finishing this activity here. Other failures open page 39 with the detail
            // "[code]msg", e.g. code 5 and message "x" give "[5]x".
            if (result != null && result.getCode() != -1) {
                if (result.isSuccess() || "成功".equals(result.getMsg())) {
                    Bundle bundle = new Bundle();
                    bundle.putFloat("money", result.getAmount());
                    bundle.putString("cardnumber", bcInfo.getMaskedPAN().toString());
                    UiEnvService.getInstance().startPage(40, bundle);
                    SwipePayActivity.this.finish();
                } else {
                    // token失效
                    if(result.getCode() == 29){
                        FlowResultHandler.finishFlow(EnumClass.RET_CODE.RET_CODE_INVALID_TOKEN);
                        return ;
                    }
                    Bundle bundle = new Bundle();
                    bundle.putString("FLAG_RESULT_MSG", "查询失败");
                    bundle.putString("FLAG_DETAIL_MSG", "[" + result.getCode() + "]" + result.getMsg());
                    bundle.putBoolean("FLAG_SUCCESS", false);
                    UiEnvService.getInstance().startPage(39, bundle);
                    SwipePayActivity.this.finish();
                }
            } else {
                // A null reply or code -1 opens the same failure page as above, but the detail
                // text is the load-fail resource string.
                Bundle bundle = new Bundle();
                bundle.putString("FLAG_RESULT_MSG", "查询失败");
                bundle.putString("FLAG_DETAIL_MSG", SwipePayActivity.this.getResources().getString(R.string.load_fail_paysdk));
                bundle.putBoolean("FLAG_SUCCESS", false);
                UiEnvService.getInstance().startPage(39, bundle);
                SwipePayActivity.this.finish();
            }
        }
    }
}
