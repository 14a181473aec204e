/*
 * Frames a subclass's content under a title bar with back and close buttons and a clickable title.
 * initViews inserts the view from createContentView into the content FrameLayout, gives it a fixed
 * height unless isWrapHeight says otherwise, and makes this fragment the click listener. onClick
 * then routes title-bar ids to the back, close and title hooks and every other id to
 * onContentClick. It can also lay an empty-data image over the content and set the title text and
 * button visibility.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.melrolor.sdk.api.util.CommonUtils;

public abstract class BaseTitleFragment extends BaseFragment implements View.OnClickListener {
    private FrameLayout contentLayout;
    private TextView titleText;
    private ImageView backButton;
    private ImageView closeButton;
    private ImageView emptyImage;

    @Override
    protected int getLayoutId() {
        return getLayoutRes("gz_fragment_base_title_back");
    }

    @Override
    protected void initViews(View view) {
        // The title-bar views are searched inside the included title layout, and every id is
        // resolved by name through getIdRes.
        View titleView = view.findViewById(getIdRes("gz_main_in_title"));
        backButton = titleView.findViewById(getIdRes("gz_title_back"));
        closeButton = titleView.findViewById(getIdRes("gz_title_close"));
        titleText = titleView.findViewById(getIdRes("gz_title_tv_title"));
        contentLayout = view.findViewById(getIdRes("gz_base_title_fl_content"));
        contentLayout.addView(createContentView());
        backButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        titleText.setOnClickListener(this);
        // By default the content frame's height is replaced with the gz_win_main_height dimension
        // in pixels; the params object is changed in place while the view is still being built.
        if (!isWrapHeight()) {
            ViewGroup.LayoutParams params = contentLayout.getLayoutParams();
            params.height = getResources().getDimensionPixelSize(CommonUtils.getDimenId(getActivity(), "gz_win_main_height"));
        }
    }

    /**
     * Hands the current page to the host to go back; does nothing when no host callback is
     * attached.
     */
    protected void onBackClick() {
        if (listener != null) {
            listener.backPage(this);
        }
    }

    /**
     * Same as onBackClick, but asks the host to close the page.
     */
    protected void onCloseClick() {
        if (listener != null) {
            listener.closePage(this);
        }
    }

    /**
     * Empty hook for subclasses that react to a tap on the title.
     */
    protected void onTitleClick() {

    }

    /**
     * 显示空视图
     */
    protected void showEmptyView() {
        if (emptyImage != null) { //已显示空视图
            return;
        }
        if (contentLayout != null && getActivity() != null) {
            // Added last to the FrameLayout, so it draws on top of the content view; if the
            // fragment is not attached nothing is added and emptyImage stays null, so a later call
            // tries again.
            emptyImage = new ImageView(contentLayout.getContext());
            emptyImage.setImageResource(getDrawableRes("gz_no_data"));
            emptyImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            contentLayout.addView(emptyImage);
        }
    }

    /**
     * 隐藏空视图
     */
    protected void hideEmptyView() {
        if (emptyImage == null) { //已隐藏空视图
            return;
        }
        if (contentLayout != null && getActivity() != null) {
            // Clearing the field lets showEmptyView add a fresh image next time; while detached
            // the field is kept.
            contentLayout.removeView(emptyImage);
            emptyImage = null;
        }
    }

    protected void setTitle(String titleStr) {
        if (titleText == null) {
            return;
        }
        titleText.setText(titleStr);
    }

    /**
     * A 0 id, as getStringRes returns for an unknown name, shows an empty title instead of going
     * to setText; unlike setTitle there is no null check here, so initViews must have run first.
     */
    protected void setTitleRes(int titleResId) {
        if (titleResId == 0) {
            titleText.setText("");
        } else {
            titleText.setText(titleResId);
        }
    }

    // 传入true时隐藏返回按钮
    protected void setBackHidden(boolean hidden) {
        if (hidden) {
            backButton.setVisibility(View.GONE);
        } else {
            backButton.setVisibility(View.VISIBLE);
        }
    }

    // 传入true时隐藏关闭按钮
    protected void setCloseHidden(boolean hidden) {
        if (hidden) {
            closeButton.setVisibility(View.GONE);
        } else {
            closeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Subclasses return true to keep the content frame's height from the layout instead of the
     * fixed window height.
     */
    protected boolean isWrapHeight() {
        return false;
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == getIdRes("gz_title_back")) {
            onBackClick();
        } else if (viewId == getIdRes("gz_title_close")) {
            onCloseClick();
        } else if (viewId == getIdRes("gz_title_tv_title")) {
            onTitleClick();
        } else {
            // Ids of subclass views that use this fragment as their listener, such as a submit
            // button, fall through to here.
            onContentClick(viewId);
        }
    }


    protected abstract View createContentView();

    protected abstract void onContentClick(int viewId);

}
