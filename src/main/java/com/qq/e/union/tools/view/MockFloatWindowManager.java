/*
 * One shared instance holds two flags, which callers set through needHide and changeState and the
 * tests read back; the setters only store the value.
 */
package com.qq.e.union.tools.view;

/**
 * Keeps the two states that the float window is told: hidden while the tools screen is in front,
 * and mock on or off. Nothing here creates a float window, so it draws none.
 */
public class MockFloatWindowManager {

    private static final MockFloatWindowManager INSTANCE = new MockFloatWindowManager();

    public boolean hidden;
    public boolean mockOn;

    public static MockFloatWindowManager getInstance() {
        return INSTANCE;
    }

    public void needHide(boolean hide) {
        hidden = hide;
    }

    public void changeState(boolean mock) {
        mockOn = mock;
    }
}
