/*
 * Holds the integer codes for messages exchanged with the Bluetooth service through Handlers,
 * together with the string keys for their extras. The codes fall into bands: 0x01–0x0A for service
 * control, 0x14–0x1A for connection events, 0x1E–0x25 for device info updates, 0x28–0x2A for
 * pairing, 0x32 for the phone alert, 0x3C–0x3D for control commands, 0x46–0x48 for delayed
 * actions, and 0x64–0x65 for the state report and service termination. Handlers can tell messages
 * apart only by value, so any new code must not reuse an existing number.
 */
package com.wellelio.nutapp.ble;

public class MessageConst {
    /**
     * This is the counterpart of MSG_UNREGISTER, which follows it at 0x02.
     */
    public static final int MSG_REGISTER = 0x01;
    /**
     * 注销Handler
     */
    public static final int MSG_UNREGISTER = 0x02;
    /**
     * 停止蓝牙服务
     */
    public static final int MSG_STOP_BLE_SERVICE = 0x03;
    /**
     * 蓝牙设备服务状态
     */
    public static final int MSG_BLUETOOTH_STATE_CHANGED = 0x04;
    /**
     * 是否在后台运行状态
     */
    public static final int MSG_IS_BACKGROUND_RUNNING = 0x05;
    /**
     * 更新缓存的设备控制
     */
    public static final int MSG_UPDATE_CACHE_CONTROLLER = 0x06;
    /**
     * 删除缓存的设备控制
     */
    public static final int MSG_DELETE_CACHE_CONTROLLER = 0x07;
    /**
     * 重启计划扫描
     */
    public static final int MSG_RESTART_SCHEDULE_SCAN = 0x08;
    /**
     * 刷新设备连接状态
     */
    public static final int MSG_REFRESH_CONNECT_STATE = 0x09;
    /**
     * 更新智能提醒设置
     */
    public static final int MSG_UPDATE_SMART_ALERT_SETTING = 0x0A;
    /**
     * 更新设备连接状态
     */
    public static final int MSG_CONNECT_STATE_CHANGE = 0x14;
    /**
     * 已扫描到设备
     */
    public static final int MSG_DEVICE_SCANNED = 0x15;
    /**
     * 设备连接中
     */
    public static final int MSG_DEVICE_CONNECTING = 0x16;
    /**
     * 设备已连接
     */
    public static final int MSG_DEVICE_CONNECTED = 0x17;
    /**
     * 设备连接失败
     */
    public static final int MSG_DEVICE_CONNECT_FAIL = 0x18;
    /**
     * 设备OAuth结果
     */
    public static final int MSG_DEVICE_OAUTH_RESULT = 0x19;
    /**
     * 设备断开连接
     */
    public static final int MSG_DEVICE_DISCONNECT = 0x1A;
    /**
     * [已停用] 确认写入密码
     */
    @Deprecated
    public static final int MSG_CONFIRM_WRIT_PWD = 0x29;
    /**
     * 设备配对请求
     */
    public static final int MSG_DEVICE_PAIR_REQUEST = 0x28;
    /**
     * 设备配对反馈
     */
    public static final int MSG_DEVICE_BIND_RESPONSE = 0x2A;

    /**
     * 更新NUT状态
     */
    public static final int MSG_UPDATE_NUT_STATE = 0x1E;
    /**
     * 更新设备硬件
     */
    public static final int MSG_UPDATE_DEVICE_HARDWARE = 0x1F;
    /**
     * 更新设备固件
     */
    public static final int MSG_UPDATE_DEVICE_FIRMWARE = 0x20;
    /**
     * 更新设备型号
     */
    public static final int MSG_UPDATE_DEVICE_MN = 0x21;
    /**
     * 更新设备电量
     */
    public static final int MSG_UPDATE_DEVICE_BATTERY = 0x22;
    /**
     * 更新设备RF配置
     */
    public static final int MSG_UPDATE_DEVICE_RFCONFIG = 0x23;
    /**
     * 更新设备定位
     */
    public static final int MSG_UPDATE_DEVICE_LOCATION = 0x24;
    /**
     * 更新调试反馈
     */
    public static final int MSG_UPDATE_DEBUG_RESPONSE = 0x25;
    /**
     * 发送控制指令
     */
    public static final int MSG_DEVICE_CONTROL_REQUEST = 0x3C;
    /**
     * 控制指令反馈
     */
    public static final int MSG_DEVICE_CONTROL_RESPONSE = 0x3D;
    /**
     * 手机报警
     */
    public static final int MSG_PHONE_ALERT = 0x32;

    /**
     * 蓝牙服务终止
     */
    public static final int MSG_MONITOR_SERVICE_TERMINATED = 0x65;

    /**
     * This has no comment of its own. Its value sits directly below MSG_MONITOR_SERVICE_TERMINATED
     * at 0x65, so the two must not be swapped or merged.
     */
    public static final int MSG_UPLOAD_STATE_DOCTOR = 0x64;


    /**
     * 延迟自动连接
     */
    public static final int MSG_DELAY_AUTO_CONNECT = 0x46;
    /**
     * 延迟连接超时
     */
    public static final int MSG_DELAY_CONNECT_TIMEOUT = 0x47;
    /**
     * 延迟发送断开连接
     */
    public static final int MSG_DELAY_SEND_DISCONNECT = 0x48;

    /**
     * These three generic keys carry a result, state or value extra and are not tied to one
     * device.
     */
    public static final String KEY_EXTRA_RESULT = "bluetooth_service_extra_result";
    public static final String KEY_EXTRA_STATE = "bluetooth_service_extra_state";
    public static final String KEY_EXTRA_VALUE = "bluetooth_service_extra_value";

    /**
     * The singular and _ARRAY forms are distinct keys, so one bundle can hold a single value and
     * an array side by side without collision.
     */
    public static final String KEY_DEVICE_ID = "device_id";
    public static final String KEY_DEVICE_ID_ARRAY = "device_id_array";
    public static final String KEY_PRODUCT_ID = "device_product_id";
    public static final String KEY_PRODUCT_ID_ARRAY = "device_product_id_array";
    public static final String KEY_UPDATE_TIME_ARRAY = "device_update_time_array";
    public static final String KEY_DEVICE_ADDRESS = "device_address";
    public static final String KEY_DEVICE_NAME = "device_name";
    public static final String KEY_DEVICE_RSSI = "device_rssi";
    public static final String KEY_PAIR_STATUS = "device_pair_status";
}
