/*
 * Displays one log file in a two-row list and lets the user share its contents. The file name and
 * screen title come from the launching Intent. Row 0 shows the name, and the row at index
 * mDataLength holds the text that ReadLogRecordsAsyncTask reads in the background and writes back
 * on the main thread. The read starts shortly after the list is built and again whenever row 0 is
 * tapped, and the send menu action shares the loaded text.
 */
package com.wellelio.nutapp.ui.settings;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.wellelio.nutapp.NutTrackerApplication;
import com.wellelio.nutapp.R;
import com.wellelio.nutapp.db.entity.PercentResult;
import com.wellelio.nutapp.service.DatabaseManager;
import com.wellelio.nutapp.ui.common.BaseActivity;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.CommonAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.MultiItemTypeAdapter;
import com.wellelio.nutapp.ui.common.adapter.recyclerview.base.ViewHolder;
import com.wellelio.nutapp.ui.fragment.dialog.LoadingDialogFragment;
import com.wellelio.nutapp.util.FileUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class LogActivity extends BaseActivity {
    private String mFileName;
    /**
     * Row data: index 0 is the file name, and index mDataLength (1 after initView) holds the
     * loaded log text once a read has finished.
     */
    private List<String> mDatas;
    /**
     * Counts the rows placed before the log content, which is also the index of the content row.
     */
    private int mDataLength;
    private CommonAdapter<String> mAdapter;
    private DatabaseManager databaseManager;

    public LogActivity() {
        this.mDatas = new ArrayList<String>();
        this.mDataLength = 0;
    }

    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_recyclerview);
        final Intent intent = this.checkNotNull(this.getIntent());
        this.setDefaultTitle(intent.getStringExtra("title"));
        this.mFileName = intent.getStringExtra("fileName");
        // Without a file name the screen keeps its title but builds no list, so nothing is read or
        // shareable.
        if (TextUtils.isEmpty(this.mFileName)) {
            return;
        }
        this.initView();
    }

    private void initView() {
        this.mDatas.add(this.mFileName);
        this.mDataLength = this.mDatas.size();
        (this.mAdapter = new CommonAdapter<String>(this, R.layout.item_log_info_list, this.mDatas) {
            protected void convert(final ViewHolder holder, final String item, final int position) {
                holder.setText(R.id.tv_log_type, item);
            }
        }).setOnItemClickListener(new MultiItemTypeAdapter.OnItemClickListener() {
            public void onItemClick(final View view, final RecyclerView.ViewHolder holder, final int position) {
                // Only the file-name row triggers a reload; tapping the content row does nothing.
                if (position == 0) {
                    new ReadLogRecordsAsyncTask(LogActivity.this).execute(LogActivity.this.mFileName);
                }
            }

            public boolean onItemLongClick(final View view, final RecyclerView.ViewHolder holder, final int position) {
                // Long presses are consumed with no action.
                return true;
            }
        });
        final RecyclerView recyclerView = this.findViewById(R.id.rv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(this.mAdapter);
        // mDataLength is 1 at this point, so the first read is scheduled 600 ms after the list is
        // set up.
        if (this.mDataLength == 1) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    new ReadLogRecordsAsyncTask(LogActivity.this).execute(LogActivity.this.mFileName);
                }
            }, 600L);
        }
    }

    public boolean onCreateOptionsMenu(final Menu menu) {
        this.getMenuInflater().inflate(R.menu.menu_send, menu);
        return true;
    }

    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.action_send) {
            this.sendLogToShare();
        }
        // The send item is handled here and then still passed to super along with every other
        // item.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Created lazily on first use; if construction throws, the error is only printed, null is
     * returned and creation is tried again on the next call.
     */
    private DatabaseManager getDatabaseManager() {
        if (this.databaseManager == null) {
            try {
                this.databaseManager = new DatabaseManager(NutTrackerApplication.getInstance());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return this.databaseManager;
    }

    private void sendLogToShare() {
        // Nothing is shared until a read has filled the content row.
        if (this.mDatas != null && this.mDatas.size() > this.mDataLength && this.mDatas.get(this.mDataLength) != null) {
            final String record = this.mDatas.get(this.mDataLength);
            // The shared text is capped at 102400 characters, so a 150000-character log sends only
            // its first 102400.
            final int LOG_MAX_SIZE = 102400;
            String content;
            if (record.length() > LOG_MAX_SIZE) {
                content = record.substring(0, LOG_MAX_SIZE);
            } else {
                content = record;
            }
            final Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", content);
            // The chooser offers every app that accepts a plain-text SEND intent.
            this.startActivity(Intent.createChooser(intent, "Send " + mFileName));
        }
    }

    private class ReadLogRecordsAsyncTask extends AsyncTask<String, Void, String> {
        /**
         * Held weakly so the background read does not keep the activity alive.
         */
        private WeakReference<Activity> mReference;

        public ReadLogRecordsAsyncTask(final Activity context) {
            this.mReference = new WeakReference<Activity>(context);
        }

        protected void onPreExecute() {
            super.onPreExecute();
            LoadingDialogFragment.show(LogActivity.this);
        }

        protected String doInBackground(final String... params) {
            // Runs off the main thread; params[0] is the file name passed to execute.
            return FileUtils.getRecord(this.mReference.get(), params[0]);
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // For "app_status_record", the Wi-Fi and GPS percent results from the database are
            // appended after the file text, one per line.
            if (LogActivity.this.mFileName.equals("app_status_record")) {
                Iterator<PercentResult> it = LogActivity.this.getDatabaseManager().getSmartRegionWiFiDao().retrievePercent().iterator();
                while (it.hasNext()) {
                    result += String.format("\n%s", it.next().toString());
                }
                it = LogActivity.this.getDatabaseManager().getSmartRegionGPSDao().retrievePercent().iterator();
                while (it.hasNext()) {
                    result += String.format("\n%s", it.next().toString());
                }
            }
            final List<String> rows = LogActivity.this.mDatas;
            if (rows != null) {
                // Replacing the existing content row rather than appending keeps the list at two
                // rows across repeated reads.
                if (rows.size() > LogActivity.this.mDataLength) {
                    LogActivity.this.mDatas.set(LogActivity.this.mDataLength, result);
                } else {
                    LogActivity.this.mDatas.add(result);
                }
                LogActivity.this.mAdapter.notifyDataSetChanged();
            }
            // The dialog shown in onPreExecute is hidden here after the list has been refreshed.
            LoadingDialogFragment.hide(LogActivity.this);
        }
    }
}
