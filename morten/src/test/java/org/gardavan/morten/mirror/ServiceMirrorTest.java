/*
 * Each test starts a fresh YeeHub and opens two ServiceMirror clients against it, "provider" and
 * "consumer", and closes all three afterwards. The provider registers local implementations. The
 * consumer looks them up and gets objects whose calls go through the hub. The tests check results
 * and exceptions across that path, the sets of destination ids and unregistration. They also check
 * that the provider's registrations come back after the mirror is closed and reopened, or after
 * the hub is restarted on the same port. Callbacks passed through delegate are expected to reach
 * the consumer again.
 */
package org.gardavan.morten.mirror;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.gardavan.timerx.scheduler.TimerJob;
import org.gardavan.yee.server.YeeHub;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServiceMirrorTest {

    public interface Echo {
        String echo(String text);
    }

    public interface Callback {
        void done(String result);
    }

    public interface Worker {
        void work(String input, Callback callback);
    }

    /**
     * Nothing ever registers this interface, so looking it up must give null rather than a proxy.
     */
    public interface Nobody {
        void call();
    }

    /**
     * The empty-text branch lets the test check that an exception thrown on the provider side
     * reaches the consumer with the same type and message.
     */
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

    /**
     * The server address is built from the port the hub reports, so both mirrors reach whatever
     * port the hub took for port 0.
     */
    ServiceMirror open(String id) throws Exception {
        Properties props = new Properties();
        props.setProperty("yee.server.address", "localhost:" + hub.getPort());
        // The tests that close and reopen a mirror, or restart the hub, poll for services to
        // reappear, so they depend on this reconnect setting.
        props.setProperty("yee.reconnect.interval", "200");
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
        // Looked up on the mirror that registered it, the service comes back as the very object
        // passed in.
        assertSame(shouter, provider.lookup(Echo.class));

        Echo echo = (Echo) consumer.lookup(Echo.class);
        // On the other mirror the lookup gives a different object standing for the provider's
        // Shouter, yet it still returns the upper-cased text.
        assertNotSame(shouter, echo);
        assertEquals("HI", echo.echo("hi"));
        IllegalStateException e = assertThrows(IllegalStateException.class, () -> echo.echo(""));
        assertEquals("nothing to say", e.getMessage());
        assertNull(consumer.lookup(Nobody.class));
        // Destinations are the ids the mirrors were opened with, and only "provider" serves Echo
        // here.
        assertEquals(Set.of("provider"), consumer.lookupAllDestinations(Echo.class));
        assertEquals("YO", ((Echo) consumer.lookup("provider", Echo.class)).echo("yo"));

        // Unregistering returns true for a pair that was registered; after it, the consumer's
        // lookup finds nothing.
        assertEquals(true, provider.unregistService(Echo.class, shouter));
        assertNull(consumer.lookup(Echo.class));
    }

    @Test
    void closeStopsTheSchedulerAndOpenStartsItAgain() throws Exception {
        provider.registService(Echo.class, new Shouter());
        provider.close();
        CountDownLatch ran = new CountDownLatch(1);
        // A job added while the provider is closed must not run within 500 ms, and it must run
        // once open is called again.
        provider.schedulerX.addJob(new TimerJob("probe", null, ran::countDown));
        assertFalse(ran.await(500, TimeUnit.MILLISECONDS));

        provider.open();
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        Echo echo = null;
        // Up to 50 tries, 100 ms apart, for the Echo that was registered before close; the
        // provider does not register it again, so reopening is expected to restore it.
        for (int i = 0; i < 50 && echo == null; i++) {
            Thread.sleep(100);
            echo = (Echo) consumer.lookup(Echo.class);
        }
        assertEquals("HI", echo.echo("hi"));
    }

    @Test
    void namedServicesDelegatesAndReregistrationAfterReconnect() throws Exception {
        provider.registNamedService("shouter", Echo.class, new Shouter());
        assertEquals("HEY", ((Echo) consumer.lookupNamedService("shouter")).echo("hey"));
        assertTrue(provider.unregistNamedService("shouter"));
        assertNull(consumer.lookupNamedService("shouter"));

        provider.registService(Worker.class, (Worker) (input, callback) -> callback.done(input + "!"));
        List<String> results = new CopyOnWriteArrayList<>();
        Callback callback = results::add;
        // The delegated object is what crosses the hub; the Worker on the provider calls done on
        // it and the call lands on the consumer's local callback. The assertion right after work
        // shows the callback is expected to have run by the time work returns.
        Object delegated = consumer.delegate(callback, Callback.class);
        ((Worker) consumer.lookup(Worker.class)).work("ok", (Callback) delegated);
        assertEquals(List.of("ok!"), results);

        int port = hub.getPort();
        hub.stop();
        // The same port is reused so that the address already set in both mirrors is still valid
        // after the restart.
        hub = new YeeHub(port);
        hub.start();
        Worker worker = null;
        for (int i = 0; i < 100 && worker == null; i++) {
            Thread.sleep(100);
            try {
                // Until the consumer has reconnected, lookup may throw, so exceptions are
                // swallowed and the loop tries again for up to 100 rounds.
                worker = (Worker) consumer.lookup(Worker.class);
            } catch (Exception notConnectedYet) {
            }
        }
        // The delegate made before the hub restart still reaches the consumer's callback, so the
        // list grows to "ok!", "again!".
        worker.work("again", (Callback) delegated);
        assertEquals(List.of("ok!", "again!"), results);
        // Undelegate hands back the original callback object.
        assertSame(callback, consumer.undelegate(delegated));
    }
}
