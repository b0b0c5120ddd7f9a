/*
 * Integer codes from 1 to 10 with no gaps; the private constructor keeps the class a pure holder
 * of constants. Because callers compare raw ints, renumbering one changes which action that value
 * means everywhere it is passed.
 */
package com.seldevel.kdg.actionbar;

/**
 * Actions the action bars and the phone menu pass to SearchBarListener.onOptionSelected.
 */
public final class MenuAction {
    public static final int PHONE_MENU = 1;
    public static final int HOME = 2;
    public static final int EPG = 3;
    public static final int RECORDING = 4;
    public static final int SETTINGS = 5;
    public static final int LOGIN = 6;
    public static final int SEARCH = 7;
    public static final int CLEAR_SEARCH = 8;
    public static final int BACK = 9;
    public static final int DEVICE_PICKER = 10;

    private MenuAction() {
    }
}
