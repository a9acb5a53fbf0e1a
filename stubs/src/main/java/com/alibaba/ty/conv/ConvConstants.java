// Stand-in for the Tongyi conversation SDK's ConvConstants (com.alibaba.ty.conv, not served): the
// dialog states and the conversation event types the multimodal dialog layer reports.
package com.alibaba.ty.conv;

public final class ConvConstants {
    private ConvConstants() {
    }

    public enum DialogState {
        DIALOG_LISTENING,
        DIALOG_THINKING,
        DIALOG_RESPONDING,
        DIALOG_IDLE
    }

    public enum ConvEventType {
        EVENT_SEND_SPEECH,
        EVENT_STOP_SPEECH,
        EVENT_HUMAN_SPEAKING_DETAIL,
        EVENT_SENTENCE_END,
        EVENT_DATA_OUTPUT_STARTED,
        EVENT_RESPONDING_DETAIL,
        EVENT_DATA_OUTPUT_COMPLETED,
        EVENT_CONVERSATION_COMPLETED
    }
}
