// Stand-in for the CFAlertDialog library (not served here): builds a plain android.app.AlertDialog
// (BOTTOM_SHEET = the dialog pinned to the bottom of the screen) with up to three buttons, button
// colours and an optional auto-dismiss timer.
package com.crowdfire.cfalertdialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

public class CFAlertDialog {
    public enum CFAlertStyle { ALERT, BOTTOM_SHEET, NOTIFICATION }
    public enum CFAlertActionStyle { DEFAULT, NEGATIVE, POSITIVE }
    public enum CFAlertActionAlignment { START, END, CENTER, JUSTIFIED }

    public static class Builder {
        // Buttons in the order added go to the dialog's positive, negative and neutral slots.
        private static final int[] SLOTS = {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL};
        private final AlertDialog.Builder builder;
        private final List<Object[]> buttons = new ArrayList<>(); // {text, textColor, bgColor, listener}
        private CFAlertStyle style = CFAlertStyle.ALERT;
        private long autoDismissMs;

        public Builder(Context context) { builder = new AlertDialog.Builder(context); }

        public Builder setTitle(int resId) { builder.setTitle(resId); return this; }
        public Builder setTitle(CharSequence title) { builder.setTitle(title); return this; }
        public Builder setIcon(int resId) { builder.setIcon(resId); return this; }
        public Builder setMessage(CharSequence message) { builder.setMessage(message); return this; }
        public Builder setCancelable(boolean cancelable) { builder.setCancelable(cancelable); return this; }
        public Builder setDialogStyle(CFAlertStyle style) { this.style = style; return this; }
        public Builder setAutoDismissAfter(long ms) { autoDismissMs = ms; return this; }

        /** Colours of -1 keep the default; the listener gets (dialog, index of this button). */
        public Builder addButton(String text, int textColor, int bgColor, CFAlertActionStyle actionStyle,
                                 CFAlertActionAlignment alignment, DialogInterface.OnClickListener listener) {
            // The action style and alignment arguments are ignored here, unlike the library, which
            // uses them to style and place each button.
            if (buttons.size() >= SLOTS.length) throw new IllegalStateException("at most " + SLOTS.length + " buttons supported");
            buttons.add(new Object[]{text, textColor, bgColor, listener});
            return this;
        }

        /**
         * Returns a plain android.app.AlertDialog, whereas the library's Builder.create returns
         * its own CFAlertDialog dialog.
         */
        public AlertDialog create() {
            final AlertDialog dialog = builder.create();
            for (int i = 0; i < buttons.size(); i++) {
                final int index = i;
                final DialogInterface.OnClickListener listener = (DialogInterface.OnClickListener) buttons.get(i)[3];
                dialog.setButton(SLOTS[i], (CharSequence) buttons.get(i)[0], (d, which) -> { if (listener != null) listener.onClick(d, index); });
            }
            if (style == CFAlertStyle.BOTTOM_SHEET && dialog.getWindow() != null) dialog.getWindow().setGravity(Gravity.BOTTOM);
            final Handler handler = new Handler(Looper.getMainLooper());
            final Runnable autoDismiss = () -> { try { if (dialog.isShowing()) dialog.dismiss(); } catch (IllegalArgumentException ignored) { } };
            dialog.setOnShowListener(d -> {
                for (int i = 0; i < buttons.size(); i++) {
                    Button b = dialog.getButton(SLOTS[i]);
                    int text = (Integer) buttons.get(i)[1], bg = (Integer) buttons.get(i)[2];
                    if (b == null) continue;
                    if (bg != -1) { b.setBackgroundColor(bg); b.setTextColor(Color.WHITE); }
                    if (text != -1) b.setTextColor(text);
                }
                if (autoDismissMs > 0) handler.postDelayed(autoDismiss, autoDismissMs);
            });
            dialog.setOnDismissListener(d -> handler.removeCallbacks(autoDismiss));
            return dialog;
        }

        public AlertDialog show() {
            AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
