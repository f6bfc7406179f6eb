package com.ralsadex.mobpedidos;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralsadex.lib.Utiles;

/**
 * Base of the activities that set their layout and title in one call.
 */
public class BaseActivity extends AppCompatActivity {

    protected void onCreateEx(Bundle savedInstanceState, int layout, String title) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        Utiles.setActivityTitle(this, title);
    }
}
