/*
 * Keeps the tracker from the intent in mNut and gives mNut.sharedUsers to the adapter as its
 * backing list, so a share added to or removed from mNut shows up once notifyDataSetChanged runs.
 * Invites and removals go to the account API behind a loading dialog. Each success ends in
 * onSharedUsersChanged, which refreshes the rows, stores the tracker and sets it as the activity
 * result. Each failure only hides the dialog and shows the server's error code and message.
 */
package com.wellelio.nutapp.ui.device;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.GsonHelper;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.db.entity.ShareUserInfo;
import com.wellelio.nutapp.entity.MyUserManager;
import com.wellelio.nutapp.entity.User;
import com.wellelio.nutapp.rxApi.AppRetrofit;
import com.wellelio.nutapp.rxApi.HandleErrorHelper;
import com.wellelio.nutapp.rxApi.ResultCallback;
import com.wellelio.nutapp.rxApi.model.ApiError;
import com.wellelio.nutapp.rxApi.model.DeleteSharedRequestBody;
import com.wellelio.nutapp.rxApi.model.InviteShareRequestBody;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;
import com.wellelio.nutapp.ui.fragment.dialog.BaseDialogFragment;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.util.CalendarUtils;
import com.wellelio.nutapp.util.GeneralUtil;
import com.wellelio.nutapp.util.PatternUtils;

import java.util.ArrayList;

/**
 * The people a tracker (extra "nut") is shared with: an email address or phone number invites one,
 * a tap on one removes the share, and the link opens the share link screen. After each change the
 * tracker is stored and goes back to the caller as "nut" with its shares.
 */
public class ShareManageActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The only copy of the tracker that this screen edits; its sharedUsers list is also the
     * adapter's data.
     */
    private Nut mNut;
    private CommonAdapter<ShareUserInfo> mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_manage);
        setDefaultTitle(R.string.settings_share_manage);

        mNut = checkNotNull(getIntent().getParcelableExtra("nut"));
        // A tracker with no shares can arrive with a null list. An empty one is set here because
        // initView hands this list to the adapter and the tap handler calls size() on it.
        if (mNut.sharedUsers == null) {
            mNut.sharedUsers = new ArrayList<>();
        }
        initView();
    }

    private void initView() {
        RecyclerView recyclerView = findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        mAdapter = new CommonAdapter<ShareUserInfo>(this, R.layout.item_list_cell, mNut.sharedUsers) {
            @Override
            protected void convert(ViewHolder holder, ShareUserInfo user, int position) {
                holder.setText(R.id.tv_title, user.name);
                holder.setText(R.id.tv_detail, getString(R.string.dbtn_delete));
            }
        };
        mAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Taps whose position falls outside the current list, such as a negative one, are
                // ignored rather than read past the list's end.
                if (position >= 0 && position < mNut.sharedUsers.size()) {
                    confirmDeleteShared(mNut.sharedUsers.get(position));
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                return false;
            }
        });
        recyclerView.setAdapter(mAdapter);

        findViewById(R.id.btn_share_invite).setOnClickListener(this);
        findViewById(R.id.tv_look_for_share).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_share_invite:
                EditText etAccount = findViewById(R.id.et_share_account);
                // Surrounding spaces are trimmed, and an empty entry sends nothing.
                String account = etAccount.getText().toString().trim();
                if (!TextUtils.isEmpty(account)) {
                    inviteShare(account);
                }
                break;
            case R.id.tv_look_for_share:
                Intent intent = new Intent(this, LookForShareActivity.class);
                // The tracker is passed as it stands, including any shares added on this screen.
                intent.putExtra("nut", mNut);
                showActivity(intent);
                break;
        }
    }

    /**
     * The invitation is signed as the share link is: SHA-1 of user uuid, tracker uuid and time.
     * A phone number is taken in the phone's own country.
     */
    private void inviteShare(String account) {
        User user = MyUserManager.getInstance().getUser();
        // One timestamp string goes both into the hash and into the body, so the two always agree.
        String timestamp = String.valueOf(CalendarUtils.getTimestamp());
        // The three strings are joined with no separator before hashing, and the digest is sent as
        // hex text.
        String hmac = GeneralUtil.bytesToHex(GeneralUtil.sha1(user.uuid + mNut.uuid + timestamp));
        // Anything PatternUtils.isMail rejects is sent as a mobile number, with no further check
        // on its form.
        InviteShareRequestBody body = PatternUtils.isMail(account)
                ? InviteShareRequestBody.createWithEmail(mNut.uuid, timestamp, hmac, account)
                : InviteShareRequestBody.createWithMobile(mNut.uuid, timestamp, hmac,
                        GeneralUtil.getCurCountryCode(this), account);

        LoadingDialogFragment.show(this);
        AppRetrofit.getAccountApi().inviteShare(body).enqueue(new ResultCallback() {
            @Override
            public void onResult(String response) {
                LoadingDialogFragment.hide(ShareManageActivity.this);
                // The new share's details come from the response's data field as JSON text and are
                // added to the tracker.
                String data = AppRetrofit.parseResponseToJson(response).optString("data");
                mNut.addSharedUser(GsonHelper.getClassFromJsonString(data, ShareUserInfo.class));
                ((EditText) findViewById(R.id.et_share_account)).setText("");
                onSharedUsersChanged();
            }

            @Override
            public void onError(ApiError error) {
                LoadingDialogFragment.hide(ShareManageActivity.this);
                HandleErrorHelper.showApiErrorMsg(ShareManageActivity.this, error.errorCode, error.errorMsg);
            }
        });
    }

    private void confirmDeleteShared(final ShareUserInfo user) {
        new BaseDialogFragment.Builder(this)
                .setMessage(getString(R.string.share_manage_delete, user.name))
                .setPositiveButton(R.string.dbtn_delete, new BaseDialogFragment.MyDialogInterface.OnDialogButtonClickListener() {
                    @Override
                    public void onClick(DialogFragment dialog, int which) {
                        // Nothing is removed until the user confirms; the cancel button has no
                        // listener.
                        deleteShared(user);
                    }
                })
                .setNegativeButton(R.string.dbtn_cancel, null)
                .create().show(this);
    }

    private void deleteShared(final ShareUserInfo user) {
        LoadingDialogFragment.show(this);
        AppRetrofit.getAccountApi().deleteShared(new DeleteSharedRequestBody(mNut.uuid, user.uuid))
                .enqueue(new ResultCallback() {
                    @Override
                    public void onResult(String response) {
                        LoadingDialogFragment.hide(ShareManageActivity.this);
                        // The share is dropped from the tracker, matched by the user's uuid, only
                        // after the server accepts the removal, so a failure leaves the list
                        // unchanged.
                        mNut.delSharedUser(user.uuid);
                        onSharedUsersChanged();
                    }

                    @Override
                    public void onError(ApiError error) {
                        LoadingDialogFragment.hide(ShareManageActivity.this);
                        HandleErrorHelper.showApiErrorMsg(ShareManageActivity.this, error.errorCode, error.errorMsg);
                    }
                });
    }

    /**
     * Called after each successful change. The result is set again each time, so the caller gets
     * the tracker with every change made during this visit, even when there are several.
     */
    private void onSharedUsersChanged() {
        mAdapter.notifyDataSetChanged();
        updateNutToDB(mNut);
        Intent intent = new Intent();
        intent.putExtra("nut", mNut);
        setResult(RESULT_OK, intent);
    }
}
