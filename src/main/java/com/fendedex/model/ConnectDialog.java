package com.fendedex.model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

/**
 * A prompt with a title, a message and a left and a right button. A button closes the prompt,
 * then runs its listener, so a listener may show the prompt again.
 */
class ConnectDialog extends AlertDialog {
    private View.OnClickListener leftListener;
    private View.OnClickListener rightListener;

    ConnectDialog(Context context) {
        super(context);
        setCancelable(false);
    }

    void setMessage(int messageId) {
        setMessage(getContext().getText(messageId));
    }

    void setLeftButton(int textId, View.OnClickListener listener) {
        leftListener = listener;
        setButton(BUTTON_NEGATIVE, getContext().getText(textId), (DialogInterface.OnClickListener) null);
    }

    void setRightButton(int textId, View.OnClickListener listener) {
        rightListener = listener;
        setButton(BUTTON_POSITIVE, getContext().getText(textId), (DialogInterface.OnClickListener) null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bind(BUTTON_NEGATIVE, leftListener);
        bind(BUTTON_POSITIVE, rightListener);
    }

    private void bind(int which, final View.OnClickListener listener) {
        if (listener != null) {
            getButton(which).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                    listener.onClick(v);
                }
            });
        }
    }
}
