/*
 * Builds a dialog with no title and no cancel, holding a horizontal progress bar above a text
 * label, and configures it through chained setters after create(). setProgress moves the bar and,
 * while auto-dismiss is on, closes the dialog once the value reaches the bar's maximum. show() and
 * dismiss() act only when the dialog's showing state calls for it, so calling either twice does
 * nothing extra.
 */
package app.utils;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A progress dialog showing a label and the progress against its maximum.
 */
public class FProgressHUD {

    public enum Style { PIE_DETERMINATE }

    private final Dialog dialog;
    private final ProgressBar progressBar;
    private final TextView label;
    /**
     * On by default, so the dialog closes on reaching its maximum unless setAutoDismiss(false) is
     * called.
     */
    private boolean autoDismiss = true;

    private FProgressHUD(Context context) {
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        label = new TextView(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(progressBar);
        layout.addView(label);
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back-press cannot close it; only dismiss(), directly or through setProgress reaching the
        // maximum, does.
        dialog.setCancelable(false);
        dialog.setContentView(layout);
    }

    public static FProgressHUD create(Context context) {
        return new FProgressHUD(context);
    }

    /**
     * PIE_DETERMINATE, the only style, is the determinate bar this dialog shows.
     */
    public FProgressHUD setStyle(Style style) {
        progressBar.setIndeterminate(false);
        return this;
    }

    public FProgressHUD setAutoDismiss(boolean autoDismiss) {
        this.autoDismiss = autoDismiss;
        return this;
    }

    public FProgressHUD setLabel(String text) {
        label.setText(text);
        return this;
    }

    public FProgressHUD setMaxProgress(int max) {
        progressBar.setMax(max);
        return this;
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
        // The >= means overshooting also closes it: with max 100, progress 100 or 120 dismisses,
        // while 99 keeps it open.
        if (autoDismiss && progress >= progressBar.getMax()) {
            dismiss();
        }
    }

    public FProgressHUD show() {
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
