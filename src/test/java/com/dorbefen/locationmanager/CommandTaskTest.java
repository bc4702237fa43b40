/*
 * Robolectric tests for CommandTask's batch handling and for TSLog.uploadLog against a local HTTP
 * server. Each test starts with tracking enabled and an empty log. The batch tests enqueue JSON
 * arrays and poll until the enabled flag turns false, and one then reads what uploadLog posted.
 */
package com.dorbefen.locationmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.c.CommandTask;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.logger.TSLog;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CommandTaskTest {
    private Context context;
    private TSConfig config;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        config = TSConfig.getInstance(context);
        // Starting enabled lets awaitStopped see the moment the enqueued commands turn tracking
        // off.
        config.setEnabled(true);
        // The record list is static, so records from earlier tests are cleared first.
        TSLog.destroyLog();
    }

    @Test
    public void entryNamedEmptyStopsTracking() throws Exception {
        // A single empty-string entry is expected to disable tracking on its own.
        CommandTask.enqueue(context, new JSONArray("[\"\"]"));
        awaitStopped();
    }

    @Test
    public void batchRunsInOrderAndLogsBadEntriesWhileGoingOn() throws Exception {
        CommandTask.enqueue(context, new JSONArray("[[\"unknown\", 1], [], [\"\", 2]]"));
        // The batch must still reach its last entry, which disables tracking, after the unknown
        // and empty entries before it.
        awaitStopped();

        StringBuilder body = new StringBuilder();
        assertEquals("success", uploadLog(200, body));
        List<String> records = new ArrayList<>();
        for (String line : body.toString().split("\n")) {
            // Each line starts with the date and time from Record.toString, so splitting at most
            // twice on spaces keeps level name and message together in the third part; trim drops
            // any trailing space.
            records.add(line.split(" ", 3)[2].trim());
        }
        // Four records are expected for three entries, in this exact order.
        assertEquals(Arrays.asList("ERROR ‼️", "INFO unknown1", "ERROR ‼️ unknown unknown", "INFO 2"), records);
    }

    @Test
    public void uploadLogFailsOnANon2xxAnswer() throws Exception {
        // The local server answers 500, which uploadLog reports through onFailure with the status
        // as text.
        assertEquals("failure: 500", uploadLog(500, new StringBuilder()));
    }

    private void awaitStopped() throws InterruptedException {
        // Polls every 10 ms for up to 5 seconds, since enqueue may return before its commands have
        // run.
        long deadline = System.currentTimeMillis() + 5000;
        while (config.getEnabled()) {
            assertTrue("tracking not stopped", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    // Uploads the log to a local server that answers with the given status
    private String uploadLog(final int status, final StringBuilder body) throws Exception {
        // Port 0 lets the system pick a free port, which getAddress reports back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                body.append(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A length of -1 sends the headers with no response body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        server.start();
        Outcome outcome = new Outcome();
        try {
            TSLog.uploadLog(context, "http://127.0.0.1:" + server.getAddress().getPort() + "/log", SQLQuery.create(), outcome);
            return outcome.await();
        } finally {
            // Stopped at once whether the upload passed or failed.
            server.stop(0);
        }
    }
}
