/*
 * Runs one of many small deferred tasks, chosen by the integer action and fed by the target and
 * argument fields set at construction. Callers create an instance and hand it to a thread,
 * executor or handler. Each case casts the two objects to the types it expects, so an action
 * paired with the wrong objects fails with a ClassCastException when run. Most cases forward
 * results, errors or events to method-channel results or event sinks. Case 25 chains into case 26
 * by posting a new instance to the main-thread handler.
 */
package app.webview;

import android.content.Context;
import android.graphics.Typeface;
import android.os.IBinder;
import android.util.Log;

import activity.ActivityBase;
import activity.BackDispatcher;

import callbacks.IntCounter;

import camera.CameraExecutor;
import camera.CameraShutdown;
import camera.CounterHolder;
import camera.ImageSource;
import camera.OutputSurface;
import camera.SurfaceProvider;
import camera.SurfaceRequest;

import camera2.CameraFactory;

import cameraimpl.CameraRepository;
import cameraimpl.CaptureHolder;
import cameraimpl.CaptureSession;
import cameraimpl.DeferrableSurface;
import cameraimpl.ImageHandler;
import cameraimpl.ImageInfoHolder;

import channels.ActionBuilder;
import channels.BasicChannel;

import checks.NullChecks;

import collections.Lists;
import collections.MapUtils;

import app.audio.AudioEventChannel;
import app.audio.MicPermissionChannel;
import app.audio.OaidProvider;

import executor.SerialRunner;

import futures.Completer;

import holders.Analyzer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicReference;

import app.support.MergedLiveData;
import app.support.ObserverAdapter;

import maps.LinkedMap;
import maps.MapEntry;

import messaging.EventSink;
import messaging.MessageCodec;
import messaging.Messenger;
import messaging.MethodCodec;

import org.apache.tika.embedder.ExternalEmbedder;
import org.apache.tika.parser.external.ExternalParser;

import plugin.MethodChannelResult;

import registry.StateRegistry;

import replies.ReplyHandler;

import results.ScanResult;

import scanner.AlreadyStartedException;
import scanner.CameraErrorException;
import scanner.ImageFactory;
import scanner.NoCameraException;
import scanner.ScannerHandler;

import scannerinfo.CameraStartResult;

import tasks.BackgroundTask;

import tuples.Pair;

import widget.TextHelper;

public final class DispatchRunnable implements Runnable {
   // selects which task run() performs with target and argument
   public final int action;
   /**
    * Object the selected case acts on; its type depends on action.
    */
   public final Object target;
   /**
    * Second input for the case, such as a message, result, latch or surface. Case 6 accepts null
    * here and skips it; case 22 throws on a null source.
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
      // Any action not matched by cases 0 through 28 falls to the default branch.
      switch(this.action) {
      case 0: {
         Object[] args = new Object[2];
         JavaScriptChannel channel = (JavaScriptChannel)this.target;
         String message = (String)this.argument;
         ApiBridge bridge = channel.host;
         // The message goes out as a two-element list: this channel object followed by the text.
         args[0] = channel;
         args[1] = message;
         IntCounter callback = new IntCounter(2);
         // The message is validated under the pigeon argument name messageArg before any channel
         // is built.
         NullChecks.checkParameter(message, "messageArg");
         ApiRegistrar registrar = bridge.registrar;
         Messenger messenger = (Messenger)registrar.messenger;
         MessageCodec codec = registrar.getCodec();
         // A new BasicChannel is built for every message, using the registrar's messenger and
         // codec; the reply goes to a ReplyHandler built from the callback and the constant 13.
         new BasicChannel(messenger, "dev.flutter.pigeon.webview_flutter_android.JavaScriptChannel.postMessage", codec, null)
               .send(Lists.of(args), new ReplyHandler(callback, 13));
         break;
      }
      case 1:
         com.hihonor.ads.identifier.b_2.a((com.hihonor.ads.identifier.b_2)this.target, (IBinder)this.argument);
         break;
      case 2:
         ExternalEmbedder.a((InputStream)this.target, (OutputStream)this.argument);
         break;
      case 3:
         ActivityBase._access$addObserverForBackInvoker((androidx.fragment.app.h_2)this.target, (BackDispatcher)this.argument);
         break;
      case 4: {
         ImageSource source = (ImageSource)this.target;
         ImageHandler handler = (ImageHandler)this.argument;
         handler.handle(source);
         break;
      }
      case 5: {
         // Teardown order: the registry is cleared, then the coordinator is shut down, then the
         // executor pool is stopped and the scheduler thread quit. The completer is completed
         // last.
         CameraShutdown cameraShutdown = (CameraShutdown)this.target;
         Completer completer = (Completer)this.argument;
         CameraFactory factory = cameraShutdown.cameraFactory;
         StateRegistry registry = factory.stateRegistry;
         // All registry collections and the open count are reset under one lock, so no other
         // thread holding that lock sees a half-cleared registry.
         synchronized(registry.lock) {
            registry.cameraStates.clear();
            registry.listeners.clear();
            registry.pendingOpens.clear();
            registry.executors.clear();
            registry.openCount = 0;
         }

         factory.coordinator.shutdown();
         // Executor and thread cleanup runs only when a scheduler thread exists; an executor that
         // is not a CameraExecutor is not shut down here.
         if (cameraShutdown.schedulerThread != null) {
            Executor executor = cameraShutdown.executor;
            if (executor instanceof CameraExecutor) {
               CameraExecutor cameraExecutor = (CameraExecutor)executor;
               Object lock = cameraExecutor.lock;
               synchronized(lock) {
                  // Checking isShutdown under the executor's lock means a repeated teardown does
                  // not shut the pool down a second time.
                  if (!cameraExecutor.threadPool.isShutdown()) {
                     cameraExecutor.threadPool.shutdown();
                  }
               }
            }

            cameraShutdown.schedulerThread.quit();
         }

         // Completed with null only after every step above has returned, so a waiter on the
         // completer sees the teardown as finished.
         completer.set(null);
         break;
      }
      case 6: {
         OutputSurface surface = (OutputSurface)this.target;
         OutputSurface other = (OutputSurface)this.argument;
         // The first surface is always released; the second is optional and is released only when
         // non-null.
         surface.release();
         if (other != null) {
            other.release();
         }
         break;
      }
      case 7: {
         CounterHolder holder = (CounterHolder)this.target;
         ImageHandler handler = (ImageHandler)this.argument;
         handler.handle(holder);
         break;
      }
      case 8:
         ((SurfaceProvider)this.target).onSurfaceRequested((SurfaceRequest)this.argument);
         break;
      case 9: {
         ActionBuilder builder = (ActionBuilder)this.target;
         Object event = this.argument;
         EventSink sink = (EventSink)builder.sink;
         // With no sink attached, the event is silently dropped.
         if (sink != null) {
            sink.success(event);
         }
         break;
      }
      case 10: {
         ActionBuilder builder = (ActionBuilder)this.target;
         String message = (String)this.argument;
         EventSink sink = (EventSink)builder.sink;
         if (sink != null) {
            Analyzer stream = sink.stream;
            // The error is sent only while the sink has not ended and is still the stream's
            // current sink, so an ended or replaced sink emits nothing.
            if (!sink.ended.get() && ((AtomicReference)stream.second).get() == sink) {
               // The envelope carries the code MOBILE_SCANNER_BARCODE_ERROR and the message. It is
               // sent by name through the messenger and codec stored with the stream.
               Analyzer channel = (Analyzer)stream.third;
               ((Messenger)channel.first).send((String)channel.second, ((MethodCodec)channel.third).encodeErrorEnvelope("MOBILE_SCANNER_BARCODE_ERROR", message, null));
            }
         }
         break;
      }
      case 11: {
         ApiRegistrar registrar = (ApiRegistrar)this.target;
         ScanResult result = (ScanResult)this.argument;
         EventSink sink = (EventSink)registrar.sink;
         if (sink != null) {
            // The scan result is passed through Lists.wrap before it is emitted to the sink.
            sink.success(Lists.wrap(result));
         }
         break;
      }
      case 12: {
         ScannerHandler handler = (ScannerHandler)this.target;
         String message = (String)this.argument;
         MethodChannelResult result = handler.pendingResult;
         if (result != null) {
            result.error("MOBILE_SCANNER_BARCODE_ERROR", message, null);
         }

         // Cleared whether or not a result was pending, so each pending call is answered at most
         // once.
         handler.pendingResult = null;
         break;
      }
      case 13: {
         MethodChannelResult result = (MethodChannelResult)this.target;
         // Builds an eight-entry reply map with width and height nested under size. For example, a
         // 1280 by 720 start result yields size {width: 1280.0, height: 720.0} next to textureId
         // and the orientation, torch, camera count and direction values.
         Pair[] entries = new Pair[8];
         Pair[] sizeEntries = new Pair[2];
         CameraStartResult startResult = (CameraStartResult)this.argument;
         Long textureId = startResult.textureId;
         Pair textureEntry = new Pair("textureId", textureId);
         Double width = startResult.width;
         sizeEntries[0] = new Pair("width", width);
         Double height = startResult.height;
         sizeEntries[1] = new Pair("height", height);
         entries[0] = textureEntry;
         Map size = MapUtils.mapOf(sizeEntries);
         entries[1] = new Pair("size", size);
         String orientation = startResult.naturalDeviceOrientation;
         entries[2] = new Pair("naturalDeviceOrientation", orientation);
         Boolean handlesCropAndRotation = startResult.handlesCropAndRotation;
         entries[3] = new Pair("handlesCropAndRotation", handlesCropAndRotation);
         Integer sensorOrientation = startResult.sensorOrientation;
         entries[4] = new Pair("sensorOrientation", sensorOrientation);
         Integer torchState = startResult.currentTorchState;
         entries[5] = new Pair("currentTorchState", torchState);
         Integer numberOfCameras = startResult.numberOfCameras;
         entries[6] = new Pair("numberOfCameras", numberOfCameras);
         Integer cameraDirection = startResult.cameraDirection;
         entries[7] = new Pair("cameraDirection", cameraDirection);
         result.success(MapUtils.mapOf(entries));
         break;
      }
      case 14: {
         Exception error = (Exception)this.target;
         MethodChannelResult result = (MethodChannelResult)this.argument;
         // Each known exception type maps to its own error code and fixed message; any other
         // exception becomes MOBILE_SCANNER_GENERIC_ERROR.
         if (error instanceof AlreadyStartedException) {
            result.error("MOBILE_SCANNER_ALREADY_STARTED_ERROR", "The scanner was already started.", null);
         } else if (error instanceof CameraErrorException) {
            result.error("MOBILE_SCANNER_CAMERA_ERROR", "An error occurred when opening the camera.", null);
         } else if (error instanceof NoCameraException) {
            result.error("MOBILE_SCANNER_NO_CAMERA_ERROR", "No cameras available.", null);
         } else {
            result.error("MOBILE_SCANNER_GENERIC_ERROR", "An unknown error occurred.", null);
         }
         break;
      }
      case 15: {
         ScannerHandler handler = (ScannerHandler)this.target;
         List barcodes = (List)this.argument;
         MethodChannelResult result = handler.pendingResult;
         if (result != null) {
            result.success(MapUtils.mapOf(new Pair("name", "barcode"), new Pair("data", barcodes)));
         }

         // As in case 12, the pending result is cleared after one reply, so a later barcode list
         // is not delivered to the same call.
         handler.pendingResult = null;
         break;
      }
      case 16:
         ((TextHelper)this.target).onTypefaceLoaded((Typeface)this.argument);
         break;
      case 17: {
         SerialRunner runner = (SerialRunner)this.target;
         Runnable task = (Runnable)this.argument;

         // Scheduling the next task in finally keeps the runner moving even when this task throws.
         try {
            task.run();
         } finally {
            runner.scheduleNext();
         }
         break;
      }
      case 18: {
         CaptureHolder holder = (CaptureHolder)this.target;
         androidx.lifecycle.e0_2 observer = (androidx.lifecycle.e0_2)this.argument;
         holder.getCameraInfo().getCameraState().j(observer);
         break;
      }
      case 19: {
         ImageInfoHolder holder = (ImageInfoHolder)this.target;
         CaptureSession session = (CaptureSession)this.argument;
         holder.getController().detach(session);
         break;
      }
      case 20: {
         CameraRepository repository = (CameraRepository)this.target;
         CaptureHolder camera = (CaptureHolder)this.argument;
         // Removing the last releasing camera completes the release completer and clears it and
         // the deinit future under the lock. A later release therefore starts with fresh state.
         synchronized(repository.lock) {
            repository.releasingCameras.remove(camera);
            if (repository.releasingCameras.isEmpty()) {
               repository.releaseCompleter.set(null);
               repository.releaseCompleter = null;
               repository.deinitFuture = null;
            }
         }
         break;
      }
      case 21: {
         DeferrableSurface surface = (DeferrableSurface)this.target;
         String stackTrace = (String)this.argument;

         try {
            // Blocks until the termination future finishes. Only on normal completion is the
            // shared used count decremented and logged along with the total count.
            surface.terminationFuture.get();
            surface.logCounts(DeferrableSurface.USED_COUNT.decrementAndGet(), DeferrableSurface.TOTAL_COUNT.get(), "Surface terminated");
         } catch (Exception e) {
            // On failure the creation stack trace passed in as argument is logged, and the used
            // count is left unchanged.
            android.support.v4.media.b_2.k("DeferrableSurface",
                  "Unexpected surface termination for " + surface + "\nStack Trace:\n" + stackTrace);
            // The closed flag and use count are read under the surface lock, then rethrown inside
            // an IllegalArgumentException that wraps the original cause.
            synchronized(surface.lock) {
               Object[] formatArgs = new Object[3];
               Boolean closed = surface.closed;
               int useCount = surface.useCount;
               formatArgs[0] = surface;
               formatArgs[1] = closed;
               formatArgs[2] = useCount;
               String message = String.format("DeferrableSurface %s [closed: %b, use_count: %s] terminated with unexpected exception.", formatArgs);
               throw new IllegalArgumentException(message, e);
            }
         }
         break;
      }
      case 22: {
         MergedLiveData mediator = (MergedLiveData)this.target;
         androidx.lifecycle.d0_2 source = (androidx.lifecycle.d0_2)this.argument;
         // Registers source on the mediator. A new source gets a wrapper appended at the tail of
         // the linked source map; an existing source keeps its stored wrapper.
         ImageFactory factory = new ImageFactory(mediator, 3);
         ObserverAdapter observer = new ObserverAdapter(factory);
         if (source == null) {
            throw new NullPointerException("source cannot be null");
         }

         androidx.lifecycle.c0_2 wrapper = new androidx.lifecycle.c0_2(source, observer);
         LinkedMap sources = mediator.sources;
         MapEntry entry = sources.get(source);
         Object existing;
         if (entry != null) {
            existing = entry.value;
         } else {
            // append a new entry at the end of the linked map
            MapEntry newEntry = new MapEntry(source, wrapper);
            // Size is incremented before linking. An empty map (end is null) makes the new entry
            // both start and end.
            sources.size++;
            MapEntry end = sources.end;
            if (end == null) {
               sources.start = newEntry;
               sources.end = newEntry;
            } else {
               end.next = newEntry;
               newEntry.previous = end;
               sources.end = newEntry;
            }
            existing = null;
         }

         androidx.lifecycle.c0_2 previous = (androidx.lifecycle.c0_2)existing;
         // A source that is already registered with a different observer is rejected.
         if (previous != null && previous.b != observer) {
            throw new IllegalArgumentException("This source was already added with the different observer");
         }

         // The wrapper subscribes to the source right away only for a new source while the
         // mediator has active observers; otherwise no subscription happens here.
         if (previous == null && mediator.activeCount > 0) {
            source.f(wrapper);
         }
         break;
      }
      case 23: {
         BackgroundTask task = (BackgroundTask)this.target;
         CountDownLatch latch = (CountDownLatch)this.argument;

         // Counting down in finally releases any thread waiting on the latch even when the task
         // throws.
         try {
            task.run();
         } finally {
            latch.countDown();
         }
         break;
      }
      case 24: {
         MicPermissionChannel channel = (MicPermissionChannel)this.target;
         Map event = (Map)this.argument;
         EventSink sink = channel.sink;
         if (sink != null) {
            sink.success(event);
         }
         break;
      }
      case 25: {
         Context context = (Context)this.target;
         MethodChannelResult result = (MethodChannelResult)this.argument;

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
         MethodChannelResult result = (MethodChannelResult)this.target;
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
         // Events are emitted only while active is false and a sink is attached.
         if (!channel.active) {
            EventSink sink = channel.sink;
            if (sink != null) {
               sink.success(event);
            }
         }
         break;
      }
      case 28: {
         // The argument is passed unchanged to the success method of the result's delegate.
         MethodChannelResult result = (MethodChannelResult)this.target;
         ((MethodChannelResult)result.delegate).success(this.argument);
         break;
      }
      default:
         ExternalParser.b((Process)this.target, (InputStream)this.argument);
      }

   }
}
