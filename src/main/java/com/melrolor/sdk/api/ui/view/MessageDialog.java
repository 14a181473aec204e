/*
 * Shows a title, an HTML message and one or two buttons built from a MessageInfo, with the layout
 * and views found by resource name. Clicks go to the ButtonListener. The left button always closes
 * the dialog, while the right one closes it only when the MessageInfo asks for that. With no
 * listener, either button simply closes it.
 */
package com.melrolor.sdk.api.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.melrolor.sdk.api.util.CommonUtils;

public class MessageDialog extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    
    private MessageInfo info;
    private ButtonListener listener;

    private TextView titleView;
    private TextView messageView;
    private Button leftButton;
    private View divider;
    private Button rightButton;

    public MessageDialog(Context context, MessageInfo info, ButtonListener listener) {
        super(context, CommonUtils.getStyleId(context, "gz_style_dialog_windowbackground_translucent"));
        
        this.info = info;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(CommonUtils.getLayoutId(getContext(), "gz_dialog_msg"));
        
        // Back cannot close it, so only the buttons do.
        setCancelable(false);
        setOnDismissListener(this);
        titleView = findViewById(CommonUtils.getViewId(getContext(), "gz_dialog_msg_tv_title"));
        messageView = findViewById(CommonUtils.getViewId(getContext(), "gz_dialog_msg_tv_msg"));
        leftButton = findViewById(CommonUtils.getViewId(getContext(), "gz_dialog_msg_btn_left"));
        rightButton = findViewById(CommonUtils.getViewId(getContext(), "gz_dialog_msg_btn_right"));
        divider = findViewById(CommonUtils.getViewId(getContext(), "gz_dialog_msg_line"));
        
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        // Lets a message that is longer than its view be scrolled.
        messageView.setMovementMethod(ScrollingMovementMethod.getInstance());
        
        // Without info, the dialog is closed before any view is filled in.
        if (info == null) {
            dismiss();
            return;
        }
        
        titleView.setText(info.getTitle());
        // Android N and later take a mode flag; older versions use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            messageView.setText(Html.fromHtml(info.getMessage(),
                    Html.FROM_HTML_MODE_LEGACY));
        } else {
            messageView.setText(Html.fromHtml(info.getMessage()));
        }
        leftButton.setText(info.getLeftText());
        // A null or empty right label hides both the right button and its divider, leaving the
        // left button on its own.
        if (TextUtils.isEmpty(info.getRightText())) {
            divider.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);
        } else {
            divider.setVisibility(View.VISIBLE);
            rightButton.setText(info.getRightText());
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
    }

    @Override
    public void onClick(View v) {
        if (listener == null) {
            dismiss();
            return;
        }
        
        // The id is looked up again by name; any view other than the left button counts as the
        // right one.
        if (v.getId() == CommonUtils.getViewId(getContext(), "gz_dialog_msg_btn_left")) {
            listener.onLeftClick(v);
            dismiss();
        } else {
            listener.onRightClick(v);
            // dismissOnClick defaults to true, so the right button closes the dialog unless that
            // was turned off.
            if (info.isDismissOnClick()) {
                dismiss();
            }
        }
    }
    
    public interface ButtonListener {
        void onLeftClick(View view);
        void onRightClick(View view);
    }
}
