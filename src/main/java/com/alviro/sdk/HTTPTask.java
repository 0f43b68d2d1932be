/*
 * Performs one HTTP request with HttpURLConnection on a pool thread and posts its progress to a
 * Handler. run() posts STARTED, then configures and opens the connection, writes an optional body,
 * and reads the status code and headers. It can also decode the body with the request's decoder,
 * and then posts COMPLETED, CANCELLED or FAILED. cancel() may be called from another thread: it
 * flags the task and interrupts the running thread. run() polls Thread.interrupted() between steps
 * and turns a pending interrupt into CANCELLED. The thread field is shared by run() and cancel()
 * under the object lock and is cleared at the end of run().
 */
package com.alviro.sdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A data structure for describing an HTTP request and its execution.
 */
/* package */ class HTTPTask implements Runnable {

    /**
     * Negative codes are the error outcomes. A run sends one of COMPLETED, CANCELLED or
     * FAILED. An unchecked exception counts as FAILED.
     */
    public static final int CANCELLED = -2;
    public static final int FAILED = -1;
    /**
     * Positive codes mark progress (STARTED) and success (COMPLETED). These are the Message.what
     * values that HTTPRequestCenter switches on.
     */
    public static final int STARTED = 1;
    public static final int COMPLETED = 2;

    private HTTPRequest request;
    /**
     * May be null, in which case run() posts no messages at all.
     */
    private Handler handler;

    /**
     * Thread currently inside run(), or null before and after it. It is read and written only
     * under this object's lock.
     */
    private java.lang.Thread thread;

    /**
     * Guarded by this. Set by cancel(), so a task cancelled while it still waits in the queue is
     * interrupted as soon as run() begins.
     */
    private boolean cancelled;

    /**
     * Initializes object with a request.
     * @param request Request to run.
     */
    public HTTPTask(HTTPRequest request, Handler handler) {
        Utils.assertTrue(request != null, "request cannot be null");

        this.request = request;
        this.handler = handler;
    }

    // Runnable.

    @Override
    public void run() {
        // Storing the thread and checking the flag in one locked block leaves no gap with
        // cancel(). A cancel before this block sets the flag and is honoured by the
        // self-interrupt; a cancel after it finds the thread and interrupts it directly.
        synchronized (this) {
            thread = java.lang.Thread.currentThread();
            if (cancelled) {
                thread.interrupt();
            }
        }
        // Nothing resets this, so the pool thread keeps background priority after run() returns.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

        HttpURLConnection connection = null;
        try {
            // Thread.interrupted() both tests and clears the flag. Each such check turns a pending
            // cancel into InterruptedException, which is handled below as CANCELLED, so a cancel
            // takes effect at the next check.
            if (java.lang.Thread.interrupted()) throw new InterruptedException();

            if (handler != null) {
                Message message = handler.obtainMessage(STARTED, this);
                message.sendToTarget();
            }

            if (java.lang.Thread.interrupted()) throw new InterruptedException();

            // A malformed URL string throws MalformedURLException here, which its own catch below
            // reports as FAILED.
            URL url = new URL(request.getUrl());
            connection = (HttpURLConnection) url.openConnection();

            if (Logger.isLoggable(Log.INFO)) {
                Logger.i(this, String.format(Locale.US,"Sending request %h.", this));
            }
            if (Logger.isLoggable(Log.DEBUG)) {
                Logger.d(this, String.format(Locale.US,"Request %h url: %s.", this, request.getUrl()));
                Logger.d(this, String.format(Locale.US,"Request %h headers: %s.", this, request.getHeaders()));
                Logger.d(this, String.format(Locale.US,"Request %h body: %s.", this, request.getBody()));
            }

            // The same request timeout, in milliseconds as HttpURLConnection expects, bounds both
            // connecting and each read.
            connection.setConnectTimeout(request.getTimeout());
            connection.setReadTimeout(request.getTimeout());

            connection.setRequestMethod(request.getMethod().toString());
            // A non-null body turns on output, and getDoOutput() below reads this flag back to
            // decide whether to write the body.
            connection.setDoOutput(request.getBody() != null);

            if (request.getHeaders() != null) {
                for (Map.Entry<String, String> entry : request.getHeaders().entrySet()) {
                    connection.setRequestProperty(entry.getKey(), entry.getValue());
                }
            }

            if (java.lang.Thread.interrupted()) throw new InterruptedException();

            connection.connect();

            if (java.lang.Thread.interrupted()) throw new InterruptedException();

            if (connection.getDoOutput()) {
                Closeable outputOutermostStream = null;
                try {
                    OutputStream outputStream = connection.getOutputStream();
                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);
                    OutputStreamWriter writer = new OutputStreamWriter(bufferedOutputStream);
                    outputOutermostStream = writer;
                    // OutputStreamWriter uses the platform default charset. Closing the writer in
                    // finally flushes it and the buffered stream into the connection's output
                    // stream.
                    writer.write(request.getBody());
                } finally {
                    if (outputOutermostStream != null) {
                        outputOutermostStream.close();
                        outputOutermostStream = null;
                    }
                }
            }

            if (java.lang.Thread.interrupted()) throw new InterruptedException();

            // getResponseCode() returns -1 when no valid HTTP status can be read. In that case the
            // headers and decoded body stay null but COMPLETED is still posted.
            int responseCode = connection.getResponseCode();
            Map<String, List<String>> responseHeaderFields = null;
            Object responseDecodedBody = null;

            if (responseCode != -1) {
                responseHeaderFields = connection.getHeaderFields();

                // For error statuses such as 404, getInputStream() throws IOException. The catch
                // below turns that into a null body, so the request still completes with its code
                // and headers.
                if (request.getDecoder() != null) {
                    Closeable inputOutermostStream = null;
                    try {
                        InputStream inputStream = connection.getInputStream();
                        inputOutermostStream = inputStream;
                        responseDecodedBody = request.getDecoder().decode(url, responseCode, responseHeaderFields,
                                                                    inputStream);
                    } catch (IOException ignored) {
                        // Ignore this exception because it doesn't mean that request failed.
                        // Body decoding just wasn't possible.

                        responseDecodedBody = null;
                    } finally {
                        if (inputOutermostStream != null) {
                            inputOutermostStream.close();
                            inputOutermostStream = null;
                        }
                    }
                }

                if (Logger.isLoggable(Log.INFO)) {
                    Logger.i(this, String.format(Locale.US,"Received response for request %h.", this));
                }
                if (Logger.isLoggable(Log.DEBUG)) {
                    Logger.d(this, String.format(Locale.US,"Request %h response code: %d.", this, responseCode));
                    Logger.d(this, String.format(Locale.US,"Request %h response header fields: %s.", this, responseHeaderFields));
                }
            } else {
                if (Logger.isLoggable(Log.ERROR)) {
                    Logger.e(this, String.format(Locale.US, "Received invalid response code for request %h.", this));
                }
            }

            // This is the last cancellation check. A cancel that arrives after it no longer
            // changes the outcome, and the task reports COMPLETED.
            if (java.lang.Thread.interrupted()) throw new InterruptedException();

            if (handler != null) {
                // The body is null when there is no decoder, when the input stream failed, or when
                // the code was -1.
                HTTPResponse response = new HTTPResponse(responseCode, responseHeaderFields, responseDecodedBody);
                Message message = handler.obtainMessage(
                        COMPLETED,
                        new Pair<HTTPTask, HTTPResponse>(this, response)
                );
                message.sendToTarget();
            }

        } catch (InterruptedException e) {
            if (Logger.isLoggable(Log.INFO)) {
                Logger.i(this, String.format(Locale.US, "Request %h cancelled.", this));
            }

            if (handler != null) {
                Message message = handler.obtainMessage(CANCELLED, this);
                message.sendToTarget();
            }
        } catch (MalformedURLException e) {
            // This catch has to come before the IOException one, since MalformedURLException is a
            // subclass of it. It differs only by logging the URL.
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, String.format(Locale.US, "Request %h failed. Url %s is invalid.", this, request.getUrl()),
                        e);
            }

            if (handler != null) {
                Message message = handler.obtainMessage(FAILED, new Pair<HTTPTask, Exception>(this, e));
                message.sendToTarget();
            }
        } catch (IOException | RuntimeException e) {
            // RuntimeException is caught too, so an unchecked exception from the connection or the
            // decoder ends as FAILED instead of escaping into the pool thread.
            if (Logger.isLoggable(Log.ERROR)) {
                Logger.e(this, String.format(Locale.US, "Request %h failed.", this), e);
            }

            if (handler != null) {
                Message message = handler.obtainMessage(FAILED, new Pair<HTTPTask, Exception>(this, e));
                message.sendToTarget();
            }
        } catch (HTTPRequest.ResponseDecoder.Exception e) {
            if (Logger.isLoggable(Log.ERROR)) {
                // The decoder's own exception type is reported as FAILED and carries the decoder's
                // exception to the callback.
                Logger.e(this, String.format(Locale.US, "Decoding response from request %h failed.", this), e);
            }

            if (handler != null) {
                Message message = handler.obtainMessage(FAILED, new Pair<HTTPTask, Exception>(this, e));
                message.sendToTarget();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }

            // Clearing the thread under the lock stops a late cancel() from interrupting whatever
            // the pool thread runs next.
            synchronized (this) {
                thread = null;
            }

            // Clears any interrupt that arrived after the last check, so it does not carry over
            // into the next task on this pool thread.
            java.lang.Thread.interrupted();
        }
    }

    /**
     * Interrupts thread in which run() is executing, or marks a task that has not begun so that its
     * run() ends as CANCELLED.
     */
    public synchronized void cancel() {
        // The flag is never reset. If run() has already finished, setting it has no further
        // effect.
        cancelled = true;
        if (thread != null) {
            thread.interrupt();
        }
    }

    /**
     * Returns request.
     * @return Returns request.
     */
    public HTTPRequest getRequest() {
        return request;
    }

    /**
     * Returns handler.
     * @return Returns handler.
     */
    public Handler getHandler() {
        return handler;
    }

}
