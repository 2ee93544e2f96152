/*
 * Lists the user's Nut devices with one checkbox each, and the checkbox shows and edits one
 * setting chosen by the shortcut type in the launching Intent. onCreate reads the title, shortcut
 * type and header text from the Intent, then builds the list around mNutList, then subscribes to
 * the view model. The observer refills mNutList and refreshes the wrapper. Toggling a checkbox
 * writes the matching field on that Nut, stores it with updateNutToDB and then calls
 * sendSyncNutMsg. initView must run before subscribeUi because the observer uses mEmptyWrapper and
 * the header view.
 */
package com.wellelio.nutapp.ui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.Nut;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.wrapper.EmptyWrapper;
import com.wellelio.nutapp.ui.common.widget.SimpleDividerItemDecoration;
import com.wellelio.nutapp.viewmodel.NutListViewModel;

import java.util.ArrayList;
import java.util.List;

public class ShortcutSettingActivity extends BaseActivity {

    /**
     * 寻找手机  0：关闭 1：开启
     */
    public static final int SHORTCUT_TYPE_FIND_PHONE = 10;

    /**
     * 告警模式    0:一直响 1：开门提醒
     */
    public static final int SHORTCUT_TYPE_ALERT_MODE = 11;

    /**
     * 断开提醒  0：关闭 1：开启
     */
    public static final int SHORTCUT_TYPE_PHONE_ALERT = 12;

    /**
     * 防丢器告警（双向防丢）0：关闭 1：开启
     */
    public static final int SHORTCUT_TYPE_DEVICE_ALERT = 13;

    /**
     * Read from the "shortcut_type" extra with a default of 0, which matches no constant; then
     * rows show unchecked and enabled, and a toggle changes no field but still stores and syncs
     * the Nut.
     */
    private int mShortcutType;

    private TextView mHeaderDescTextView;
    private String mHeaderText;

    /**
     * Handed to the adapter at construction and never reassigned; the observer only clears and
     * refills it in place.
     */
    private List<Nut> mNutList = new ArrayList<>();

    private RecyclerView mRecyclerView;

    private EmptyWrapper<Nut> mEmptyWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut_setting);

        Intent intent = checkNotNull(getIntent());
        String mTitle = intent.getStringExtra("title");
        mShortcutType = intent.getIntExtra("shortcut_type", 0);
        mHeaderText = intent.getStringExtra("header_desc");

        setDefaultTitle(mTitle);

        initView();
        subscribeUi(getNutListVM());
    }


    private void initView() {
        mHeaderDescTextView = findViewById(R.id.tv_shortcut_setting_header_desc);
        mRecyclerView = findViewById(R.id.rv_list);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));

        CommonAdapter<Nut> adapter = new CommonAdapter<Nut>(this, R.layout.item_list_shortcut_setting, mNutList) {
            @Override
            protected void convert(ViewHolder holder, final Nut nut, int position) {
                holder.setText(R.id.tv_device_name, nut.name);

                boolean enable = true;
                boolean isChecked = false;
                // For device alert, phone alert and alert mode, the checkbox is enabled only when
                // isMine is true; find phone leaves every row enabled.
                switch (mShortcutType) {
                    case SHORTCUT_TYPE_DEVICE_ALERT: // 防丢器告警
                        isChecked = nut.isDeviceAlertOpen();
                        enable = nut.isMine; // 共享用户不可设置双向防丢
                        break;
                    case SHORTCUT_TYPE_PHONE_ALERT:
                        isChecked = nut.isPhoneAlertOpen();
                        enable = nut.isMine; // 共享用户不可设置断开提醒
                        break;
                    case SHORTCUT_TYPE_ALERT_MODE:
                        isChecked = nut.isAlertMode();
                        enable = nut.isMine;// 告警模式共享用户不可设置
                        break;
                    case SHORTCUT_TYPE_FIND_PHONE:
                        isChecked = nut.isFindPhoneAlertOpen();
                        break;
                    default:
                        isChecked = false;
                        break;
                }

                CheckBox cb = holder.getView(R.id.cb_device_setting);
                // The listener is cleared before the checked state is set because a reused row's
                // checkbox still holds the listener bound to its previous Nut, so setting the
                // state could fire it and write that Nut's setting.
                cb.setOnCheckedChangeListener(null);
                holder.setChecked(R.id.cb_device_setting, isChecked);
                cb.setEnabled(enable);
                holder.setOnCheckedChangeListener(R.id.cb_device_setting, new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        switch (mShortcutType) {
                            case SHORTCUT_TYPE_DEVICE_ALERT:
                                // 防丢器告警（双向防丢）(0:关闭,1:开启)
                                nut.twoWayAntiLost = (isChecked ? 1 : 0);
                                break;
                            case SHORTCUT_TYPE_PHONE_ALERT:
                                // 断开提醒 (0:关闭,1:开启)
                                nut.disconnectRemind = isChecked ? 1 : 0;
                                break;
                            case SHORTCUT_TYPE_ALERT_MODE:
                                // CheckBox 勾选时对应0:一直响 1:开门提醒
                                nut.mode = isChecked ? Nut.MODE_TRACKER : Nut.MODE_FIND;
                                break;
                            case SHORTCUT_TYPE_FIND_PHONE:
                                // 寻找手机
                                nut.findPhone = isChecked ? 1 : 0;
                                break;
                            default:
                                break;
                        }

                        // The Nut held in mNutList is changed directly, so the row and the stored
                        // record agree before the sync message is sent.
                        updateNutToDB(nut);
                        // 同步设备设置
                        sendSyncNutMsg();
                    }

                });
            }
        };

        // The wrapper shows the empty layout in place of rows while mNutList is empty; it is set
        // on the RecyclerView only if inflation returns a view.
        mEmptyWrapper = new EmptyWrapper<>(adapter);
        // With no parent to inflate into, the layout gets no parent layout params, so full-size
        // params are set explicitly on the next line.
        View emptyView = getLayoutInflater().inflate(R.layout.view_shortcut_empty, null);
        if (emptyView != null) {
            emptyView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mEmptyWrapper.setEmptyView(emptyView);
            mRecyclerView.setAdapter(mEmptyWrapper);
        }
    }


    private void subscribeUi(NutListViewModel viewModel) {
        // If getNutListVM returns null, no observer is registered and the list stays empty.
        if (viewModel != null) {
            // Update the list when the data changes
            viewModel.getNuts().observe(this, new Observer<List<Nut>>() {
                @Override
                public void onChanged(List<Nut> nuts) {
                    mNutList.clear();
                    // The header is hidden first and shown only for a non-empty result, so a null
                    // or empty list leaves only the empty view visible.
                    mHeaderDescTextView.setVisibility(View.GONE);
                    if (nuts != null && nuts.size() > 0) {
                        mHeaderDescTextView.setText(mHeaderText);
                        mHeaderDescTextView.setVisibility(View.VISIBLE);
                        mNutList.addAll(nuts);
                    }
                    // The wrapper is notified rather than the inner adapter so that it can switch
                    // between the empty view and the rows.
                    mEmptyWrapper.notifyDataSetChanged();
                }
            });
        }
    }

}
