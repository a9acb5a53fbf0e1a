// Stand-in for the Tongyi conversation SDK's ConvEvent (com.alibaba.ty.conv, not served): an event
// type with the service's raw response text.
package com.alibaba.ty.conv;

public class ConvEvent {
    private final ConvConstants.ConvEventType eventType;
    private final String response;

    public ConvEvent(ConvConstants.ConvEventType eventType, String response) {
        this.eventType = eventType;
        this.response = response;
    }

    public ConvConstants.ConvEventType getEventType() {
        return eventType;
    }

    public String getResponse() {
        return response;
    }
}
