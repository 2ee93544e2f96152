package standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's own fixed web hosts (not the real sites): the help-center index and its
 * markdown pages, the permission-help JSON and the firmware files, in their plainest form. Files
 * are looked up by host name and path.
 */
class FixedHosts {
    static final String HELP_HOST = "help.example";
    static final String APPS_HOST = "apps.vendor.example";
    static final String DFU_HOST = "dfu-downloads.example";
    /** The names the stand-in's certificate holds and StandInNetwork routes here. */
    static final List<String> HOSTS = Arrays.asList(HELP_HOST, APPS_HOST, DFU_HOST);

    private static final String HELP_PAGES = "https://" + HELP_HOST + "/help-center/app/";

    /** Help-center sections: title, then pairs of page title and page file name. */
    private static final String[][] HELP = {
            {"Getting started", "Pair a tracker", "pair-tracker.md", "Find an item", "find-item.md"},
            {"Alerts", "Left-behind alerts", "left-behind-alert.md"},
    };

    /** The pages for any phone, and for phones whose maker is "Vendor" (two system versions). */
    private static final String PERMISSION_HELP = "{\"data\":[{\"manufacturer\":\"default\","
            + "\"version\":\"Android\",\"settings\":[{\"title\":\"Open the phone settings and allow "
            + "the app there.\",\"image_url\":\"\",\"package_name\":\"\","
            + "\"action\":\"android.provider.Settings.ACTION_SETTINGS\",\"activity_dir\":\"\"}]},"
            + "{\"manufacturer\":\"vendor\",\"version\":\"Vendor OS 1\",\"settings\":[{\"title\":"
            + "\"Allow the app in the list of apps.\",\"image_url\":\"\",\"package_name\":\"\","
            + "\"action\":\"android.provider.Settings.ACTION_APPLICATION_SETTINGS\",\"activity_dir\":\"\"}]},"
            + "{\"manufacturer\":\"vendor\",\"version\":\"Vendor OS 2\",\"settings\":[{\"title\":"
            + "\"Allow the app in the phone manager.\",\"image_url\":\"\",\"package_name\":"
            + "\"com.vendor.manager\",\"action\":\"\",\"activity_dir\":\"com.vendor.manager.AppsActivity\"}]}]}";

    private final Map<String, byte[]> mFiles = new HashMap<>();

    FixedHosts() {
        JsonArray sections = new JsonArray();
        for (String[] section : HELP) {
            JsonArray helpList = new JsonArray();
            for (int i = 1; i < section.length; i += 2) {
                JsonObject help = new JsonObject();
                help.addProperty("subtitle", section[i]);
                help.addProperty("markdown_url", helpPageUrl(section[i + 1]));
                helpList.add(help);
                put(HELP_HOST, "/help-center/app/" + section[i + 1], "# " + section[i] + "\n\n"
                        + "This page belongs to the \"" + section[0] + "\" help section.\n");
            }
            JsonObject item = new JsonObject();
            item.addProperty("title", section[0]);
            item.add("helpList", helpList);
            sections.add(item);
        }
        JsonObject index = new JsonObject();
        index.add("data", sections);
        put(HELP_HOST, "/help-center/app/help-center-index-cn.json", index.toString());
        for (String name : new String[]{"app-notification", "app-background-run"}) {
            for (String language : new String[]{"cn", "en"}) {
                put(APPS_HOST, "/help-center/permission/" + name + "-android-" + language + ".json",
                        PERMISSION_HELP);
            }
        }
    }

    private void put(String host, String path, String text) {
        mFiles.put(host + path, text.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves a firmware file on the firmware host and returns its https URL. */
    synchronized String putFirmware(String name, byte[] file) {
        mFiles.put(DFU_HOST + "/firmware/" + name, file);
        return "https://" + DFU_HOST + "/firmware/" + name;
    }

    /** The file at host and path, or null. */
    synchronized byte[] get(String host, String path) {
        return mFiles.get(host + path);
    }

    /** The help-center index, for the menu list of the REST API. */
    String[][] helpSections() {
        return HELP;
    }

    String helpPageUrl(String fileName) {
        return HELP_PAGES + fileName;
    }
}
