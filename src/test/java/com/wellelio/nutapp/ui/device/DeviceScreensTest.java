/*
 * Drives the device screens through Robolectric against the server reached through ServerTestBase,
 * with trackers added to Radio or nuts inserted through NutDao. Each test logs in fresh users,
 * starts or reaches a screen, taps its views and follows the intents that screen fires. start
 * checks that an intent names the expected screen before building it. A screen's result is handed
 * back to its caller with receiveResult, because a screen built this way does not deliver it by
 * itself. Checks look at toasts, the rows stored in NutDao, the server's ret codes from
 * bindOnServer and, for the look-for link, the text decoded from the QR code image.
 */
package com.wellelio.nutapp.ui.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.ServerTestBase;
import com.wellelio.nutapp.ble.BleUtil;
import com.wellelio.nutapp.db.dao.NutDao;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.entity.DeviceCategory;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.ui.MainActivity;
import com.wellelio.nutapp.ui.findthing.ScanFindActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import standin.ble.Radio;
import standin.ble.Tracker;

/**
 * The device screens as the app reaches them, with stand-in trackers and the stand-in server:
 * scan and bind, category and alert sound, share management and the "look for"
 * share link.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceScreensTest extends ServerTestBase {
    /**
     * Two MAC addresses that differ only in the last byte; each scanned tracker's stored nut is
     * found through BleUtil.addressToDeviceId of its address.
     */
    private static final String KEYS = "C0:11:22:33:44:55";
    private static final String BAG = "C0:11:22:33:44:66";

    private final Application mApp = RuntimeEnvironment.getApplication();

    private NutDao nutDao() {
        return db().getNutDao();
    }

    /**
     * Taps the child at that index of the laid-out list, so the position counts rows from the
     * first one on screen.
     */
    private static void click(RecyclerView list, int position) {
        layout(list).getChildAt(position).performClick();
    }

    /**
     * Checking the component first makes a wrong navigation fail here instead of building the
     * expected screen from an unrelated intent.
     */
    private static <T extends Activity> T start(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void scanListsTwoTrackersAndBindsOneUnlessTheServerRefuses() throws Exception {
        // The first user binds the bag on the server before a second user logs in, so the bag
        // belongs to someone else when the scan screen tries to bind it.
        User other = loginNewUser();
        assertEquals(0, bindOnServer("create", newNut(BAG, null, 0)).optInt("ret"));
        loginNewUser();
        Radio.get().add(new Tracker(KEYS, 1));
        Radio.get().add(new Tracker(BAG, 1));

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView homeList = main.get().findViewById(R.id.rv_list);
        // The home list is measured and laid out at 1080 by 1920 so its first child exists and its
        // add button can be found and tapped.
        homeList.measure(0, 0);
        homeList.layout(0, 0, 1080, 1920);
        homeList.getChildAt(0).findViewById(R.id.btn_add_find).performClick();
        // Idling the main looper runs the work the tap posted, so the started scan screen's intent
        // is recorded before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Activity scan = start(ScanFindActivity.class,
                shadowOf(main.get()).getNextStartedActivity());
        RecyclerView list = scan.findViewById(R.id.rv_list);
        // Both trackers put in Radio above must show before any row is tapped.
        waitFor(() -> list.getAdapter().getItemCount() == 2);

        // the bag is someone else's: the server's refusal shows, nothing is stored
        click(list, 1);
        waitFor(() -> scan.getString(R.string.bind_connect_oauth_error).equals(toast()));
        assertNull(nutDao().queryByDeviceId(BleUtil.addressToDeviceId(BAG)));

        click(list, 0);
        waitFor(scan::isFinishing);
        assertEquals(scan.getString(R.string.toast_bind_success), toast());
        waitFor(() -> homeList.getAdapter().getItemCount() == 1);
        // The keys tracker was bound through the scan screen, so its stored nut is in find mode.
        Nut keys = nutDao().queryByDeviceId(BleUtil.addressToDeviceId(KEYS));
        assertEquals(Nut.MODE_FIND, keys.mode);
        // The binding user gets ret 0 on an update; with the first user set as current, the same
        // update gets 303 instead.
        assertEquals(0, bindOnServer("update", keys).optInt("ret"));
        MyUserManager.getInstance().setUser(other);
        assertEquals(303, bindOnServer("update", keys).optInt("ret"));
    }

    @Test
    public void categoryAndSoundChangeTheTracker() throws Exception {
        // The nut is stored with id 1, the key category and ringtone 1, so the screens below edit
        // a row that already exists.
        Nut nut = newNut(KEYS, null, 0);
        nut.id = 1;
        nut.category = DeviceCategory.KEY.getCategoryName();
        nut.disconnectRingtone = 1;
        nutDao().insertNut(nut);

        Intent about = new Intent(mApp, AboutNutActivity.class).putExtra("nut", nut);
        ActivityController<AboutNutActivity> aboutNut = Robolectric.buildActivity(AboutNutActivity.class, about).setup();
        aboutNut.get().findViewById(R.id.fl_about_device_category).performClick();
        // The request intent is kept and later passed to receiveResult, which Robolectric matches
        // to this pending request.
        Intent request = shadowOf(aboutNut.get()).getNextStartedActivityForResult().intent;
        Activity category = start(SettingCategoryActivity.class, request);
        // The second category row is chosen; the wait below expects it to store the wallet
        // category.
        click(category.findViewById(R.id.rv_list), 1);
        category.findViewById(R.id.btn_positive).performClick();
        assertTrue(category.isFinishing());
        shadowOf(aboutNut.get()).receiveResult(request, Activity.RESULT_OK, shadowOf(category).getResultIntent());
        // Polls the database until the saved category reaches the stored nut.
        waitFor(() -> DeviceCategory.WALLET.getCategoryName().equals(nutDao().queryByDeviceId(nut.bleDeviceId).category));

        Intent mode = new Intent(mApp, AlertModeSettingActivity.class).putExtra("nut", nut);
        AlertModeSettingActivity alertMode = Robolectric.buildActivity(AlertModeSettingActivity.class, mode).setup().get();
        alertMode.findViewById(R.id.fl_phone_alert_sound).performClick();
        request = shadowOf(alertMode).getNextStartedActivityForResult().intent;
        Activity sound = start(SettingAlertSoundActivity.class, request);
        // Unlike the category screen, tapping a sound row finishes the screen at once, with no
        // confirm button.
        click(sound.findViewById(R.id.rv_list), 0);
        assertTrue(sound.isFinishing());
        shadowOf(alertMode).receiveResult(request, Activity.RESULT_OK, shadowOf(sound).getResultIntent());
        // Leaving the alert mode screen puts the edited nut in its result intent, which carries
        // the sound chosen from the first row.
        alertMode.onBackPressed();
        Nut changed = shadowOf(alertMode).getResultIntent().getParcelableExtra("nut");
        assertEquals(0, changed.disconnectRingtone);
    }

    @Test
    public void sharingListsTheUserAndRemovingTakesThemOff() throws Exception {
        User friend = loginNewUser();
        User me = loginNewUser();
        Nut nut = newNut("C0:11:22:33:44:77", null, 0);
        // The server's uuid for the new binding is what the share screens send with their
        // requests.
        nut.uuid = bindOnServer("create", nut).optJSONObject("data").optString("uuid");

        ShareManageActivity share = Robolectric.buildActivity(ShareManageActivity.class,
                new Intent(mApp, ShareManageActivity.class).putExtra("nut", nut)).setup().get();
        RecyclerView list = share.findViewById(R.id.rv_list);
        // not with one's own account (server code 317)
        ((EditText) share.findViewById(R.id.et_share_account)).setText(me.email.email);
        share.findViewById(R.id.btn_share_invite).performClick();
        waitFor(() -> share.getString(R.string.share_manage_hint2).equals(toast()));
        assertEquals(0, list.getAdapter().getItemCount());
        ((EditText) share.findViewById(R.id.et_share_account)).setText(friend.email.email);
        share.findViewById(R.id.btn_share_invite).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 1);
        // After an invite, the screen's result intent carries the nut with the friend in
        // sharedUsers.
        Nut shared = shadowOf(share).getResultIntent().getParcelableExtra("nut");
        assertEquals(friend.uuid, shared.sharedUsers.get(0).uuid);

        click(list, 0);
        // Idling lets the confirm dialog's fragment transaction commit, so findFragmentByTag finds
        // "baseDialog".
        shadowOf(Looper.getMainLooper()).idle();
        share.getSupportFragmentManager().findFragmentByTag("baseDialog").getView()
                .findViewById(R.id.btn_positive).performClick();
        waitFor(() -> list.getAdapter().getItemCount() == 0);
        shared = shadowOf(share).getResultIntent().getParcelableExtra("nut");
        assertEquals(0, shared.sharedUsers.size());
    }

    @Test
    public void lookForShareShowsTheSignedLinkAsQrCode() throws Exception {
        User me = loginNewUser();
        Nut nut = newNut("C0:11:22:33:44:78", null, 0);
        nut.uuid = bindOnServer("create", nut).optJSONObject("data").optString("uuid");
        ShareManageActivity share = Robolectric.buildActivity(ShareManageActivity.class,
                new Intent(mApp, ShareManageActivity.class).putExtra("nut", nut)).setup().get();
        share.findViewById(R.id.tv_look_for_share).performClick();
        LookForShareActivity lookFor = next(share, LookForShareActivity.class);

        ImageView image = lookFor.findViewById(R.id.iv_qr_code);
        waitFor(() -> image.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // getPixels writes ARGB ints row after row with a stride equal to the width, which is the
        // layout RGBLuminanceSource reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        Uri link = Uri.parse(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText());
        // Only the prefix is fixed; the timestamp, hmac and app parameters follow the "&" in an
        // order the test does not check.
        assertTrue(link.toString().startsWith(Config.H5_HOSTS + "articleShare?articleUUID=" + nut.uuid + "&"));
        StringBuilder hmac = new StringBuilder();
        // Takes SHA-1 of the user uuid, the nut uuid and the link's own timestamp joined as UTF-8,
        // and writes two lowercase hex digits per byte (a byte of 10 becomes "0a"), giving a
        // 40-character string to compare with the hmac parameter.
        for (byte b : MessageDigest.getInstance("SHA-1").digest((me.uuid + nut.uuid
                + link.getQueryParameter("timestamp")).getBytes(StandardCharsets.UTF_8))) {
            hmac.append(String.format("%02x", b));
        }
        assertEquals(hmac.toString(), link.getQueryParameter("hmac"));
        assertEquals("nut", link.getQueryParameter("app"));
    }
}
