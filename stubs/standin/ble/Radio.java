package standin.ble;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in world: the air around the phone, holding the stand-in trackers in reach of its
 * Bluetooth. The BLE library stand-in (cn.bingerz.flipble) scans and connects through it; the start
 * command and tests add and remove trackers here. Drive it on the main thread; between tests call
 * clear() and CentralManager.getInstance().destroy(), since both live as long as the process.
 */
public class Radio {

    /** Told when a tracker starts advertising (added, or back in range). */
    public interface Listener {
        void onAdvertising(Tracker tracker);
    }

    private static final Radio sRadio = new Radio();

    private final Map<String, Tracker> mTrackers = new LinkedHashMap<>();
    private Listener mListener;

    public static Radio get() {
        return sRadio;
    }

    public Tracker add(Tracker tracker) {
        mTrackers.put(tracker.getAddress(), tracker);
        advertising(tracker);
        return tracker;
    }

    /** Takes the tracker away; a link to it is lost. */
    public void remove(String address) {
        Tracker tracker = mTrackers.remove(address.toUpperCase());
        if (tracker != null) {
            tracker.dropLink();
        }
    }

    /** Removes every tracker, e.g. between tests. */
    public void clear() {
        for (Tracker tracker : getTrackers()) {
            remove(tracker.getAddress());
        }
    }

    public Tracker find(String address) {
        return address == null ? null : mTrackers.get(address.toUpperCase());
    }

    public List<Tracker> getTrackers() {
        return new ArrayList<>(mTrackers.values());
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    void advertising(Tracker tracker) {
        if (mListener != null && tracker.isAdvertising() && mTrackers.containsValue(tracker)) {
            mListener.onAdvertising(tracker);
        }
    }
}
