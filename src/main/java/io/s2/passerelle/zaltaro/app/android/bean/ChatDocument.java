/*
 * Serializable holder for a chat document's URL; ChatMessage exposes it, and its presence marks a
 * message as a document.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import java.io.Serializable;

public class ChatDocument implements Serializable {
    private String documentUrl;

    public ChatDocument() {
    }

    public ChatDocument(final String documentUrl) {
        this.documentUrl = documentUrl;
    }

    public String getDocumentUrl() {
        return documentUrl;
    }
}
