package com.atlassian.throng.client;

import com.atlassian.throng.event.UserbaseEvent;
import com.atlassian.throng.event.UserbaseGroupUserAssociatedEventPayload;
import com.atlassian.throng.event.UserbaseGroupUserDissociatedEventPayload;
import com.fasterxml.jackson.databind.RuntimeJsonMappingException;
import com.google.common.base.Throwables;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

class StreamProcessorTest {
    private static InputStream json(final String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Stream<UserbaseEvent> events(final String text) throws IOException {
        return StreamProcessor.toStream(json(text), UserbaseEvent.class, ThrongClientImpl.OBJECT_MAPPER::get);
    }

    @Test
    void emptyInputAndEmptyArrayGiveEmptyStreams() throws IOException {
        assertEquals(0, StreamProcessor.toStream(json(""), String.class).count());
        assertEquals(0, StreamProcessor.toStream(json(" [ ] "), String.class).count());
    }

    @Test
    void rootThatIsNotAnArrayFails() {
        assertThrows(IOException.class, () -> StreamProcessor.toStream(json("{\"a\": 1}"), String.class));
    }

    @Test
    void unknownEventTypeIdFails() throws IOException {
        try (Stream<UserbaseEvent> events = events("[{\"seq\": 1, \"event-payload\": {\"userbase-unknown\": {}}}]")) {
            final RuntimeJsonMappingException e = assertThrows(RuntimeJsonMappingException.class, events::count);
            assertInstanceOf(IllegalArgumentException.class, Throwables.getRootCause(e));
        }
    }

    @Test
    void groupUserPayloadsAreRead() throws IOException {
        final String stamp = "\"stamp\": {\"timestamp\": \"2026-01-02T03:04:05Z\"}";
        try (Stream<UserbaseEvent> events = events("["
                + "{\"userbase-id\": \"ub\", \"seq\": 1, \"event-payload\": {\"userbase-group-user-associated\":"
                + " {\"group-id\": \"g\", \"user-id\": \"u1\", " + stamp + "}}},"
                + "{\"userbase-id\": \"ub\", \"seq\": 2, \"event-payload\": {\"userbase-group-user-dissociated\":"
                + " {\"group-id\": \"g\", \"user-id\": \"u2\", " + stamp + "}}}]")) {
            final List<UserbaseEvent> read = events.collect(Collectors.toList());
            final UserbaseGroupUserAssociatedEventPayload joined =
                    assertInstanceOf(UserbaseGroupUserAssociatedEventPayload.class, read.get(0).getEventPayload());
            final UserbaseGroupUserDissociatedEventPayload left =
                    assertInstanceOf(UserbaseGroupUserDissociatedEventPayload.class, read.get(1).getEventPayload());
            assertEquals(List.of("g", "u1", "g", "u2"), List.of(joined.getGroupId(), joined.getUserId(), left.getGroupId(), left.getUserId()));
            assertEquals(Instant.parse("2026-01-02T03:04:05Z"), left.getStamp().getTimestamp());
            assertEquals(2L, read.get(1).getSequenceNumber());
        }
    }
}
