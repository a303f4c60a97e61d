package com.obrolio.widgets.configuration;

import android.view.View;

import com.obrolio.actions.ActionResolver;
import com.obrolio.layout.XmlLayoutInflater;

import java.util.Map;

/**
 * This interface declares all methods that a widget should implement to take part in its life cycle in ObroLio
 */
public interface GnWidgetLifeCycle {

    /**
     * Called to prepare the widget once it has been created.
     */
    void setupWidget();

    /**
     * Lifecycle hook; implementations in this package leave it empty.
     */
    void backLoad();

    /**
     * @return the hash-map in which the main widget attribute may be set for persistent storage.
     */
    Map storageConfiguration();

    /**
     * @return the hash-map in which the widget layout attributes are to be set.
     */
    Map layoutConfiguration();

    // This method is for setting the Global Event Handler reference in the concerned Widget
    void setGlobalEventHandlerReference(ActionResolver gleHandler);


    /**
     * This method is called when setting the tag of the widget has completed.
     *
     * @param parentView the value passed on completion of setting the tag.
     */
    void onSetTagComplete(Object parentView);

    /**
     * This method is called after all obrolio methods have been invoked on the widget.
     *
     * @param parentView this is the parent view in which this widget was found.
     */
    void onAllMethodsInvoked(View parentView);

    /**
     * Called when the widget is taken away; implementations in this package do nothing here.
     */
    void removeWidget();

    /**
     * Applies a obrolio attribute given by name and value to the widget.
     *
     * @param widgetId  ID of the widget
     * @param parentView  view to which the widget belongs
     * @param name  name of the obrolio attribute
     * @param value  value of the obrolio attribute
     * @param xml  layout inflater information
     * @return {@code true} if the attribute was handled, {@code false} otherwise
     */
    boolean invokeObrolioMethod(String widgetId, View parentView, String name, String value, XmlLayoutInflater xml);
}
