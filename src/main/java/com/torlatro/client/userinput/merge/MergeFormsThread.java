/*
 * A thread named MergeFormsThread whose run calls doAction, so the whole merge, including its
 * EventBus events, happens off the starting thread.
 */
package com.torlatro.client.userinput.merge;

/**
 * Runs a {@link MergeFormsAction} on its own thread.
 */
public class MergeFormsThread extends Thread {

    private final MergeFormsAction mergeFormsAction;

    public MergeFormsThread(MergeFormsAction mergeFormsAction) {
        super("MergeFormsThread");
        this.mergeFormsAction = mergeFormsAction;
    }

    @Override
    public void run() {
        mergeFormsAction.doAction();
    }
}
