/*
 * Single-line text field that draws nothing and acts as a hidden input bridge. Each edit sends the
 * text and cursor position of AsuraInput.m_xEditBox to AsuraLib.setTextBuffer. The done or enter
 * action, or a back key press, ends text input through AsuraLib.endTextInput. All three
 * constructors run the same init.
 */
package com.velsatia.asura;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

public class AsuraEditText extends EditText
{
    public AsuraEditText(Context context)
    {
        super(context);
        init();
    }

    public AsuraEditText(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public AsuraEditText(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    void init()
    {
        //----
        setSingleLine(true);
        setVisibility(View.VISIBLE);

        //----
        setGravity(Gravity.BOTTOM);

        TextWatcher xWatcher = new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
                // Reads from AsuraInput.m_xEditBox rather than from this view, and skips the
                // update while that field is null.
                if (AsuraInput.m_xEditBox != null)
                {
                    AsuraLib.setTextBuffer(AsuraInput.m_xEditBox.getText().toString(), AsuraInput.m_xEditBox.getSelectionStart());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
            }
        };

        TextView.OnEditorActionListener xListener = new TextView.OnEditorActionListener()
        {

            public boolean onEditorAction(TextView xView, int actionId, KeyEvent event)
            {
                // IME_NULL is the action reported for the enter key on a hardware keyboard.
                if (actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE)
                {
                    AsuraLib.endTextInput();
                }
                // Returning true consumes every editor action, including ones other than done, so
                // their default handling does not run.
                return true;
            }
        };

        addTextChangedListener(xWatcher);
        setOnEditorActionListener(xListener);
    }

    /**
     * The empty draw keeps the field invisible even though its visibility is VISIBLE, so it can
     * still hold focus and receive keyboard input.
     */
    @Override
    public void draw(Canvas canvas)
    {
    }

    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event)
    {
        // Checked before the input method sees the key, so a back press ends text input even when
        // the keyboard would use it to hide itself. The event is still passed on afterwards.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            AsuraLib.endTextInput();
        }
        return super.dispatchKeyEventPreIme(event);
    }
}
