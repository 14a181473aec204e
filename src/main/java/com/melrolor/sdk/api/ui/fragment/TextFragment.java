/*
 * Shows a title and an HTML body passed in as arguments, with tappable links and inline images
 * resolved by HtmlImageGetter. newInstance stores both strings in the arguments bundle,
 * createContentView caches the text view, and initData reads them back, with each one defaulting
 * to an empty string.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.melrolor.sdk.api.util.image.HtmlImageGetter;

public class TextFragment extends BaseTitleFragment {
    private TextView contentView;

    public static TextFragment newInstance(String title, String text) {
        TextFragment fragment = new TextFragment();
        Bundle bundle = new Bundle();
        bundle.putString("KEY_TEXT_TITLE", title);
        bundle.putString("KEY_TEXT", text);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView() {
        View view = inflateLayout("gz_fragment_text");

        contentView = view.findViewById(getIdRes("gz_text_tv"));

        return view;
    }

    @Override
    protected void onContentClick(int viewId) {

    }

    @Override
    protected void initData() {
        // Without LinkMovementMethod, links in the rendered HTML would display but not respond to
        // taps.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        setTitle(getArguments().getString("KEY_TEXT_TITLE", ""));
        String content = getArguments().getString("KEY_TEXT", "");
        // The overload taking flags exists from API 24; older versions use the three-argument
        // form, which renders in the legacy mode. No tag handler is passed in either branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            contentView.setText(Html.fromHtml(content, Html.FROM_HTML_MODE_LEGACY, new HtmlImageGetter(contentView), null));
        } else {
            contentView.setText(Html.fromHtml(content, new HtmlImageGetter(contentView), null));
        }
    }

}
