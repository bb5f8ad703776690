/*
 * One tracker's content string, with a one-way flag that marks it as already fired.
 */
package com.tp.vast;

public class VastTracker {

    private final String content;
    private boolean tracked;

    public VastTracker(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public boolean isTracked() {
        return tracked;
    }

    public void setTracked() {
        tracked = true;
    }
}
