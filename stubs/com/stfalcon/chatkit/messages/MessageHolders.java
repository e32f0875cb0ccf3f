// Stand-in for ChatKit (com.stfalcon.chatkit, not served): which row holder and layout show a date
// header, an incoming or outgoing text, and an incoming or outgoing picture.
package com.stfalcon.chatkit.messages;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.stfalcon.chatkit.R;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.stfalcon.chatkit.commons.ViewHolder;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.commons.models.MessageContentType;

import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MessageHolders {
    static final int VIEW_TYPE_DATE_HEADER = 0;
    static final int VIEW_TYPE_INCOMING_TEXT = 1;
    static final int VIEW_TYPE_OUTCOMING_TEXT = 2;
    static final int VIEW_TYPE_INCOMING_IMAGE = 3;
    static final int VIEW_TYPE_OUTCOMING_IMAGE = 4;

    private final Class<?>[] holders = {DefaultDateHeaderViewHolder.class, IncomingTextMessageViewHolder.class,
            OutcomingTextMessageViewHolder.class, IncomingImageMessageViewHolder.class, OutcomingImageMessageViewHolder.class};
    private final int[] layouts = {R.layout.item_date_header, R.layout.item_incoming_text_message,
            R.layout.item_outcoming_text_message, R.layout.item_incoming_image_message, R.layout.item_outcoming_image_message};

    public MessageHolders setDateHeaderHolder(Class<? extends ViewHolder<Date>> holder) {
        holders[VIEW_TYPE_DATE_HEADER] = holder;
        return this;
    }

    public MessageHolders setIncomingTextConfig(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder, int layout) {
        return set(VIEW_TYPE_INCOMING_TEXT, holder, layout);
    }

    public MessageHolders setOutcomingTextConfig(Class<? extends BaseMessageViewHolder<? extends IMessage>> holder, int layout) {
        return set(VIEW_TYPE_OUTCOMING_TEXT, holder, layout);
    }

    public MessageHolders setIncomingImageConfig(Class<? extends BaseMessageViewHolder<? extends MessageContentType.Image>> holder, int layout) {
        return set(VIEW_TYPE_INCOMING_IMAGE, holder, layout);
    }

    public MessageHolders setOutcomingImageConfig(Class<? extends BaseMessageViewHolder<? extends MessageContentType.Image>> holder, int layout) {
        return set(VIEW_TYPE_OUTCOMING_IMAGE, holder, layout);
    }

    private MessageHolders set(int viewType, Class<?> holder, int layout) {
        holders[viewType] = holder;
        layouts[viewType] = layout;
        return this;
    }

    /** Date headers, then the sender's own messages as outgoing, pictures where an image URL is set. */
    int getViewType(Object item, String senderId) {
        if (item instanceof Date) {
            return VIEW_TYPE_DATE_HEADER;
        }
        IMessage message = (IMessage) item;
        boolean outgoing = message.getUser() != null && senderId != null && senderId.equals(message.getUser().getId());
        boolean image = message instanceof MessageContentType.Image && ((MessageContentType.Image) message).getImageUrl() != null;
        if (image) {
            return outgoing ? VIEW_TYPE_OUTCOMING_IMAGE : VIEW_TYPE_INCOMING_IMAGE;
        }
        return outgoing ? VIEW_TYPE_OUTCOMING_TEXT : VIEW_TYPE_INCOMING_TEXT;
    }

    ViewHolder<?> createViewHolder(ViewGroup parent, int viewType, ImageLoader imageLoader) {
        View view = LayoutInflater.from(parent.getContext()).inflate(layouts[viewType], parent, false);
        ViewHolder<?> holder;
        try {
            Constructor<?> constructor;
            try {
                constructor = holders[viewType].getDeclaredConstructor(View.class, Object.class);
                constructor.setAccessible(true);
                holder = (ViewHolder<?>) constructor.newInstance(view, null);
            } catch (NoSuchMethodException e) {
                constructor = holders[viewType].getDeclaredConstructor(View.class);
                constructor.setAccessible(true);
                holder = (ViewHolder<?>) constructor.newInstance(view);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot create holder " + holders[viewType], e);
        }
        if (holder instanceof BaseMessageViewHolder) {
            ((BaseMessageViewHolder<?>) holder).imageLoader = imageLoader;
        }
        return holder;
    }

    /** A row showing one message. */
    public abstract static class BaseMessageViewHolder<MESSAGE extends IMessage> extends ViewHolder<MESSAGE> {
        protected Object payload;
        protected ImageLoader imageLoader;
        protected TextView time;

        public BaseMessageViewHolder(View itemView) {
            this(itemView, null);
        }

        public BaseMessageViewHolder(View itemView, Object payload) {
            super(itemView);
            this.payload = payload;
            time = itemView.findViewById(R.id.messageTime);
        }

        @Override
        public void onBind(MESSAGE message) {
            if (time != null && message.getCreatedAt() != null) {
                time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
            }
        }
    }

    /** A row showing a message's text. */
    public static class TextMessageViewHolder<MESSAGE extends IMessage> extends BaseMessageViewHolder<MESSAGE> {
        protected TextView text;

        public TextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (text != null) {
                text.setText(message.getText());
            }
        }
    }

    /** A row showing a message's picture through the app's image loader. */
    public static class ImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends BaseMessageViewHolder<MESSAGE> {
        protected ImageView image;
        protected View imageOverlay;

        public ImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
            image = itemView.findViewById(R.id.image);
            imageOverlay = itemView.findViewById(R.id.imageOverlay);
        }

        @Override
        public void onBind(MESSAGE message) {
            super.onBind(message);
            if (image != null && imageLoader != null) {
                imageLoader.loadImage(image, message.getImageUrl(), getPayloadForImageLoader(message));
            }
        }

        protected Object getPayloadForImageLoader(MESSAGE message) {
            return null;
        }
    }

    public static class IncomingTextMessageViewHolder<MESSAGE extends IMessage> extends TextMessageViewHolder<MESSAGE> {
        public IncomingTextMessageViewHolder(View itemView) {
            super(itemView, null);
        }

        public IncomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class OutcomingTextMessageViewHolder<MESSAGE extends IMessage> extends TextMessageViewHolder<MESSAGE> {
        public OutcomingTextMessageViewHolder(View itemView) {
            super(itemView, null);
        }

        public OutcomingTextMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class IncomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends ImageMessageViewHolder<MESSAGE> {
        public IncomingImageMessageViewHolder(View itemView) {
            super(itemView, null);
        }

        public IncomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    public static class OutcomingImageMessageViewHolder<MESSAGE extends MessageContentType.Image> extends ImageMessageViewHolder<MESSAGE> {
        public OutcomingImageMessageViewHolder(View itemView) {
            super(itemView, null);
        }

        public OutcomingImageMessageViewHolder(View itemView, Object payload) {
            super(itemView, payload);
        }
    }

    /** The day that the messages below it were written. */
    public static class DefaultDateHeaderViewHolder extends ViewHolder<Date> {
        protected TextView text;

        public DefaultDateHeaderViewHolder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.messageText);
        }

        @Override
        public void onBind(Date date) {
            if (text != null) {
                // This stub formats the date with the locale's medium date style, whereas
                // ChatKit's date header uses its own day-month-year template or a date formatter
                // that the app supplies.
                text.setText(DateFormat.getDateInstance(DateFormat.MEDIUM).format(date));
            }
        }
    }
}
