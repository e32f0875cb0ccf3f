// Stand-in for ChatKit (com.stfalcon.chatkit, not served): the chat's text field with a send button
// (enabled while there is text) and an attachment button (shown once a listener is set).
package com.stfalcon.chatkit.messages;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.stfalcon.chatkit.R;

public class MessageInput extends LinearLayout {
    private EditText input;
    private ImageButton sendButton;
    private ImageButton attachmentButton;
    private InputListener inputListener;
    private AttachmentsListener attachmentsListener;

    public MessageInput(Context context) {
        this(context, null);
    }

    public MessageInput(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MessageInput(Context context, AttributeSet attrs, int defStyleAttr) {
        // The attributes go only to LinearLayout here, so the styling attributes that ChatKit's
        // MessageInput reads from the layout have no effect in this stub.
        super(context, attrs, defStyleAttr);
        inflate(context, R.layout.view_message_input, this);
        input = findViewById(R.id.messageInput);
        sendButton = findViewById(R.id.messageSendButton);
        attachmentButton = findViewById(R.id.attachmentButton);
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(v -> {
            if (inputListener != null && inputListener.onSubmit(input.getText())) {
                input.setText("");
            }
        });
        attachmentButton.setOnClickListener(v -> {
            if (attachmentsListener != null) {
                attachmentsListener.onAddAttachments();
            }
        });
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                sendButton.setEnabled(s.toString().trim().length() > 0);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    public EditText getInputEditText() {
        return input;
    }

    public ImageButton getButton() {
        return sendButton;
    }

    public void setInputListener(InputListener inputListener) {
        this.inputListener = inputListener;
    }

    public void setAttachmentsListener(AttachmentsListener attachmentsListener) {
        this.attachmentsListener = attachmentsListener;
        // The button's visibility follows the listener in this stub, whereas ChatKit shows the
        // attachment button only through its showAttachmentButton attribute, and setting a
        // listener does not reveal it.
        attachmentButton.setVisibility(attachmentsListener != null ? View.VISIBLE : View.GONE);
    }

    public interface InputListener {
        /** Returns true when the text was taken, which clears the field. */
        boolean onSubmit(CharSequence input);
    }

    public interface AttachmentsListener {
        void onAddAttachments();
    }
}
