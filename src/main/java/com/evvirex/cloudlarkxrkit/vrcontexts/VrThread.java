/*
 * Drives decoding and eye rendering of a video stream on one dedicated HandlerThread. connect
 * posts startVr, which makes the EGL context current and creates an external OES texture (plain or
 * wrapped by NativeFFR), a SurfaceTexture and a Surface feeding a DecoderThread. It then sets up
 * either a pool of RenderQueue commands or a single RenderParams. When the decoder produces a
 * frame, a main-looper listener posts renderTask, and renderFrame either queues the frame or
 * renders it and hands eye textures to native code. In queue mode, renderNative moves commands
 * from submitted to finished and releaseTextureNative returns them to free. close posts
 * releaseResources onto the same thread so GL objects are freed where they were made.
 */
package com.evvirex.cloudlarkxrkit.vrcontexts;

import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import stereo.RenderParams;
import stereo.ViewConfig;

import com.evvirex.cloudlarkxrkit.eglutils.EglCore;
import com.evvirex.cloudlarkxrkit.eglutils.EglUtils;
import com.evvirex.cloudlarkxrkit.render.NativeFFR;
import com.evvirex.cloudlarkxrkit.render.NativeTexture;

import java.util.concurrent.TimeUnit;

public final class VrThread {

  /**
   * The looper thread starts here, so handler is usable right after construction.
   */
  public VrThread() {
    init();
  }

  /**
   * Only logs; quit posts it so it runs after work already queued.
   */
  public static void destroyVrApi() {
    Log.i("LarkXRThread", "Destroying vrapi state.");
  }

  public Handler handler;
  public HandlerThread handlerThread;

  /**
   * Used only to pace direct (non-queue) rendering; startVr replaces it once the decoder starts.
   */
  public int refreshRate=72;
  public long lastRenderNanos = 0;
  /**
   * Cancelling idleTask stops the self-rescheduling render loop; posting releaseResources keeps GL
   * release on the thread owning the context, after tasks already queued.
   */
  public void close() {
    Log.i("LarkXRThread", "LarkvrThread. close: Stopping worker threads.");
    handler.removeCallbacks(idleTask);
    handler.post(this::releaseResources);
  }
  public void connect(int refreshRate,boolean enableHardwareDecoder,
                      int textureWidth, int textureHeight,
                      float leftFovLeft,float leftFovRight,float leftFovUp,float leftFovDown,
                      float rightFovLeft,float rightFovRight,float rightFovUp,float rightFovDown,
                      boolean poseLoading, boolean multiview,boolean flipped,
                      boolean use_ffr,boolean use_queue, int queue_size) {
    // All setup is deferred to the handler thread so its GL calls share the context startVr makes
    // current.
    handler.post(() -> {
      startVr(textureWidth, textureHeight,poseLoading,flipped, multiview,use_queue,use_ffr,
              leftFovLeft, leftFovRight, leftFovUp, leftFovDown,
              rightFovLeft, rightFovRight, rightFovUp, rightFovDown,queue_size,enableHardwareDecoder,refreshRate);
    });
  }

  public void init() {
    Frame_Log.DEBUG = false;
    Log.d("LarkXRThread", "init vr thread");
    handlerThread = new HandlerThread("larkvrThread");
    handlerThread.start();
    handler = new Handler(handlerThread.getLooper());
  }

  /**
   * quitSafely lets messages already due, such as destroyVrApi or a release posted by close, run
   * before the looper stops.
   */
  public void quit() {
    handler.post(VrThread::destroyVrApi);
    handlerThread.quitSafely();
  }

  public int oesTextureId = 0;
  /**
   * Zero means no native listener; renderFrame and the frame-available listener do nothing while
   * it is zero.
   */
  public long nativePtr = 0;
  public RenderParams renderer = null;

  public void registerNativeUdpPtr(long nativePtr) {
    Log.d("LarkXRThread", "regist native ptr");
    this.nativePtr = nativePtr;
  }

  public SurfaceTexture surfaceTexture;
  public Surface surface;
  public NativeTexture oesTexture = null;
  public NativeFFR ffr = null;

  public boolean multiView = true;
  public boolean flipped = false;
  public boolean useFrameQueue = true;


  /**
   * The queue checks in renderFrame, releaseTextureNative and renderNative synchronize on this
   * object, since the latter two can be called from other threads.
   */
  public final RenderQueue frameQueue = new RenderQueue();
  /**
   * Runs on the handler thread and re-posts renderTask to retry whenever pacing or queue capacity
   * says it is too early.
   */
  public final void renderFrame(){
    if(decoderThread==null)return;

    if(nativePtr != 0){
        long now = System.nanoTime();
        // At 72 Hz: 1,000,000,000 / 72 = 13,888,888 ns, minus 5,000,000 ns gives 8,888,888 ns
        // between renders.
        long desiredInterval = TimeUnit.SECONDS.toNanos(1)/refreshRate - TimeUnit.MILLISECONDS.toNanos(5);
        long elapsed = now - lastRenderNanos;

      // Truncated to whole ms: with 3 ms elapsed, 5,888,888 ns becomes 5 ms; under 1 ms left
      // becomes 0 and rendering proceeds. The first call sees lastRenderNanos 0, so the delay is
      // negative.
      long waitDelay = TimeUnit.NANOSECONDS.toMillis(desiredInterval-elapsed);
      // Time pacing applies only without the queue; in queue mode pace is set by how fast free
      // commands come back.
      if(!useFrameQueue){
            if (waitDelay > 0) {
              handler.removeCallbacks(renderTask);
              handler.postDelayed(renderTask,waitDelay);
              return;
            }
          }else{
        boolean isFreeAvaliable = false;
            synchronized(frameQueue){
              isFreeAvaliable = !frameQueue.freeQueue.isEmpty();
            }
          // No free command means none is ready to take a new frame, so retry in 5 ms before
          // pulling one from the decoder.
          if(!isFreeAvaliable){
            handler.removeCallbacks(renderTask);
            handler.postDelayed(renderTask,5);
            return;
          }
          }
          long pendingFrameIndex = decoderThread.clearAvailable(surfaceTexture);

          // -1 means no decoded frame was pending; the else branch then stops the idle loop.
          if (pendingFrameIndex != -1) {
            // the loading pose is only tracked for the first 200 frames
            if (poseRenderer != null && poseRenderer.frameCount < 200){

              TrackedPose monoScenePose = new TrackedPose();
              // Native code fills the pose tracked for this exact frame index.
              nativeObtainTrackingFrameByFrameIndex(nativePtr, pendingFrameIndex, monoScenePose);

              poseRenderer.updateView(monoScenePose);
            }
            if(useFrameQueue){
              // With FFR the source is FFR's output texture sampled as a regular texture; without
              // it the external OES texture, hence the flag.
              int inputTexture = (ffr!=null)?ffr.texture():oesTextureId;
              boolean inputIsOes = ffr==null;
              boolean enqueue = frameQueue.enqueue(pendingFrameIndex,inputTexture,inputIsOes,multiView,flipped,poseRenderer,ffr);
              // A full queue retries in 5 ms instead of waiting for pacing.
              if(!enqueue){
                Log.d("LarkXRThread", "onFrameAvaliable queue fulled. skip render");
                handler.removeCallbacks(renderTask);
                handler.postDelayed(renderTask,5);
                return;
              }else{
                ((EglCore) EglUtils.getEglBase()).swapBuffers();
                GLES20.glFlush();
                GLES20.glFinish();
                lastRenderNanos = System.nanoTime();

                // Queue mode schedules no idle re-render; the next frame or retry drives the loop.
                handler.removeCallbacks(idleTask);
                nativeOnUpdate(nativePtr);
              }
            }else{
              if(ffr!=null){
                ffr.render();
                renderer.render(ffr.texture(), false, multiView, flipped, poseRenderer);
              }else{
                renderer.render(oesTextureId, true, multiView, flipped, poseRenderer);
              }
              // Multiview hands native one target texture for both eyes; otherwise the left and
              // right targets go separately.
              if (multiView)
                nativeOnMultiviewFrame(nativePtr, pendingFrameIndex, renderer.multiviewTarget.texture);
              else
                nativeOnFrame(nativePtr, pendingFrameIndex, renderer.leftTarget.texture, renderer.rightTarget.texture);
              ((EglCore) EglUtils.getEglBase()).swapBuffers();
              GLES20.glFlush();
              GLES20.glFinish();
              lastRenderNanos = System.nanoTime();
              handler.removeCallbacks(idleTask);
              // Re-runs renderFrame after 50 ms so direct mode keeps checking for frames if no
              // frame-available callback arrives.
              handler.postDelayed(idleTask, 50);
            }
          } else {
            handler.removeCallbacks(idleTask);
          }
        } else {
          handler.removeCallbacks(idleTask);
        }
  }
  public LoadingRenderer poseRenderer = null;
  /**
   * renderTask and idleTask run the same code but are distinct objects, so removeCallbacks can
   * cancel one kind of scheduled run without the other.
   */
  public Runnable renderTask = ()->{
    renderFrame();
  };
  public Runnable idleTask = ()->{
    renderFrame();
  };
  public DecoderThread decoderThread;

  /**
   * Order matters: the decoder stops before the surface and textures it writes into are released,
   * and GL textures go before the EGL context. Each resource is null-checked and then nulled, so a
   * second call skips what is gone; any exception stops the remaining steps and is only logged.
   */
  private void releaseResources() {
    try {
      if (decoderThread != null) {
        Log.i("LarkXRThread", "LarkvrThread. close: Stopping DecoderThread.");

        nativeOnDecdoerRelease();
        decoderThread.stopAndWait();
        decoderThread = null;

        Log.i("LarkXRThread", "LarkvrThread. close: DecoderThread. stoped");
      }

      if (surfaceTexture != null) {
        surfaceTexture.updateTexImage();
        surfaceTexture.release();
        surfaceTexture = null;

        Log.i("LarkXRThread", "LarkvrThread. close: mSurfaceTexture. released");
      }

      if (surface != null) {
        surface.release();
        surface = null;
        Log.i("LarkXRThread", "LarkvrThread. close: mSurface. released");
      }

      if (oesTexture != null) {
        oesTexture.release();
        oesTexture = null;
        Log.i("LarkXRThread", "LarkvrThread. close: mOESTextureId. released");
      }

      if(ffr != null){
        ffr.release();
        ffr = null;
      }

      if (renderer != null) {
        renderer.leftTarget.release();
        renderer.rightTarget.release();
        renderer.multiviewTarget.release();
        renderer = null;
      }
      if(poseRenderer != null){
        if(poseRenderer.bgTexture !=0){
          EglUtils.releseTexture(poseRenderer.bgTexture);
          poseRenderer.bgTexture = 0;
        }
        if(poseRenderer.logoTexture != 0){
          EglUtils.releseTexture(poseRenderer.logoTexture);
          poseRenderer.logoTexture = 0;
        }
        if(poseRenderer.footerTexture != 0){
          EglUtils.releseTexture(poseRenderer.footerTexture);
          poseRenderer.footerTexture = 0;
        }
        poseRenderer.frameCount = 0;
      }
      frameQueue.recycleAll();
      // Releases the GL targets of each command in freeQueue; the commands stay and startVr clears
      // and rebuilds the pool on the next connect.
      for (RenderQueue.RenderCommand cmd:this.frameQueue.freeQueue) {
        cmd.frameId = -1;
        RenderParams r = cmd.params;
        r.leftTarget.release();
        r.rightTarget.release();
        r.multiviewTarget.release();
      }
      // Deleting the texture and releasing the context need an initialised EGL context.
      if (EglUtils.isContextInited()) {
        if (this.oesTextureId != 0) {
          EglUtils.releseTexture(this.oesTextureId);
          Log.i("LarkXRThread", "release oes texture"+this.oesTextureId);
          this.oesTextureId = 0;
        }

        ((EglCore) EglUtils.getEglBase()).release();
      }
      Log.i("LarkXRThread", "release vr thread finished");
    } catch (Exception e) {
      Log.w("LarkXRThread", "release vr thread failed. " + e.getMessage());
      e.printStackTrace();
    }
  }

  /**
   * Runs on the handler thread, posted by connect.
   */
  private void startVr(int textureWidth, int textureHeight,
                       boolean usePoseLoading,boolean flipped,boolean enableMultiView,
                       boolean use_queue,boolean use_ffr,
                       float leftFovLeft,float leftFovRight,float leftFovUp,float leftFovDown,
                       float rightFovLeft,float rightFovRight,float rightFovUp,float rightFovDown,
                       int queueSize,boolean enableHardwareDecoder,int refreshRate) {
    this.flipped = flipped;
    this.multiView = enableMultiView;
    this.useFrameQueue = use_queue;

    Log.i("LarkXRThread", "LarkvrThread started."+ use_ffr);
    try {
      ((EglCore) EglUtils.getEglBase()).makeCurrent();
      // With FFR the OES texture is owned by oesTexture and read through ffr; otherwise a bare id
      // sits in oesTextureId. releaseResources frees each kind in its own branch.
      if(use_ffr){
        oesTexture = new NativeTexture();
        oesTexture.init(true);
        surfaceTexture = new SurfaceTexture(oesTexture.texture(),false);
        ffr = new NativeFFR();
        ffr.init(oesTexture);
        ffr.initDataNative();
        Log.d("LarkXRThread", "init oes texture " + oesTexture.texture());
      }else{
        oesTextureId = EglUtils.generateTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);

        surfaceTexture = new SurfaceTexture(this.oesTextureId,false);
        Log.d("LarkXRThread", "init oes texture " + this.oesTextureId);
      }
    } catch (Exception ef) {
      ef.printStackTrace();
      Log.e("LarkXRThread", "init egl and gen texture failed."+ef.getMessage());
    }
    ViewConfig viewConfig = new ViewConfig();
    viewConfig.width = textureWidth;
    viewConfig.height = textureHeight;
    viewConfig.leftFov.left = leftFovLeft;
    viewConfig.leftFov.right = leftFovRight;
    viewConfig.leftFov.up = leftFovUp;
    viewConfig.leftFov.down = leftFovDown;

    viewConfig.rightFov.left = rightFovLeft;
    viewConfig.rightFov.right = rightFovRight;
    viewConfig.rightFov.up = rightFovUp;
    viewConfig.rightFov.down = rightFovDown;

    if(usePoseLoading){
      // A renderer kept from an earlier connect reloads its textures, which releaseResources freed
      // and reset frameCount for.
      if(poseRenderer != null){
        poseRenderer.initResources();
      }else{
        // The callback given here re-posts initResources onto the handler thread so its GL work
        // runs on this thread.
        this.poseRenderer = new LoadingRenderer(flipped, viewConfig, () -> {
          handler.post(()->{
            if(poseRenderer != null){
              poseRenderer.initResources();
            }
          });
        });
      }
    }else{
      this.poseRenderer = null;
    }

    if(useFrameQueue){
      frameQueue.recycleAll();
      frameQueue.freeQueue.clear();
      frameQueue.poolSize = queueSize;
      // freeQueue was just cleared, so for queueSize 3 missing is 3 and three new commands are
      // created.
      if(frameQueue.poolSize>frameQueue.freeQueue.size()){
        int missing = frameQueue.poolSize - frameQueue.freeQueue.size();
        for(int i = 0 ;i < missing;i++){
          RenderQueue.RenderCommand cmd = new RenderQueue.RenderCommand();
          frameQueue.freeQueue.add(cmd);
        }
      }

      // Every command gets targets sized to the stream; frameId -1 marks it as holding no frame.
      for (RenderQueue.RenderCommand cmd:this.frameQueue.freeQueue) {
        cmd.frameId = -1;
        RenderParams r = cmd.params;
        r.setup(textureWidth,textureHeight,viewConfig);
      }
    }else{
      this.renderer = new RenderParams();
      this.renderer.setup(textureWidth, textureHeight,viewConfig);
    }

    // init surface and decoder for vr render runtime
    surfaceTexture.setOnFrameAvailableListener(surfaceTexture -> {
      // The listener runs on the main looper, so it only records availability and hands rendering
      // to the handler thread.
      if (decoderThread == null || nativePtr == 0) {
        Log.w("LarkXRThread", "decoder has released.");
        return;
      }
      decoderThread.onFrameAvailable();
      // Pending idle and retry runs are cancelled so the new frame is rendered once, immediately.
      handler.removeCallbacks(idleTask);
      handler.removeCallbacks(renderTask);
      handler.post(renderTask);
    }, new Handler(Looper.getMainLooper()));

    this.surface = new Surface(surfaceTexture);
    surfaceTexture.updateTexImage();
    decoderThread = new DecoderThread(this.surface, decoderCallback,enableHardwareDecoder);
    try{
      decoderThread.start();
      // Updated only when the decoder starts; on failure the previous rate stays.
      this.refreshRate = refreshRate;
    } catch (IllegalArgumentException | IllegalStateException | SecurityException e) {
      e.printStackTrace();
        }

    Log.d("LarkXRThread", "LarkvrThread.connect.");
  }
  /**
   * After this, renderFrame and the frame-available listener stop doing work.
   */
  public void unregisterNativeUdpPtr() {
    Log.d("LarkXRThread", "unregist native ptr");
    nativePtr = 0;
  }

  public final DecoderThread.Callback decoderCallback = new DecoderThread.Callback() {
  };

  /**
   * Gives other classes access to the private native hook that receives the decoder.
   */
  public static void attachDecoder(VrThread act, DecoderThread decoder) {
    act.nativeOnDecdoerCreate(decoder);
  }

  private native void nativeObtainTrackingFrameByFrameIndex(long appListenerPtr, long frameIndex, TrackedPose monoScenePose_out);

  private native void nativeOnDecdoerCreate(DecoderThread thread);

  private native void nativeOnDecdoerRelease();

  private native void nativeOnFrame(long appListenerPtr, long frameIndex, long leftTexture, long rightTexture);

  private native void nativeOnMultiviewFrame(long appListenerPtr, long frameIndex, long colorTexture);

  private native void nativeOnTextureCreated(boolean multiview, int leftTexture, int rightTexture);

  private native void nativeOnUpdate(long nativePtr);

  /**
   * Returns the oldest finished command to freeQueue, letting renderFrame enqueue again; a no-op
   * when nothing has finished.
   */
  public void releaseTextureNative() {
    synchronized (this.frameQueue) {
      RenderQueue.RenderCommand cmd = this.frameQueue.finishedQueue.poll();
      if(cmd != null)this.frameQueue.freeQueue.add(cmd);
    }
  }
  /**
   * Hands out the oldest submitted command, moving it to finishedQueue until releaseTextureNative
   * frees it; null when nothing was submitted.
   */
  public StreamRenderTexture renderNative() {

    RenderQueue.RenderCommand cmd;
    synchronized (this.frameQueue) {

      cmd = this.frameQueue.submittedQueue.poll();
      if (cmd != null) {
        this.frameQueue.finishedQueue.add(cmd);
      }else{
        return null;
      }
    }

    StreamRenderTexture result = new StreamRenderTexture();
    result.frameIndex = cmd.frameId;
    // Mode comes from the current multiView field, not the command; right-eye fields stay unset in
    // multiview.
    result.isMulitView = this.multiView;
    if (result.isMulitView) {
      result.leftTexture = cmd.params.multiviewTarget.texture;
      result.leftFrameBuffer = cmd.params.multiviewTarget.frameBuffer;
    } else {
      result.leftTexture = cmd.params.leftTarget.texture;
      result.rightTexture = cmd.params.rightTarget.texture;

      result.leftFrameBuffer = cmd.params.leftTarget.frameBuffer;
      result.rightFrameBuffer = cmd.params.rightTarget.frameBuffer;
    }
    return result;
  }
}
