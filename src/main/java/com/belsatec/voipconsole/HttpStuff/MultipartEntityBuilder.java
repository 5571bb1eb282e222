/*
 * Collects form parts in httpmime's builder through chained calls, then build() adapts the built
 * entity to the other library's HttpEntity type by passing content, writing and the content type
 * through to it.
 */
package com.belsatec.voipconsole.HttpStuff;

import ch.boye.httpclientandroidlib.HttpEntity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;

/**
 * The multipart form body of an API request: a thin wrapper over httpmime's builder whose build()
 * gives the entity HttpPost takes. Text parts are sent as UTF-8.
 */
public class MultipartEntityBuilder {
    private final org.apache.http.entity.mime.MultipartEntityBuilder builder = org.apache.http.entity.mime.MultipartEntityBuilder.create ();

    public static MultipartEntityBuilder create () {
        return new MultipartEntityBuilder ();
    }

    public MultipartEntityBuilder addTextBody (String name, String text) {
        builder.addTextBody (name, text, ContentType.create ("text/plain", Consts.UTF_8));
        return this;
    }

    public MultipartEntityBuilder addBinaryBody (String name, byte [] bytes) {
        // The part gets httpmime's default binary content type, since no type is given.
        builder.addBinaryBody (name, bytes);
        return this;
    }

    public HttpEntity build () {
        // The parts stay in the builder, so later build calls include every part added so far.
        final org.apache.http.HttpEntity entity = builder.build ();
        return new HttpEntity () {
            public InputStream getContent () throws IOException {
                return entity.getContent ();
            }

            public void writeTo (OutputStream out) throws IOException {
                entity.writeTo (out);
            }

            public String getContentType () {
                // Only the header's value is passed on: the multipart type with the boundary that
                // separates the parts.
                return entity.getContentType ().getValue ();
            }
        };
    }
}
