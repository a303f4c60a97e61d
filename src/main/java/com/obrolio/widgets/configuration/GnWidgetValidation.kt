package com.obrolio.widgets.configuration

import android.view.View
import com.obrolio.actions.Action2
import com.obrolio.logging.Logger2
import com.obrolio.utils.StringUtils2
import com.obrolio.validation.impl.ValidationDefinition

/**
 * Любому новому виджету, для которого возможно определение статтически связанных с ним валидаторов,
 * должен реализовать данный интерфейс.
 */
interface GnWidgetValidation {
    fun getValidatedView(): View
    fun getValidationDefinitions(): List<ValidationDefinition>
    fun setValidationDefinitions(validationDefinitions: ArrayList<ValidationDefinition>)

    /**
     * Отключает валидаторы у виджета
     * @param validatorTypes     список типов валидаторов, которые будут отключены (если пустой список, то все валидаторы будут отключены)
     */
    fun disableValidators(validatorTypes: List<Action2.ValidatorType>) {
        // The enable and disable methods change flags on the definitions in place, so the change
        // only lasts if getValidationDefinitions returns the widget's own list rather than a fresh
        // one.
        val validatorsDefinitions = getValidationDefinitions()
        // An empty list means every validator is affected, not none, so callers wanting a no-op
        // must not pass an empty list.
        if (validatorTypes.isEmpty()) {
            validatorsDefinitions.forEach { it.isEnabled = false }
        } else {
            // Matches on getValidatorName of each type against the definition name; types with no
            // matching definition are silently ignored, and duplicates in the list are harmless.
            validatorsDefinitions
                .filter { validatorType -> validatorTypes.any { validatorType.name == it.getValidatorName() } }
                .forEach { it.isEnabled = false }
        }
    }

    /**
     * Отключает валидаторы у виджета
     * @param validatorTypes     список id валидаторов, которые будут отключены (если пустой список, то все валидаторы будут отключены)
     */
    fun disableValidatorsById(validatorTypes: List<String>) {
        val validatorsDefinitions = getValidationDefinitions()
        if (validatorTypes.isEmpty()) {
            validatorsDefinitions.forEach { it.isEnabled = false }
        } else {
            // Matches on the definition id; unknown ids change nothing.
            validatorsDefinitions
                .filter { validatorType -> validatorTypes.any { validatorType.id == it } }
                .forEach { it.isEnabled = false }
        }
    }

    /**
     * Включает валидаторы у виджета
     * @param validatorTypes     список типов валидаторов, которые будут включены (если пустой список, то все валидаторы будут включены)
     */
    fun enableValidators(validatorTypes: List<Action2.ValidatorType>) {
        val validatorsDefinitions = getValidationDefinitions()
        if (validatorTypes.isEmpty()) {
            validatorsDefinitions.forEach { it.isEnabled = true }
        } else {
            validatorsDefinitions
                .filter { validatorType -> validatorTypes.any { validatorType.name == it.getValidatorName() } }
                .forEach { it.isEnabled = true }
        }
    }

    /**
     * Включает валидаторы у виджета
     * @param validatorTypes     список id валидаторов, которые будут включены (если пустой список, то все валидаторы будут включены)
     */
    fun enableValidatorsById(validatorTypes: List<String>) {
        val validatorsDefinitions = getValidationDefinitions()
        if (validatorTypes.isEmpty()) {
            validatorsDefinitions.forEach { it.isEnabled = true }
        } else {
            validatorsDefinitions
                .filter { validatorType -> validatorTypes.any { validatorType.id == it } }
                .forEach { it.isEnabled = true }
        }
    }

    /**
     * Выводит список включенных валидаторов на виджете в лог
     */
    fun listEnabledValidators() {
        // A widget with no validators logs nothing at all, not even the widget id.
        if (getValidationDefinitions().isEmpty()) {
            return
        }
        // Takes a snapshot of the enabled definitions, so all messages below describe the same
        // set.
        val filteredValidatorsDefinitions = getValidationDefinitions().filter { it.isEnabled }
        if (filteredValidatorsDefinitions.isEmpty()) {
            // The view tag is read as a map and its android:id entry identifies the widget in the
            // log.
            Logger2.logGroup(
                Logger2.LogGroup.ACTION,
                GnWidgetValidation::class.java.name,
                "Validator: there are no enabled validators on " + StringUtils2.getMapValue(
                    "android:id",
                    getValidatedView().tag
                )
            )
        } else {
            Logger2.logGroup(
                Logger2.LogGroup.ACTION,
                GnWidgetValidation::class.java.name,
                "Enabled validators on widget: " + StringUtils2.getMapValue(
                    "android:id",
                    getValidatedView().tag
                )
            )
            // Logs one line per validator after the header line, in the order the definitions are
            // returned.
            filteredValidatorsDefinitions.forEach {
                Logger2.logGroup(
                    Logger2.LogGroup.ACTION,
                    GnWidgetValidation::class.java.name,
                    "Validator: " + it.name + ", validator properties: " + it.attributes
                )
            }
        }
    }

    /**
     * Выводит список отключенных валидаторов на виджете в лог
     */
    fun listDisabledValidators() {
        // Same early return as listEnabledValidators when the widget has no validators.
        if (getValidationDefinitions().isEmpty()) {
            return
        }
        val filteredValidatorsDefinitions = getValidationDefinitions().filter { !it.isEnabled }
        if (filteredValidatorsDefinitions.isEmpty()) {
            Logger2.logGroup(
                Logger2.LogGroup.ACTION,
                GnWidgetValidation::class.java.name,
                "Validator: there are no disabled validators on " + StringUtils2.getMapValue(
                    "android:id",
                    getValidatedView().tag
                )
            )
        } else {
            Logger2.logGroup(
                Logger2.LogGroup.ACTION,
                GnWidgetValidation::class.java.name,
                "Disabled validators on widget: " + StringUtils2.getMapValue(
                    "android:id",
                    getValidatedView().tag
                )
            )
            filteredValidatorsDefinitions.forEach {
                Logger2.logGroup(
                    Logger2.LogGroup.ACTION,
                    GnWidgetValidation::class.java.name,
                    "Validator: " + it.name + ", validator properties: " + it.attributes
                )
            }
        }
    }

    /**
     * Выводит список всех валидаторов на виджете в лог
     */
    fun listAllValidators() {
        // Unlike the filtered listings, this always logs every validator with its enabled flag.
        if (getValidationDefinitions().isEmpty()) {
            return
        }

        Logger2.logGroup(
            Logger2.LogGroup.ACTION,
            GnWidgetValidation::class.java.name,
            "Validators on widget: " + StringUtils2.getMapValue("android:id", getValidatedView().tag)
        )
        getValidationDefinitions().forEach {
            Logger2.logGroup(
                Logger2.LogGroup.ACTION,
                GnWidgetValidation::class.java.name,
                "Validator: " + it.name + ", enabled: " + it.isEnabled + ", validator properties: " + it.attributes
            )
        }
    }
}
