/*
 * Shows a static screen with a title and one text line rendered from an HTML string that colours
 * part of the text. Clicks are ignored.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

public class GzhFragment extends BaseTitleFragment {
    private TextView gzhText;

    public static GzhFragment newInstance() {
        GzhFragment fragment = new GzhFragment();
        return fragment;
    }

    @Override
    protected View createContentView() {
        View view = inflateLayout("gz_fragment_gzh");
        gzhText = view.findViewById(getIdRes("gz_gzh_tv_gzff2"));
        return view;
    }

    @Override
    protected void onContentClick(int viewId) {

    }

    @Override
    protected void initData() {
        setTitleRes(getStringRes("gz_fragment_gzh_title"));
        // Html.fromHtml with a flags argument exists only from API 24 (N). Older versions use the
        // single-argument form, which renders the same markup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            gzhText.setText(Html.fromHtml("Ⅱ.微信搜索 <font color='#f43015'>“星河乐园”</font> 公众号进行关注", Html.FROM_HTML_MODE_LEGACY));
        } else {
            gzhText.setText(Html.fromHtml("Ⅱ.微信搜索 <font color='#f43015'>“星河乐园”</font> 公众号进行关注"));
        }
    }
}
