/*
 * Describes one device model: its types, driver class, name, icon and per-step animations. It also
 * holds a validity flag that PosFlow.valid checks before a flow may start. getDrawableForAnim
 * falls back to the icon when no animation is mapped for a step.
 */
package com.lanlador.paysdk.framework.mposdriver.model;

import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;

import java.util.Map;

/**
 * 设备型号:型号类型、驱动类、名称、图标和各步骤的动画。分类取第一个类型的分类,
 * MposDriverService校验所有类型属于同一分类。
 */
public class DeviceModel {

	private final DeviceEnum.EnumDeviceType[] devType;
	private final Class<?> devDriverClass;
	private final String devName;
	private final ModelDrawable devIcon;
	/**
	 * Not set by the constructor, so it stays null until setDevAnim is called.
	 */
	private Map<FlowEnum.EnumAnim, ModelDrawable> devAnim;
	/**
	 * Starts true. PosFlow.valid refuses to start a flow whose model has been set invalid.
	 */
	private boolean valid = true;

	public DeviceModel(DeviceEnum.EnumDeviceType[] devType, Class<?> devDriverClass, String devName, ModelDrawable devIcon) {
		this.devType = devType;
		this.devDriverClass = devDriverClass;
		this.devName = devName;
		this.devIcon = devIcon;
	}

	public DeviceEnum.EnumDeviceType[] getDevType() {
		return devType;
	}

	public DeviceEnum.EnumDeviceClass getDevClass() {
		// Returns null for a null or empty type array; otherwise only the first element's class is
		// read.
		return devType == null || devType.length == 0 ? null : devType[0].getEnumDeviceClass();
	}

	public Class<?> getDevDriverClass() {
		return devDriverClass;
	}

	public String getDevName() {
		return devName;
	}

	public ModelDrawable getDevIcon() {
		return devIcon;
	}

	public Map<FlowEnum.EnumAnim, ModelDrawable> getDevAnim() {
		return devAnim;
	}

	public void setDevAnim(Map<FlowEnum.EnumAnim, ModelDrawable> devAnim) {
		this.devAnim = devAnim;
	}

	/**
	 * 型号没有该步骤的动画时显示设备图标
	 */
	public ModelDrawable getDrawableForAnim(FlowEnum.EnumAnim anim) {
		// A null map and a missing key both fall back to the icon, which may itself be null.
		ModelDrawable drawable = devAnim == null ? null : devAnim.get(anim);
		return drawable != null ? drawable : devIcon;
	}

	public boolean isValid() {
		return valid;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}
}
