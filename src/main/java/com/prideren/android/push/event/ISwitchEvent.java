/*
 * The open flag is fixed when the event is made. The client id and the close result are set
 * afterwards and stay null and false until then.
 */
package com.prideren.android.push.event;

/**
 * Push opened (with its client id) or closed, as an EventBus event.
 */
public class ISwitchEvent {

    private final boolean open;
    private String clientId;
    private boolean closeSuccess;

    public ISwitchEvent(boolean open) {
        this.open = open;
    }

    public boolean isOpen() {
        return open;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public boolean isCloseSuccess() {
        return closeSuccess;
    }

    public void setCloseSuccess(boolean closeSuccess) {
        this.closeSuccess = closeSuccess;
    }
}
