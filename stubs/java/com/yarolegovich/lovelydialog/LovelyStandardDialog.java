/*
 * Stand-in for com.yarolegovich:lovely-dialog's LovelyStandardDialog, which no registry here serves.
 * Only the members the app calls: a plain Dialog built in code, with the icon on a band of the top
 * colour, the title, the message and the buttons (positive android.R.id.button1, negative button2).
 */
package com.yarolegovich.lovelydialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LovelyStandardDialog {

    public enum ButtonLayout {HORIZONTAL, VERTICAL}

    private final Context context;
    private final Dialog dialog;
    private final ImageView icon;
    private final TextView title, message;
    private final Button positive, negative;

    public LovelyStandardDialog(Context context, ButtonLayout buttonLayout) {
        this.context = context;
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFFFFFFFF);
        icon = new ImageView(context);
        icon.setPadding(24, 24, 24, 24);
        title = new TextView(context);
        title.setTextSize(20);
        message = new TextView(context);
        message.setVisibility(View.GONE);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(buttonLayout == ButtonLayout.VERTICAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        positive = button(buttons, android.R.id.button1);
        negative = button(buttons, android.R.id.button2);
        for (View view : new View[]{icon, title, message, buttons}) {
            root.addView(view);
        }
        title.setPadding(24, 16, 24, 8);
        message.setPadding(24, 0, 24, 8);
        dialog.setContentView(root);
    }

    private Button button(LinearLayout parent, int id) {
        Button button = new Button(context);
        button.setId(id);
        button.setVisibility(View.GONE);
        parent.addView(button);
        return button;
    }

    public LovelyStandardDialog setIcon(int iconRes) {
        icon.setImageResource(iconRes);
        return this;
    }

    public LovelyStandardDialog setTopColorRes(int colorRes) {
        icon.setBackgroundColor(ContextCompat.getColor(context, colorRes));
        return this;
    }

    public LovelyStandardDialog setButtonsColorRes(int colorRes) {
        positive.setTextColor(ContextCompat.getColor(context, colorRes));
        negative.setTextColor(ContextCompat.getColor(context, colorRes));
        return this;
    }

    public LovelyStandardDialog setTitle(String text) {
        title.setText(text);
        return this;
    }

    public LovelyStandardDialog setMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
        return this;
    }

    public LovelyStandardDialog setPositiveButton(String text, View.OnClickListener listener) {
        return setButton(positive, text, listener);
    }

    public LovelyStandardDialog setPositiveButton(int textRes, View.OnClickListener listener) {
        return setButton(positive, context.getString(textRes), listener);
    }

    public LovelyStandardDialog setNegativeButton(String text, View.OnClickListener listener) {
        return setButton(negative, text, listener);
    }

    public LovelyStandardDialog setNegativeButton(int textRes, View.OnClickListener listener) {
        return setButton(negative, context.getString(textRes), listener);
    }

    private LovelyStandardDialog setButton(Button button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                }
                dialog.dismiss();
            }
        });
        return this;
    }

    public Dialog show() {
        dialog.show();
        return dialog;
    }
}
