/*
 * A serializable message with a type, a content string and a correlation id. The no-argument
 * constructor and the setters allow an empty instance to be created and filled. toString renders
 * the message as JSON through one Jackson ObjectMapper shared by all instances, using the bean
 * getters. If serialization fails, it logs the error and falls back to Object's default string.
 */
package io.s2.passerelle.zaltaro.app.android.messaging;

import android.util.Log;

import java.io.IOException;
import java.io.Serializable;

import org.codehaus.jackson.map.ObjectMapper;

public class MessageBody implements Serializable {

    public static final String LOG_TAG = MessageBody.class.getSimpleName();
    /**
     * ObjectMapper is thread-safe once configured, so one static instance serves every message.
     */
    private static ObjectMapper MAPPER = new ObjectMapper();

    private String type;
    private String content;
    private String correlationId;

    public MessageBody() {
    }

    public MessageBody(String type, String content, String corrId) {
        this.type = type;
        this.content = content;
        this.correlationId = corrId;
    }

    public String getContent() {
        return content;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public String getType() {
        return type;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        try {
            // For example, new MessageBody("client", "x", "42") yields a JSON object with type
            // "client", content "x" and correlationId "42". Null fields are written as null.
            return MAPPER.writeValueAsString(this);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error serializing MessageBody", e);
        }

        // Reached only after an IOException has been logged, giving the class name plus hash code.
        return super.toString();
    }
}
