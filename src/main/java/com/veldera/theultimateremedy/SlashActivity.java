package com.veldera.theultimateremedy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;

public class SlashActivity extends AppCompatActivity {

    private Handler myHandler = new Handler();

    /**
     * Runs once, one second after onCreate, and opens MainActivity unless this screen was
     * destroyed first.
     */
    private Runnable startMain = new Runnable() {
        public void run() {
            startMainActivity();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_slash);
        // Delay in milliseconds: 1000 means MainActivity starts one second after this screen is
        // created. onDestroy removes the callback if the screen goes earlier.
        myHandler.postDelayed(startMain, 1000);
    }

    @Override
    protected void onDestroy() {
        myHandler.removeCallbacks(startMain);
        super.onDestroy();
    }

    public void startMainActivity() {
        Intent openMain = new Intent(this, MainActivity.class);
        startActivity(openMain);
    }

}
