/*
 * Forwards lifecycle, touch, callback, video and text-field notifications to JniProxy, each
 * wrapped in a Runnable handed to queueEvent. The renderer requests an OpenGL ES 2.0 context. It
 * initializes the engine when a surface is created, resizes it on size changes, and renders each
 * frame with the time elapsed since the last one.
 */
package com.torbenix.lr;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The GL view the engine draws on. Every call into the engine is queued on the GL thread, so the
 * engine only ever runs there.
 */
public class LRGLSurfaceView extends GLSurfaceView {

	public LRGLSurfaceView(Context context) {
		super(context);
		setEGLContextClientVersion(2);
		setRenderer(new Renderer() {
			// Reset in onSurfaceCreated so the first frame on a new surface measures from its
			// creation rather than from the previous surface's last frame.
			private long mLastFrame = System.nanoTime();

			@Override
			public void onSurfaceCreated(GL10 gl, EGLConfig config) {
				JniProxy.nativeInit();
				mLastFrame = System.nanoTime();
			}

			@Override
			public void onSurfaceChanged(GL10 gl, int width, int height) {
				JniProxy.nativeResize(width, height);
			}

			@Override
			public void onDrawFrame(GL10 gl) {
				long now = System.nanoTime();
				// The engine gets the seconds since the previous frame.
				JniProxy.nativeRender((now - mLastFrame) / 1000000000.0f);
				mLastFrame = now;
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// super.onResume runs first to restart the GL thread, so the queued resume can run there.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JniProxy.nativeOnResume();
			}
		});
	}

	@Override
	public void onPause() {
		// The pause is queued before super.onPause pauses the GL thread, so the request is already
		// on its queue.
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JniProxy.nativeOnPause();
			}
		});
		super.onPause();
	}

	/**
	 * Not a GLSurfaceView override, so it runs only when called explicitly; it queues the native
	 * teardown and nothing else.
	 */
	public void onDestroy() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JniProxy.nativeOnDestroy();
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final int count = event.getPointerCount();
		// Pointer data is copied out now because the MotionEvent may be recycled after this method
		// returns, while the Runnables run later on the GL thread.
		final int[] ids = new int[count];
		final float[] xs = new float[count];
		final float[] ys = new float[count];
		for (int i = 0; i < count; i++) {
			ids[i] = event.getPointerId(i);
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
		}
		// The pointer that went down or up is the one at the action index.
		final int index = event.getActionIndex();
		// ACTION_DOWN and ACTION_UP have action index 0. With two fingers down, lifting the second
		// gives ACTION_POINTER_UP with action index 1, so that finger's id and position are sent.
		final int id = ids[index];
		final float x = xs[index];
		final float y = ys[index];
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				queueEvent(new Runnable() {
					@Override
					public void run() {
						JniProxy.nativeTouchBegin(id, x, y);
					}
				});
				break;
			case MotionEvent.ACTION_MOVE:
				queueEvent(new Runnable() {
					@Override
					public void run() {
						// Moves send every pointer, since one move event can carry several.
						JniProxy.nativeTouchMove(ids, xs, ys);
					}
				});
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				queueEvent(new Runnable() {
					@Override
					public void run() {
						JniProxy.nativeTouchEnd(id, x, y);
					}
				});
				break;
			case MotionEvent.ACTION_CANCEL:
				queueEvent(new Runnable() {
					@Override
					public void run() {
						JniProxy.nativeTouchCancel(ids, xs, ys);
					}
				});
				break;
		}
		// Returning true for every action keeps the following moves and ups coming to this view.
		return true;
	}

	public void onCallbackSuccess(final int cbid, final String response) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JniProxy.nativeOnCallbackSuccess(cbid, response);
			}
		});
	}

	public void onCallbackFail(final int cbid, final String errMsg) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JniProxy.nativeOnCallbackFail(cbid, errMsg);
			}
		});
	}

	public void onCallbackProgress(final int cbid, final String progressText, final float progress) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JniProxy.nativeOnProgress(cbid, progressText, progress);
			}
		});
	}

	public void onMessage(final int id, final byte[] data) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JniProxy.nativeMessage(id, data);
			}
		});
	}

	public void onMessageNull(final int id) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JniProxy.nativeMessageNull(id);
			}
		});
	}

	public void handleVideoReady() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JniProxy.videoReady();
			}
		});
	}

	public void handleVideoEnd() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JniProxy.videoEnd();
			}
		});
	}

	public void handleVideoError() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JniProxy.videoError();
			}
		});
	}

	public void handleTextFieldBegin(final int idx) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JniProxy.textFieldBegin(idx);
			}
		});
	}

	public void handleTextFieldEnd(final int idx) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JniProxy.textFieldEnd(idx);
			}
		});
	}

	public void handleTextFieldReturn(final int idx) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				JniProxy.textFieldReturn(idx);
			}
		});
	}
}
