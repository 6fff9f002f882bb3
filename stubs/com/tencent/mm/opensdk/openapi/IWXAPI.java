/*
 * Stand-in for WeChat's OpenSDK API (a billing service, not rebuilt): the members the app calls.
 */
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelpay.PayReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(PayReq req);

    void detach();
}
