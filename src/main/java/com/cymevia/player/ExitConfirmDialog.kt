package com.cymevia.player

import android.app.Activity
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext

/**
 * Asked before leaving the app from the home Exit tile: "Yes, Exit" finishes the activity, "No,
 * Stay" and Back close the dialog through onStay. CompactAction translates both labels.
 */
@Composable
fun ExitConfirmDialog(onStay: () -> Unit) {
    val context = LocalContext.current
    HomeInfoDialog(tr("Exit WORLD 4K PLAYER?"), onStay, "No, Stay") {
        CompactAction("Yes, Exit", Modifier.fillMaxWidth()) { (context as? Activity)?.finish() }
    }
}
