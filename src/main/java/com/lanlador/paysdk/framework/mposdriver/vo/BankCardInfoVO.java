/*
 * Carries one card read from the driver to the flow and the page. The factories build results in
 * layers. obtainCardNo sets success, the number, the card type and GetCardNo. obtainMcr adds the
 * track data, working key, expiry and encrypted PIN. obtainIc reuses obtainMcr with no track 3 and
 * adds A23 and A55. PosFlow later overwrites opeType and reads needInputPin to decide on
 * phone-side PIN entry.
 */
package com.lanlador.paysdk.framework.mposdriver.vo;

/**
 * 读卡结果。A14为卡有效期,A23为卡序列号,A55为IC卡数据(8583域号)。
 */
public class BankCardInfoVO extends CommonVO {

	public enum CardType {
		UnKnow, Mcr, Ic
	}

	/**
	 * 读卡所为的操作,code送给服务端
	 */
	public enum OpeType {
		GetCardNo("0"), Balance("1"), Pay("2");

		public final String code;

		OpeType(String code) {
			this.code = code;
		}
	}

	private String ksn;
	private String maskedPAN;
	private String encWorkingKey;
	private String track2Length;
	private String encTrack2;
	private String track3Length;
	private String encTrack3;
	private String expiryDate;
	private String a23;
	private String a55;
	private String encPin;
	private CardType cardType = CardType.UnKnow;
	/**
	 * Pay is the default only for objects built without obtainCardNo; obtainCardNo resets it to
	 * GetCardNo, and PosFlow.onCard overwrites it in balance and pay flows.
	 */
	private OpeType opeType = OpeType.Pay;
	/**
	 * False until setNeedInputPin marks it. PosFlow opens the phone PIN dialog only when it is
	 * true.
	 */
	private boolean needInputPin;

	/**
	 * A failed result: success stays false and every card field stays null, so PosFlow interrupts
	 * on it.
	 */
	public static BankCardInfoVO obtainFailed(String msg) {
		BankCardInfoVO vo = new BankCardInfoVO();
		vo.msg = msg;
		return vo;
	}

	public static BankCardInfoVO obtainCardNo(String cardNo, CardType cardType) {
		BankCardInfoVO vo = new BankCardInfoVO();
		vo.success = true;
		vo.maskedPAN = cardNo;
		vo.cardType = cardType;
		vo.opeType = OpeType.GetCardNo;
		return vo;
	}

	public static BankCardInfoVO obtainMcr(String ksn, String maskedPAN, String encWorkingKey, String track2Length, String encTrack2,
										   String track3Length, String encTrack3, String expiryDate, String encPin) {
		// Starts from a card-number result, so success is true and opeType is GetCardNo until the
		// flow changes it.
		BankCardInfoVO vo = obtainCardNo(maskedPAN, CardType.Mcr);
		vo.ksn = ksn;
		vo.encWorkingKey = encWorkingKey;
		vo.track2Length = track2Length;
		vo.encTrack2 = encTrack2;
		vo.track3Length = track3Length;
		vo.encTrack3 = encTrack3;
		vo.expiryDate = expiryDate;
		vo.encPin = encPin;
		return vo;
	}

	public static BankCardInfoVO obtainIc(String ksn, String maskedPAN, String encWorkingKey, String track2Length, String encTrack2,
										  String expiryDate, String a23, String a55, String encPin) {
		// Track 3 is passed as null for chip cards, then the type is switched from Mcr to Ic.
		BankCardInfoVO vo = obtainMcr(ksn, maskedPAN, encWorkingKey, track2Length, encTrack2, null, null, expiryDate, encPin);
		vo.cardType = CardType.Ic;
		vo.a23 = a23;
		vo.a55 = a55;
		return vo;
	}

	public String getKsn() {
		return ksn;
	}

	public String getMaskedPAN() {
		return maskedPAN;
	}

	public void setMaskedPAN(String maskedPAN) {
		this.maskedPAN = maskedPAN;
	}

	public String getEncWorkingKey() {
		return encWorkingKey;
	}

	public void setEncWorkingKey(String encWorkingKey) {
		this.encWorkingKey = encWorkingKey;
	}

	public String getTrack2Length() {
		return track2Length;
	}

	public void setTrack2Length(String track2Length) {
		this.track2Length = track2Length;
	}

	public String getEncTrack2() {
		return encTrack2;
	}

	public String getTrack3Length() {
		return track3Length;
	}

	public void setTrack3Length(String track3Length) {
		this.track3Length = track3Length;
	}

	public String getEncTrack3() {
		return encTrack3;
	}

	public void setEncTrack3(String encTrack3) {
		this.encTrack3 = encTrack3;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	/**
	 * Returns the same field as getExpiryDate, under its field-number name.
	 */
	public String getA14() {
		return expiryDate;
	}

	public String getA23() {
		return a23;
	}

	public String getA55() {
		return a55;
	}

	public String getEncPin() {
		return encPin;
	}

	public void setEncPin(String encPin) {
		this.encPin = encPin;
	}

	public CardType getCardType() {
		return cardType;
	}

	public OpeType getOpeType() {
		return opeType;
	}

	public void setOpeType(OpeType opeType) {
		this.opeType = opeType;
	}

	public boolean isNeedInputPin() {
		return needInputPin;
	}

	public void setNeedInputPin(boolean needInputPin) {
		this.needInputPin = needInputPin;
	}
}
