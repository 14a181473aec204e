// Stand-in of the QQ SDK's com.tencent.tauth.UiError (QQ is not served); only the message QQSDK reads.
package com.tencent.tauth;

public class UiError {

    public String errorMessage;

    public UiError(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
