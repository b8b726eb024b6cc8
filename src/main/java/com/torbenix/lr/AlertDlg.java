/*
 * Shows system notifications and modal dialogs, decoding UTF-8 byte arrays from the caller and
 * sending button results back through the main activity's mView.onMessage or onMessageNull.
 * Dialogs are built inside a Runnable posted to the UI thread of mContext, so the public methods
 * can be called from any thread and return before the dialog appears. The dialog methods store the
 * callback id and payloads in shared fields that the click listeners read only when a button is
 * pressed, so building a newer dialog replaces the values an older one still on screen will send.
 * Delayed notifications use one Timer per request, and each Timer is recorded in mTimers so all of
 * them can be cancelled together.
 */
package com.torbenix.lr;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class AlertDlg {
    /**
     * pContext must be an Activity, because the dialog methods cast it to post to its UI thread.
     * The callback dialogs further need an LRMainActivity to reach mView.
     */
    public AlertDlg(Context pContext, Class<?> MainCls, String appName) {
        mContext = pContext;
        mMainCls = MainCls;
        mAppName = appName;
        mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Ids and payloads of the most recently built dialog. Index 0 belongs to the positive button
     * or the text-input dialog, 1 to the negative button and 2 to the neutral button.
     */
    private int msgId0, msgId1, msgId2;
    private String msgData0, msgData1, msgData2;

    /**
     * Posts with the fixed notification id 0, so each call replaces the notification shown before
     * it. Tapping it starts mMainCls through a PendingIntent with request code 0.
     */
    public void Notification(String msg, String title) {
        Log.i("ejoypush", "Notification!!!!!!! smg: " + msg + "   title:" + title);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(LRMainActivity.getInstance());

        builder.setContentTitle(title);
        builder.setContentText(msg);

        builder.setSmallIcon(R.drawable.notification_icon);

        Intent intent = new Intent(mContext, mMainCls);
        PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

        builder.setContentIntent(contentIntent);
        mNotificationManager.notify(0, builder.build());
    }

    /**
     * Decodes UTF-8 and falls back to "" only if decoding throws.
     */
    private final String convertStr(byte[] s) {
        String tmp = "";
        try {
            tmp = new String(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return tmp;
    }

    /**
     * Each call starts its own Timer thread, which ends once it has fired. The Timer is kept so
     * cancelAllLocalNotifications can stop it before it fires.
     */
    public void scheduleNotificationWithMsg(byte[] msg, int second, byte[] title) {
        Log.i("ejoypush", "scheduleNotificationWithMsg         msg: " + msg + ", id: " + second);
        final Timer timer = new Timer();
        final String s_msg = convertStr(msg);
        final String s_title = convertStr(title);
        // The delay is second*1000 ms. For example, 5 fires after 5000 ms and 0 fires at once,
        // while a negative value makes Timer.schedule throw IllegalArgumentException.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer's own thread, not the UI thread.
                Notification(s_msg, s_title);
                timer.cancel();
            }
        }, second*1000);
        // The Timer stays in the list after it has fired, until cancelAllLocalNotifications clears
        // it. Cancelling an already finished Timer has no effect.
        mTimers.add(timer);
    }

    public void cancelAllLocalNotifications() {
        // Removes notifications already shown by this app; the loop below stops those still
        // pending.
        mNotificationManager.cancelAll();
        for (int i = 0; i < mTimers.size(); i++) {
            mTimers.get(i).cancel();
        }
        mTimers.clear();
    }

    /**
     * Shows a one-button dialog that reports nothing back to the caller. The builder uses the
     * passed context, while mContext only supplies the UI thread.
     */
    public void createAlertDlg(final Context context, final byte[] title, final byte[] msg, final String btn) {
        Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                String s_title = "";
                String s_msg = "";
                try {
                    s_title = new String(title, "utf-8");
                    s_msg = new String(msg, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                builder.setTitle(s_title);
                builder.setMessage(s_msg);

                builder.setPositiveButton(btn, new DialogInterface.OnClickListener() {
                    //什么也不做，直接让dialog消失
                    public void onClick(DialogInterface dialog, int id) {

                    }
                });
                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(false); //不让点击外面关闭弹窗
                alert.show();
            }
        });
    }

    /**
     * Shows a dialog with up to three buttons, each of which sends its own string payload with the
     * same id. Button 0 maps to the positive button, 1 to the negative and 2 to the neutral.
     */
    public void createAlertCBDlg(final Context context, final byte[] title, final byte[] msg, final int id, final String btn0Title, final String btn0Ud, final String btn1Title, final String btn1Ud, final String btn2Title, final String btn2Ud) {
        Activity activity = (Activity) mContext;

        activity.runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                String s_title = "";
                String s_msg = "";
                try {
                    s_title = new String(title, "utf-8");
                    s_msg = new String(msg, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                builder.setTitle(s_title);
                builder.setMessage(s_msg);


                // One listener serves all three buttons and picks the payload by which. Each
                // payload is sent with a trailing zero byte from transStringToByte.
                DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener(){
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                      LRMainActivity activity = (LRMainActivity) mContext;
                      switch (which) {
                          case DialogInterface.BUTTON_POSITIVE:
                              byte[] b0 = transStringToByte(msgData0);
                              activity.mView.onMessage(msgId0, b0);
                              break;
                          case DialogInterface.BUTTON_NEGATIVE:
                              // A null msgData1 means no negative button was configured for the
                              // latest dialog.
                              if (msgData1 != null) {
                                  byte[] b = transStringToByte(msgData1);
                                  activity.mView.onMessage(msgId1, b);
                              }
                              break;
                          case DialogInterface.BUTTON_NEUTRAL:
                              if (msgData2 != null) {
                                  byte[] b2 = transStringToByte(msgData2);
                                  activity.mView.onMessage(msgId2, b2);
                              }
                              break;
                      }
                  }
                };

                // The positive button is always added, even with an empty title.
                builder.setPositiveButton(btn0Title, onclick);
                msgId0 = id;
                msgData0 = btn0Ud;

                // A button is left out only when both its title and its data equal "". For
                // example, ("", "x") still adds an unlabeled button carrying "x".
                if("".equals(btn1Title) && "".equals(btn1Ud)) {
                    // Clearing the payload keeps a value left by an earlier dialog from being sent
                    // by onCancel or a click.
                    msgData1 = null;
                }else {
                    builder.setNegativeButton(btn1Title, onclick);
                    msgId1 = id;
                    msgData1 = btn1Ud;
                }
                if("".equals(btn2Title) && "".equals(btn2Ud)) {
                    msgData2 = null;
                }else {
                    builder.setNeutralButton(btn2Title, onclick);
                    msgId2 = id;
                    msgData2 = btn2Ud;
                }

                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(false); //不让点击外面关闭弹窗
                // Cancelling, for example with the back key, which is still allowed here, reports
                // the same as pressing button 1 when that button exists; otherwise nothing is
                // sent.
                alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        LRMainActivity activity = (LRMainActivity) mContext;
                        if (msgData1 != null) {
                            byte[] b = transStringToByte(msgData1);
                            activity.mView.onMessage(msgId1, b);
                        }
                    }
                });
                alert.show();
            }
        });
    }

    /**
     * Returns the UTF-8 bytes plus one trailing zero byte. For example, "é" becomes C3 A9 00,
     * three bytes, and "" becomes {0}. If encoding throws, the one-byte {0} is returned.
     */
    public byte[] transStringToByte(String str) {
        byte[] b;
        byte[] fixed = {0 };
        try {
            b = str.getBytes("UTF-8");
            fixed = new byte[b.length + 1];
            for (int i = 0; i < b.length; i++)
            {
                fixed[i] = b[i];
            }
            fixed[b.length] = '\0';
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return fixed;
    }

    /**
     * Holds the input box of the latest text-input dialog; the OK handler reads its text from
     * here.
     */
    private EditText editText;

    /**
     * Shows a text-input dialog prefilled with defaultStr. OK sends the entered text under id, and
     * Cancel sends a null message under id.
     */
    public void createAlertTextInputDlg(final Context context, final byte[] title, final int id, final String btnOk, final String btnCancel, final byte[] defaultStr) {
        Activity activity = (Activity) mContext;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
                String s_title = "";
                String s_msg = "";
                try {
                    s_title = new String(title, "utf-8");
                    s_msg = new String(defaultStr, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                builder.setTitle(s_title);

                DialogInterface.OnClickListener onclick = new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LRMainActivity activity = (LRMainActivity) mContext;
                        Log.d("LR", "dialog : "+which);
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Cancel sends no payload, only the id through onMessageNull.
                                activity.mView.onMessageNull(msgId0);
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String str = editText.getText().toString();
                                if (str == null)
                                {
                                    str = "";
                                }
                                // The entered text is sent with a trailing zero byte, the same as
                                // the button payloads.
                                byte[] b = transStringToByte(str);
                                activity.mView.onMessage(msgId0, b);
                                break;
                        }
                    }
                };
                builder.setPositiveButton(btnOk, onclick);
                builder.setNegativeButton(btnCancel, onclick);

                editText = new EditText(context);
                editText.setText(s_msg);
                builder.setView(editText);
                // This shares msgId0 with createAlertCBDlg, so the latest dialog of either kind
                // decides the id both will report.
                msgId0 = id;

                AlertDialog alert = builder.create();
                alert.setCanceledOnTouchOutside(false); //不让点击外面关闭弹窗
                // With both kinds of cancellation turned off, the dialog can be closed only
                // through its two buttons, and each of them reports back.
                alert.setCancelable(false);
                alert.show();
            }
        });
    }

    private NotificationManager mNotificationManager;
    /**
     * Timers created by scheduleNotificationWithMsg since the last cancelAllLocalNotifications.
     */
    private ArrayList <Timer> mTimers = new ArrayList<Timer>();
    private final Context mContext;
    private Class<?> mMainCls;
    private String mAppName;
}
