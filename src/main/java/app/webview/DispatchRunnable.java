/*
 * Runs one of a few small deferred tasks, chosen by the integer action and fed by the target and
 * argument fields set at construction. Callers create an instance and hand it to a thread,
 * executor or handler. Case 24 and 27 forward events to event sinks, case 25 looks up the OAID and
 * chains into case 26 by posting a new instance to the main-thread handler, which answers it.
 */
package app.webview;

import android.content.Context;
import android.util.Log;

import app.audio.AudioEventChannel;
import app.audio.MicPermissionChannel;
import app.audio.OaidProvider;

import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodChannel;

import java.util.Map;

public final class DispatchRunnable implements Runnable {
   // selects which task run() performs with target and argument
   public final int action;
   /**
    * Object the selected case acts on; its type depends on action.
    */
   public final Object target;
   /**
    * Second input for the case, such as a message, result, latch or surface. 
    */
   public final Object argument;

   /**
    * Parameter order is target, action, argument, which differs from the field order; case 25 uses
    * this order when it builds its follow-up case 26 task.
    */
   public DispatchRunnable(Object target, int action, Object argument) {
      this.action = action;
      this.target = target;
      this.argument = argument;
   }

   @Override
   public final void run() {
      switch(this.action) {
      case 24: {
         MicPermissionChannel channel = (MicPermissionChannel)this.target;
         Map event = (Map)this.argument;
         EventChannel.EventSink sink = channel.eventSink;
         if (sink != null) {
            sink.success(event);
         }
         break;
      }
      case 25: {
         Context context = (Context)this.target;
         MethodChannel.Result result = (MethodChannel.Result)this.argument;

         Map oaid;
         // The lookup runs on the calling thread. Any Throwable is logged by its class name only
         // and becomes a null map.
         try {
            oaid = OaidProvider.getOaid(context);
         } catch (Throwable e) {
            Log.d("HuaweiOaidChannel", "OAID unavailable: ".concat(e.getClass().getSimpleName()));
            oaid = null;
         }

         // The reply is posted to the main handler as action 26, so success is called on that
         // handler's thread rather than here.
         OaidProvider.mainHandler.post(new DispatchRunnable(result, 26, oaid));
         break;
      }
      case 26: {
         MethodChannel.Result result = (MethodChannel.Result)this.target;
         Map oaid = (Map)this.argument;

         // Any Throwable from success is caught and discarded, so the posted task never throws on
         // the handler thread.
         try {
            result.success(oaid);
         } catch (Throwable e) {
         }
         break;
      }
      case 27: {
         AudioEventChannel channel = (AudioEventChannel)this.target;
         Map event = (Map)this.argument;
         // Events are emitted only while the channel is not disposed and a sink is attached.
         if (!channel.disposed) {
            EventChannel.EventSink sink = channel.eventSink;
            if (sink != null) {
               sink.success(event);
            }
         }
         break;
      }
      default:
         break;
      }

   }
}
