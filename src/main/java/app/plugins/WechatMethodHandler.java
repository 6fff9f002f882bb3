/*
 * Handles method-channel calls, with `kind` choosing one of three call groups. Kind 2 answers
 * getOaid. Kind 1 installs an APK from a path argument. Every other kind handles isInstalled and
 * pay. Results answer success, an error with a code and message, or
 * notImplemented for any method name the branch does not know. The pay branch shares static state in
 * WechatSession: the API instance, the app id it was created for, and the one result still waiting
 * for a payment outcome.
 */
package app.plugins;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import app.webview.DispatchRunnable;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;
import java.util.LinkedHashMap;

import kotlin.Pair;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import app.audio.OaidProvider;
import wechat.WechatSession;

public final class WechatMethodHandler implements MethodChannel.MethodCallHandler {
    public final int kind;
    public final Context context;

    public WechatMethodHandler(Context context, int kind) {
        this.kind = kind;
        this.context = context;
    }

    @Override
    public void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        switch (this.kind) {
            case 2:
                if ("getOaid".equals(methodCall.method)) {
                    Context oaidContext = this.context;
                    // The result is not answered here. It is passed to a DispatchRunnable (code
                    // 25) that runs on OaidProvider.executor, so the reply comes later from that
                    // task.
                    OaidProvider.executor.execute(new DispatchRunnable(oaidContext, 25, result));
                    break;
                } else {
                    result.notImplemented();
                    return;
                }
            case 1:
                Context apkContext = this.context;
                String installMethod = methodCall.method;
                if ("installApk".equals(installMethod)) {
                    String path = methodCall.argument("path");
                    // A null or empty path is rejected with invalid_args, and no install is
                    // attempted.
                    if (path == null || path.length() == 0) {
                        result.error("invalid_args", "path \u7f3a\u5931", null);
                        return;
                    }
                    try {
                        // Any Exception from installApk becomes an install_failed error carrying the
                        // exception message, which may itself be null.
                        installApk(apkContext, path);
                        result.success(null);
                        return;
                    } catch (Exception e) {
                        String message = e.getMessage();
                        result.error("install_failed", message, null);
                        return;
                    }
                } else {
                    result.notImplemented();
                    return;
                }
            default:
                Context wechatContext = this.context;
                String wechatMethod = methodCall.method;
                if ("isInstalled".equals(wechatMethod)) {
                    Object installed = Boolean.TRUE;
                    try {
                        // On API 33 and later the lookup passes PackageInfoFlags; earlier
                        // versions call getPackageInfo for com.tencent.mm with flags 0. Only
                        // NameNotFoundException turns the answer to false.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            wechatContext.getPackageManager().getPackageInfo("com.tencent.mm", PackageManager.PackageInfoFlags.of(0));
                        } else {
                            wechatContext.getPackageManager().getPackageInfo("com.tencent.mm", 0);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        installed = Boolean.FALSE;
                    }
                    result.success(installed);
                    break;
                } else if ("pay".equals(wechatMethod)) {
                    // All seven fields are required. They are read from the call arguments into an
                    // insertion-ordered map.
                    Iterable<String> keys = CollectionsKt.listOf("appId", "partnerId", "prepayId", "packageValue", "nonceStr", "timeStamp", "sign");
                    LinkedHashMap<String, String> fields = new LinkedHashMap<>();
                    for (String key : keys) {
                        fields.put(key, methodCall.argument(key));
                    }
                    // A single null or empty value rejects the whole request with bad_args. This
                    // happens before WechatSession is touched, so a malformed request never
                    // displaces a payment that is already waiting.
                    for (String value : fields.values()) {
                        if (value == null || value.length() == 0) {
                            result.error("bad_args", "missing pay fields", null);
                            return;
                        }
                    }
                    String appId = MapsKt.getValue(fields, "appId");
                    PayReq payReq = new PayReq();
                    payReq.appId = appId;
                    payReq.partnerId = MapsKt.getValue(fields, "partnerId");
                    payReq.prepayId = MapsKt.getValue(fields, "prepayId");
                    payReq.packageValue = MapsKt.getValue(fields, "packageValue");
                    payReq.nonceStr = MapsKt.getValue(fields, "nonceStr");
                    payReq.timeStamp = MapsKt.getValue(fields, "timeStamp");
                    payReq.sign = MapsKt.getValue(fields, "sign");
                    // Only one payment may wait at a time. An earlier waiting result is answered
                    // successfully with a value built from the pair ("superseded", true) before
                    // the new result takes its place.
                    MethodChannel.Result previousResult = WechatSession.pendingResult;
                    if (previousResult != null) {
                        previousResult.success(MapsKt.mapOf(new Pair<>("superseded", Boolean.TRUE)));
                    }
                    WechatSession.pendingResult = result;
                    boolean sent = false;
                    try {
                        IWXAPI api = WechatSession.api;
                        // a new API instance is needed when none exists or the app id changed
                        if (api == null || !appId.equals(WechatSession.appId)) {
                            if (api != null) {
                                // The old instance is detached before the static fields point to a
                                // new one created and registered for this appId.
                                api.detach();
                            }
                            IWXAPI newApi = WXAPIFactory.createWXAPI(wechatContext, appId, true);
                            newApi.registerApp(appId);
                            WechatSession.api = newApi;
                            WechatSession.appId = appId;
                            api = newApi;
                        }
                        // sent stays false when sendReq returns false or when creating or calling
                        // the API throws; the exception is only logged.
                        sent = api.sendReq(payReq);
                    } catch (Exception e) {
                        Log.w("WechatPay", "sendReq threw", e);
                    }
                    if (!sent) {
                        // The shared field is cleared before answering not_opened, so it never
                        // holds a result that has already been answered.
                        WechatSession.pendingResult = null;
                        result.error("not_opened", "WeChat did not take the pay request", null);
                        return;
                    }
                    // On success the result stays in WechatSession.pendingResult and is not
                    // answered by this method.
                    return;
                } else {
                    result.notImplemented();
                    return;
                }
        }
    }

    // Starts the system installer for the APK at path; a missing file fails before any intent.
    static void installApk(Context context, String path) throws Exception {
        File apk = new File(path);
        if (!apk.isFile()) {
            throw new java.io.FileNotFoundException(path);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk),
            "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }
}
