/*
 * Decides when to ask the user for a rating, and drives the rating dialog. Two counters and a
 * never-show flag live in the private "rate_us" preferences. Callers bump the counters through the
 * increment methods, and maybeShowRateDialog shows the dialog only when both counters are at least
 * 3. The star rating then switches the dialog between a store-rating layout (5 stars) and an
 * e-mail feedback layout (1 to 4 stars). Choices in those layouts set the never-show flag, while
 * "Later" or any dismissal resets both counters to zero.
 */
package com.teltator.cleaner.app.dialogs;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.awful.silence.R;
import com.teltator.cleaner.utils.CountryUtils;
import com.teltator.cleaner.app.views.widgets.CustomRatingBar;
import com.teltator.utils.events.StatisticManager;
import com.teltator.utils.logging.Logger;

public class RateUsHelper {

    /**
     * Holds the open and boost-or-clean counters plus the never-show flag that survive between
     * launches.
     */
    private SharedPreferences prefs;

    private TextView ratingMessage;

    /**
     * The dialog and the button and message views below are assigned only in showDialog.
     * showFiveStarsLayout and showFeedbackLayout use them, so those methods only work after
     * showDialog has run.
     */
    private AlertDialog dialog;
    private TextView positiveButton;
    private TextView negativeButton;

    private RateUsHelper(Context context) {
        prefs = context.getSharedPreferences("rate_us", Context.MODE_PRIVATE);
    }

    public static RateUsHelper create(Context context) {
        return new RateUsHelper(context);
    }

    /**
     * Returns early for the country code "ID" (ignoring case), after neverShowAgain, or while the
     * boost/clean count is below 3. getUserCountry is called twice and must return non-null.
     */
    public void maybeShowRateDialog(Context context) {
        Logger.log("RateUs", "getUserCountry = " + CountryUtils.getUserCountry(context));
        if (CountryUtils.getUserCountry(context).equalsIgnoreCase("ID")) {
            return;
        }
        if (prefs.getBoolean("not_show_again", false)) {
            return;
        }

        if (!isBoostOrCleanEnoughTimes()) {
            return;
        }

        // Shown once both the boost/clean and the open counts reach their thresholds.
        if (isOpenedEnoughTimes()) {
            showDialog(context);
        }
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public void showDialog(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.rating_dialog, null);

        // Every dismissal resets both counters, including dismissals from the rating layouts. A
        // later prompt therefore needs three new opens and three new boosts or cleans, unless
        // never-show was set.
        dialog = new AlertDialog.Builder(context, R.style.RateAlertDialogStyle)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        resetCounters();
                    }
                }).create();

        // Removes the title bar before the dialog is shown.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setView(dialogView);

        positiveButton = (TextView) dialogView.findViewById(R.id.postive_button);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticManager.reportRateUs("Later");
                resetCounters();
                dialog.dismiss();
            }
        });
        // In its first state the positive button means "Later". A star rating replaces both its
        // text and its click handler.
        positiveButton.setText(context.getString(R.string.later));
        positiveButton.setTextColor(Color.BLACK);

        // Kept as a field so that the rating layouts can make it visible and give it a cancel
        // action.
        negativeButton = (TextView) dialogView.findViewById(R.id.negative_button);

        ratingMessage = (TextView) dialogView.findViewById(R.id.rating_msg);
        ratingMessage.setText(context.getString(R.string.try_to_rate_us_msg));

        CustomRatingBar ratingBar = (CustomRatingBar) dialogView.findViewById(R.id.ratingBar);

        ratingBar.setOnRatingChangeListener(new CustomRatingBar.OnRatingChangeListener() {
            @Override
            public void onRatingChange(int starCount) {
                // 1 to 4 stars lead to the feedback layout, and 5 stars lead to the store layout.
                // Any other value leaves the dialog unchanged. For example, rating 3 makes the
                // feedback button report "Not Five Stars Num = 3".
                switch (starCount) {
                    case 1:
                    case 2:
                        showFeedbackLayout(starCount);
                        break;
                    case 3:
                        showFeedbackLayout(starCount);
                        break;
                    case 4:
                        showFeedbackLayout(starCount);
                        break;
                    case 5:
                        showFiveStarsLayout(starCount);
                        break;
                    default:
                        break;
                }
            }
        });

        // Reported before the Activity check, so it is recorded even when the dialog ends up not
        // being shown.
        StatisticManager.reportRateUs("dialog show");
        
        // Only an Activity that is not finishing can host the dialog. With any other context the
        // dialog is built but never displayed.
        if (context != null && context instanceof Activity && !((Activity) context).isFinishing()) {
            dialog.show();
        }
    }

    private boolean isOpenedEnoughTimes() {
        Log.d("RateUs", "openAppFiveTimes " + prefs.getInt("open_app_times", 0));
        // The threshold is 3: after three calls to incrementAppOpenTimes the count is 3 and this
        // returns true.
        return (prefs.getInt("open_app_times", 0) >= 3);
    }

    public void incrementAppOpenTimes() {
        Log.d("RateUs", "addAppOpenTimes");
        int count = prefs.getInt("open_app_times", 0);
        // The count is read and then written back with apply, which saves asynchronously, so each
        // call adds exactly one to the stored value.
        prefs.edit().putInt("open_app_times", count + 1).apply();
    }

    private boolean isBoostOrCleanEnoughTimes() {
        Log.d("RateUs", "boostOrCleanFiveTimes" + prefs.getInt("boost_or_clean_times", 0));
        return (prefs.getInt("boost_or_clean_times", 0) >= 3);
    }

    public void incrementBoostOrCleanTimes() {
        int count = prefs.getInt("boost_or_clean_times", 0);
        prefs.edit().putInt("boost_or_clean_times", count + 1).apply();
    }

    public void resetCounters() {
        // Both counters go to zero. The never-show flag is left untouched.
        prefs.edit().putInt("boost_or_clean_times", 0).apply();
        prefs.edit().putInt("open_app_times", 0).apply();
    }

    public void neverShowAgain() {
        prefs.edit().putBoolean("not_show_again", true).apply();
    }

    private void showFiveStarsLayout(final int starCount) {
        Context context = positiveButton.getContext();
        //same dialog different button behavior
        positiveButton.setText(context.getString(R.string.rate_us));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticManager.reportRateUs("Five Stars");
                dialog.dismiss();
                neverShowAgain();

                Context context = v.getContext();
                // Tries the store's market scheme first. If no app handles that scheme, the catch
                // below opens the web store page for the same package instead.
                Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                // These flags launch the store in its own task and keep it out of this app's back
                // stack.
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

                try {
                    context.startActivity(goToMarket);
                } catch (ActivityNotFoundException e) {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                }
            }
        });

        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticManager.reportRateUs("Five Stars Cancel");
                dialog.dismiss();
                neverShowAgain();
            }
        });

        ratingMessage.setText(context.getString(R.string.rateus_msg));

        // The button switches from black to the primary color to show it now performs the rating
        // action.
        positiveButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
    }

    private void showFeedbackLayout(final int starCount) {
        Context context = positiveButton.getContext();
        // opens an e-mail chooser for feedback
        positiveButton.setText(context.getString(R.string.feed_back));
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticManager.reportRateUs("Not Five Stars Num = " + starCount);
                dialog.dismiss();
                neverShowAgain();
                // A mailto URI with an empty address lets the chooser list the e-mail apps without
                // filling in a recipient.
                Uri uri = Uri.fromParts("mailto", "", null);
                Intent goToEmail = new Intent(Intent.ACTION_SENDTO, uri);
                String title = v.getContext().getResources().getString(R.string.email_us_title);
                Intent chooserIntent = Intent.createChooser(goToEmail, title);
                v.getContext().startActivity(chooserIntent);
            }
        });

        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StatisticManager.reportRateUs("Not Five Stars Cancel");
                dialog.dismiss();
                neverShowAgain();
            }
        });

        ratingMessage.setText(context.getString(R.string.feedback_msg));

        positiveButton.setTextColor(context.getResources().getColor(R.color.colorPrimary));
    }
}
