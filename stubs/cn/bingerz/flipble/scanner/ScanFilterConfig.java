package cn.bingerz.flipble.scanner;

/**
 * Stand-in for FlipBLE's scan filter: a device matches when its advertised name starts with the
 * given name and it advertises the given service (in its service UUIDs or service data). A value
 * left unset matches any device.
 */
public class ScanFilterConfig {
    private String mDeviceName;
    private String mServiceUUID;

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getServiceUUID() {
        return mServiceUUID;
    }

    public static class Builder {
        private final ScanFilterConfig mConfig = new ScanFilterConfig();

        public Builder setDeviceName(String deviceName) {
            mConfig.mDeviceName = deviceName;
            return this;
        }

        public Builder setServiceUUID(String serviceUUID) {
            mConfig.mServiceUUID = serviceUUID;
            return this;
        }

        public ScanFilterConfig build() {
            return mConfig;
        }
    }
}
