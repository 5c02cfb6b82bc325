/*
 * Closes the customer's transaction on the other side of the channel. action_pending true keeps
 * the session waiting for the answer to an action (a wallet or subscription request); false ends
 * it. pending_id names the pay-first payment it ends, when there is one.
 */
package com.lorrerio.restlibrary.model.Socket;

public class CloseTransaction {

    private final boolean close_transaction = true;
    private boolean action_pending;
    private String pending_id;

    public CloseTransaction(boolean action_pending) {
        this.action_pending = action_pending;
    }

    public CloseTransaction(boolean action_pending, String pending_id) {
        this.action_pending = action_pending;
        this.pending_id = pending_id;
    }

    public boolean isAction_pending() {
        return action_pending;
    }

    public String getPending_id() {
        return pending_id;
    }
}
