package com.pelribex.printer;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A caller's handler on the main looper that keeps a copy of every message it gets. */
class Messages extends Handler {
    final List<Message> got = new CopyOnWriteArrayList<>();

    Messages() {
        super(Looper.getMainLooper());
    }

    @Override
    public void handleMessage(Message msg) {
        got.add(Message.obtain(msg));
    }

    Message first(int what, int arg1) {
        for (Message msg : got) {
            if (msg.what == what && (arg1 == -2 || msg.arg1 == arg1)) {
                return msg;
            }
        }
        return null;
    }

    boolean has(int what) {
        return first(what, -2) != null;
    }
}
