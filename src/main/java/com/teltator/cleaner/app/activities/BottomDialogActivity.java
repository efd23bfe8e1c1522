/*
 * Shows the running apps in a bottom sheet over an activity that sets no layout of its own. It
 * snapshots the running apps once, sums their memory for the boost button label, and lists them in
 * a horizontal RecyclerView. The boost button opens FastBoostActivity with the BottomSheet entry
 * point, and the close button only dismisses. Any dismissal finishes the activity through the
 * dismiss listener. Show, click and close are reported for statistics.
 */
package com.teltator.cleaner.app.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.app.adapters.BottomSheetAppAdapter;
import com.teltator.cleaner.models.memory.MemoryBoostManager;
import com.teltator.cleaner.models.memory.RunningAppInfo;
import com.teltator.cleaner.utils.SizeFormatter;
import com.teltator.utils.events.StatisticManager;

import java.util.ArrayList;
import java.util.List;

public class BottomDialogActivity extends BaseActivity {

    List<RunningAppInfo> runningApps;
    BottomSheetDialog dialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(-1, -1);
        super.onCreate(savedInstanceState);
        runningApps = new ArrayList<>();
        // Copied into a new list, so the sum, title count and adapter below all work from this one
        // snapshot.
        runningApps.addAll(MemoryBoostManager.INSTANCE.getRunningApps());

        dialog = new BottomSheetDialog(this);
        View contentView = LayoutInflater.from(this).inflate(R.layout.activity_bottom_dialog, null);
        dialog.setContentView(contentView);
        // Ties the activity's life to the sheet: dismissal by back, the close button or the boost
        // button finishes the activity.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                finish();
            }
        });
        RecyclerView runningAppList = (RecyclerView) contentView.findViewById(R.id.bottom_sheet_recycle_view);
        runningAppList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        TextView titleView = (TextView)contentView.findViewById(R.id.fast_boost_bottom_title);
        ImageView closeButton = (ImageView) contentView.findViewById(R.id.close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                StatisticManager.reportAutoBoostClose(v.getContext());
                finish();
            }
        });

        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        AppCompatTextView boostButton = (AppCompatTextView) contentView.findViewById(R.id.boost_button);
        long totalMem = 0;
        for(RunningAppInfo runningAppInfo : runningApps) {
            // memorySize is summed as-is and multiplied by 1024 before formatting. For example,
            // apps of 51200 and 25600 give 76800, and 78643200 is passed to SizeFormatter.
            totalMem += runningAppInfo.memorySize;
        }
        stringBuilder.append(getResources().getString(R.string.card_action_mem))
                .append(" ").append(SizeFormatter.format(totalMem*1024));
        boostButton.setText(stringBuilder);
        boostButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticManager.reportAutoBoostClick(v.getContext());
                // The entry_point extra tells FastBoostActivity where it was opened from, which it
                // can report.
                Intent intent = new Intent(BottomDialogActivity.this, FastBoostActivity.class);
                intent.putExtra("entry_point","BottomSheet");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
                dialog.dismiss();
                BottomDialogActivity.this.finish();
            }
        });
        // Outside touches do not dismiss, so the sheet leaves only through its buttons or back.
        dialog.setCanceledOnTouchOutside(false);
        BottomSheetAppAdapter adapter = new BottomSheetAppAdapter(runningApps);
        runningAppList.setAdapter(adapter);
        // The sheet is shown only if the activity is not already finishing, so it never attaches
        // to a window that is going away.
        if (!isFinishing()) {
            dialog.show();
        }
        TextAppearanceSpan messageNumStyle = new TextAppearanceSpan(getApplicationContext(), R.style.BottomMessageNumStyle);
        TextAppearanceSpan messageDesStyle = new TextAppearanceSpan(getApplicationContext(), R.style.BottomContentTextStyle);
        // Worked example: with 5 apps the title is "5" in the number style, followed by the
        // bottom_sheet_title text in the content style. Each span covers only the range appended
        // just before it.
        SpannableStringBuilder span = new SpannableStringBuilder();
        int start = span.length();
        span.append(runningApps.size()+"");
        span.setSpan(messageNumStyle, start, span.length(), Spanned.SPAN_MARK_MARK);
        start = span.length();
        span.append(getApplicationContext().getResources().getString(R.string.bottom_sheet_title));
        span.setSpan(messageDesStyle, start, span.length(), Spanned.SPAN_MARK_MARK);
        titleView.setText(span);
        StatisticManager.reportAutoBoostShow(getApplicationContext());

    }

    @Override
    protected void onDestroy() {
        // Passing 0 for both animations disables the exit transition.
        overridePendingTransition(0, 0);
        // A sheet still shown on a rotation goes with this activity, without finishing it.
        if (dialog.isShowing()) {
            dialog.setOnDismissListener(null);
            // Dismissing here also keeps the sheet's window from outliving the activity it belongs
            // to.
            dialog.dismiss();
        }
        super.onDestroy();
    }
}
