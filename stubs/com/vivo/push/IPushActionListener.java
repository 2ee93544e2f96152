// Stand-in for vivo push (com.vivo.push, not served): told the state after turning push on or off
// (0: done).
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
