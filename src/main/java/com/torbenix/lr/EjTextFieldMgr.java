/*
 * Places Android EditText fields over the game view by integer handle and tracks the soft keyboard
 * during each edit session. Calls from other threads post their work to the UI thread, where the
 * list of fields is read and changed, so queued creations and updates run in call order. A session
 * moves through ExpectKeyBoardStatus. packupKeyBoard focuses a field and asks for the keyboard
 * (PICKUP). trigger_layout reports begin once the keyboard is seen or a timer forces it (HIDDEN),
 * then reports end once the keyboard is gone (INVALID again). Handles come from getTextfield and
 * stay valid until clear.
 */
package com.torbenix.lr;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.InputFilter;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class EjTextFieldMgr {


    /**
     * Names the keyboard change the manager waits for next: PICKUP after asking for the keyboard,
     * HIDDEN once begin was reported and the keyboard is up, INVALID when no edit session is open.
     */
    private enum ExpectKeyBoardStatus
    {
        PICKUP,
        HIDDEN,
        INVALID;
    }


    /**
     * Only INVALID lets packupKeyBoard start a session, and only HIDDEN lets hideKeyBoard act.
     */
    private ExpectKeyBoardStatus mKBStatus = ExpectKeyBoardStatus.INVALID;

    private static String TAG = "logger";

    /**
     * Milliseconds the fallback timer in packupKeyBoard waits before forcing a begin;
     * setDelayTriggerTime changes it.
     */
    private int mDelayTriggerMS = 350;

    private LRMainActivity mActivity = null;

    /**
     * A field's position in this list is the handle given to callers. After construction the list
     * is read and changed only inside code run on the UI thread.
     */
    private List<EditText> mAllEditTexts = null;
    /**
     * Fields asked for since the last clear, so each call to getTextfield gets its own index
     * before the UI thread has built the field.
     */
    private int mTextFieldCount = 0;
    /**
     * Handle of the field in the current edit session, or -1 when there is none. packupKeyBoard
     * sets it, and trigger_layout, hideKeyBoard and clear reset it to -1.
     */
    private int currentEditTextIdx = -1;

    /**
     * Pixels of padding under each field's text; setTextFieldRect adds this, plus 10, to the
     * requested height.
     */
    private static final int paddingBottom = 50;
    /**
     * Keyboard height measured when the last begin was reported. A value of 0 or less tells
     * hideKeyBoard that no keyboard was seen, so it ends the session itself instead of waiting for
     * a layout pass.
     */
    private int mkeyBoardHeight = 0;
    private FrameLayout mFrameLayout= null;


    public EjTextFieldMgr(LRMainActivity activity, FrameLayout framelayout){

        mActivity = activity;
        mFrameLayout = framelayout;
        mAllEditTexts  = new ArrayList<EditText>();

        // ADJUST_RESIZE shrinks the window when the keyboard shows, which moves the visible frame
        // bottom that trigger_layout measures.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Walks the view tree as it exists at construction; views added later get no touch
        // listener from here.
        View view= mActivity.getWindow().getDecorView().getRootView();        // hide virtual keyboard when touch out of focus
        setupUI(view);

        Window rootWindow = activity.getWindow();
        View rootView = rootWindow.getDecorView().findViewById(android.R.id.content);

        // Each layout pass, including those caused by the keyboard opening or closing, re-runs the
        // keyboard check without forcing.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {

                        Log.w(TAG, "OnGlobalLayoutListener from layout listener");

                        trigger_layout(false);
                    }
                }
        );
    }

    /**
     * Recursively gives every view except EditTexts a touch listener that calls hideKeyBoard.
     * Returning false leaves the touch unconsumed, so the view's normal handling still runs; any
     * listener set on the view earlier is replaced.
     */
    private void setupUI(View view) {

        if(!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyBoard();
                    return false;
                }
            });
        }

        //if it is a parent view
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }
    /**
     * Creates a disabled field, appends it and returns its index; setTextFieldRect later attaches
     * and enables it. Without IME_FLAG_NO_EXTRACT_UI the keyboard may use its full-screen extract
     * editor, which use_full_screen allows.
     */
    private int GenEditText(boolean use_full_screen){
        EditText newEditText = new EditText(mActivity);
        mAllEditTexts.add(newEditText);

        // Starting size only; setTextFieldRect sets the real size from the field height.
        newEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX,30);
        newEditText.setEnabled(false);

        if(use_full_screen == true) {
            newEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
        else {
            newEditText.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        }

        newEditText.setBackground(null);
        newEditText.setGravity(Gravity.TOP);
        newEditText.setFocusableInTouchMode(true);
        // Single-line mode makes Enter end the edit through the editor action instead of inserting
        // a newline.
        newEditText.setLines(1);
        newEditText.setMaxLines(1);
        newEditText.setSingleLine(true);

        newEditText.setPadding(0,0,0, paddingBottom);

        newEditText.setFocusable(true);

        TextView.OnEditorActionListener al = new TextView.OnEditorActionListener(){

            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                boolean bret = false;

                // Hardware Enter arrives with a key event, while the IME Done button arrives with
                // a null event and IME_ACTION_DONE.
                if((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)
                        || actionId == EditorInfo.IME_ACTION_DONE) {
                    Log.w(TAG,"INPUT:" + textView.getText().toString());

                    // Reports the session's handle, currentEditTextIdx, which is -1 when no
                    // session is open.
                    mActivity.mView.handleTextFieldReturn(currentEditTextIdx);
                    // Acts only in HIDDEN, after begin was reported.
                    hideKeyBoard();
                    bret = true;
                }

                return bret;
            }
        };

        newEditText.setOnEditorActionListener(al);


        // Matches the index getTextfield already returned, because creations run in call order and
        // clear resets both the list and the counter.
        return  mAllEditTexts.size() - 1;
    }

    /**
     * Decides whether the keyboard is up and advances the session state. force comes from the
     * timer and reports begin while in PICKUP even if no keyboard was measured.
     */
    private void trigger_layout(boolean force)
    {
        boolean is_pickup = false;

        Log.w(TAG, String.format("onGlobalLayout:%d  mKBStatus:%s", currentEditTextIdx,mKBStatus.toString()));

        Rect r = new Rect();
        View view = mActivity.getWindow().getDecorView();

        view.getWindowVisibleDisplayFrame(r);
        Log.w(TAG, String.format("screen:%d %d %d %d", r.left, r.top, r.right, r.bottom));

        Point screenSize = new Point();
        mActivity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        // The keyboard takes the space between the visible frame's bottom and the screen height.
        // For example, a screen of 1920 with a bottom of 1100 gives 820.
        int keyboardHeight = screenSize.y - r.bottom;
        Log.w(TAG, String.format("height:%d", keyboardHeight));

        // Counts as up only above a quarter of the screen height. With 1920, a height of 820 is
        // above 480 and counts as up; a gap such as 100 does not.
        if (keyboardHeight > screenSize.y / 4) {
            is_pickup = true;
        }


        // Without a session, layout passes change nothing.
        if(currentEditTextIdx >= 0) {

            if ((is_pickup == true || force == true) && mKBStatus == ExpectKeyBoardStatus.PICKUP) {

                // Under force this may be small or 0, which hideKeyBoard checks later.
                mkeyBoardHeight = keyboardHeight;

                mActivity.mView.handleTextFieldBegin(currentEditTextIdx);

                mKBStatus = ExpectKeyBoardStatus.HIDDEN;

            } else {

                // End is reported only after begin, once the keyboard is measured down, and it
                // closes the session.
                if (is_pickup == false && mKBStatus == ExpectKeyBoardStatus.HIDDEN) {

                    mActivity.mView.handleTextFieldEnd(currentEditTextIdx);

                    currentEditTextIdx = -1;
                    mKBStatus = ExpectKeyBoardStatus.INVALID;
                }
            }
        }
    }

    /**
     * Places a field inside mFrameLayout by translation and sets its text size to 1.2 times h. For
     * example, h of 40 gives 48 px text and a layout height of 40 + 50 + 10 = 100. Removing and
     * re-adding the view applies the new layout params and moves it into mFrameLayout; it is then
     * enabled.
     */
    private void setTextFieldRect(final int handle_idx, final int x, final int y, final int w, final int h){

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Log.w(TAG, String.format("setRect:%d %d %d %d", x,y,w,h));

                // The handle must already exist. This holds when getTextfield was called earlier,
                // since UI-thread work runs in posting order.
                EditText editText = mAllEditTexts.get(handle_idx);

                editText.setTranslationX(x);
                editText.setTranslationY(y);
                editText.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(h * 1.2));

                FrameLayout.LayoutParams lParams = new FrameLayout.LayoutParams(w, h + paddingBottom + 10);

                //remove from parent if it have
                ViewGroup pg = (ViewGroup)editText.getParent();

                if(pg != null)
                    pg.removeView(editText);


                //add to parent
                mFrameLayout.addView(editText, lParams);
                editText.setEnabled(true);
            }
        });

    }

    /**
     * Returns the index the field will get before it exists; creation runs later on the UI thread,
     * in the order of the calls.
     */
    public synchronized int getTextfield(boolean use_full_screen){

        final int idx = mTextFieldCount++;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                GenEditText(use_full_screen);
            }
        });

        return idx;
    }

    /**
     * The outer runnable runs on the UI thread, where runOnUiThread executes at once, so the rect
     * is applied before the hint is set.
     */
    public void setTextField(final int handle_idx, final int x, final int y, final int w, final int h, final String placeHolderStr){

        Log.w(TAG, String.format("x:%d y:%d w:%d h:%d placeHolderStr:%s",x,y,w,h,placeHolderStr));

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                setTextFieldRect(handle_idx, x, y, w, h);

                EditText editText = mAllEditTexts.get(handle_idx);

                editText.setHint(placeHolderStr);
            }
        });
    }

    /**
     * Height from the last begin; it is not reset when a session ends or on clear.
     */
    public int getKeyBoardHeight()
    {
        return mkeyBoardHeight;
    }
    /**
     * Reads a field's text on the UI thread and blocks the caller until it arrives; when called on
     * the UI thread, the task runs at once.
     */
    public String getTextString(final int handle_idx){
        String s = "";
        try {
            FutureTask<String> futureResult =
            new FutureTask<String>(new Callable<String>() {
                public String call() throws Exception {

                    EditText editText = mAllEditTexts.get(handle_idx);
                    return editText.getText().toString();
                }
            });

            mActivity.runOnUiThread(futureResult);
            // On interruption, or on an error inside the task such as an unknown handle, the
            // exception is dropped and the empty string is returned.
            s = futureResult.get();
        }catch (ExecutionException | InterruptedException e){

        }

        return s;
    }

    public void setTextString(final int handle_idx, final String text){

        Log.w(TAG, String.format("setTextString:%s",text));
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                EditText editText = mAllEditTexts.get(handle_idx);

                editText.setText(text);
            }
        });
    }

    public void setPlaceHolderString(final int handle_idx, final String placeholder){

        Log.w(TAG, String.format("setPlaceHolderString:%s",placeholder));
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                EditText editText = mAllEditTexts.get(handle_idx);
                editText.setHint(placeholder);
            }
        });

    }


    /**
     * Moves a field that is already placed, shifting y up by 5 px (setTextFieldRect does not), and
     * leaves its size unchanged.
     */
    public void setPosition(final int handle_idx, final int x, final int y){

        Log.w(TAG, String.format("setPosition x:%d y:%d",x,y));

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                EditText editText = mAllEditTexts.get(handle_idx);
                editText.setTranslationX(x);
                editText.setTranslationY(y - 5.f);
            }
        });


    }


    /**
     * The enabled state follows visibility. Showing requests focus; hiding clears focus first and
     * uses INVISIBLE, so the field keeps its place in the layout.
     */
    public void setvisible(final int handle_idx, final boolean visible){

        Log.w(TAG, String.format("visible:%s",  String.valueOf(visible)));

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                EditText editText = mAllEditTexts.get(handle_idx);
                editText.setEnabled(visible);

                if(visible == true) {
                    editText.setVisibility(View.VISIBLE);
                    editText.requestFocus();
                }
                else {
                    editText.clearFocus();
                    editText.setVisibility(View.INVISIBLE);
                }
            }
        });

    }

    public void setTextLimit(final int handle_idx, final int maxLen){

        Log.w(TAG, String.format("setTextLimit maxlen:%d",maxLen));
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                EditText editText = mAllEditTexts.get(handle_idx);

                // Replaces any earlier filters with this single length limit.
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLen)});
            }
        });
    }

    /**
     * Each channel is 0 to 255, and the resulting colour is fully opaque.
     */
    public void setTextColor(final int handle_idx, final int r, final int g, final int b){

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                EditText editText = mAllEditTexts.get(handle_idx);

                editText.setTextColor(Color.rgb(r,g,b));
            }
        });
    }


    /**
     * Starts an edit session only when none is open. It focuses the field, makes it current and
     * asks for the keyboard. It then expects begin from the next layout pass that sees the
     * keyboard, or from the timer after mDelayTriggerMS.
     */
    public void packupKeyBoard(final int handle_idx){

        if(mKBStatus == ExpectKeyBoardStatus.INVALID) {
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    EditText editText = mAllEditTexts.get(handle_idx);
                    currentEditTextIdx = handle_idx;

                    boolean b = editText.requestFocus();

                    Log.w(TAG, String.format("editText requestFocus:%s idx:%d",
                            String.valueOf(b),
                            handle_idx) );

                    // Without this service no keyboard is requested and the state stays INVALID.
                    InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                    if (imm != null) {

                        // Set before showSoftInput so the layout pass caused by the keyboard finds
                        // PICKUP.
                        mKBStatus = ExpectKeyBoardStatus.PICKUP;
                        b = imm.showSoftInput(editText, 0);
                        Log.w(TAG, String.format("showSoftInput: %s", String.valueOf(b)));

                        // Fallback for when no layout pass detects the keyboard. It only acts if
                        // the state is still PICKUP. A new Timer thread is created for each call
                        // and ends once it has fired.
                        final Timer timer = new Timer();
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {

                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (mKBStatus == ExpectKeyBoardStatus.PICKUP) {
                                            Log.w(TAG, "showSoftInput timer!");
                                            trigger_layout(true);
                                        } else {
                                            Log.w(TAG, "ignore showSoftInput timer");
                                        }

                                    }
                                });
                                timer.cancel();

                            }
                        }, mDelayTriggerMS);
                    }
                }
            });
        }
    }

    /**
     * Applies to timers scheduled by later packupKeyBoard calls.
     */
    public void setDelayTriggerTime(final int ms)
    {
        Log.w(TAG, String.format("setDelayTriggerTime: %d",ms));

        mDelayTriggerMS = ms;
    }

    /**
     * Closes the current session's keyboard, but only after begin was reported. With a measured
     * keyboard it asks the IME to hide and leaves end to the layout pass that sees it gone.
     * Otherwise no layout change would follow, so it reports end and resets the session directly.
     */
    public void hideKeyBoard(){


        if(mKBStatus == ExpectKeyBoardStatus.HIDDEN) {

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    if (currentEditTextIdx >= 0) {

                        EditText editText = mAllEditTexts.get(currentEditTextIdx);
                        editText.clearFocus();

                        if(mkeyBoardHeight <= 0){

                            mActivity.mView.handleTextFieldEnd(currentEditTextIdx);
                            currentEditTextIdx = -1;
                            mKBStatus = ExpectKeyBoardStatus.INVALID;
                        }
                        else {

                            InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

                            if (imm != null) {
                                Log.w(TAG, "hideKeyBoard");
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            }
                        }

                    }
                }
            });
        }
    }


    /**
     * Detaches and disables all fields and clears the list, so indices restart at 0 and old
     * handles become invalid. A field being edited stops being the current one.
     */
    public synchronized void clear(){

        // Reset at once on the calling thread while the list is emptied later on the UI thread.
        // Fields requested after this are created after the clearing runnable runs, so new handles
        // start at 0 in both.
        mTextFieldCount = 0;

        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                for(int i = 0; i < mAllEditTexts.size(); ++i) {

                    EditText editText = mAllEditTexts.get(i);

                    //remove from parent if it have
                    ViewGroup pg = (ViewGroup)editText.getParent();

                    if(pg != null) {
                        pg.removeView(editText);
                        // Only fields still attached are disabled, but all of them are dropped
                        // from the list below.
                        editText.setEnabled(false);
                    }
                }

                mAllEditTexts.clear();
                currentEditTextIdx = -1;
                mKBStatus = ExpectKeyBoardStatus.INVALID;
            }
        });

    }

}
