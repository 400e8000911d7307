package lanrabex.di;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;

import java.util.concurrent.CountDownLatch;

import lanrabex.events.MessageHandler;

/**
 * A named worker thread with a looper; every message sent to its {@link #handler} is handed to
 * the given {@link MessageHandler} on that thread.
 */
public final class Dispatcher {

    @NonNull
    public final HandlerThread thread;

    @NonNull
    public final WorkerHandler handler;

    /**
     * Starts the thread and waits until its looper runs.
     *
     * @param threadName       thread name.
     * @param messageHandler   receiver of the messages.
     * @param uncaughtHandler  receives what the thread throws.
     */
    public Dispatcher(@NonNull String threadName, @NonNull MessageHandler messageHandler,
                      @NonNull Thread.UncaughtExceptionHandler uncaughtHandler) {
        thread = new HandlerThread(threadName);
        // This is set before start() so that anything the thread throws, from the first message
        // on, reaches this handler.
        thread.setUncaughtExceptionHandler(uncaughtHandler);
        thread.start();
        // HandlerThread.getLooper() blocks until the started thread has prepared its looper, so
        // the handler is never built on a null looper.
        handler = new WorkerHandler(thread.getLooper(), messageHandler);
    }

    @NonNull
    public WorkerHandler getHandler() {
        return handler;
    }

    /**
     * Stops the looper after the messages that are already due; later ones are dropped.
     */
    public void shutdown() {
        thread.quitSafely();
    }

    /**
     * Handler of the worker thread.
     */
    public static final class WorkerHandler extends Handler {

        @NonNull
        public final MessageHandler messageHandler;

        public WorkerHandler(@NonNull Looper looper, @NonNull MessageHandler messageHandler) {
            super(looper);
            this.messageHandler = messageHandler;
        }

        @Override
        public void handleMessage(@NonNull Message msg) {
            messageHandler.handleMessage(msg);
        }

        /**
         * Queues a copy of the message, so a message that is being delivered can be handed on.
         *
         * @param message the message.
         */
        public void dispatch(@NonNull Message message) {
            sendMessage(Message.obtain(message));
        }

        /**
         * Handles the message on the worker thread and returns when it was handled; on the worker
         * thread itself it is handled at once. Returns at once when the thread has quit or the
         * waiting thread is interrupted.
         *
         * @param message the message.
         */
        public void sendMessageSync(@NonNull final Message message) {
            // A message sent from the worker thread is handled inline. Posting it and waiting here
            // would block the looper that has to run it, so the call would never return.
            if (isCurrentThread()) {
                handleMessage(message);
                return;
            }
            final CountDownLatch done = new CountDownLatch(1);
            // post() returns false once the looper has quit. The runnable then never runs, and
            // awaiting the latch would hang.
            boolean posted = post(() -> {
                try {
                    handleMessage(message);
                } finally {
                    // The count goes down in finally, so a handler that throws still releases the
                    // waiting thread. The exception goes on to the thread's uncaught handler.
                    done.countDown();
                }
            });
            if (!posted) {
                return;
            }
            try {
                done.await();
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller. The message may still be handled
                // after this returns.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * @return true when called on the worker thread.
         */
        public boolean isCurrentThread() {
            return getLooper().getThread() == Thread.currentThread();
        }
    }
}
