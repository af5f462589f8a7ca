/*
 * Holds the device models a caller supplies and a factory that builds a driver for one of them.
 * The constructor validates each model in list order and maps every type the model declares to it.
 * A model that fails is marked invalid and left out. Lookups go by the int value of a device type,
 * and the factory creates the driver from the model's driver class by reflection, passing the scan
 * name to Bluetooth drivers.
 */
package com.lanlador.paysdk.framework.mposdriver;

import android.util.Log;

import com.lanlador.paysdk.framework.mposdriver.devapi.DevApi;
import com.lanlador.paysdk.framework.mposdriver.devapi.DevApiFactory;
import com.lanlador.paysdk.framework.mposdriver.devapi.bluetooth.BtDevApi;
import com.lanlador.paysdk.framework.mposdriver.model.BtDeviceModel;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceEnum;
import com.lanlador.paysdk.framework.mposdriver.model.DeviceModel;
import com.lanlador.paysdk.framework.mposdriver.posflow.FlowEnum;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MposDriverService {
    private static final String TAG = "MposDriverService";
    private DevApiFactory devApiFactory;
    /**
     * One entry per device type, so a model that declares three types fills three entries pointing
     * at the same object.
     */
    private Map<DeviceEnum. EnumDeviceType, DeviceModel> deviceModels;

    public MposDriverService(List<DeviceModel> models) {
        registerModels(models);
        initDevApiFactory();
    }

    private void registerModels(List<DeviceModel> models) {
        // Created before the loop because validateModel checks it for types already taken by
        // earlier models.
        deviceModels = new HashMap<DeviceEnum. EnumDeviceType, DeviceModel>();
        for (DeviceModel model : models) {
            if (validateModel(model)) {
                for (DeviceEnum. EnumDeviceType type : model.getDevType()) {
                    deviceModels.put(type, model);
                }
            } else {
                // A rejected model adds no entry to the map.
                model.setValid(false);
            }
        }
    }

    /**
     * Returns false at the first failed check and logs the reason. The checks run in this order:
     * name, icon, type list, device class, a type clash or class mismatch for each type, driver
     * class, then required animations. Because every type must match devClass, the first type's
     * class stands for the whole model.
     */
    private boolean validateModel(DeviceModel model) {
        if (model.getDevName() == null) {
            Log.e(TAG, model.getDevName() + "效验失败,devName为空");
            return false;
        }
        if (model.getDevIcon() == null) {
            Log.e(TAG, model.getDevName() + "效验失败,devIcon为空");
            return false;
        }
        if (model.getDevType() == null || model.getDevType().length == 0) {
            Log.e(TAG, model.getDevName() + "效验失败,devType为空");
            return false;
        }
        if (model.getDevClass() == null) {
            Log.e(TAG, model.getDevName() + "效验失败,devClass为空");
            return false;
        }
        for (DeviceEnum. EnumDeviceType type : model.getDevType()) {
            // The first registration wins: a later model naming a type that is already mapped is
            // rejected whole, including its other types.
            if (deviceModels.containsKey(type)) {
                Log.e(TAG, model.getDevName() + "效验失败,重复devType");
                return false;
            }
            if (model.getDevClass() != type.getEnumDeviceClass()) {
                Log.e(TAG, model.getDevName() + "效验失败," + type + "设备分类错误");
                return false;
            }
        }
        // The three Bluetooth classes need a driver extending BtDevApi, and all others need a
        // DevApi. For example, a DeviceClass_DfbBluetooth model whose driver extends DevApi but
        // not BtDevApi fails here.
        if (model.getDevType()[0] . getEnumDeviceClass() == DeviceEnum. EnumDeviceClass. DeviceClass_SwiperBlutoothIC
                || model.getDevType()[0] . getEnumDeviceClass() == DeviceEnum. EnumDeviceClass. DeviceClass_DfbBluetooth
                || model.getDevType()[0] . getEnumDeviceClass() == DeviceEnum. EnumDeviceClass. DeviceClass_SkbBluetooth) {
            if (!BtDevApi.class.isAssignableFrom(model.getDevDriverClass())) {
                Log.e(TAG, model.getDevName() + "效验失败,BtDeviceModel初始化devDriverClass必须传入BtDevApi子类");
                return false;
            }
        } else {
            if (!DevApi.class.isAssignableFrom(model.getDevDriverClass())) {
                Log.e(TAG, model.getDevName() + "效验失败,DeviceModel初始化devDriverClass必须传入DevApi子类");
                return false;
            }
        }

        // Every model needs the PlsPlugOrOnDev and PlsSwiper animations. The three Bluetooth
        // classes also need PlsConnectDev, and the Dfb and Skb Bluetooth classes further need
        // PlsSwiperPwd.
        if (!model.getDevAnim().containsKey(FlowEnum. EnumAnim.PlsPlugOrOnDev)) {
            Log.e(TAG, model.getDevName() + "效验失败,devAnim缺少动画PlsPlugOrOnDev");
            return false;
        }
        if (!model.getDevAnim().containsKey(FlowEnum. EnumAnim.PlsSwiper)) {
            Log.e(TAG, model.getDevName() + "效验失败,devAnim缺少动画PlsSwiper");
            return false;
        }

        if (model.getDevType()[0] . getEnumDeviceClass() == DeviceEnum. EnumDeviceClass. DeviceClass_SwiperBlutoothIC
                || model.getDevType()[0] . getEnumDeviceClass() == DeviceEnum. EnumDeviceClass. DeviceClass_DfbBluetooth
                || model.getDevType()[0] . getEnumDeviceClass() == DeviceEnum. EnumDeviceClass. DeviceClass_SkbBluetooth) {
            if (!model.getDevAnim().containsKey(FlowEnum. EnumAnim.PlsConnectDev)) {
                Log.e(TAG, model.getDevName() + "效验失败,devAnim缺少动画PlsConnectDev");
                return false;
            }
        }
        if (model.getDevType()[0] . getEnumDeviceClass() == DeviceEnum. EnumDeviceClass. DeviceClass_DfbBluetooth
                || model.getDevType()[0] . getEnumDeviceClass() == DeviceEnum. EnumDeviceClass. DeviceClass_SkbBluetooth) {
            if (!model.getDevAnim().containsKey(FlowEnum. EnumAnim.PlsSwiperPwd)) {
                Log.e(TAG, model.getDevName() + "效验失败,devAnim缺少动画PlsSwipePwd");
                return false;
            }
        }
        return true;
    }

    private void initDevApiFactory() {
        devApiFactory = new DevApiFactory() {
            @Override
            public DevApi createDevApi(DeviceModel deviceModel) {
                if (deviceModel == null) {
                    return null;
                }
                try {
                    // newInstance needs an accessible no-argument constructor; any failure here is
                    // printed, and the factory returns null rather than throwing.
                    DevApi devApi = (DevApi) deviceModel.getDevDriverClass().newInstance();
                    devApi.setDeviceModel(deviceModel);
                    // The scan name is copied only when both the model and the driver are
                    // Bluetooth types, so a plain DeviceModel with a BtDevApi driver gets no scan
                    // name.
                    if (deviceModel instanceof BtDeviceModel && devApi instanceof BtDevApi) {
                        BtDeviceModel btDeviceModel = (BtDeviceModel) deviceModel;
                        BtDevApi btDevApi = (BtDevApi) devApi;
                        btDevApi.setScanName(btDeviceModel.getScanName());
                    }
                    return devApi;
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
    }

    public DevApiFactory getDevApiFactory() {
        return devApiFactory;
    }

    public DeviceModel getDeviceModel(int devTypeValue) {
        // Returns null when no valid model registered the type that this value maps to.
        DeviceEnum. EnumDeviceType devType = DeviceEnum. EnumDeviceType.GetEnumDeviceType(devTypeValue);
        return deviceModels.get(devType);
    }

    public int getDeviceModelSize() {
        // Counts type entries, not models: two valid models with two types each give 4.
        return deviceModels.size();
    }
}
