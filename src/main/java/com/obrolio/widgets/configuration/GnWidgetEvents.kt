package com.obrolio.widgets.configuration

/**
 * Любому новому виджету, для которого возможно переключение статуса событий,
 * должен реализовать данный интерфейс.
 */
interface GnWidgetEvents {
    /**
     * Event names are free-form strings; each implementation decides which names it recognises.
     */
    fun setEventDisabled(eventName: String)
    fun setEventEnabled(eventName: String)
}
