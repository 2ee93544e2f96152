package cn.bingerz.flipble.scanner;

import android.bluetooth.le.ScanSettings;

import java.util.List;

/**
 * Stand-in for FlipBLE's scan rules: each round lasts the scan duration (0: until stopScan), a
 * repeating scan waits the interval between rounds, and the scan mode (ScanSettings.SCAN_MODE_*)
 * sets how often the radio listens. No filter: every device matches.
 */
public class ScanRuleConfig {
    private long mScanDuration = 10 * 1000L;
    private long mScanInterval;
    private int mScanMode = ScanSettings.SCAN_MODE_LOW_POWER;
    private List<ScanFilterConfig> mScanFilterConfigs;

    public long getScanDuration() {
        return mScanDuration;
    }

    public long getScanInterval() {
        return mScanInterval;
    }

    public int getScanMode() {
        return mScanMode;
    }

    public List<ScanFilterConfig> getScanFilterConfigs() {
        return mScanFilterConfigs;
    }

    @Override
    public String toString() {
        return String.format("ScanRuleConfig{duration=%d, interval=%d, mode=%d, filters=%d}", mScanDuration,
                mScanInterval, mScanMode, mScanFilterConfigs == null ? 0 : mScanFilterConfigs.size());
    }

    public static class Builder {
        private final ScanRuleConfig mConfig = new ScanRuleConfig();

        public Builder setScanDuration(long scanDuration) {
            mConfig.mScanDuration = scanDuration;
            return this;
        }

        public Builder setScanInterval(long scanInterval) {
            mConfig.mScanInterval = scanInterval;
            return this;
        }

        public Builder setScanMode(int scanMode) {
            mConfig.mScanMode = scanMode;
            return this;
        }

        public Builder setScanFilterConfigs(List<ScanFilterConfig> scanFilterConfigs) {
            mConfig.mScanFilterConfigs = scanFilterConfigs;
            return this;
        }

        public ScanRuleConfig build() {
            return mConfig;
        }
    }
}
