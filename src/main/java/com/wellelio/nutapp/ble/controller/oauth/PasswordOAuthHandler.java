/*
 * Runs a challenge-response password handshake with a nut device over BLE. The constructor loads
 * the account-wide password halves, looks up the stored Nut row for the device, and subscribes to
 * the auth notification. handleDeviceResponse dispatches each notification on its first byte. A
 * random challenge leads to a 16-byte answer computed from the MAC, the random and a chosen
 * password pair, which oauthPwd writes. A failed ack moves to the next password candidate, a
 * successful ack may push a new password, and mPwdType and mRandom carry this state from one
 * notification to the next.
 */
package com.wellelio.nutapp.ble.controller.oauth;

import android.bluetooth.BluetoothGatt;
import android.text.TextUtils;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.ble.controller.DeviceController;
import com.wellelio.nutapp.ble.controller.NutDeviceController;
import com.wellelio.nutapp.ble.controller.ServiceUUID;
import com.wellelio.nutapp.ble.controller.command.NotifyCmdCallback;
import com.wellelio.nutapp.ble.controller.command.NotifyCommand;
import com.wellelio.nutapp.ble.controller.command.WriteCmdCallback;
import com.wellelio.nutapp.ble.controller.command.WriteCommand;
import com.wellelio.nutapp.db.AppDatabase;
import com.wellelio.nutapp.db.dao.NutDao;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.provider.UserDataHelper;
import com.wellelio.nutapp.util.TypeConvertUtils;

import java.math.BigInteger;

import timber.log.Timber;

public class PasswordOAuthHandler extends OAuthHandler {
    // 写鉴权结果，write
    private static final byte WRITE_OAUTH = 0x02;
    // 读随机数，notify
    private static final byte READ_RANDOM = 0x01;
    // write之后读取鉴权结果
    private static final byte READ_ACK = 0x03;
    // 更改密码
    private static final byte WRITE_PWD = 0x04;
    // 改密码ok
    private static final byte READ_PW_ACK = 0x05;
    /**
     * Has the same value as ACK_SUCCESS; as a case label it matches notifications whose first byte
     * is 0x55, and those are ignored.
     */
    private static final byte CONFIRM_WRIT_PWD = 0x55;
    // 等待写密码
    private static final byte WAIT_WRIT_PWD = 0x1E;

    private static final byte ACK_SUCCESS = 0x55;
    /**
     * 0xAA does not fit in a signed byte, so subtracting 256 gives the same bit pattern as the
     * byte -86.
     */
    private static final byte ACK_FAILURE = 0xAA - 256;

    // 64位无符号数的最大值
    private static final byte[] LONG_MAX_VALUE = new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF,
                                                            (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    /**
     * Password source of the current attempt. It drives the retry order in retryOtherOAuthValue
     * and decides whether a new password is written after a successful ack.
     */
    private static final int TYPE_OLD_PWD = 1;
    private static final int TYPE_GLOBAL_PWD = 2;
    private static final int TYPE_DEF_PWD = 3;
    private static final int TYPE_SHARED_PWD = 4;

    private OAuthResultListener mOAuthResultListener;

    /**
     * Account-wide password halves kept as strings. A 16-character value is read as hex and
     * anything else as a decimal integer (see processPWBitToBytes).
     */
    private String mPwdMsb, mPwdLsb;

    /**
     * Stored row for this device, or null when there is none; null means the device counts as
     * unbound everywhere, through isBound.
     */
    private Nut mNut;

    private int mPwdType = TYPE_DEF_PWD;
    /**
     * Last challenge from the device, kept so retries reuse the same random instead of waiting for
     * a new one.
     */
    private byte[] mRandom = null;

    public PasswordOAuthHandler(NutDeviceController deviceController, OAuthResultListener listener) {
        super(deviceController);
        this.mOAuthResultListener = listener;

        // Order matters: the passwords and mNut must be set before subscribing, because the
        // challenge handler reads both.
        initPwd();

        String deviceId = BleUtil.addressToDeviceId(deviceController.getAddress());
        this.mNut = queryNutInfo(deviceId);

        setReadRandomNotify();
    }

    private void initPwd() {
        // Falls back to the default password halves when no user is stored.
        User user = UserDataHelper.getInstance().queryUserInfo();
        if (user != null) {
            mPwdMsb = user.devicePwMsb;
            mPwdLsb = user.devicePwLsb;
        } else {
            mPwdMsb = Nut.DEFAULT_PASSWORD_MSB;
            mPwdLsb = Nut.DEFAULT_PASSWORD_LSB;
        }
    }

    @Override
    public void abort(){
        // After abort the controller and listener are null, so later writes return early and any
        // further results are silently dropped.
        if (mDeviceController != null) {
            mDeviceController.removeNotifyCmdCallback(ServiceUUID.OAUTH_READ_RANDOM);
            mDeviceController = null;
        }
        mOAuthResultListener = null;
    }

    /**
     * Returns null when the database, the DAO or the row is missing; each of these makes isBound
     * false.
     */
    private Nut queryNutInfo(String deviceID) {
        AppDatabase appDatabase = NutTrackerApplication.getInstance().getDatabase();
        if (appDatabase == null)
            return null;

        NutDao nutDao = appDatabase.nutDao();
        if (nutDao == null)
            return null;

        return nutDao.queryByDeviceId(deviceID);
    }

    /**
     * 监听设备发来的随机数
     */
    private void setReadRandomNotify() {
        NutDeviceController nutDeviceController = (NutDeviceController) mDeviceController;
        nutDeviceController.executeNotifyCmd(nutDeviceController.getNotifyOAuthCmd(), 0,
                new NotifyCmdCallback() {
                    @Override
                    public void onResult(NotifyCommand command, int errCode) {
                        // Only a failed subscription is reported here; on success the handshake
                        // waits for the device to send its random.
                        if (errCode != BluetoothGatt.GATT_SUCCESS) {
                            OAuthResult oAuthResult = new OAuthResult(errCode, "Notify Random Err");
                            notifyOauthResult(oAuthResult);
                        }
                    }

                    @Override
                    public void onChanged(NotifyCommand command, byte[] value) {
                        handleDeviceResponse(nutDeviceController, value);
                    }
                });
    }

    /**
     * 处理返回的鉴权结果
     */
    private void handleDeviceResponse(DeviceController deviceController, byte[] result) {
        Timber.i("handle auth result is %s", TypeConvertUtils.byteArray2hexString(result));
        // An empty or null payload ends the attempt with OAUTH_EXCEPTION.
        if (result == null || result.length == 0) {
            OAuthResult oAuthResult = new OAuthResult(OAuthResult.OAUTH_EXCEPTION, "Notify Value Null");
            notifyOauthResult(oAuthResult);
            return;
        }
        // The first byte is the command header; any header not listed falls through with no
        // action.
        switch (result[0]) {
            case READ_RANDOM:
                // 计算鉴权结果
                mRandom = parseRandomData(result);
                // The MAC bytes and the parsed random, together with the password picked by
                // binding state, give the first answer to write.
                byte[] oAuthValue = getFirstOAuthCalcResult(BleUtil.macToBytes(deviceController.getAddress()), mRandom);
                oauthPwd(oAuthValue);
                break;
            case READ_ACK:
                // A missing second byte counts as a failure and starts a retry.
                if (result.length > 1 && result[1] == ACK_SUCCESS) {
                    // A stored old password, or the default password on a bound device, is
                    // replaced by one derived from the account password. Success is then reported
                    // on READ_PW_ACK instead of here.
                    if (mPwdType == TYPE_OLD_PWD || (mPwdType == TYPE_DEF_PWD && isBound())) {
                        // 调用接口设置新的密码
                        setNewPwdToNutDevice();
                    } else {
                        notifyOauthResult(new OAuthResult(BluetoothGatt.GATT_SUCCESS, "Success"));
                    }
                } else {
                    // Retries reuse mRandom with the next password source in line.
                    retryOtherOAuthValue(BleUtil.macToBytes(deviceController.getAddress()), mRandom);
                }
                break;
            case WAIT_WRIT_PWD:
                if (result.length > 1 && result[1] == ACK_SUCCESS) {
                }
                break;
            case READ_PW_ACK:
                // 根据应答值判断改密码是否成功
                byte pwdAck = result.length > 1 ? result[1] : 0;
                if (pwdAck != ACK_SUCCESS) {
                    notifyOauthResult(new OAuthResult(OAuthResult.OAUTH_ERROR, "Write New Pwd Err"));
                } else if (isBound()) {
                    if (mNut.isMine) {
                        // 鉴权成功后才更新nut保存的密码
                        updateNutPwd(mNut);
                    }
                    notifyOauthResult(new OAuthResult(BluetoothGatt.GATT_SUCCESS, "Success"));
                }
                break;
            case CONFIRM_WRIT_PWD:
                break;
        }
    }

    /**
     * Skips the header and copies up to four bytes. For example, [01 A B C D] gives [A B C D]. A
     * payload of [01 A B] gives [A B 00 00], and a header-only payload gives four zero bytes.
     */
    private byte[] parseRandomData(byte[] result) {
        byte[] random = new byte[4];
        // 第一个字节是命令头，之后最多取4个字节
        int valueLength = Math.min(result.length - 1, random.length);
        System.arraycopy(result, 1, random, 0, valueLength);
        return random;
    }

    private boolean isValidRandom(byte[] random) {
        return (random != null && random.length == 4);
    }

    /**
     * Returns null for null or empty input, and calculateOAuthValue then returns null.
     */
    private byte[] processPWBitToBytes(String pwdStr) {
        if (TextUtils.isEmpty(pwdStr)) {
            return null;
        }
        byte[] result;
        if (pwdStr.length() == 16) {
            // 16位的字符串是用16进制表示的
            result = OAuthUtils.hexStringToBytes(pwdStr);
        } else {
            // 其他的是10进制的整型数
            result = OAuthUtils.intStringToBytes(pwdStr);
        }
        return result;
    }

    /**
     * 全局密码与nut保存的密码不一致时返回true
     */
    private boolean isCompatibleWithOldVersion(Nut nut) {
        // Reloads the account password if either half is missing before the comparison.
        if ((TextUtils.isEmpty(mPwdMsb) || TextUtils.isEmpty(mPwdLsb))) {
            initPwd();
        }
        // Returns true when a row exists and either half differs from the stored one. For example,
        // an account MSB "A" against a stored "B" gives true, and that selects TYPE_OLD_PWD.
        return nut != null && ((mPwdMsb != null && !mPwdMsb.equals(nut.devicePwMsb)) ||
               (mPwdLsb != null && !mPwdLsb.equals(nut.devicePwLsb)));
    }

    /**
     * Picks the first password by binding state. A bound device that is mine uses its stored
     * password if it differs from the account one (OLD), otherwise the account password (GLOBAL).
     * A bound device that is not mine uses its stored password (SHARED), and an unbound device
     * uses the default (DEF).
     */
    private byte[] getFirstOAuthCalcResult(byte[] mac, byte[] random) {
        byte[] pwd;
        // 是否绑定设备
        if (isBound()) {
            // 绑定的我的设备
            if (mNut.isMine) {
                if (isCompatibleWithOldVersion(mNut)) {
                    mPwdType = TYPE_OLD_PWD;
                    pwd = getPwdFromNut(mac, random);
                } else {
                    mPwdType = TYPE_GLOBAL_PWD;
                    pwd = getGlobalPwd(mac, random);
                }
            } else {
                mPwdType = TYPE_SHARED_PWD;
                pwd = getPwdFromNut(mac, random);
            }
        } else {
            mPwdType = TYPE_DEF_PWD;
            pwd = getDefaultPwd(mac, random);
        }
        return pwd;
    }

    /**
     * Fallback chains on a failed ack: on a bound device OLD goes to GLOBAL, GLOBAL goes to DEF,
     * and DEF or SHARED reports an error. On an unbound device DEF goes to GLOBAL, and GLOBAL
     * reports an error. Each step writes one new answer and waits for the next ack.
     */
    private void retryOtherOAuthValue(byte[] mac, byte[] random) {
        if (isBound()) {
            if (mPwdType == TYPE_OLD_PWD) {
                mPwdType = TYPE_GLOBAL_PWD;
                oauthPwd(getGlobalPwd(mac, random));
            } else if (mPwdType == TYPE_GLOBAL_PWD) {
                mPwdType = TYPE_DEF_PWD;
                oauthPwd(getDefaultPwd(mac, random));
            } else {
                notifyOauthResult(new OAuthResult(OAuthResult.OAUTH_ERROR, "Bound OAuth Err"));
            }
        } else {
            if (mPwdType == TYPE_DEF_PWD) {
                mPwdType = TYPE_GLOBAL_PWD;
                oauthPwd(getGlobalPwd(mac, random));
            } else {
                notifyOauthResult(new OAuthResult(OAuthResult.OAUTH_ERROR, "New OAuth Err"));
            }
        }
    }

    /**
     * The same default key is used for both halves; invalid inputs give null, which oauthPwd
     * reports as "Write Cmd Null".
     */
    private byte[] getDefaultPwd(byte[] mac, byte[] random) {
        byte[] oAuthValue = null;
        if (BleUtil.isValidMac(mac) && isValidRandom(random)) {
            byte[] msb = OAuthUtils.DEFAULT_KEY;
            byte[] lsb = OAuthUtils.DEFAULT_KEY;
            oAuthValue = calculateOAuthValue(mac, random, msb, lsb);
        } else {
            Timber.e("getDefaultPwd(2): params is invalid");
        }
        return oAuthValue;
    }

    /**
     * 使用全局密码来做鉴权，mPwdMsb, mPwdLsb
     */
    private byte[] getGlobalPwd(byte[] mac, byte[] random) {
        byte[] oAuthValue = null;
        if (BleUtil.isValidMac(mac) && isValidRandom(random) &&
                !TextUtils.isEmpty(mPwdMsb) && !TextUtils.isEmpty(mPwdLsb)) {
            oAuthValue = calculateOAuthValue(mac, random, processPWBitToBytes(mPwdMsb), processPWBitToBytes(mPwdLsb));
        } else {
            Timber.e("getGlobalPwd(2): params is invalid");
        }
        return oAuthValue;
    }

    /**
     * 使用NUT设备上绑定的密码来进行鉴权
     */
    private byte[] getPwdFromNut(byte[] mac, byte[] random) {
        byte[] oAuthValue = null;
        if (BleUtil.isValidMac(mac) && isValidRandom(random)
                && mNut != null && !TextUtils.isEmpty(mNut.devicePwMsb) && !TextUtils.isEmpty(mNut.devicePwLsb)) {
            oAuthValue = calculateOAuthValue(mac, random, processPWBitToBytes(mNut.devicePwMsb), processPWBitToBytes(mNut.devicePwLsb));
        } else {
            Timber.e("getPwdFromNut(2): params is invalid");
        }
        return oAuthValue;
    }

    /**
     * 鉴权算法
     */
    private byte[] calculateOAuthValue(byte[] mac, byte[] random, byte[] pwMSB, byte[] pwLSB) {
        byte[] result = null;

        if (TypeConvertUtils.isEmpty(mac)
                || TypeConvertUtils.isEmpty(random)
                || TypeConvertUtils.isEmpty(pwMSB)
                || TypeConvertUtils.isEmpty(pwLSB)) {
            return result;
        }

        // 处理随机数的字节序
        BigInteger bigIntegerRandom = new BigInteger(1, OAuthUtils.byteReverse(random));
        BigInteger bigIntegerMac = new BigInteger(1, mac);
        BigInteger passwordMsb = new BigInteger(1, pwMSB);
        // mac + random
        BigInteger bigIntegerCheckValueLSB = bigIntegerMac.add(bigIntegerRandom);

        BigInteger passwordLsb = new BigInteger(1, pwLSB);

        // 寻找相应的密钥LSB
        byte[] bb = new byte[]{2};
        // Takes the password LSB modulo 2: an odd LSB is used as it is, an even one is doubled.
        // For example, 5 gives 5 and 4 gives 8.
        BigInteger key2 = passwordLsb.remainder(new BigInteger(1, bb));
        if (key2.compareTo(BigInteger.ONE) == 0) {
            key2 = passwordLsb;
        } else {
            key2 = passwordLsb.add(passwordLsb);
        }

        // LSB溢出时把溢出部分加到MSB上
        BigInteger key3 = new BigInteger(1, LONG_MAX_VALUE).subtract(passwordLsb);

        BigInteger resultMSB;
        // key3 is 2^64-1 minus the LSB, so mac+random exceeding key3 means the sum would pass 64
        // bits. The excess is added to the MSB. For example, LSB 2^64-3 gives key3 2, so
        // mac+random of 10 adds 8 to the MSB; with an LSB of 3 and a sum of 0x10 the MSB is
        // unchanged and resultLSB is 0x13.
        if (bigIntegerCheckValueLSB.compareTo(key3) == 1) {
            resultMSB = passwordMsb.add(bigIntegerCheckValueLSB.subtract(key3));
        } else {
            resultMSB = passwordMsb;
        }

        // 密码的LSB
        BigInteger resultLSB = bigIntegerCheckValueLSB.add(key2);

        // toByteArray gives minimal signed big-endian bytes, which toBTEndian combines into the
        // answer that deviceWriteOAuthResult expects to be 16 bytes.
        result = OAuthUtils.toBTEndian(resultMSB.toByteArray(), resultLSB.toByteArray());

        return result;
    }

    /**
     * 在Write Command 数组头部插入 WRITE_OAUTH
     */
    private WriteCommand deviceWriteOAuthResult(DeviceController deviceController, byte[] result) {
        // Anything other than a 16-byte answer yields no command, and oauthPwd reports it as an
        // exception.
        if (result == null || result.length != 16) {
            return null;
        }
        // The header byte plus the 16-byte answer makes 17 bytes.
        byte[] oAuthValue = new byte[17];
        oAuthValue[0] = WRITE_OAUTH;
        System.arraycopy(result, 0, oAuthValue, 1, result.length);

        WriteCommand writeCommand = deviceController.createWriteCmd(37,
                ServiceUUID.SERVICE_OAUTH, ServiceUUID.OAUTH_WRITE_PWD, oAuthValue);
        writeCommand.description = "Device write oauth result";
        return writeCommand;
    }

    /**
     * 写鉴权结果
     */
    private void oauthPwd(byte[] oauthValue) {
        // Returns silently after abort.
        if (mDeviceController == null) {
            return;
        }
        WriteCommand writeOAuthCmd = deviceWriteOAuthResult(mDeviceController, oauthValue);
        if (writeOAuthCmd == null) {
            notifyOauthResult(new OAuthResult(OAuthResult.OAUTH_EXCEPTION, "Write Cmd Null"));
            return;
        }
        // A successful write is only logged; the verdict arrives later as a READ_ACK notification.
        mDeviceController.executeWriteCmd(writeOAuthCmd, 0, new WriteCmdCallback() {
            @Override
            public void onResult(WriteCommand writeCmd, int errCode) {
                if (errCode == BluetoothGatt.GATT_SUCCESS) {
                    Timber.i("Write auth password to device success");
                } else {
                    Timber.e("Write auth password to device failure");
                    notifyOauthResult(new OAuthResult(errCode, "Write Pwd Err"));
                }
            }
        });
    }

    private void setNewPwdToNutDevice() {
        if (mDeviceController == null) {
            return;
        }
        // Reloads the account password if either half is missing, since the new device password is
        // derived from it.
        if (TextUtils.isEmpty(mPwdMsb) || TextUtils.isEmpty(mPwdLsb)) {
            initPwd();
        }
        // 生成新的密码
        byte[] newPwd = OAuthUtils.getNewPwd(mPwdMsb, mPwdLsb);
        // With any other controller type nothing is written and the listener is not called.
        if (mDeviceController instanceof NutDeviceController) {
            WriteCommand writeCommand = ((NutDeviceController) mDeviceController).createWriteOAuthPassword(newPwd);
            mDeviceController.executeWriteCmd(writeCommand, 0, new WriteCmdCallback() {
                @Override
                public void onResult(WriteCommand writeCmd, int errCode) {
                    if (errCode == BluetoothGatt.GATT_SUCCESS) {
                        Timber.i("Write new password to device success");
                    } else {
                        Timber.i("Write new password to device failure");
                        notifyOauthResult(new OAuthResult(errCode, "Write New Pwd Err"));
                    }
                }
            });
        }
    }

    /**
     * Only assigns the entity's fields to the account password halves; nothing in this class saves
     * the row.
     */
    private void updateNutPwd(Nut nut) {
        if (nut == null) {
            return;
        }
        nut.devicePwMsb = mPwdMsb;
        nut.devicePwLsb = mPwdLsb;
    }

    /**
     * Dropped when no listener is set, as after abort.
     */
    private void notifyOauthResult(OAuthResult value) {
        if (mOAuthResultListener != null) {
            mOAuthResultListener.onOAuthResult(value);
        }
    }

    /**
     * A device counts as bound exactly when a stored row was found at construction.
     */
    private boolean isBound(){
        return mNut != null;
    }
}
