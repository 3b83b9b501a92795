package com.example.iptv.data

import java.util.Timer
import java.util.TimerTask
import kotlin.concurrent.schedule

/** Whether reminder alarms can fire at an exact time on this platform. */
enum class ExactAlarmCapability { AVAILABLE, UNSUPPORTED }

/** Desktop alarms are in-process timers, so they fire only while the app runs. */
fun exactAlarmCapability(): ExactAlarmCapability = ExactAlarmCapability.AVAILABLE

/**
 * The timer runs on a daemon thread, so a pending alarm never keeps the process alive at exit.
 */
private val reminderTimer by lazy { Timer("reminder-alarms", true) }
private val reminderTasks = mutableMapOf<Int, TimerTask>()

/** Raises the reminder notification at [fireAtSec] (epoch seconds), replacing any alarm with the same [id]. */
fun scheduleReminderAlarm(id: Int, fireAtSec: Long, title: String, body: String, route: String) {
    // A fire time already past gives a delay of 0, so the alarm fires at once instead of being
    // dropped.
    val delayMs = (fireAtSec * 1000L - System.currentTimeMillis()).coerceAtLeast(0L)
    synchronized(reminderTasks) {
        reminderTasks.remove(id)?.cancel()
        reminderTasks[id] = reminderTimer.schedule(delayMs) {
            // The task removes its own entry under the same lock before notifying, so a fired id
            // no longer counts as pending.
            synchronized(reminderTasks) { reminderTasks.remove(id) }
            showLocalNotification(id = id, title = title, body = body, route = route, kind = NotificationKind.Reminder)
        }
    }
}

fun cancelReminderAlarm(id: Int) {
    synchronized(reminderTasks) { reminderTasks.remove(id)?.cancel() }
}

