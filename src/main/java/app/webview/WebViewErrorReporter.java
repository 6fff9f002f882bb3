/*
 * Reports a WebView load error across the message channel. run() packs the client, the WebView,
 * the error code, the description and the failing URL into a five-element list. It sends that list
 * on the onReceivedError channel using the registrar's messenger and codec.
 */
package app.webview;

import android.webkit.WebView;

import callbacks.IntCounter;

import channels.BasicChannel;

import checks.NullChecks;

import collections.Lists;

import messaging.MessageCodec;
import messaging.Messenger;

public final class WebViewErrorReporter implements Runnable {
   public final WebViewClientImpl client;
   public final WebView webView;
   public final int errorCode;
   public final String description;
   public final String failingUrl;

   public WebViewErrorReporter(WebViewClientImpl client, WebView webView, int errorCode, String description, String failingUrl) {
      this.client = client;
      this.webView = webView;
      this.errorCode = errorCode;
      this.description = description;
      this.failingUrl = failingUrl;
   }

   @Override
   public final void run() {
      Object[] args = new Object[5];
      WebViewClientImpl client = this.client;
      ApiBridge bridge = client.api;
      args[0] = client;
      // The int error code is widened to long before it is placed in the argument list.
      long code = this.errorCode;
      IntCounter callback = new IntCounter(4);
      // The WebView, description and URL are each checked under their pigeon argument names before
      // the channel is built.
      NullChecks.checkParameter(args[1] = this.webView, "webViewArg");
      String description = this.description;
      NullChecks.checkParameter(description, "descriptionArg");
      String failingUrl = this.failingUrl;
      NullChecks.checkParameter(failingUrl, "failingUrlArg");
      ApiRegistrar registrar = bridge.registrar;
      Messenger messenger = (Messenger)registrar.messenger;
      MessageCodec codec = registrar.getCodec();
      BasicChannel channel = new BasicChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedError", codec, null);
      args[2] = code;
      args[3] = description;
      args[4] = failingUrl;
      channel.send(Lists.of(args), new ReplyAdapter(callback, 2));
   }
}
