// Stand-in for Xiaomi push (com.xiaomi.mipush.sdk, not served): the result of a command.
package com.xiaomi.mipush.sdk;

import java.util.List;

public class MiPushCommandMessage {
    private final String mCommand;
    private final List<String> mCommandArguments;

    MiPushCommandMessage(String command, List<String> commandArguments) {
        mCommand = command;
        mCommandArguments = commandArguments;
    }

    public List<String> getCommandArguments() {
        return mCommandArguments;
    }

    @Override
    public String toString() {
        return "command=" + mCommand + " arguments=" + mCommandArguments;
    }
}
