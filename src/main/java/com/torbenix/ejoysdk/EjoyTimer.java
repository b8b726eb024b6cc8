package com.torbenix.ejoysdk;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class EjoyTimer
{
    public static void once(final int cbid, JSONObject params, byte[] _chunk)
    {
        int intervalInt = 0;
        try
        {
            // If interval is missing or not an int, the callback gets a failure at once.
            intervalInt = params.getInt("interval");
        }
        catch (Exception e)
        {
            e.printStackTrace();
            JSONObject resp = new JSONObject();
            try
            {
                resp.put("succ", false);
                resp.put("message", e.getMessage());
            }
            catch (Exception ignored)
            {
            }
            LuaCall.onAsyncCallResponse(cbid, resp, null);
            return;
        }

        // The interval is in seconds; 3 gives 3000 ms. The multiplication is int, so values above
        // about 2147483 seconds overflow before widening to long.
        long interval = intervalInt * 1000;

        // Creates a new timer thread per call, which ends once the task has run.
        final Timer timer = new Timer("Timer4Lua#" + cbid);
        timer.schedule(new TimerTask()
        {
            @Override public void run()
            {
                try
                {
                    JSONObject resp = new JSONObject();
                    LuaCall.onAsyncCallResponse(cbid, resp, null);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                timer.cancel();
            }
        }, interval);
    }
}
