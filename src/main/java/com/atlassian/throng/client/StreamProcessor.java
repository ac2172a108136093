/*
 * Turns an input stream holding a JSON array into a lazy Java Stream of typed elements, decoding
 * one element each time the stream pulls. toStream reads the opening tokens itself to handle no
 * content, a non-array root and an empty array, then hands the positioned parser to an
 * ObjectMapper reader. The parser and input stream stay open until the returned Stream is closed,
 * so callers must close it, for example with try-with-resources; if setup fails, both are closed
 * before the exception propagates.
 */
package com.atlassian.throng.client;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Supplier;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class StreamProcessor {
    private static final Logger logger = LoggerFactory.getLogger(StreamProcessor.class);

    public static <T> Stream<T> toStream(
            final InputStream inputStream,
            final Class<T> clazz
    ) throws IOException {

        return toStream(inputStream, clazz, ObjectMapper::new);
    }

    public static <T> Stream<T> toStream(
        final InputStream inputStream,
        final Class<T> clazz,
        final Supplier<ObjectMapper> objectMapper
    ) throws IOException {
        JsonParser parser = null;
        try {
            // AUTO_CLOSE_SOURCE is off, so closing the parser does not close the input stream;
            // closeQuietly closes each of them itself.
            parser = new JsonFactory()
                    .createParser(inputStream)
                    .configure(JsonParser.Feature.AUTO_CLOSE_SOURCE, false);

            final JsonToken firstToken = parser.nextToken();

            final Stream<T> stream;
            // A null first token means the input held no JSON content at all, which gives an empty
            // stream, not an error.
            if (firstToken == null) {
                stream = Stream.empty();
            } else if (firstToken != JsonToken.START_ARRAY) {
                throw new IOException("Root element must be an array");
            } else {
                // Steps past START_ARRAY; for [] this token is END_ARRAY and no reader is built,
                // otherwise the parser now sits on the first element, where readValues starts.
                if (parser.nextToken() == JsonToken.END_ARRAY) {
                    stream = Stream.empty();
                } else {
                    // The supplier is called once per toStream call, and the iterator decodes one
                    // element per next call, so later elements are only read as the stream is
                    // consumed.
                    final Iterator<T> iterator = objectMapper.get().reader().readValues(parser, clazz);
                    stream = StreamSupport.stream(Spliterators.spliteratorUnknownSize(iterator, Spliterator.ORDERED), false);
                }
            }
            // The handler runs only when the caller closes the stream; using the stream up does
            // not run it.
            return stream.onClose(closeQuietly(parser, inputStream));
        } catch (IOException e) {
            closeQuietly(parser, inputStream).run();
            throw e;
        }
    }


    /**
     * Returns a deferred action that closes each non-null resource in argument order, logging and
     * swallowing an IOException so one failed close does not stop the next.
     */
    private static Runnable closeQuietly(final Closeable... closeables) {
        return () -> {
            for (Closeable closeable : closeables) {
                try {
                    if (closeable != null) {
                        closeable.close();
                    }
                } catch (IOException ioe) {
                    logger.warn("Error closing", ioe);
                }
            }
        };
    }
}
