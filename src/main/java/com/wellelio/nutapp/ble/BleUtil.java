/*
 * Static helpers for the BLE layer. They cover the accepted device names and matching scan
 * filters, and conversion between colon-separated MAC strings, byte arrays and decimal device IDs.
 * They also decode advertisement service data and manufacturer data at fixed offsets. Commands are
 * framed as records of a length byte, a type byte and data, where the length counts the type byte
 * plus the data; parseCommandData reads that format and compactCommandData writes it. A device ID
 * is the MAC bytes read as a big-endian number.
 */
package com.wellelio.nutapp.ble;

import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.SparseArray;

import cn.bingerz.flipble.scanner.ScanFilterConfig;
import cn.bingerz.flipble.scanner.ScanRecord;
import cn.bingerz.flipble.utils.GeneralUtil;
import cn.bingerz.flipble.utils.HexUtil;

import com.wellelio.nutapp.ble.controller.CommandData;
import com.wellelio.nutapp.ble.controller.ServiceUUID;
import com.wellelio.nutapp.util.TypeConvertUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class BleUtil {

    /**
     * Read the list through getSupportedDeviceList, which fills it on first use; reading the field
     * directly can see an empty list.
     */
    public static final List<SupportedDevice> SUPPORTED_DEVICE_LIST = new ArrayList<>();

    public static List<SupportedDevice> getSupportedDeviceList() {
        // Filled with six entries only while empty; later calls return the same list object.
        if (SUPPORTED_DEVICE_LIST.isEmpty()) {
            SUPPORTED_DEVICE_LIST.add(new SupportedDevice("nut", ServiceUUID.SERVICE_LINK_LOSS));
            SUPPORTED_DEVICE_LIST.add(new SupportedDevice("nutale", ServiceUUID.SERVICE_NUTALE));
            SUPPORTED_DEVICE_LIST.add(new SupportedDevice("HF0002", ServiceUUID.SERVICE_LINK_LOSS));
            SUPPORTED_DEVICE_LIST.add(new SupportedDevice("JioTag", ServiceUUID.SERVICE_LINK_LOSS));
            SUPPORTED_DEVICE_LIST.add(new SupportedDevice("JioTag Air", ServiceUUID.SERVICE_LINK_LOSS));
            SUPPORTED_DEVICE_LIST.add(new SupportedDevice("JioTag Go", ServiceUUID.SERVICE_LINK_LOSS));
        }
        return SUPPORTED_DEVICE_LIST;
    }

    /**
     * 是否为 {@link #getSupportedDeviceList()} 支持的连接设备之一.
     * @param deviceName    设备名称.
     */
    public static boolean isSupportedDeviceName(String deviceName) {
        if (TextUtils.isEmpty(deviceName)) {
            return false;
        }
        for (SupportedDevice supportedDevice : getSupportedDeviceList()) {
            // Prefix match, so "nutale" and "JioTag Air" also match the shorter "nut" and "JioTag"
            // entries.
            if (deviceName.startsWith(supportedDevice.deviceName)) {
                return true;
            }
        }
        return false;
    }

    /** 获取需要在扫描时过滤的配置信息. */
    public static List<ScanFilterConfig> getScanFilterConfig(boolean isAllowDFU) {
        // One filter per supported device, pairing its name with its service UUID.
        List<ScanFilterConfig> scanFilterConfigList = new ArrayList<>();

        for (SupportedDevice supportedDevice : getSupportedDeviceList()) {
            ScanFilterConfig.Builder builder = new ScanFilterConfig.Builder();
            builder.setDeviceName(supportedDevice.deviceName);
            builder.setServiceUUID(supportedDevice.serviceUUID);
            scanFilterConfigList.add(builder.build());
        }

        // With isAllowDFU set, a seventh filter also admits devices advertising under the DFU
        // name.
        if (isAllowDFU) {
            // DfuTarg 是DFU升级时的DEVICE_NAME.
            ScanFilterConfig.Builder builder = new ScanFilterConfig.Builder();
            builder.setDeviceName("DfuTarg");
            builder.setServiceUUID(ServiceUUID.SERVICE_DFU);
            scanFilterConfigList.add(builder.build());
        }

        return scanFilterConfigList;
    }

    /** 指定的MAC数组是否有效. */
    public static boolean isValidMac(byte[] bytes) {
        // Checks only the length, not the content.
        return bytes != null && bytes.length == 6;
    }

    /** MAC地址字符串转byte数组 */
    public static byte[] macToBytes(String mac) {
        // Expects six hex groups separated by colons. Example: "AA:BB:CC:DD:EE:FF" gives the bytes
        // 0xAA to 0xFF. Fewer groups throw ArrayIndexOutOfBoundsException, and text that is not
        // hex throws NumberFormatException.
        byte[] result = new byte[6];
        String[] strArray = mac.split(":");
        for (int i = 0; i < 6; i++) {
            result[i] = (byte) Integer.parseInt(strArray[i], 16);
        }
        return result;
    }

    /** 将最多8字节的byte数组(大端)转换为long. */
    public static long byteArrayToLong(byte[] bytes) {
        // 8 bytes max
        if (bytes.length > 8) {
            // -1 is the error value, which addressToDeviceId tests for. Note that an 8-byte array
            // with every bit set also yields -1.
            Timber.e("mutableBytesToLong failure, array length is error.");
            return -1;
        }
        long result = 0;
        // j counts positions from the end, so the last byte is the least significant. Example:
        // {0x01, 0x02} gives 0x0102 = 258.
        for (int i = bytes.length - 1, j = 0; i >= 0; i--, j++) {
            switch (j) {
                case 0:
                    result |= (bytes[i] & 0xFFL);
                    break;
                case 1:
                    result |= (bytes[i] & 0xFFL) << 8;
                    break;
                case 2:
                    result |= (bytes[i] & 0xFFL) << 16;
                    break;
                case 3:
                    result |= (bytes[i] & 0xFFL) << 24;
                    break;
                case 4:
                    result |= (bytes[i] & 0xFFL) << 32;
                    break;
                case 5:
                    result |= (bytes[i] & 0xFFL) << 40;
                    break;
                case 6:
                    result |= (bytes[i] & 0xFFL) << 48;
                    break;
                case 7:
                    result |= (bytes[i] & 0xFFL) << 56;
                    break;
                // Cannot be reached while the length check above holds, because j stays below 8.
                default:
                    Timber.e("mutableBytesToLong failure, key value abnormal.");
                    break;
            }
        }
        return result;
    }

    /** 将指定byte数组转换为address. */
    public static String addressBytesToAddress(byte[] array) {
        // Null or empty input returns an empty string. Otherwise the bytes go through the decimal
        // device-ID form and then back to an address.
        String address = "";
        if (array != null && array.length > 0) {
            long deviceId = byteArrayToLong(array);
            address = deviceIdToAddress(String.valueOf(deviceId));
        }
        return address;
    }

    /** 将address转换为设备ID. */
    public static String addressToDeviceId(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }

        // Example: "00:00:00:00:01:02" becomes the long 258, returned as the string "258".
        long result = byteArrayToLong(macToBytes(address));
        if (result == -1) {
            return null;
        }

        return String.valueOf(result);
    }

    /** 将设备ID转换为address. */
    public static String deviceIdToAddress(String deviceId) {
        // Returns null for empty input or for text that is not a decimal long; that exception is
        // caught and its stack trace printed.
        try {
            if (!TextUtils.isEmpty(deviceId)) {
                return TypeConvertUtils.deviceIdToMacAddress(Long.parseLong(deviceId));
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return null;
    }

    /** 将指定byte数组按指定起始位与长度截取子数组. */
    public static byte[] extractBytes(byte[] array, int startIndex, int length) {
        // Does no bounds checking of its own: System.arraycopy throws if startIndex plus length
        // runs past the source array.
        byte[] result = new byte[length];
        System.arraycopy(array, startIndex, result, 0, length);
        return result;
    }

    /** 将指定byte数组，附加到另外一个byte数组，并返回新的下标. */
    public static int attachBytes(byte[] source, byte[] array, int destStartIndex) {
        if (source != null && source.length > 0) {
            System.arraycopy(source, 0, array, destStartIndex, source.length);
            destStartIndex += source.length;
        }
        return destStartIndex;
    }

    /***********************************************************************************************
     * BLE Advertisement.
     */

    /**
     * 从ManufacturerData中获取product ID.
     * @param manufacturerData 厂商ManufacturerData.
     */
    public static int productIdFromManufacturerData(SparseArray<byte[]> manufacturerData) {
        // Only the first manufacturer entry is used. Returns 0 when none is present. The product ID
        // is its first two bytes; a 4-byte entry goes on with pair type and battery (parseAdvPairType).
        if (manufacturerData != null && manufacturerData.size() > 0) {
            // valueAt(0) is the entry with the lowest manufacturer key, because SparseArray keeps
            // its keys sorted.
            byte[] data = manufacturerData.valueAt(0);
            // Data of two bytes or fewer is converted whole.
            return TypeConvertUtils.byteArrayToInt(data.length > PRODUCT_ID_LENGTH ?
                    extractBytes(data, 0, PRODUCT_ID_LENGTH) : data);
        }
        return 0;
    }

    /**
     * Service data layout: 6-byte MAC, then a 2-byte product ID, a 2-byte category, a 1-byte
     * pairing status and a 1-byte battery status, at offsets 0, 6, 8, 10 and 11.
     */
    private static final int MAC_ADDRESS_LENGTH = 6;
    private static final int PRODUCT_ID_LENGTH = 2;
    private static final int DEVICE_CATEGORY_LENGTH = 2;
    private static final int PAIRING_STATUS_LENGTH = 1;
    private static final int BATTERY_STATUS_LENGTH = 1;

    /**
     * 从ServiceData中获取product ID.
     * @param serviceData 厂商ServiceData.
     */
    public static int productIdFromServiceData(byte[] serviceData) {
        // Needs at least 8 bytes and reads offsets 6 and 7; shorter or null data gives 0.
        if (serviceData != null && serviceData.length >= (MAC_ADDRESS_LENGTH + PRODUCT_ID_LENGTH)) {
            return TypeConvertUtils.byteArrayToInt(extractBytes(serviceData, MAC_ADDRESS_LENGTH, PRODUCT_ID_LENGTH));
        }
        return 0;
    }

    /**
     * 从ServiceData中获取Device Category.
     * @param serviceData 厂商ServiceData.
     */
    public static int deviceCategoryFromServiceData(byte[] serviceData) {
        // Needs 10 bytes; the category is at offsets 8 and 9.
        if (serviceData != null && serviceData.length >= (MAC_ADDRESS_LENGTH + PRODUCT_ID_LENGTH + DEVICE_CATEGORY_LENGTH)) {
            return TypeConvertUtils.byteArrayToInt(extractBytes(serviceData, MAC_ADDRESS_LENGTH + PRODUCT_ID_LENGTH, DEVICE_CATEGORY_LENGTH));
        }
        return 0;
    }

    /**
     * 从ServiceData中获取 Pairing status.
     * @param serviceData 厂商ServiceData.
     */
    public static int pairingStatusFromServiceData(byte[] serviceData) {
        // Needs 11 bytes; reads the single byte at offset 10.
        if (serviceData != null && serviceData.length >= (MAC_ADDRESS_LENGTH + PRODUCT_ID_LENGTH
                + DEVICE_CATEGORY_LENGTH + PAIRING_STATUS_LENGTH)) {
            return TypeConvertUtils.byteArrayToInt(extractBytes(
                    serviceData, MAC_ADDRESS_LENGTH + PRODUCT_ID_LENGTH + DEVICE_CATEGORY_LENGTH, PAIRING_STATUS_LENGTH));
        }
        return 0;
    }

    /**
     * 从ServiceData中获取 Battery status.
     * @param serviceData 厂商ServiceData.
     */
    public static int batteryStatusFromServiceData(byte[] serviceData) {
        // Needs 12 bytes; reads the byte at offset 11. Missing data yields 0, which cannot be told
        // apart from a real zero level.
        if (serviceData != null && serviceData.length >= (MAC_ADDRESS_LENGTH + PRODUCT_ID_LENGTH
                + DEVICE_CATEGORY_LENGTH + PAIRING_STATUS_LENGTH + BATTERY_STATUS_LENGTH)) {
            return TypeConvertUtils.byteArrayToInt(extractBytes(
                    serviceData, MAC_ADDRESS_LENGTH + PRODUCT_ID_LENGTH + DEVICE_CATEGORY_LENGTH + PAIRING_STATUS_LENGTH, BATTERY_STATUS_LENGTH));
        }
        return 0;
    }

    /***********************************************************************************************
     * Device Auth Data.
     */

    /**
     * 合成BLE通信时使用的本地验证数据.
     * @param authenticationId  验证ID.
     * @param nutaleName           设备Nutale Name.
     * @param bleAddress        设备Address.
     */
    public static byte[] compactAuthData(byte[] authenticationId, byte[] nutaleName, byte[] bleAddress) {
        // A null argument or any wrong length returns null rather than a partly filled buffer.
        if (authenticationId == null || authenticationId.length != 2
                || nutaleName == null   || nutaleName.length != 6
                || bleAddress == null   || bleAddress.length != 6) {
            return null;
        }

        // The 16 bytes hold the ID at 0–1, the name at 2–7, the address at 8–13 and the ID again
        // at 14–15.
        byte[] authData = new byte[16];
        int index = 0;
        System.arraycopy(authenticationId, 0, authData, 0, 2);
        index += 2;
        System.arraycopy(nutaleName, 0, authData, index, 6);
        index += 6;
        System.arraycopy(bleAddress, 0, authData, index, 6);
        index += 6;
        System.arraycopy(authenticationId, 0, authData, index, 2);

        return authData;
    }

    /***********************************************************************************************
     * 命令指令组.
     */

    /**
     * 从设备传回的命令数据出解析出所有的命令数据内容.
     * @param commands  字节码输入流.
     */
    public static List<CommandData> parseCommandData(byte[] commands) {
        int index = 0;
        List<CommandData> commandDataList = new ArrayList<>();

        // Any exception ends parsing silently. A null array gives an empty list, and a last record
        // whose length runs past the array is dropped while earlier records are still returned.
        try {
            while (index < commands.length) {
                // A zero length byte ends parsing even when bytes remain after it.
                int length = commands[index++] & 0xff;
                if (length == 0) {
                    break;
                }

                int type = (commands[index++]) & 0xff;
                // The pre-decrement removes the type byte from the count. Example: the bytes 03 05
                // AA BB give type 5 with data {AA, BB}.
                byte[] data = extractBytes(commands, index, --length);
                index += length;

                CommandData commandData = new CommandData(type, data);
                commandDataList.add(commandData);
            }
        } catch (Exception e) {}

        return commandDataList;
    }

    /**
     * 将{@link CommandData}的List合成命令Data数据集.
     * @param commandDataList 命令数据.
     */
    public static byte[] compactCommandData(List<CommandData> commandDataList) {
        if (commandDataList == null || commandDataList.isEmpty()) {
            return null;
        }

        byte[] result = null;
        int arraySize = 0;

        for (CommandData commandData : commandDataList) {
            // Each record takes one length byte, one type byte and its data, so a type with no
            // data takes 2 bytes.
            int dataLength = commandData.data == null ? 0 : commandData.data.length;
            int length = dataLength + 1;
            arraySize += length + 1;
        }

        if (arraySize > 0) {
            int indexer = 0;
            result = new byte[arraySize];
            for (CommandData commandData : commandDataList) {
                int dataLength = commandData.data == null ? 0 : commandData.data.length;
                // The length is stored in one unsigned byte, so this framing holds at most 254
                // data bytes per record.
                result[indexer++] = (byte) (dataLength + 1);
                result[indexer++] = (byte) commandData.type;
                indexer = attachBytes(commandData.data, result, indexer);
            }
        }

        return result;
    }

    /**
     * 将{@link CommandData}合成命令Data数据集.
     * @param commandData 命令数据.
     */
    public static byte[] compactCommandData(CommandData commandData) {
        if (commandData != null) {
            List<CommandData> commandDataList = new ArrayList<>();
            commandDataList.add(commandData);
            return compactCommandData(commandDataList);
        }
        return null;
    }

    /***********************************************************************************************
     * ScanRecord.
     */

    /**
     * 解析BLE Advertisement Service Data UUID.
     * @param scanRecord BLE Advertisement.
     */
    public static String parseAdvServiceDataUUID(ScanRecord scanRecord) {
        // Joins the extracted, upper-cased form of each service data UUID with "/", in the map's
        // key iteration order. No service data gives an empty string.
        String result = "";
        if (scanRecord != null) {
            Map<ParcelUuid, byte[]> serviceData = scanRecord.getServiceData();
            if (serviceData != null && !serviceData.isEmpty()) {
                for (ParcelUuid uuid : serviceData.keySet()) {
                    String content = GeneralUtil.extractServiceUUID(uuid.toString()).toUpperCase();
                    if (TextUtils.isEmpty(result)) {
                        result = content;
                    } else {
                        result += ("/" + content);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 解析BLE Advertisement Service Data 值.
     * @param scanRecord BLE Advertisement.
     */
    public static String parseAdvServiceData(ScanRecord scanRecord) {
        String result = "";
        if (scanRecord != null) {
            Map<ParcelUuid, byte[]> serviceData = scanRecord.getServiceData();
            if (serviceData != null && !serviceData.isEmpty()) {
                for (ParcelUuid uuid : serviceData.keySet()) {
                    // Hex of each service data value, joined with "/" in the same key order that
                    // parseAdvServiceDataUUID uses.
                    String content = HexUtil.encodeHexStr(serviceData.get(uuid), false);
                    if (TextUtils.isEmpty(result)) {
                        result = content;
                    } else {
                        result += ("/" + content);
                    }
                }
            }
        }
        return result;
    }

    /**
     * 解析BLE Advertisement Pair Type信息
     * @param scanRecord BLE Advertisement.
     */
    public static int parseAdvPairType(ScanRecord scanRecord) {
        // Only a 4-byte first manufacturer entry is read: product ID in bytes 0–1, pair type in
        // byte 2, battery level in byte 3. Pair types other than 0 or 1, or any other data shape,
        // give Integer.MIN_VALUE.
        if (scanRecord != null) {
            String serviceDataUUID = parseAdvServiceDataUUID(scanRecord);
            SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
            if (manufacturerData.size() > 0) {
                byte[] data = manufacturerData.valueAt(0);
                if (data.length == 4) {
                    byte[] productIdArray = TypeConvertUtils.subBytes(data, 0, 2);
                    byte[] pairTypeArray = TypeConvertUtils.subBytes(data, 2, 1);
                    byte[] batteryLevelArray = TypeConvertUtils.subBytes(data, 3, 1);
                    int pairType = TypeConvertUtils.byteArrayToInt(pairTypeArray);
                    if (pairType == 0 || pairType == 1) {
                        return pairType;
                    }
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * 解析BLE Advertisement Battery Level信息
     * @param scanRecord BLE Advertisement.
     */
    public static int parseAdvBatteryLevel(ScanRecord scanRecord) {
        // Reads byte 3 of the same 4-byte entry. Only levels 0 to 3 are accepted; anything else
        // gives Integer.MIN_VALUE.
        if (scanRecord != null) {
            String serviceDataUUID = parseAdvServiceDataUUID(scanRecord);
            SparseArray<byte[]> manufacturerData = scanRecord.getManufacturerSpecificData();
            if (manufacturerData.size() > 0) {
                byte[] data = manufacturerData.valueAt(0);
                if (data.length == 4) {
                    byte[] productIdArray = TypeConvertUtils.subBytes(data, 0, 2);
                    byte[] pairTypeArray = TypeConvertUtils.subBytes(data, 2, 1);
                    byte[] batteryLevelArray = TypeConvertUtils.subBytes(data, 3, 1);
                    int batteryLevel = TypeConvertUtils.byteArrayToInt(batteryLevelArray);
                    if (batteryLevel >= 0 && batteryLevel <= 3) {
                        return batteryLevel;
                    }
                }
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * 解析BLE Advertisement MAC Address信息
     * @param scanRecord BLE Advertisement.
     */
    public static String parseAdvMacAddress(ScanRecord scanRecord) {
        if (scanRecord != null) {
            Map<ParcelUuid, byte[]> serviceData = scanRecord.getServiceData();
            if (serviceData != null && !serviceData.isEmpty()) {
                // The MAC is the first six bytes of the device-info service data. A missing entry
                // gives an empty string through addressBytesToAddress, and data of six bytes or
                // fewer is passed whole.
                byte[] deviceInfo = serviceData.get(ParcelUuid.fromString(ServiceUUID.SERVER_DEVICE_INFO));
                return BleUtil.addressBytesToAddress(deviceInfo != null && deviceInfo.length > MAC_ADDRESS_LENGTH ?
                        extractBytes(deviceInfo, 0, MAC_ADDRESS_LENGTH) : deviceInfo);
            }
        }
        return "";
    }

}
