/*
 * Exposes postMessage to page JavaScript and forwards each message to the main thread as
 * DispatchRunnable action 0, which relays it along with this channel.
 */
package app.webview;

import android.webkit.JavascriptInterface;

public final class JavaScriptChannel {
   public final String channelName;
   public final ApiBridge host;

   public JavaScriptChannel(String channelName, ApiBridge host) {
      this.channelName = channelName;
      this.host = host;
   }

   @JavascriptInterface
   public void postMessage(String message) {
      this.host.registrar.runOnMainThread(new DispatchRunnable(this, 0, message));
   }
}
