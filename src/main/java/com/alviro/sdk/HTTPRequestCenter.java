/*
 * Runs HTTP requests on a small thread pool and reports each request's progress through an
 * optional per-request callback. performRequest wraps a request in an HTTPTask bound to a Handler
 * on the calling thread. It records the task's callback and the link from request to task in two
 * maps, then submits the task to the pool. The task posts STARTED and then a terminal message to
 * that Handler, and handleMessage runs on the caller's Looper thread. There it looks up the
 * callback, clears both map entries on terminal messages, and notifies. When the pool is full,
 * rejectedExecution runs synchronously, does the same cleanup and reports requestRejected.
 */
package com.alviro.sdk;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.Pair;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Executor, that runs {@link com.alviro.sdk.HTTPTask HTTP tasks} and delivers results of their execution to callers.
 */
class HTTPRequestCenter implements RejectedExecutionHandler, Handler.Callback {

    /**
     * Keep-alive for threads above the core size: an idle extra thread ends after 10 seconds.
     */
    private static final int TIMEOUT = 10; // Seconds.

    /**
     * The pool creates threads beyond the core size only when this queue is full, so with 2 slots
     * a third waiting task is what grows the pool.
     */
    private static final int QUEUE_CAPACITY = 2;
    /**
     * On one CPU this gives a core of 1 and a maximum of 2. On two or more CPUs it gives a core of
     * 2 and a maximum of 4, so at most 4 tasks run and 2 wait, and a seventh concurrent submission
     * is rejected.
     */
    private static final int CORE_POOL_SIZE = Math.min(2, Runtime.getRuntime().availableProcessors());
    private static final int MAX_POOL_SIZE = 2 * CORE_POOL_SIZE;

    private ThreadPoolExecutor requestsExecutor;

    /**
     * Callback for each live task. The value is null when performRequest is called without a
     * callback, which HashMap allows. The entry is removed on a terminal message or on rejection.
     */
    private Map<HTTPTask, Callback> tasksCallbacks;
    /**
     * Latest task for each request, used only to find what to cancel. A request submitted twice
     * maps to its newer task.
     */
    private Map<HTTPRequest, HTTPTask> requestsTasks;

    /**
     * Client status callback interface for {@link HTTPRequestCenter}.
     */
    public interface Callback {
        void requestStarted(HTTPRequest request);
        void requestCompleted(HTTPRequest request, HTTPResponse response);
        void requestRejected(HTTPRequest request);
        void requestFailed(HTTPRequest request, Exception e);
        void requestCancelled(HTTPRequest request);
    }

    /**
     * Initializes center and all its dependent components.
     */
    public HTTPRequestCenter() {
        if (Logger.isLoggable(Log.INFO)) {
            Logger.i(this, "Starting.");
        }

        if (Logger.isLoggable(Log.DEBUG)) {
            Logger.d(this, String.format(Locale.US, "Config: corePoolSize: %d, maxPoolSize: %d, timeout: %d, queueCapacity: %d", CORE_POOL_SIZE, MAX_POOL_SIZE, TIMEOUT, QUEUE_CAPACITY));
        }

        // The queue is created in fair mode. The center itself handles rejected tasks.
        requestsExecutor = new ThreadPoolExecutor(
            CORE_POOL_SIZE, // Initial pool size.
            MAX_POOL_SIZE, // Max pool size.
            TIMEOUT, TimeUnit.SECONDS, // Timeout.
            new ArrayBlockingQueue<Runnable>(QUEUE_CAPACITY, true), // Queue.
            Executors.defaultThreadFactory(),
            this);
        // Starts one core thread now so the first request does not wait for thread start-up;
        // further threads start on demand.
        requestsExecutor.prestartCoreThread();

        tasksCallbacks = new HashMap<HTTPTask, Callback>();
        requestsTasks = new HashMap<HTTPRequest, HTTPTask>();
    }

    /**
     * Adds request into execution queue.
     * @param request Request to perform.
     */
    public void performRequest(HTTPRequest request) {
        performRequest(request, null);
    }

    /**
     * Adds request into execution queue and sets a callback to be notified on request execution status related events.
     * @param request Request to perform.
     * @param callback Callback to set.
     */
    public void performRequest(HTTPRequest request, Callback callback) {
        // new Handler(this) binds to the calling thread's Looper, so performRequest must be called
        // from a thread that has one, and every callback for this request runs on that thread.
        HTTPTask requestTask = new HTTPTask(request, new Handler(this));
        // Both maps are filled before execute() because a rejection calls rejectedExecution
        // synchronously inside execute(), and that needs these entries.
        tasksCallbacks.put(requestTask, callback);
        requestsTasks.put(request, requestTask);

        requestsExecutor.execute(requestTask);
    }

    /**
     * Cancels task associated with the request.
     * @param request Request to cancel.
     */
    public void cancelRequest(HTTPRequest request) {
        final HTTPTask requestTask = requestsTasks.get(request);
        // The request may already be finished and forgotten.
        if (requestTask != null) {
            // cancel() interrupts a running task, and a task still in the queue ends as CANCELLED
            // once it runs.
            requestTask.cancel();
        }
    }

    // RejectedExecutionHandler.

    public void rejectedExecution(Runnable task, ThreadPoolExecutor executor) {
        // Only HTTPTask instances are submitted, so the cast holds. This runs on the thread that
        // called performRequest, before execute() returns.
        final HTTPTask requestTask = (HTTPTask) task;

        Callback callback = tasksCallbacks.remove(requestTask);
        // The two-argument remove drops the link only if it still points to this task, so a newer
        // task for the same request keeps its entry.
        requestsTasks.remove(requestTask.getRequest(), requestTask);
        if (callback != null) {
            callback.requestRejected(requestTask.getRequest());
        }
    }

    // Handler.Callback.

    public boolean handleMessage(Message message) {
        switch (message.what) {
            case HTTPTask.STARTED: {
                final HTTPTask requestTask = (HTTPTask) message.obj;
                // STARTED is not terminal, so the callback is read without removing it. The three
                // terminal cases below remove both entries before notifying.
                Callback callback = tasksCallbacks.get(requestTask);
                if (callback != null) {
                    callback.requestStarted(requestTask.getRequest());
                }
                break;
            }
            case HTTPTask.COMPLETED: {
                @SuppressWarnings("unchecked")
                Pair<HTTPTask, HTTPResponse> data = (Pair<HTTPTask, HTTPResponse>) message.obj;
                final HTTPTask requestTask = data.first;
                final HTTPResponse response = data.second;

                Callback callback = tasksCallbacks.remove(requestTask);
                requestsTasks.remove(requestTask.getRequest(), requestTask);
                if (callback != null) {
                    callback.requestCompleted(requestTask.getRequest(), response);
                }
                break;
            }
            case HTTPTask.CANCELLED: {
                final HTTPTask requestTask = (HTTPTask) message.obj;
                Callback callback = tasksCallbacks.remove(requestTask);
                requestsTasks.remove(requestTask.getRequest(), requestTask);
                if (callback != null) {
                    callback.requestCancelled(requestTask.getRequest());
                }
                break;
            }
            case HTTPTask.FAILED: {
                @SuppressWarnings("unchecked")
                Pair<HTTPTask, Exception> data = (Pair<HTTPTask, Exception>) message.obj;
                final HTTPTask requestTask = data.first;
                final Exception e = data.second;

                Callback callback = tasksCallbacks.remove(requestTask);
                requestsTasks.remove(requestTask.getRequest(), requestTask);
                if (callback != null) {
                    callback.requestFailed(requestTask.getRequest(), e);
                }
                break;
            }
            default: {
                if (Logger.isLoggable(Log.WARN)) {
                    Logger.w(this, String.format(Locale.US, "Unknown message type %d.", message.what));
                }
            }
        }

        // Returning true tells the Handler the message was consumed, including messages with
        // unknown codes.
        return true;
    }

}
