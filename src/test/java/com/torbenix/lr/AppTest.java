/*
 * Checks that the activity's startup, lifecycle, back key and touch input reach the native engine.
 * It reads the lines the engine logs under tag "lrgame" through engine() and engineGets. It also
 * reads the Lua callbacks through luaGets and the IGAW log.
 */
package com.torbenix.lr;

import static com.torbenix.lr.TestSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void start() {
        LRMainActivity activity = launch();
        engineGets("nativeOnResume");
        // Prints every engine line so that a failing run shows the order in which the lines
        // arrived.
        for (String line : engine()) System.out.println("engine: " + line);
        List<String> lines = engine();
        // Removing engineResume leaves the three init lines at indexes 0 to 2; remove returns
        // false if the line never came.
        assertTrue(lines.remove("engineResume"));
        assertTrue(lines.get(0).startsWith("engineInit android.content.res.AssetManager"));
        assertEquals("nativeSetPath " + activity.getApplicationInfo().sourceDir + " " + activity.getFilesDir(), lines.get(1));
        assertTrue(lines.get(2).startsWith("nativeSetAssetManager android.content.res.AssetManager"));
        // view is the GL view that launch stored; it must be the frame layout's first child.
        assertSame(view, activity.mFrameLayout.getChildAt(0));
    }

    @Test
    public void lifecycleReachesEngineSdkAndAdapters() {
        // The controller form lets the test drive pause, stop, restart and destroy step by step.
        ActivityController<LRMainActivity> controller = TestSupport.launch(new Intent());
        LRMainActivity activity = controller.get();
        controller.pause();
        engineGets("nativeOnPause");
        assertTrue(engine().contains("enginePause"));
        assertTrue(ShadowLog.getLogsForTag("IGAW").stream().anyMatch(l -> l.msg.equals("endSession")));
        // Back is not consumed (false) and is reported to Lua as APP_EVENT with id 2; stopping
        // reports id 1.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        luaGets("APP_EVENT", 2);
        controller.stop();
        luaGets("APP_EVENT", 1);
        controller.restart().start().resume();
        engineGets("engineResume");
        controller.pause().stop().destroy();
        engineGets("nativeOnDestroy");
        // The process kill can come after destroy returns, so the check is polled rather than
        // asserted at once.
        until(() -> ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void touchReachesEngineWithIdsAndCoordinates() {
        launch();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 20, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 30, 40.5f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 30, 40.5f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_CANCEL, 5, 6, 0));
        // Waiting on the cancel line, the last event sent, before the containsAll check means the
        // three earlier lines have been logged too.
        engineGets("nativeTouchCancel 0 5 6");
        assertTrue(engine().containsAll(List.of("nativeTouchBegin 0 10 20", "nativeTouchMove 0 30 40.5", "nativeTouchEnd 0 30 40.5")));
    }
}
