/*
 * Shows an indeterminate progress spinner centred in a full-screen frame, using a dialog theme
 * looked up by resource name, and closes itself after 40 seconds. show starts the countdown and
 * dismiss cancels and clears it, so each show/dismiss cycle gets a fresh timer.
 */
package com.melrolor.sdk.api.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.melrolor.sdk.api.util.CommonUtils;

public class LoadingDialog extends Dialog {
    
    private CountDownTimer timer;

    public LoadingDialog(Context context) {
        super(context, CommonUtils.getStyleId(context, "gz_style_theme_dialog_loading"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        FrameLayout layout = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        layout.setLayoutParams(params);
        
        ProgressBar progress = new ProgressBar(getContext());
        progress.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        progress.setIndeterminateDrawable(getContext().getResources().getDrawable(CommonUtils.getDrawableId(getContext(), "gz_de_pb_loading")));
        progress.setIndeterminate(true);
        layout.addView(progress);
        setContentView(layout);
        
        // The back key can close it, but a touch outside cannot.
        setCancelable(true);
        setCanceledOnTouchOutside(false);
    }
    
    @Override
    public void show() {
        // A countdown starts only when the timer is null, so calling show again while the dialog
        // is shown does not restart the 40000 ms.
        if (timer == null) {
            // 40秒后自动关闭
            timer = new CountDownTimer(40 * 1000, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    dismiss();
                }
            };
            timer.start();
        }
        super.show();
    }

    @Override
    public void dismiss() {
        if (timer != null) {
            timer.cancel();
        }
        // The timer is cleared even when it is already null, so the next show creates a new one.
        timer = null;
        super.dismiss();
    }
}
