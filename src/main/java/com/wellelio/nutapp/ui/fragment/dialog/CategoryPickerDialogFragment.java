/*
 * Dialog for choosing one device category from a list, built on BaseDialogFragment with a
 * RecyclerView content layout. newInstance sets the title and the confirm and cancel buttons, and
 * stores the currently selected category name in the arguments. onCreate fills the list from
 * TargetUtils.devicePickerCategory. customContentView, which runs during view creation, reads the
 * stored name and binds the adapter. Tapping a row only moves the check mark. The confirm listener
 * receives this dialog and can read the choice through getCategoryName.
 */
package com.wellelio.nutapp.ui.fragment.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckedTextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.R;
import com.wellelio.nutapp.entity.DeviceCategory;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.common.widget.CircleImageView;
import com.wellelio.nutapp.util.TargetUtils;

import java.util.ArrayList;
import java.util.List;

public class CategoryPickerDialogFragment extends BaseDialogFragment {
    public static final String TAG = "picker_catalog";

    /**
     * Filled in onCreate; the adapter is built on this same list object.
     */
    private List<DeviceCategory> mDatas = new ArrayList<>();
    private CommonAdapter<DeviceCategory> mCategoryAdapter;
    /**
     * Name of the selected category, compared with equals against each item's getCategoryName;
     * null until customContentView runs.
     */
    private String mCategoryName;

    public static CategoryPickerDialogFragment newInstance(Context context,
                                                           String category, MyDialogInterface.OnDialogButtonClickListener onConfirmListener) {
        CategoryPickerDialogFragment fragment = new CategoryPickerDialogFragment();
        Builder builder = new Builder(context);
        builder.setTitle(R.string.bind_device_choose_category)
                .setContentView(R.layout.dialog_content_picker_catagory)
                .setPositiveButton(R.string.dbtn_confirm, onConfirmListener)
                .setNegativeButton(R.string.dbtn_cancel, null);
        fragment.setBuilder(builder);
        Bundle bundle = new Bundle();
        // Initial selection; null leaves every row unchecked.
        bundle.putString("category", category);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so mDatas is filled before customContentView builds the
        // adapter over it.
        initData();
    }

    @Override
    protected void customContentView(View contentView) {
        Bundle arguments = getArguments();
        // Re-read on each view creation, so the selection starts from the argument value whenever
        // the view is rebuilt.
        mCategoryName = arguments.getString("category");
        RecyclerView rvList = contentView.findViewById(R.id.rv_list);
        FragmentActivity fragmentActivity = getActivity();
        // When detached, the list is left without an adapter.
        if (fragmentActivity == null) {
            return;
        }
        mCategoryAdapter = new CommonAdapter<DeviceCategory>(
                fragmentActivity, R.layout.item_list_category, mDatas) {
            @Override
            protected void convert(ViewHolder holder, final DeviceCategory item, int position) {
                CircleImageView civAvatar = holder.getView(R.id.civ_avatar);
                civAvatar.setImageResource(getCategoryAvatar(item));
                CheckedTextView ctvName = holder.getView(R.id.tv_category_name);
                ctvName.setText(getCategoryName(item));
                // A row is checked only when its name equals mCategoryName.
                ctvName.setChecked(item.getCategoryName().equals(mCategoryName));
            }
        };
        mCategoryAdapter.setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Ignores any position outside the list, such as -1.
                if (mDatas != null && position >= 0 && position < mDatas.size()) {
                    DeviceCategory item = mDatas.get(position);
                    //检查有无改变
                    if (item.getCategoryName().equals(mCategoryName)) {
                        return;
                    }
                    mCategoryName = item.getCategoryName();
                    // Rebinds every row so both the old and the new check mark update.
                    mCategoryAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public boolean onItemLongClick(View view, RecyclerView.ViewHolder holder, int position) {
                // Returning false leaves long presses unconsumed.
                return false;
            }
        });
        rvList.setLayoutManager(new LinearLayoutManager(fragmentActivity));
        rvList.setAdapter(mCategoryAdapter);
    }

    /**
     * Appends rather than replaces, so each call adds the full category set again; onCreate calls
     * it once.
     */
    private void initData() {
        if (mDatas == null) {
            mDatas = new ArrayList<>();
        }
        mDatas.addAll(TargetUtils.devicePickerCategory());
    }

    /**
     * Categories without a case fall back to the default avatar.
     */
    private int getCategoryAvatar(DeviceCategory category) {
        int avatarRes = R.drawable.img_default_avatar;
        switch (category) {
            case KEY:
                avatarRes = R.drawable.img_default_avatar_key;
                break;
            case WALLET:
                avatarRes = R.drawable.img_default_avatar_wallet;
                break;
            case LAPTOP:
                avatarRes = R.drawable.img_default_avatar_computer;
                break;
            case SUITCASE:
                avatarRes = R.drawable.img_default_avatar_suitcase;
                break;
            case SATCHEL:
                avatarRes = R.drawable.img_default_avatar_satchel;
                break;
            case PET:
                avatarRes = R.drawable.img_default_avatar_pet;
                break;
            case UMBRELLA:
                avatarRes = R.drawable.img_default_avatar_umbrella;
                break;
            case CAMERA:
                avatarRes = R.drawable.img_default_avatar_camera;
                break;
            case REMOTE:
                avatarRes = R.drawable.img_default_avatar_remote_control;
                break;
            case TOY:
                avatarRes = R.drawable.img_default_avatar_toy;
                break;
            case PASSPORT:
                avatarRes = R.drawable.img_default_avatar_passport;
                break;
            default:
                break;
        }
        return avatarRes;
    }

    /**
     * Returns a string resource id for display, unlike the no-argument getCategoryName, which
     * returns the stored name. Categories without a case show the "others" string.
     */
    private int getCategoryName(DeviceCategory category) {
        int nameRes = R.string.global_text_others;
        switch (category) {
            case KEY:
                nameRes = R.string.bind_btn_select_name_key;
                break;
            case WALLET:
                nameRes = R.string.bind_btn_select_name_wallet;
                break;
            case LAPTOP:
                nameRes = R.string.bind_btn_select_name_laptops;
                break;
            case SUITCASE:
                nameRes = R.string.bind_btn_select_name_suitcase;
                break;
            case SATCHEL:
                nameRes = R.string.bind_btn_select_name_satchel;
                break;
            case PET:
                nameRes = R.string.bind_btn_select_name_pet;
                break;
            case UMBRELLA:
                nameRes = R.string.bind_btn_select_name_umbrella;
                break;
            case CAMERA:
                nameRes = R.string.bind_btn_select_name_camera;
                break;
            case REMOTE:
                nameRes = R.string.bind_btn_select_name_remote_control;
                break;
            case TOY:
                nameRes = R.string.bind_btn_select_name_toy;
                break;
            case PASSPORT:
                nameRes = R.string.bind_btn_select_name_passport;
                break;
            default:
                break;
        }
        return nameRes;
    }

    /**
     * Current selection, including taps not yet confirmed; null before the content view is set up.
     */
    public String getCategoryName() {
        return mCategoryName;
    }
}
