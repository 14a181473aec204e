/*
 * Shows a share page with a fixed grid of four share targets and a QR code image fetched from the
 * network. initData builds the grid, shows the loading indicator and sends one request. Its
 * callback hides loading when finished and, on success, stores the returned array in shareLinks
 * and loads its element 5 as the QR image. A grid tap hands shareLinks and the tapped position to
 * the listener; shareLinks is still null until a response has been stored.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import com.melrolor.group.net.AesCallback;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.util.image.ImageLoader;
import com.melrolor.sdk.api.ui.adapter.MenuItem;
import com.melrolor.sdk.api.ui.adapter.ShareAdapter;

public class ShareFragment extends BaseTitleFragment implements AdapterView.OnItemClickListener {
    private ImageView qrCodeView;
    private GridView shareGrid;
    private ShareAdapter shareAdapter;
    /**
     * Set only in showQrCode, from the successful response.
     */
    private JSONArray shareLinks;
    private List<MenuItem> shareItems;

    /**
     * Parallel to shareLabels: index i of each array makes the i-th grid cell, so both must keep
     * the same length and order, and the grid position passed on in onItemClick follows this
     * order.
     */
    private static String[] shareIconNames = {"gz_ic_share_wx", "gz_ic_share_qq", "gz_ic_share_copy", "gz_ic_share_more"};
    private static String[] shareLabels = {"微信", "QQ", "复制", "更多"};

    public static ShareFragment newInstance() {
        return new ShareFragment();
    }

    @Override
    protected View createContentView() {
        View view = inflateLayout("gz_fragment_share");

        qrCodeView = view.findViewById(getIdRes("gz_share_iv_qrcode"));
        shareGrid = view.findViewById(getIdRes("gz_share_gv"));

        return view;
    }

    @Override
    protected void onContentClick(int viewId) {

    }

    @Override
    protected void initData() {
        setTitleRes(getStringRes("gz_fragment_share_title"));

        shareItems = new ArrayList<>();
        for (int i = 0; i < shareIconNames.length; i++) {
            MenuItem item = new MenuItem();
            item.setIconRes(getDrawableRes(shareIconNames[i]));
            item.setLabel(shareLabels[i]);
            shareItems.add(item);
        }
        shareAdapter = new ShareAdapter(shareItems, getActivity());
        shareGrid.setAdapter(shareAdapter);
        shareGrid.setOnItemClickListener(this);

        // A one-element array is given both to the callback constructor and, wrapped, as the
        // request argument.
        final JSONArray urlArray = new JSONArray();
        urlArray.put("ay");
        // listener is used here without a null check, so initData needs a listener attached.
        listener.showLoading();
        HttpClient.API.request("https://app.sdkhost.example", new AesCallback(urlArray) {
            @Override
            public void onFinish() {
                // Hides the loading indicator shown just before the request.
                listener.hideLoading();
            }

            @Override
            public void onFail(String info) {

            }

            @Override
            public void onArray(JSONArray array) {

            }

            @Override
            public Object parseResult(JSONArray array) {
                // The response passes through unchanged, so onSuccess can cast the result back to
                // JSONArray.
                return parseResponse(array);
            }

            @Override
            public void onSuccess(Object result) {
                showQrCode((JSONArray) result);
            }

            public void showQrCode(JSONArray array) {
                // If the content view was never created, the response is dropped and shareLinks is
                // not set either.
                if (qrCodeView == null) {
                    return;
                }
                shareLinks = array;
                // Index 5 of the response array is used as the QR image source.
                ImageLoader.DISK.load(qrCodeView, array.optString(5), 0);
            }

            public JSONArray parseResponse(JSONArray array) {
                return array;
            }
        }, new JSONArray[]{urlArray});
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
            // The position follows shareIconNames order, so together with the links it tells the
            // listener which target was picked.
            listener.share(shareLinks, position);
        }
    }
}
