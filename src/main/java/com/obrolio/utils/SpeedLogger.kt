package com.obrolio.utils

import com.obrolio.logging.Logger2

/**
 * Logs the time it takes to perform different actions
 * in the SPEED log group
 */
object SpeedLogger {

    /**
     * To start the speed logger
     *
     * @param tag the TAG of the class this is being logged in/for
     * @param action the action that is being performed
     */
    fun startSpeedLog(
            tag: String,
            action: String
    ): SpeedObject {
        // The START line is logged before the start time is taken, so the cost of logging it is
        // not counted in the measured duration.
        val startAction = action + " , START"
        Logger2.logGroup(Logger2.LogGroup.SPEED, tag, startAction)
        // Uses wall-clock time, so a change to the system clock between start and end skews the
        // duration and can even make it negative.
        return SpeedObject(tag, action, System.currentTimeMillis())
    }

    /**
     * To end the speed logged process and log the result
     *
     * @param speedLogStartObject the object returned by [startSpeedLog]
     * @param overrideAction the action that was performed
     */
    fun endSpeedLog(
        speedLogStartObject: SpeedObject,
        overrideAction: String
    ) {
        // Converts the elapsed milliseconds to seconds, e.g. 1534 ms gives "1.534 s".
        Logger2.logGroup(Logger2.LogGroup.SPEED,
            speedLogStartObject.classTag,
            overrideAction + " , END: " + (System.currentTimeMillis() - speedLogStartObject.startTime).toDouble() / 1000 + " s")
    }

    /**
     * To end the speed logged process and log the result
     * with the action given at the start
     */
    fun endSpeedLogDefault(speedLogStartObject: SpeedObject) {
        // Reuses the action given at the start so the START and END lines carry the same text.
        endSpeedLog(speedLogStartObject, speedLogStartObject.action)
    }

    /**
     * A pseudo struct class to hold the info needed
     * till the end of the speed log
     */
    data class SpeedObject(
        val classTag: String,
        val action: String,
        val startTime: Long
    )
}
