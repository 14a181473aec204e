/*
 * Runs the identity-verification screen: the user enters a name and an ID number, and the screen
 * submits them through HttpClient.API with an AesCallback, then reports the outcome to the hosting
 * listener. newInstance packs a status tag and a login-flow flag into the arguments. initData
 * reads them to decide which exit controls stay visible, wires the clicks, and may prefill and
 * lock the form from NetworkConfig.getUserInfo(). onContentClick sends the request. The anonymous
 * callback turns the reply array into toasts and a small JSON result for
 * listener.sendRealNameResult, and it pairs showLoading with hideLoading in onFinish.
 */
package com.melrolor.sdk.api.ui.fragment;

import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.melrolor.group.api.TYSDK;
import com.melrolor.group.net.AesCallback;
import com.melrolor.group.net.HttpClient;
import com.melrolor.sdk.api.model.ApiInfo;
import com.melrolor.sdk.api.network.AccountRequests;
import com.melrolor.sdk.api.network.NetworkConfig;
import com.melrolor.sdk.api.util.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealNameFragment extends BaseTitleFragment {

    private EditText nameEdit;
    private EditText idEdit;
    private Button submitButton;
    private Button laterButton;
    private TextView serviceText;

    /**
     * The tag and flag are kept in the argument Bundle under the same keys initData reads back.
     */
    public static RealNameFragment newInstance(String tag, boolean inLoginFragment) {
        RealNameFragment fragment = new RealNameFragment();
        Bundle bundle = new Bundle();
        bundle.putString("REAL_NAME_STATUS", tag);
        bundle.putBoolean("REAL_NAME_IS_LOGINFRAGMENT", inLoginFragment);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    protected View createContentView() {
        View inflate = inflateLayout("gz_fragment_realname");
        nameEdit = inflate.findViewById(getIdRes("gz_realname_et_realname"));
        idEdit = inflate.findViewById(getIdRes("gz_realname_et_realnum"));
        submitButton = inflate.findViewById(getIdRes("gz_realname_btn_tjrz"));
        laterButton = inflate.findViewById(getIdRes("gz_realname_btn_yksw"));
        serviceText = inflate.findViewById(getIdRes("gz_realname_tv_kefu"));
        return inflate;
    }

    @Override
    protected void initData() {
        setTitleRes(getStringRes("gz_fragment_realname_title"));

        // The exit controls change only when the screen opens inside the login flow; otherwise the
        // base title bar keeps its default buttons.
        String tag = getArguments().getString("REAL_NAME_STATUS");
        if (getArguments().getBoolean("REAL_NAME_IS_LOGINFRAGMENT", false)) {
            // With tag "0", back is hidden but close stays, and the extra later button appears as
            // another way out.
            if (!TextUtils.isEmpty(tag) && tag.equals("0")) {
                setBackHidden(true);
                setCloseHidden(false);
                laterButton.setVisibility(View.VISIBLE);
                laterButton.setText(getString(getStringRes("gz_dialog_btn_yksw")));
            } else if (!TextUtils.isEmpty(tag) && tag.equals("1")) {
                // With tag "1", both back and close are hidden, so this screen offers no exit
                // control of its own.
                setBackHidden(true);
                setCloseHidden(true);
            }
        }

        // From API 24 (N) on, the two-argument fromHtml with FROM_HTML_MODE_LEGACY is used; older
        // devices only have the one-argument form. Both render the same underlined, colored text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            serviceText.setText(Html.fromHtml("如有疑问，请<u><font color='#ff8338'>联系客服</font></u>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            serviceText.setText(Html.fromHtml("如有疑问，请<u><font color='#ff8338'>联系客服</font></u>"));
        }

        submitButton.setOnClickListener(this);
        laterButton.setOnClickListener(this);
        serviceText.setOnClickListener(this);

        // The form is prefilled only when phone and sessionId are both non-empty and phone equals
        // "3". In that case the name field gets the device id and the ID field gets the session
        // id, and then all input is locked.
        ApiInfo info = NetworkConfig.getUserInfo();
        if (!TextUtils.isEmpty(info.getPhone()) && !TextUtils.isEmpty(info.getSessionId())) {
            String phone = info.getPhone();
            String sessionId = info.getSessionId();

            if (!TextUtils.isEmpty(phone) && phone.equals("3") && !TextUtils.isEmpty(sessionId)) {
                nameEdit.setText(info.getDeviceId());
                idEdit.setText(sessionId);
                lockVerifiedFields();
            }
        }
    }

    @Override
    protected void onContentClick(int id) {
        // A null listener ignores every click, since each branch below reports through it.
        if (listener == null) {
            return;
        }

        if (id == getIdRes("gz_realname_btn_tjrz")) {
            // CommonUtils.isFastClick drops repeated taps so that one tap sends one request.
            if (CommonUtils.isFastClick()) {
                return;
            }

            // The name is used as typed, while the ID number is trimmed. A name made only of
            // spaces therefore passes the emptiness check.
            String name = nameEdit.getText().toString();
            String idNumber = idEdit.getText().toString().trim();
            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(idNumber)) {
                listener.showToast(getString(getStringRes("gz_dialog_sfxxbnwk")));
                return;
            }

            // The loading indicator shown here is hidden in the callback's onFinish.
            listener.showLoading();

            // The request is a positional array: "an", name, ID number, "1", then
            // TYSDK.API.getUserID(). The server reply is read by position in the same way.
            JSONArray params = new JSONArray();
            params.put("an");
            params.put(name);
            params.put(idNumber);
            params.put("1");
            params.put(TYSDK.API.getUserID());

            HttpClient.API.request("https://app.vendor.example", new AesCallback(params) {

                @Override
                public Object parseResult(JSONArray jsonArray) {
                    // The parsed result is the reply array unchanged, so onSuccess can cast it
                    // straight back to JSONArray.
                    return echoArray(jsonArray);
                }

                @Override
                public void onSuccess(Object o) {
                    handleSuccess((JSONArray) o);
                }

                // The listener is checked again because the reply can arrive after the listener
                // has been detached.
                public void handleSuccess(JSONArray response) {
                    if (listener == null) {
                        return;
                    }

                    try {
                        // Index 1 is shown as a toast. If that element is missing, getString
                        // throws, the toast is skipped, and the result is still sent below.
                        listener.showToast(response.getString(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // optString returns "" for a missing index. A reply ["1","ok","20"] shows "ok"
                    // and sends {"res_code":"1","age":"20"}.
                    JSONObject result = new JSONObject();
                    try {
                        result.put("res_code", response.optString(0));
                        result.put("age", response.optString(2));
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }

                    listener.sendRealNameResult(result.toString());
                }

                @Override
                public void onArray(JSONArray response) {
                    try {
                        if (listener == null) {
                            return;
                        }

                        listener.showToast(response.getString(1));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFail(String s) {
                    if (listener == null) {
                        return;
                    }

                    listener.showToast(s);
                }

                @Override
                public void onFinish() {
                    // onFinish closes the loading state on every outcome, success or failure.
                    if (listener == null) {
                        return;
                    }

                    listener.hideLoading();
                }

                public JSONArray echoArray(JSONArray aesArray) {
                    return aesArray;
                }
            }, new JSONArray[]{params});

        } else if (id == getIdRes("gz_realname_btn_yksw")) {
            // The later button leaves the screen the same way the close button does.
            onCloseClick();

        } else if (id == getIdRes("gz_realname_tv_kefu")) {
            // The service link opens a web page with AccountRequests.getUserSignature() as its
            // address argument.
            listener.openWebPage("人工客服", AccountRequests.getUserSignature(), false, true);
        }
    }

    /**
     * Marks the user as already verified: both inputs and the submit button are disabled, the
     * button text changes, and close is made visible so the user can leave.
     */
    private void lockVerifiedFields() {
        nameEdit.setEnabled(false);
        idEdit.setEnabled(false);
        submitButton.setEnabled(false);
        submitButton.setText(getStringRes("gz_fragment_realname_ysmrz"));
        setCloseHidden(false);
    }
}
