/*
 * Sends push-notification event logs as JSON HTTPS POSTs from a process-wide queue. Callers build
 * a Request through the enqueue methods. Each enqueue puts the request on a bounded fair queue and
 * submits one run of singleRequestTask to a single-threaded scheduler, so runs execute one at a
 * time in submission order. A run takes the next request and sends it, then sleeps. The sleep is a
 * backoff or server-given delay before retrying an unfinished request, or a one-minute gap after a
 * finished one. Request holds its body, headers and retry state, and its response handlers decide
 * when it is done.
 */
package com.alradex.telltale;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.CheckResult;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * HTTP client that makes requests throughout the pre-launch process.
 * </p>
 * There is a queue of requests maintained in memory for the
 * duration of the app.  An attempt is made, in the background, to exhaust
 * the queue sequentially.
 */
class TelltalePrelaunchHttpClient {
    private static final String TAG = "Telltale";
    /**
     * One worker thread, so at most one request is in flight and the sleeps in singleRequestTask
     * also hold back every later run.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Holds at most 100 waiting requests; fairness makes blocked threads be served in FIFO order.
     */
    private static final ArrayBlockingQueue<Request> requestQueue = new ArrayBlockingQueue<>(100, true);
    private static final Runnable singleRequestTask = new Runnable() {

        @Override
        public
        void run() {
            // dequeue
            Request request = null;
            // take blocks until a request exists; an interruption restarts the wait unless the
            // scheduler has been shut down, in which case the run ends without sending anything.
            while (null == request) try {
                request = requestQueue.take();
            }
            catch (InterruptedException exception) {
                if (scheduler.isShutdown()) return;
            }

            boolean shouldRetry = true;
            while (shouldRetry) {
                request.send();

                // The delay also runs after success, giving the rate-limit pause before the next
                // request; after shutdown it is skipped so the loop can end at once.
                if (!scheduler.isShutdown()) {
                    request.delay();
                }
                // Stops when the request is done or on shutdown; a request left unfinished at
                // shutdown is dropped, since it was already taken from the queue.
                shouldRetry = !request.isDone() && !scheduler.isShutdown();
            }
        }

    };

    static
    void enqueueMessageDeletionEventLogRequest(Context context) {
        enqueueRequest(Request.makeMessageDeletionEventLogRequest(context));
    }

    static
    void enqueueMessageOpenedAppEventLogRequest(Context context, Intent intent) {
        enqueueRequest(Request.makeMessageOpenedAppEventLogRequest(context, intent));
    }

    static
    void enqueueMessageReceptionEventLogRequest(Context context, RemoteMessage message, boolean isAppForegrounded) {
        enqueueRequest(Request.makeMessageReceptionEventLogRequest(context, message, isAppForegrounded));
    }

    private static
    void enqueueRequest(Request request) {
        // offer does not block: with 100 requests already queued it returns false and this request
        // is not queued. Each call submits one task run, which takes whichever request is at the
        // head of the queue.
        requestQueue.offer(request);
        scheduler.execute(singleRequestTask);
    }

    static
    void shutdown() {
        // Already submitted runs still execute, but the isShutdown checks in the task and in delay
        // end their retry and wait loops early; later enqueue calls get RejectedExecutionException
        // from execute after their request is queued.
        scheduler.shutdown();
    }

    private static
    class Request {
        final static String userAgent = "com.alradex.minecraft200/1.0";

        private static final String contentType = "application/json";

        private static final long maxRetryDelayMilliseconds = 1000L * 60L * 10L;// 10 minutes, between tries
        private static final long rateLimitDelayMilliseconds = 1000L * 60L;// 1 minute, between requests
        private static final int maxTries = Integer.MAX_VALUE - 1;

        /**
         * Shared counter for request numbering, guarded by the lock on Request.class in the
         * constructor.
         */
        private static int nextSequenceNumber = 0;

        byte[] content;
        private int sequenceNumber = 0,
                numTries = 0;
        private long serverDelayMilliseconds = -1L;// milliseconds to respect, server has requested that the client observes, or -1.

        private boolean isDone = false,
                isSent = false;
        private Map<String, String> headers = new TreeMap<>();// use a tree-map for deterministic headers output order

        @SuppressWarnings("AssignmentToStaticFieldFromInstanceMethod")
        private
        Request() {
            // Requests are built on whatever thread calls the enqueue methods, so the increment is
            // locked to keep sequence numbers unique.
            synchronized (Request.class) {
                sequenceNumber = nextSequenceNumber++;
            }
        }

        /**
         * Builds the members of a JSON object without the enclosing braces, which the callers add.
         * Keys and values are escaped by JSONObject.quote, and a null value becomes the string
         * "null". For data {title: Hi} the result is "title":"Hi".
         */
        private static
        String getJsonFromMessageData(Map<String, String> data) {
            final StringBuilder builder = new StringBuilder();
            boolean isFirst = true;
            for (Map.Entry<String, String> kvp : data.entrySet()) {
                final String key = kvp.getKey();
                final String value = kvp.getValue();
                if (isFirst) {
                    isFirst = !isFirst;
                }
                else {
                    builder.append(",");
                }
                builder.append(JSONObject.quote(key)).append(":").append(JSONObject.quote(String.valueOf(value)));
            }
            return builder.toString();
        }

        @CheckResult
        private
        long getRetryDelayMilliseconds() {
            // A non-negative server delay from Retry-After wins. Otherwise the backoff is 100 ms
            // times 2^numTries. Because send increments numTries first, the first failure waits
            // 200 ms and the second 400 ms. From the 13th try on, the 600000 ms cap applies (2^13
            // x 100 = 819200).
            return (serverDelayMilliseconds >= 0) ? serverDelayMilliseconds : Math.min(maxRetryDelayMilliseconds, (long) (Math.pow(2.0, numTries) * 100.0));
        }

        private static
        String getTelltaleGameId() {
            final String androidApplicationId = "com.alradex.minecraft200";
            final String telltaleGameId;
            // extract back-end game ID from 'com.alradex.<name><precision>', for example 'com.alradex.minecraft200'.
            if (androidApplicationId.matches("com\\.alradex\\..*[0-9]{3}")) {
                final int startIndex = "com.alradex.".length();
                // A trailing "1xx" drops three digits, anything else drops two.
                // "com.alradex.minecraft200" has '2' third from the end, so it yields
                // "minecraft2".
                final int precisionLength = ('1' == androidApplicationId.charAt(androidApplicationId.length() - 3)) ? 3 : 2;
                final int endIndex = androidApplicationId.length() - precisionLength;
                telltaleGameId = androidApplicationId.substring(startIndex, endIndex).toLowerCase();
            }
            else {
                Log.e(TAG, "unable to derive back-end game ID; defaulting to Android application ID: " + androidApplicationId);
                telltaleGameId = androidApplicationId;
            }
            return telltaleGameId;
        }

        /**
         * Wraps an already serialized JSON body in a Request with the event-log headers.
         * content-length is the UTF-8 byte count, not the character count, so "é" counts as 2. It
         * must equal the length send passes to setFixedLengthStreamingMode.
         */
        private static
        Request makeEventLogRequest(String machineId,
                                    String telltaleGameId,
                                    String eventLogContent,
                                    long requestTime)
        {
            final Request request = new Request();
            final Map<String, String> headers = request.headers;
            request.content = eventLogContent.getBytes(StandardCharsets.UTF_8);

            headers.clear();
            headers.put("accept", contentType);
            headers.put("cache-control", "no-cache");
            headers.put("content-length", String.valueOf(request.content.length));
            headers.put("content-type", contentType);
            headers.put("user-agent", userAgent);
            // eventlog/ headers:
            headers.put("X-TTG-game", telltaleGameId);
            headers.put("X-TTG-machineId", machineId);
            headers.put("X-TTG-machineUser", machineId);
            headers.put("X-TTG-platform", "android");
            headers.put("X-TTG-requestTime", String.valueOf(requestTime));
            return request;
        }

        static
        Request makeMessageDeletionEventLogRequest(Context context) {
            // Captured once, so the body field and the X-TTG-requestTime header carry the same
            // epoch second.
            final long requestTimeEpochSeconds = System.currentTimeMillis() / 1000L;
            final String machineId = TelltaleActivity.getMachineID(context);
            final String telltaleGameId = getTelltaleGameId();
            final String content = "{\"push_notification_log\":{\"event_type\":\"message_deletion\",\"headers\":{\"X-TTG-machineUser\":\"" + machineId + "\",\"X-TTG-machineId\":\"" + machineId + "\",\"X-TTG-game\":\"" + telltaleGameId + "\",\"X-TTG-platform\":\"android\",\"X-TTG-requestTime\":\"" + requestTimeEpochSeconds + "\"}}}";
            return makeEventLogRequest(machineId, telltaleGameId, content, requestTimeEpochSeconds);
        }

        static
        Request makeMessageOpenedAppEventLogRequest(Context context, Intent intent) {
            // The intent must carry the RemoteMessage that postNotification stores under this key;
            // without it, message is null and the next line throws.
            final RemoteMessage message = intent.getParcelableExtra(TelltaleFirebaseMessagingService.INTENT_EXTRA_REMOTE_MESSAGE);
            final Map<String, String> data = message.getData();
            final String messageId = message.getMessageId();
            final String from = message.getFrom();
            final long sentTime = message.getSentTime();
            final long requestTimeEpochSeconds = System.currentTimeMillis() / 1000L;
            final String machineId = TelltaleActivity.getMachineID(context);
            final String telltaleGameId = getTelltaleGameId();
            final String content = "{\"push_notification_log\":{\"event_type\":\"message_opened_app\",\"message_id\":\"" + messageId + "\",\"message_from\":\"" + from + "\",\"message_sent_time\":\"" + sentTime + "\",\"message_data\":{" + getJsonFromMessageData(data) + "},\"headers\":{\"X-TTG-machineUser\":\"" + machineId + "\",\"X-TTG-machineId\":\"" + machineId + "\",\"X-TTG-game\":\"" + telltaleGameId + "\",\"X-TTG-platform\":\"android\",\"X-TTG-requestTime\":\"" + requestTimeEpochSeconds + "\"}}}";
            return makeEventLogRequest(machineId, telltaleGameId, content, requestTimeEpochSeconds);
        }

        static
        Request makeMessageReceptionEventLogRequest(Context context, RemoteMessage message, boolean isAppForegrounded) {
            final Map<String, String> data = message.getData();
            final String messageId = message.getMessageId();
            final String from = message.getFrom();
            final long sentTime = message.getSentTime();
            final long requestTimeEpochSeconds = System.currentTimeMillis() / 1000L;
            final String machineId = TelltaleActivity.getMachineID(context);
            final String telltaleGameId = getTelltaleGameId();
            // app_in_foreground is sent as the string "1" or "0", and message_data nests the
            // members built by getJsonFromMessageData.
            final String content = "{\"push_notification_log\":{\"event_type\":\"message_reception\",\"app_in_foreground\":\"" + (isAppForegrounded ? 1 : 0) + "\",\"message_id\":\"" + messageId + "\",\"message_from\":\"" + from + "\",\"message_sent_time\":\"" + sentTime + "\",\"message_data\":{" + getJsonFromMessageData(data) + "},\"headers\":{\"X-TTG-machineUser\":\"" + machineId + "\",\"X-TTG-machineId\":\"" + machineId + "\",\"X-TTG-game\":\"" + telltaleGameId + "\",\"X-TTG-platform\":\"android\",\"X-TTG-requestTime\":\"" + requestTimeEpochSeconds + "\"}}}";
            return makeEventLogRequest(machineId, telltaleGameId, content, requestTimeEpochSeconds);
        }

        /**
         * Marks the request finished, whether it succeeded or was abandoned; the task loop stops
         * retrying once this is set.
         */
        final void cleanup() {
            isDone = true;
        }

        /**
         * Sleeps for getDelayMilliseconds against a fixed end time, so an interrupted sleep
         * resumes for only the remaining time. For example, a 400 ms delay interrupted after 150
         * ms sleeps about 250 ms more.
         */
        void delay() {
            long delayMilliseconds = getDelayMilliseconds();

            /*
             * sleep until the end time, resuming after interruptions
             * unless the scheduler is shutting down
             */
            final long endTime = System.currentTimeMillis() + delayMilliseconds;
            while (true) {
                try {
                    Thread.sleep(delayMilliseconds);
                }
                catch (InterruptedException exception) {
                    if (scheduler.isShutdown()) break;
                }
                delayMilliseconds = endTime - System.currentTimeMillis();
                if (delayMilliseconds <= 0L) break;// good enough
            }
        }

        @CheckResult
        long getDelayMilliseconds() {
            // After a finished request the pause is the one-minute rate limit before the worker
            // takes the next request; otherwise it is the retry delay.
            return isDone() ? rateLimitDelayMilliseconds : getRetryDelayMilliseconds();
        }

        @CheckResult
        String getLoggingIdentifier() {
            // Formats as sequence.try; for example, 3.2 is the second try of request 3.
            return "" + sequenceNumber + "." + numTries;
        }

        /**
         * Only 429, 503, 408 and 504 count as transient; any other non-2xx code finishes the
         * request without a retry.
         */
        final
        void handleFailureResponse(HttpURLConnection connection) throws IOException {
            switch (connection.getResponseCode()) {
                case 429:
                case 503:
                case 408:
                case 504: {
                    if (numTries <= maxTries) {
                        // Retry-After is read first as a number of seconds, so 120 gives 120000
                        // ms, then as an HTTP date turned into a delay from now. With no usable
                        // header, serverDelayMilliseconds stays at the -1 set in send, so
                        // exponential backoff applies. A date already past gives a negative value,
                        // which getRetryDelayMilliseconds also treats as absent.
                        int delaySeconds = connection.getHeaderFieldInt("retry-after", -1);
                        if (delaySeconds >= 0) {
                            serverDelayMilliseconds = delaySeconds * 1000;
                        }
                        else {
                            final long retryEpochMilliseconds = connection.getHeaderFieldDate("retry-after", -1L);
                            if (retryEpochMilliseconds >= 0L) {
                                serverDelayMilliseconds = retryEpochMilliseconds - System.currentTimeMillis();
                            }
                        }
                    }
                    else {
                        cleanup();
                    }
                    break;
                }
                default: {
                    cleanup();
                    break;
                }

            }
        }

        final
        void handleResponse(HttpURLConnection connection) throws IOException {
            final int code = connection.getResponseCode();
            final String message = connection.getResponseMessage();
            Log.i(TAG, "prelaunch request " + getLoggingIdentifier() + " response: " + code + " (" + message + ")");

            // Any 2xx code counts as success (201 / 100 = 2); every other code goes to
            // handleFailureResponse.
            final boolean isSuccess = (code / 100) == 2;
            if (isSuccess) {
                handleSuccessResponse(connection);
            }
            else {
                handleFailureResponse(connection);
            }
        }

        /**
         * The request is marked done only after the body parses. A parse or read error surfaces as
         * IOException, which send handles by finishing the request and rethrowing.
         */
        final
        void handleSuccessResponse(HttpURLConnection connection) throws IOException {
            final InputStream inputStream = connection.getInputStream();
            final JSONTokener tokener = readResponseJson(inputStream);
            try {
                handleSuccessResponse(tokener);
            } catch (JSONException exception) {
                throw new IOException(exception);
            }
            cleanup();
        }

        final
        void handleSuccessResponse(JSONTokener tokener) throws JSONException {
            // Parses the first JSON value of the body as an object; a malformed body throws
            // JSONException.
            final JSONObject object = (JSONObject) tokener.nextValue();
        }

        @CheckResult
        boolean isDone() {
            return isDone;
        }

        boolean isSent() {
            return isSent;
        }

        @CheckResult
        final
        JSONTokener readResponseJson(InputStream inputStream) throws IOException {
            // Reads the whole body as UTF-8, rejoining its lines with '\n', and hands the text to
            // a tokener.
            final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
            final StringBuilder builder = new StringBuilder();
            while (true) {
                final String line = reader.readLine();

                if (null == line) break;

                builder.append(line).append('\n');
            }
            return new JSONTokener(builder.toString());
        }

        void send() {
            // Set on every attempt, even one that fails before connecting.
            isSent = true;

            // Clears any Retry-After delay from the previous attempt so it is not reused, and
            // counts this attempt before logging, so the identifier shows the try number starting
            // at 1.
            serverDelayMilliseconds = -1L;
            ++numTries;

            // A JVM-wide property that turns off HTTP connection reuse for every connection the
            // process opens afterwards.
            System.setProperty("http.keepAlive", "false");
            try {
                final URL url = new URL("https://services.studio.example/1/eventlog/");
                Log.i(TAG, "prelaunch request " + getLoggingIdentifier() + ": POST " + url);
                final HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
                try {
                    // Headers go out in the TreeMap's sorted key order.
                    for (Map.Entry<String, String> nameAndValue : headers.entrySet()) {
                        final String name = nameAndValue.getKey();
                        final String value = nameAndValue.getValue();
                        connection.setRequestProperty(name, value);
                    }
                    connection.setRequestMethod("POST");
                    connection.setDoInput(true);
                    connection.setDoOutput(true);
                    // Streams exactly content.length bytes, matching the content-length header,
                    // instead of buffering the body.
                    connection.setFixedLengthStreamingMode(content.length);
                    connection.connect();
                    final OutputStream outputStream = connection.getOutputStream();
                    outputStream.write(content, 0, content.length);
                    outputStream.close();
                    handleResponse(connection);
                }
                finally {
                    // Runs whether the response was handled or an exception was thrown, releasing
                    // the connection either way.
                    connection.disconnect();
                }
            }
            catch (SocketTimeoutException | ConnectException | NoRouteToHostException exception) {
                Log.e(TAG, "prelaunch request " + getLoggingIdentifier() + " send: " + exception.getMessage());
            }
            catch (IOException exception) {
                // Any other I/O error, including a failed response parse, finishes the request and
                // propagates as RuntimeException out of the running task, so the request is not
                // retried.
                Log.e(TAG, "prelaunch request " + getLoggingIdentifier() + " send: " + exception.getMessage());
                cleanup();
                throw new RuntimeException(exception);
            }
        }

    }

}
