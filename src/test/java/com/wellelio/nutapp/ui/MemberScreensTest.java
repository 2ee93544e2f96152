/*
 * Runs the group flow end to end against the test server with two new accounts. The join code is
 * read back by decoding the QR image that UserQRCodeActivity shows. The friend's join request goes
 * straight through the group API while the current user is briefly switched. The test then syncs
 * members into the database and removes the friend through MemberLocationActivity's delete button
 * and confirmation dialog, checking the member table after each step.
 */
package com.wellelio.nutapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.wellelio.nutapp.Config;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.ServerTestBase;
import com.wellelio.nutapp.db.dao.MemberDao;
import com.wellelio.nutapp.db.entity.Member;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.ui.account.UserQRCodeActivity;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The user's group: its join code, a friend who joined listed with the user, and the friend
 * removed again from the member's screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MemberScreensTest extends ServerTestBase {
    /**
     * The application singleton serves both as the context for intents and as the access point to
     * the database.
     */
    private final NutTrackerApplication mApp = NutTrackerApplication.getInstance();

    /**
     * Copies every pixel row by row, with the bitmap width as the stride, and passes them through
     * a binarizer to ZXing's QR reader. The drawable must be a BitmapDrawable, and decoding throws
     * when no code is found.
     */
    private static String decode(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /**
     * The member is passed in the "member" extra, and setup runs the activity through create,
     * start and resume.
     */
    private MemberLocationActivity openMember(Member member) {
        return Robolectric.buildActivity(MemberLocationActivity.class,
                new Intent(mApp, MemberLocationActivity.class).putExtra("member", member)).setup().get();
    }

    @Test
    public void joinCodeOfTheGroupThenAFriendJoinsAndIsRemoved() throws Exception {
        // Two accounts are made; the lines below switch the current one between them with setUser.
        User friend = loginNewUser();
        User me = loginNewUser();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the service that the main screen starts
        runNutTrackerService();
        // This flavor has no member feature: the menu hides the join code, as the member list.
        assertFalse(shadowOf(main).getOptionsMenu().findItem(R.id.action_main_user_qrcode).isVisible());

        // With no group yet the service makes one, and its code becomes the join link.
        UserQRCodeActivity qrCode = Robolectric.buildActivity(UserQRCodeActivity.class).setup().get();
        ImageView image = qrCode.findViewById(R.id.iv_qr_code);
        // The group is created asynchronously before the image is set, so the test waits for the
        // drawable.
        waitFor(() -> image.getDrawable() != null);
        // Only the prefix is compared, because the code value follows it.
        assertTrue(decode(image).startsWith(Config.H5_HOSTS + "joinGroup?uuid=" + me.uuid + "&code="));

        // the friend opens the link on their phone
        String group = mApp.getDatabase().groupDao().loadGroups().get(0).groupCode;
        // The join request must be made as the friend, and the current user is then set back to me
        // so that the member sync covers my group.
        MyUserManager.getInstance().setUser(friend);
        AppRetrofit.getGroupMemberApi().joinGroup(group).execute();
        MyUserManager.getInstance().setUser(me);
        qrCode.sendSyncMemberMsg();
        MemberDao members = mApp.getDatabase().memberDao();
        // Polls until the sync has stored both members.
        waitFor(() -> members.loadMembers().size() == 2);

        // my own entry cannot be removed, the friend's can
        List<Member> list = members.loadMembers();
        // The row order is not relied on: whichever entry isMyself marks is mine, and 1 - mine is
        // the friend's.
        int mine = list.get(0).isMyself() ? 0 : 1;
        assertEquals(View.GONE, openMember(list.get(mine)).findViewById(R.id.btn_member_delete).getVisibility());
        MemberLocationActivity theirs = openMember(list.get(1 - mine));
        theirs.findViewById(R.id.btn_member_delete).performClick();
        // Idling runs the posted dialog transaction, so the dialog fragment can be found by its
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        theirs.getSupportFragmentManager().findFragmentByTag(BaseDialogFragment.TAG).getView()
                .findViewById(R.id.btn_positive).performClick();
        // Confirming closes the member screen first; the member table then shrinks to the single
        // entry for me.
        waitFor(theirs::isFinishing);
        waitFor(() -> members.loadMembers().size() == 1);
        assertEquals(me.uuid, members.loadMembers().get(0).userCode);
    }
}
