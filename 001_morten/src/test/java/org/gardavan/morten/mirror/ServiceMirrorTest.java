package org.gardavan.morten.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Properties;
import java.util.Set;

import org.gardavan.yee.server.YeeHub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServiceMirrorTest {

    public interface Echo {
        String echo(String text);
    }

    public interface Nobody {
        void call();
    }

    static class Shouter implements Echo {
        public String echo(String text) {
            if (text.isEmpty()) {
                throw new IllegalStateException("nothing to say");
            }
            return text.toUpperCase();
        }
    }

    YeeHub hub;
    ServiceMirror provider;
    ServiceMirror consumer;

    @BeforeEach
    void openMirrors() throws Exception {
        hub = new YeeHub(0);
        hub.start();
        provider = open("provider");
        consumer = open("consumer");
    }

    ServiceMirror open(String id) throws Exception {
        Properties props = new Properties();
        props.setProperty("yee.server.address", "localhost:" + hub.getPort());
        ServiceMirror mirror = new ServiceMirror(id, props);
        mirror.open();
        return mirror;
    }

    @AfterEach
    void close() throws Exception {
        provider.close();
        consumer.close();
        hub.stop();
    }

    @Test
    void serviceCallsGoThroughTheHub() throws Exception {
        Shouter shouter = new Shouter();
        provider.registService(Echo.class, shouter);
        assertSame(shouter, provider.lookup(Echo.class));

        Echo echo = (Echo) consumer.lookup(Echo.class);
        assertNotSame(shouter, echo);
        assertEquals("HI", echo.echo("hi"));
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> echo.echo(""));
        assertEquals("nothing to say", e.getMessage());
        assertNull(consumer.lookup(Nobody.class));
        assertEquals(Set.of("provider"), consumer.lookupAllDestinations(Echo.class));
        assertEquals("YO", ((Echo) consumer.lookup("provider", Echo.class)).echo("yo"));

        assertEquals(true, provider.unregistService(Echo.class, shouter));
        assertNull(consumer.lookup(Echo.class));
    }
}
