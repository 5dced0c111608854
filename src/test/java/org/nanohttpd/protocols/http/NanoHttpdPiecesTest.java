/*
 * Tests pieces of the NanoHttpd server without starting it: cookie parsing and queuing, temp-file
 * cleanup, and the async runner's threads. Reflection reaches private fields so the tests can seed
 * or read internal lists that have no public access.
 */
package org.nanohttpd.protocols.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.nanohttpd.protocols.http.content.Cookies;
import org.nanohttpd.protocols.http.content.Cookie;
import org.nanohttpd.protocols.http.tempfiles.DefaultTempFileManager;
import org.nanohttpd.protocols.http.tempfiles.ITempFile;
import org.nanohttpd.protocols.http.threading.AsyncRunner;
import org.nanohttpd.protocols.http.response.Response;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NanoHttpdPiecesTest {

    @Test
    public void cookiesKeepOnlyNameValuePairsOfTheCookieHeader() {
        Set<String> names = new HashSet<>();
        // Of "a=1; b; c=x=y; d=4", only a and d remain. b has no '=', c=x=y has two, and both are
        // dropped.
        new Cookies(Map.of("cookie", "a=1; b; c=x=y; d=4")).forEach(names::add);
        assertEquals(Set.of("a", "d"), names);
        // The header is looked up only under the lower-case key "cookie", so a "Cookie" key yields
        // no cookies.
        assertFalse(new Cookies(Map.of("Cookie", "a=1")).iterator().hasNext());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void queuedCookiesGoToTheResponseWithTheirData() throws Exception {
        Cookies cookies = new Cookies(Map.of());
        // The queue that addToResponse reads is filled through reflection, so the test needs no
        // setter.
        Field queue = Cookies.class.getDeclaredField("cookieList");
        queue.setAccessible(true);
        ((List<Cookie>) queue.get(cookies)).add(new Cookie("id", "7", "Thu, 01 Jan 2037 00:00:00 GMT"));
        Response response = new Response();
        cookies.addToResponse(response);
        Field headers = Response.class.getDeclaredField("cookieHeaders");
        headers.setAccessible(true);
        // The queued cookie appears as one header value that carries its expires date.
        assertEquals(List.of("id=7; expires=Thu, 01 Jan 2037 00:00:00 GMT"), headers.get(response));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void clearDeletesEveryTempFileEvenAfterAFailure() throws Exception {
        File file = File.createTempFile("nano", ".tmp");
        DefaultTempFileManager manager = new DefaultTempFileManager();
        Field field = DefaultTempFileManager.class.getDeclaredField("tempFiles");
        field.setAccessible(true);
        List<ITempFile> tempFiles = (List<ITempFile>) field.get(manager);
        // The first temp file throws when clear reaches it. The second still runs and deletes the
        // real file, and the list ends empty.
        tempFiles.add(() -> { throw new Exception("locked"); });
        tempFiles.add(() -> assertTrue(file.delete()));
        manager.clear();
        assertFalse(file.exists());
        assertTrue(tempFiles.isEmpty());
    }

    @Test
    public void asyncRunnerRunsEachHandlerOnADaemonThreadAndClosesThoseRunning() throws Exception {
        AsyncRunner runner = new AsyncRunner();
        CountDownLatch ran = new CountDownLatch(2);
        List<String> threads = Collections.synchronizedList(new ArrayList<>());
        List<Handler> closed = Collections.synchronizedList(new ArrayList<>());
        Handler first = new Handler(ran, threads, closed);
        Handler second = new Handler(ran, threads, closed);
        runner.exec(first);
        runner.exec(second);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // The second handler's thread carries #2 in its name and is a daemon.
        assertTrue(threads.contains("NanoHttpd Request Processor (#2) daemon"));
        // first is removed from the runner, so closeAll closes only second.
        runner.remove(first);
        runner.closeAll();
        assertEquals(List.of(second), closed);
    }

    /**
     * On run it records the current thread's name and daemon flag, and on close it records itself.
     * Both go into lists shared across threads, which is why the test wraps them in synchronized
     * lists.
     */
    private static final class Handler implements ClientHandler {
        private final CountDownLatch ran;
        private final List<String> threads;
        private final List<Handler> closed;

        Handler(CountDownLatch ran, List<String> threads, List<Handler> closed) {
            this.ran = ran;
            this.threads = threads;
            this.closed = closed;
        }

        @Override
        public void run() {
            Thread t = Thread.currentThread();
            threads.add(t.getName() + (t.isDaemon() ? " daemon" : ""));
            // The count drops only after the name is recorded, so once await returns, both names
            // are in the list.
            ran.countDown();
        }

        @Override
        public void close() {
            closed.add(this);
        }
    }
}
