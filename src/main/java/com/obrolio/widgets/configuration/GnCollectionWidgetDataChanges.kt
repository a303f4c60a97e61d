package com.obrolio.widgets.configuration

import com.obrolio.storage.GnValue

/**
 *  Любому новому виджету, данные для которого представляют собой набор данных (коллекцию),
 *  должен реализовать данный интерфейс для возможности динамического изменения данных.
 */
interface GnCollectionWidgetDataChanges {
    /**
     * Passes the full new collection value; any shown entries are replaced with the contents of
     * data.
     */
    fun updateData(data: GnValue)
}
