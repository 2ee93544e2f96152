package com.wellelio.nutapp.start;

import com.wellelio.nutapp.NutTrackerApplication;

import java.io.File;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

import standin.ble.Radio;
import standin.ble.Tracker;
import standin.push.PushCloud;
import standin.server.StandInNetwork;
import standin.server.StandInServer;

/**
 * The start (README, "Start the program"): starts the REST server stand-in and the MQTT broker,
 * points the app at them, boots the app under Robolectric, launches it as the launcher does and
 * takes the steps of -Dsteps (a file, or the steps themselves split by ';' or new lines), printing
 * the screen after each. -Dlocale (Robolectric qualifiers, e.g. zh-rCN) is the device's language
 * and region, set before the first screen; -Dbrand (e.g. HUAWEI) the phone's maker. Steps, one a
 * line ('#' starts a comment):
 * <pre>
 * tap KEY               tap the view with that id name or text (or a link in a text)
 * dialog KEY            tap it in the dialog on top
 * type KEY TEXT         type TEXT into the field with that id name, text or hint (in a picker:
 *                       turn it to the value TEXT); tap, dialog and type scroll the view into sight
 * back                  press back
 * menu KEY              choose the options-menu item with that id name or title
 * swipe left|right      swipe the pages on the screen
 * allow | deny          answer the system's prompt (a permission, turning Bluetooth on)
 * wait SECONDS          let time pass (on the app's clock and in real time)
 * png FILE              write a PNG of the screen
 * bluetooth on|off      the phone's Bluetooth switch
 * location LAT LON [ADDRESS]    the phone's location, reported each second (GPS and network
 *                       providers); ADDRESS (comma-separated, street to country) is the place
 *                       the phone's geocoder gives for it
 * tracker add MAC PRODUCT_ID | tracker press MAC | tracker out MAC | tracker in MAC
 * tracker battery MAC LEVEL    a stand-in tracker on the radio
 * widget add one|one-large|four|four-large    place the app's widget on the home screen
 * widget tap KEY        tap the view of a widget, or its collection's row, with that id name or text
 * push huawei|xiaomi|oppo|vivo|umeng MESSAGE    a push message through that vendor
 * </pre>
 * After each step, the placed widgets are printed too.
 */
@RunWith(RobolectricTestRunner.class)
// the app's own Application, not the tests' (robolectric.properties)
@Config(application = NutTrackerApplication.class, shadows = {Host.Places.class, Host.Launcher.class, Host.Binding.class})
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Runner {
    private static StandInServer sServer;

    /** Before the app boots: the phone's maker, and the world outside the phone (the cloud server, the MQTT broker). */
    @BeforeClass
    public static synchronized void startWorld() throws Exception {
        if (sServer != null) {
            return;
        }
        // the phone's maker, which picks some SDKs (on HUAWEI: HMS location, geofences, map)
        if (System.getProperty("brand") != null) {
            ShadowBuild.setManufacturer(System.getProperty("brand"));
        }
        Integer port = Integer.getInteger("standin.mqtt.port");
        if (port == null) {
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            Process broker = new ProcessBuilder("/usr/sbin/mosquitto", "-c", "tools/mosquitto.conf", "-p", port.toString())
                    .inheritIO().start();
            Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        }
        sServer = new StandInServer(0).start();
        sServer.setMqttBroker("127.0.0.1", port);
        StandInNetwork.install(sServer);
    }

    @Test
    public void run() throws Exception {
        RuntimeEnvironment.setQualifiers(System.getProperty("locale", ""));
        String steps = System.getProperty("steps", "");
        File file = new File(steps);
        run(file.isFile() ? Files.readAllLines(file.toPath()) : Arrays.asList(steps.split("[;\n]")), System.out);
    }

    /** Launches the app and takes the steps, printing the screen after the launch and each step. */
    static void run(List<String> steps, PrintStream out) throws Exception {
        Host host = new Host(out);
        try {
            out.println("> launch");
            host.launch();
            host.show();
            for (String line : steps) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                out.println("> " + line);
                step(host, line, out);
                host.show();
            }
        } finally {
            host.close();
        }
    }

    private static void step(Host host, String line, PrintStream out) throws Exception {
        String[] w = line.split("\\s+", 3);
        String rest = line.substring(w[0].length()).trim();
        switch (w[0]) {
            case "tap":
                host.tap(rest, false);
                break;
            case "dialog":
                host.tap(rest, true);
                break;
            case "type":
                host.type(w[1], w.length > 2 ? w[2] : "");
                break;
            case "back":
                host.back();
                break;
            case "menu":
                host.menu(rest);
                break;
            case "swipe":
                host.swipe("left".equals(rest));
                break;
            case "allow":
            case "deny":
                host.answer("allow".equals(w[0]));
                break;
            case "wait":
                host.waitSeconds(Double.parseDouble(rest));
                break;
            case "png":
                host.png(rest);
                break;
            case "bluetooth":
                host.setBluetooth("on".equals(rest));
                host.settle();
                break;
            case "location":
                String[] at = rest.split("\\s+", 3);
                host.setLocation(Double.parseDouble(at[0]), Double.parseDouble(at[1]), at.length > 2 ? at[2] : null);
                host.settle();
                break;
            case "tracker":
                tracker(w[1], w[2].split("\\s+"));
                host.settle();
                break;
            case "widget":
                if ("add".equals(w[1])) {
                    host.addWidget(w[2]);
                } else if ("tap".equals(w[1])) {
                    host.tapWidget(w[2]);
                } else {
                    throw new IllegalArgumentException("unknown widget step: " + line);
                }
                break;
            case "push":
                String message = w.length > 2 ? w[2] : "";
                boolean delivered = "umeng".equals(w[1]) ? host.pushUmeng(message) : PushCloud.inject(RuntimeEnvironment.getApplication(),
                        String.valueOf(PushCloud.class.getField(w[1].toUpperCase()).get(null)), message);
                if (!delivered) {
                    out.println("push: the app has no " + w[1] + " push on");
                }
                host.settle();
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + line);
        }
    }

    private static void tracker(String what, String[] args) {
        if ("add".equals(what)) {
            Radio.get().add(new Tracker(args[0], Integer.parseInt(args[1])));
            return;
        }
        Tracker tracker = Radio.get().find(args[0]);
        if ("press".equals(what)) {
            tracker.pressButton();
        } else if ("out".equals(what) || "in".equals(what)) {
            tracker.setInRange("in".equals(what));
        } else if ("battery".equals(what)) {
            tracker.setBattery(Integer.parseInt(args[1]));
        } else {
            throw new IllegalArgumentException("unknown tracker step: " + what);
        }
    }
}
