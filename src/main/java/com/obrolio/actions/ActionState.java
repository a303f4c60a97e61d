/*
 * One static flag shared by the whole process; it starts false and nothing here sets it.
 */
package com.obrolio.actions;

/**
 * Global action state. While suppressEvents is set, programmatic changes to widgets (filling them
 * from a query, resetting them) do not start validation or selection actions.
 */
public class ActionState {
	public static boolean suppressEvents = false;
}
