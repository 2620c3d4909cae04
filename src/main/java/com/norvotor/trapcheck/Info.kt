package com.norvotor.trapcheck

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/** Info screen opened by the settings button: the app's name and the copyright notice */
class Info : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_info)
    }
}
