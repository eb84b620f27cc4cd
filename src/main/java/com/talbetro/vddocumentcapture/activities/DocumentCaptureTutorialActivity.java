/*
 * Builds its configuration from the resource defaults, then passes the launch intent to load, and
 * fills the text and the button from it. It also listens for the stop action. Its one result, a
 * TUTORIAL_FINISHED broadcast with a boolean extra, goes out through sendResult, which the
 * resultSent flag lets through once. On the button path, true is sent and the activity finishes;
 * onDestroy then tries to send false but finds resultSent already set.
 */
package com.talbetro.vddocumentcapture.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.talbetro.lifecycle.VeridasPackageBroadcastHelper;
import com.talbetro.vddocumentcapture.R;
import com.talbetro.vddocumentcapture.config.VDDocumentConfiguration;

import java.util.Collections;

/**
 * Tutorial shown before the capture: a text and a button, both from the configuration in the
 * launch intent. The button reports the tutorial as finished; leaving the screen any other way
 * reports it as not finished, which ends the session.
 */
public abstract class DocumentCaptureTutorialActivity extends AppCompatActivity {
    /**
     * Serves as both the broadcast action and the extra key of the boolean result.
     */
    public static final String TUTORIAL_FINISHED = "com.veridas.documentCapture.documentTutorialFragment.tutorialFinished";
    private static final String STOP_SDK = "com.veridas.documentCapture.stopSdk";

    /**
     * True once the result went out, so it goes out once.
     */
    private boolean resultSent = false;

    /**
     * Runs on the main thread, as the button and onDestroy do, so resultSent is only touched
     * there. Setting it before finish stops onDestroy from sending false.
     */
    private final BroadcastReceiver stopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The session has already ended; nothing more is reported.
            resultSent = true;
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_document_tutorial);

        VDDocumentConfiguration configuration = new VDDocumentConfiguration(getResources());
        configuration.load(getIntent());

        TextView text = findViewById(R.id.vd_document_tutorial_text);
        text.setText(configuration.getString("tutorialtext"));

        Button button = findViewById(R.id.vd_document_tutorial_button);
        button.setText(configuration.getString("tutorialbuttontext"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendResult(true);
                finish();
            }
        });

        // Each new instance, including one recreated after rotation, registers its own receiver
        // and starts with resultSent false, because the flag is not saved.
        VeridasPackageBroadcastHelper.INSTANCE.register(this, stopReceiver, Collections.singletonList(STOP_SDK));
    }

    @Override
    protected void onDestroy() {
        // The receiver is removed before any result is sent, so a stop broadcast can no longer
        // reach this instance while it is being destroyed.
        VeridasPackageBroadcastHelper.INSTANCE.unregister(this, stopReceiver);
        // Only leaving counts; a destroy for a configuration change does not.
        if (isFinishing()) {
            sendResult(false);
        }
        super.onDestroy();
    }

    private void sendResult(boolean finished) {
        if (!resultSent) {
            resultSent = true;
            Intent intent = new Intent(TUTORIAL_FINISHED).putExtra(TUTORIAL_FINISHED, finished);
            VeridasPackageBroadcastHelper.INSTANCE.send(this, intent);
        }
    }
}
