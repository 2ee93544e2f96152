// Stand-in for OPPO/Heytap push (com.heytap.msp, not served): a data message.
package com.heytap.msp.push.mode;

public class DataMessage {
    private final String mContent;

    public DataMessage(String content) {
        mContent = content;
    }

    public String getContent() {
        return mContent;
    }
}
