/*
 * Shows a splash layout for about 1.2 seconds, then opens StartScreen and closes itself. The wait
 * runs on its own thread, so onCreate returns at once and the splash can draw.
 */
package com.belritor.android.introslider;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.koofy.evrotro.R;

public class Splash_screen extends AppCompatActivity {



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        final Thread thread = new Thread(){
            @Override
            public void run() {
                try{
                    // If this sleep is interrupted, control goes to the catch and StartScreen is
                    // not opened.
                    sleep(1200);
                    // the user left the splash with back meanwhile
                    if (isFinishing()) {
                        return;
                    }

                    Intent showpage=new Intent(getApplicationContext(),StartScreen.class);
                    startActivity(showpage);
                    // Finishing the splash keeps back on StartScreen from returning to it.
                    finish();

                } catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }
}
