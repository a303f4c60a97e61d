package com.obrolio.widgets.configuration

/**
 *  Любому новому виджету, для которого возможно сброс отображенных данных (вернуть к исходному состоянию),
 *  должен реализовать данный интерфейс.
 */
interface GnResetWidget {
    /**
     * Returns the widget's displayed data to its initial state.
     */
    fun resetWidget()
}
