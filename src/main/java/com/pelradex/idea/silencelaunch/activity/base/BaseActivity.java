/*
 * Base class for the app's activities. A static initializer fetches the shared Managers singleton
 * and its ContextManager once per class load. Each created activity registers itself with that
 * ContextManager and unregisters in onDestroy. Forward and back navigation get paired slide
 * animations, and every onStop sends a TO_HOME message.
 */
package com.pelradex.idea.silencelaunch.activity.base;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.pelradex.idea.silencelaunch.R;
import com.pelradex.idea.silencelaunch.manager.Managers;
import com.pelradex.idea.silencelaunch.manager.impl.ContextManager;
import com.pelradex.idea.silencelaunch.manager.impl.inner.Message;

public class BaseActivity extends AppCompatActivity {

    /**
     * Static and protected, so subclasses share this one reference and use it to look up their own
     * managers.
     */
    protected static Managers managers;
    private static ContextManager contextManager;

    static {
        managers = Managers.getInstance();
        contextManager = managers.getManager(ContextManager.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with removeContext in onDestroy, so the activity stays registered from creation
        // until it is destroyed.
        contextManager.setContext(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // Runs after every startActivity routed through this override, so forward navigation
        // slides in from the right.
        overridePendingTransition(R.anim.window_in_from_right, R.anim.window_out_to_left);
    }

    @Override
    public void finish() {
        super.finish();
        // Mirrors the forward transition so that going back slides the other way.
        overridePendingTransition(R.anim.window_in_from_left, R.anim.window_out_to_right);
    }

    @Override
    protected void onStop() {
        // Sent before super.onStop on every stop, including a stop caused by moving to another
        // activity of this app.
        new Message(Message.What.TO_HOME).send();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        contextManager.removeContext(this);
        super.onDestroy();
    }
}
