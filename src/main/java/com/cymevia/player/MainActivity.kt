package com.cymevia.player

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/** The program's start: the launcher opens this activity, which shows the root composable. */
public class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Content access is granted only by a status check made after this moment.
        val accessLaunchStartedAt = System.currentTimeMillis()
        setContent { World4KAppContent(accessLaunchStartedAt) }
    }
}
