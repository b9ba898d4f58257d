package com.renvonix.multitracker.dialog3;

import android.widget.Toast;

public final class Session$1 implements Runnable {
    final Session this$0;
    final String val$error;

    public Session$1(Session session, String error) {
        this.this$0 = session;
        this.val$error = error;
    }

    @Override
    public final void run() {
        if (this.this$0.progressDialog != null) {
            this.this$0.progressDialog.dismiss();
        }
        Toast.makeText(this.this$0.context, this.val$error, Toast.LENGTH_SHORT).show();
    }
}
