/*
 * Turns Bluetooth ACL connect and disconnect broadcasts into a displayed message that names the
 * device. Each message is a template whose ${bluetoothDeviceName} placeholder is filled from the
 * device carried in the intent. The two templates start with built-in defaults. getDefaultConfig
 * exposes them as editable MESSAGE params, and loadConfig writes the edited values back.
 * getReplaceKeys gives users a label for the placeholder, while getInnerReplaceKeys supplies the
 * real device name at display time.
 */
package com.pelradex.idea.silencelaunch.module.broadcast;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.module.BroadcastHandler;
import com.pelradex.idea.silencelaunch.module.HandlerConfig;

import java.util.List;

public class BluetoothConnect extends BroadcastHandler {

    private String connectedMessage = "${bluetoothDeviceName} 出来工作啦";
    private String disconnectedMessage = "${bluetoothDeviceName} 去休息了";

    @Override
    public String[] tags() {
        return new String[]{"蓝牙"};
    }

    @Override
    public String[] broadcastName() {
        return new String[]{
                BluetoothDevice.ACTION_ACL_CONNECTED,
                BluetoothDevice.ACTION_ACL_DISCONNECTED
        };
    }

    @Override
    public void onReceive(Intent intent) {
        // The action string is passed as the key together with 1000, so connects and disconnects
        // are checked under separate keys; when interval returns false, nothing is shown and
        // closeThis is not called.
        if (broadcastProcessManager.interval(intent.getAction(), 1000)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Without a device extra, nothing is displayed and closeThis is skipped.
            if (device != null) {
                ReplaceKeys innerKeys = getInnerReplaceKeys(device.getName());
                // An action other than these two displays nothing but still falls through to
                // closeThis.
                switch (intent.getAction()) {
                    case BluetoothDevice.ACTION_ACL_CONNECTED:
                        display(connectedMessage, innerKeys);
                        break;
                    case BluetoothDevice.ACTION_ACL_DISCONNECTED:
                        display(disconnectedMessage, innerKeys);
                        break;
                    default:
                }
                closeThis();
            }
        }
    }

    @Override
    public ReplaceKeys getReplaceKeys() {
        // Maps the user-facing label to the placeholder text. This is the reverse of
        // getInnerReplaceKeys, which maps the placeholder to the actual name.
        return new ReplaceKeys().addKeyValue("蓝牙设备名称", "${bluetoothDeviceName}");
    }

    private ReplaceKeys getInnerReplaceKeys(String deviceName) {
        return new ReplaceKeys().addKeyValue("${bluetoothDeviceName}", deviceName);
    }

    @Override
    public HandlerConfig getDefaultConfig() {
        HandlerConfig config = new HandlerConfig();
        config.bindHandler(this);
        config.setVersion(1);
        config.setConfigName("默认");
        config.setConfigDesc("这里的设置可以设定蓝牙连接与断开时的提示语");

        HandlerConfig.ConfigParam param1 = new HandlerConfig.ConfigParam();
        param1.setParam(connectedMessage);
        param1.setTag("connectedMessage");
        param1.setParamName("连接时");
        param1.setParamDesc("当蓝牙设备连接时的提示语");
        param1.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);

        HandlerConfig.ConfigParam param2 = new HandlerConfig.ConfigParam();
        param2.setParam(disconnectedMessage);
        param2.setTag("disconnectedMessage");
        param2.setParamName("断开时");
        param2.setParamDesc("当蓝牙设备断开时的提示语");
        param2.setParamType(HandlerConfig.ConfigParam.ParamType.MESSAGE);

        config.setParams(param1, param2);
        return config;
    }

    @Override
    public void loadConfig(HandlerConfig config) {
        List<HandlerConfig.ConfigParam> params = config.getParams();
        if (params != null) {
            for (int i = 0; i < params.size(); i++) {
                HandlerConfig.ConfigParam target = params.get(i);
                // Only connectedMessage is matched by name. Every other tag, disconnectedMessage
                // included, overwrites disconnectedMessage, so a param with any unexpected tag
                // would replace that template too.
                switch (target.getTag()) {
                    case "connectedMessage":
                        connectedMessage = target.getParam().toString();
                        break;
                    default:
                        disconnectedMessage = target.getParam().toString();
                        break;
                }
            }
        }
    }

    @Override
    public void preview() {
        // Shows both templates at once, with a bracketed sample name in place of a real device
        // name.
        display("设备连接:\n" + connectedMessage + "\n" +
                        "设备断开:\n" + disconnectedMessage,
                getInnerReplaceKeys("[蓝牙设备名]"), false);
    }

    @Override
    public int getHandlerIcon() {
        return R.drawable.icon_handler_bluetoothconnected;
    }

    @Override
    public String handlerDesc() {
        return "当有蓝牙设备接入或是断开时发出提醒，比如蓝牙耳机、手机、甚至是共享单车";
    }

    @Override
    public String handlerName() {
        return "蓝牙连接";
    }
}
