/*
 * Holds the raw stream returned for a content request. content starts null, so isSuccessful
 * reports true only after setContent has stored a stream.
 */
package ru.pelraro.lanrabex.requests.response;

import androidx.annotation.NonNull;

import java.io.InputStream;

import lanrabex.request.ContentApiRequest;

import ru.pelraro.notify.core.requests.response.ResponseBase;

public class ContentApiResponse extends ResponseBase<ContentApiRequest> {

    private InputStream content;

    public final InputStream getContent() {
        return content;
    }

    public final void setContent(@NonNull InputStream content) {
        this.content = content;
    }

    @Override
    public final boolean isSuccessful() {
        return (this.content != null);
    }
}
