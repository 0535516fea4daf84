package com.veldera.theultimateremedy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class SlashActivity extends AppCompatActivity {

    private Handler myHandler = new Handler();

    /**
     * Runs once, one second after onCreate, and opens MainActivity.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            updateProgress();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slash);
        // Delay in milliseconds: 1000 means MainActivity starts one second after this screen is
        // created. Nothing removes the callback, so it also fires if the user leaves earlier.
        myHandler.postDelayed(UpdateSongTime, 1000);
    }

    public void updateProgress() {
        Intent modifySettings = new Intent(this, MainActivity.class);
        startActivity(modifySettings);
    }

}
