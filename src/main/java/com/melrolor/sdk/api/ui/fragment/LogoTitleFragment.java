/*
 * Frames a subclass's content under a title bar whose only control is a logo button that opens
 * customer service through the host. initViews places the createContentView result in the content
 * frame, and onClick handles the logo id itself and passes any other id to onContentClick. Unlike
 * BaseTitleFragment, no fixed height is applied to the content.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

public abstract class LogoTitleFragment extends BaseFragment implements View.OnClickListener {

    private FrameLayout contentLayout;
    private ImageView logoButton;

    @Override
    protected int getLayoutId() {
        return getLayoutRes("gz_fragment_base_title_logo");
    }

    @Override
    protected void initViews(View view) {
        View titleView = view.findViewById(getIdRes("gz_main_in_title"));
        logoButton = titleView.findViewById(getIdRes("gz_title_logo_iv_kefu"));
        contentLayout = view.findViewById(getIdRes("gz_base_title_fl_content"));
        contentLayout.addView(createContentView());
        logoButton.setOnClickListener(this);
    }

    /**
     * Null until initViews has run; gives subclasses the frame that holds their content view.
     */
    protected FrameLayout getContentLayout() {
        return contentLayout;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == getIdRes("gz_title_logo_iv_kefu")) {
            if (listener != null) {
                listener.showCustomerService();
            }
        } else {
            onContentClick(viewId);
        }
    }

    protected abstract View createContentView();

    protected abstract void onContentClick(int viewId);
}
