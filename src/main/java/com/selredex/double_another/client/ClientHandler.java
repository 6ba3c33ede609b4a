/*
 * Runs DockerProcess's queued work on the handler's looper thread: each Message is routed by its
 * what code to startPendingActivity, sendResult or exitProcess, and any other code is ignored.
 */
package com.selredex.double_another.client;

import android.os.Handler;
import android.os.Message;

class ClientHandler extends Handler {
    final DockerProcess owner;

    ClientHandler(DockerProcess owner) {
        this.owner = owner;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case DockerProcess.MSG_DOPENDINGINTENT_REQUEST:
                owner.startPendingActivity(msg);
                break;
            case DockerProcess.MSG_DORESULT_REQUEST:
                owner.sendResult(msg);
                break;
            case DockerProcess.MSG_KILLPROCESS_REQUEST:
                owner.exitProcess();
                break;
            default:
                break;
        }
    }
}
