/*
 * Stand-in for WeChat's OpenSDK factory (a billing service, not rebuilt). Its API answers as a
 * device without WeChat does: nothing registers and no pay request is taken, so nothing is paid.
 */
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;

public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            public boolean registerApp(String id) {
                return false;
            }

            public boolean sendReq(PayReq req) {
                return false;
            }

            public void detach() {
            }
        };
    }
}
