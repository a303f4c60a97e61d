/*
 * Shows messages one at a time as Snackbars on the activity's content view. show queues a
 * GnToastData and calls showNext, and the showing flag blocks a second Snackbar while one is up.
 * When a Snackbar is dismissed, its callback clears the flag and shows the next queued message, so
 * the queue drains in the order messages were offered.
 */
package com.obrolio.logging

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.obrolio.R
import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import java.util.LinkedList
import java.util.Queue

object ToastManager {

    private val TAG = ToastManager::class.simpleName
    private var queue: Queue<GnToastData> = LinkedList<GnToastData>()
    private var showing = false

    fun getQueue(): Queue<GnToastData> {
        return queue
    }

    fun setShowing(value: Boolean) {
        showing = value
    }

    @JvmStatic
    fun show(
        context: Context,
        textId: CharSequence,
        text: CharSequence,
        duration: Int
    ) {
        // Both values are stored as Strings here, which the log line later relies on when it casts
        // them back to String.
        queue.offer(GnToastData(textId.toString(), text.toString(), duration))
        showNext(context)
    }

    private fun showNext(context: Context) {
        // While a Snackbar is up, the new message waits in the queue until onDismissed calls
        // showNext.
        if (showing) {
            return
        }
        showing = true
        // The queue is not empty here, because show offers just before this call and onDismissed
        // checks isNotEmpty first.
        val toast = queue.poll()

        // Map Toast durations to Snackbar durations; any other value is used as milliseconds
        var snackDuration =
            if (toast.duration == Toast.LENGTH_SHORT) Snackbar.LENGTH_SHORT else toast.duration
        snackDuration = if (toast.duration == Toast.LENGTH_LONG) {
            Snackbar.LENGTH_LONG
        } else {
            snackDuration
        }

        // A negative duration overrides both mappings, so -5 becomes LENGTH_INDEFINITE, while 3000
        // passes through as 3000 milliseconds.
        snackDuration = if (toast.duration < 0) {
            Snackbar.LENGTH_INDEFINITE
        } else {
            snackDuration
        }

        // The context must be an Activity, or this cast throws.
        val snackbar = Snackbar.make(
            (context as Activity).window.decorView.findViewById<View>(android.R.id.content)!!,
            toast.text,
            snackDuration

        )

        snackbar.setBackgroundTint(Color.parseColor("#343434"))
        snackbar.setTextColor(Color.WHITE)
        // Electric blue
        snackbar.setActionTextColor(Color.parseColor("#46b4e7"))
        snackbar.setAction("Dismiss",
            object : View.OnClickListener {
                override fun onClick(v: View) {
                    snackbar.dismiss()
                }
            }
        )
        snackbar.addCallback(
            object : BaseTransientBottomBar.BaseCallback<Snackbar?>() {
                override fun onDismissed(transientBottomBar: Snackbar?, event: Int) {
                    super.onDismissed(transientBottomBar, event)
                    // Dropping the callback and clearing showing before showNext lets the next
                    // message pass the showing check.
                    snackbar.removeCallback(this)
                    setShowing(false)
                    if (getQueue().isNotEmpty()) {
                        showNext(context)
                    }
                }
            }
        )
        val textView =
            snackbar.view.findViewById<View>(R.id.snackbar_text) as TextView
        // Lets long message text wrap to up to ten lines.
        textView.maxLines = 10

        snackbar.show()

        Logger2.logGroup(Logger2.LogGroup.INFO, TAG, "GnToast ${toast.textId as String} ${toast.text as String}")

    }

}
