package com.torbenix.lr;

import static com.torbenix.lr.TestSupport.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Test
    public void start() {
        LRMainActivity activity = launch();
        engineGets(activity, "engineResume");
        for (String line : engine()) System.out.println("engine: " + line);
        assertTrue(engine().get(0).startsWith("engineInit"));
    }
}
