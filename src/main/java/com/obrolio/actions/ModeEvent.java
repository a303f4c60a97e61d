package com.obrolio.actions;

import java.util.EventObject;

/**
 * This is the event class for Mode change 
**/ 
public class ModeEvent extends EventObject {
    public static int MODE_NONE = 0;
    public static int MODE_PRIMARY = 1;
    public static int MODE_SECONDARY = 2;

    protected ModeEvent() {
        super(new Object());
    }
}
