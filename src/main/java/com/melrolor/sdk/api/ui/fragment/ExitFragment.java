/*
 * Shows an exit confirmation with two buttons: exit calls confirmExit(0) on the listener, and
 * cancel calls the listener's closePage with this fragment. The click listeners are attached in
 * createContentView, and initData has nothing to set up.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.Button;

public class ExitFragment extends LogoTitleFragment {
    private Button exitButton;
    private Button cancelButton;

    public static ExitFragment newInstance() {
        ExitFragment fragment = new ExitFragment();
        return fragment;
    }

    @Override
    protected View createContentView() {
        View view = inflateLayout("gz_fragment_exit");
        exitButton = view.findViewById(getIdRes("gz_exit_btn_exit"));
        cancelButton = view.findViewById(getIdRes("gz_exit_btn_cancel"));
        exitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        return view;
    }

    @Override
    protected void onContentClick(int viewId) {
        if (viewId == getIdRes("gz_exit_btn_exit")) {
            listener.confirmExit(0);
        } else if (viewId == getIdRes("gz_exit_btn_cancel")) {
            // Cancel hands this same page back to the listener's closePage.
            listener.closePage(this);
        }
    }

    /**
     * Empty because the buttons and their listeners are already set up in createContentView.
     */
    @Override
    protected void initData() {

    }
}
