/*
 * Dispatches one plugin call to one of five operations on a shared a6.g_2 instance, with `kind`
 * fixed at construction choosing which. Every branch answers through reply.e exactly once. On
 * success the reply is a one-element list with the result at index 0. If the guarded work throws
 * anything, the reply is whatever list f6.j_2.x builds from the Throwable, so failures go back to
 * the caller as a reply instead of propagating.
 */
package app.plugins;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Map;

public final class PluginCallHandler implements u5.b_2 {
    public final int kind;
    public final a6.g_2 plugin;

    public PluginCallHandler(a6.g_2 plugin, int kind) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void f(Object obj, t5.k_2 reply) {
        // Kinds 0 to 3 select the operations; every other value falls through to the default
        // branch, which sends the close broadcast.
        switch (this.kind) {
            case 0:
                a6.g_2 launcher = this.plugin;
                ArrayList canLaunchReply = new ArrayList();
                try {
                    // obj must be a list whose first element is the URL string. A wrong shape
                    // throws inside the try and is answered as an error reply.
                    canLaunchReply.add(0, launcher.A((String) ((ArrayList) obj).get(0)));
                } catch (Throwable error) {
                    canLaunchReply = f6.j_2.x(error);
                }
                reply.e(canLaunchReply);
                return;
            case 1:
                a6.g_2 browserLauncher = this.plugin;
                ArrayList launchReply = new ArrayList();
                ArrayList launchArgs = (ArrayList) obj;
                String url = (String) launchArgs.get(0);
                Map headers = (Map) launchArgs.get(1);
                try {
                    // startActivity needs the Activity held in browserLauncher.d. When there is
                    // none, b6.b_2 is thrown and caught below, so the caller gets an error reply
                    // rather than a false.
                    if (((Activity) browserLauncher.d) != null) {
                        Intent data = new Intent("android.intent.action.VIEW").setData(Uri.parse(url));
                        // The header map from position 1 is converted by a6.g_2.L and attached
                        // under the browser headers extra before launch.
                        data.putExtra("com.android.browser.headers", a6.g_2.L(headers));
                        Object launched = Boolean.FALSE;
                        try {
                            ((Activity) browserLauncher.d).startActivity(data);
                            launched = Boolean.TRUE;
                        } catch (ActivityNotFoundException ignored) {
                            // no app can open the URL; reported as false
                        }
                        // The reply is [true] when an activity started and [false] when none could
                        // handle the VIEW intent.
                        launchReply.add(0, launched);
                    } else {
                        throw new b6.b_2();
                    }
                } catch (Throwable error) {
                    launchReply = f6.j_2.x(error);
                }
                reply.e(launchReply);
                return;
            case 2:
                a6.g_2 inAppLauncher = this.plugin;
                ArrayList openReply = new ArrayList();
                ArrayList openArgs = (ArrayList) obj;
                String openUrl = (String) openArgs.get(0);
                Boolean flag = (Boolean) openArgs.get(1);
                // Positions 2 and 3 of the argument list must hold these typed objects, or the
                // casts fail before the try is reached.
                b6.e_2 requestArgs = (b6.e_2) openArgs.get(2);
                b6.a_2 optionArgs = (b6.a_2) openArgs.get(3);
                try {
                    openReply.add(0, inAppLauncher.k0(openUrl, flag, requestArgs, optionArgs));
                } catch (Throwable error) {
                    openReply = f6.j_2.x(error);
                }
                reply.e(openReply);
                return;
            case 3:
                a6.g_2 tabLauncher = this.plugin;
                ArrayList supportReply = new ArrayList();
                try {
                    supportReply.add(0, tabLauncher.u0());
                } catch (Throwable error) {
                    supportReply = f6.j_2.x(error);
                }
                reply.e(supportReply);
                return;
            default:
                a6.g_2 closeLauncher = this.plugin;
                ArrayList closeReply = new ArrayList();
                try {
                    ((Context) closeLauncher.c).sendBroadcast(new Intent("close action"));
                    closeReply.add(0, null);
                } catch (Throwable error) {
                    closeReply = f6.j_2.x(error);
                }
                reply.e(closeReply);
                return;
        }
    }
}
