// Stand-in of the QQ SDK's com.tencent.tauth.IUiListener (QQ is not served): the three answers QQSDK handles.
package com.tencent.tauth;

public interface IUiListener {

    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
