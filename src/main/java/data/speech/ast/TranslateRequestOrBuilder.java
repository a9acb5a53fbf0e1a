package data.speech.ast;

import com.google.protobuf.MessageLiteOrBuilder;

import data.speech.common.RequestMeta;
import data.speech.event.Type;
import data.speech.understanding.Audio;
import data.speech.understanding.User;

/**
 * Read-only view shared by the message and its Builder. Message getters return the default
 * instance when unset, never null, so use the has method to tell unset from empty. Event has no
 * has method: getEvent gives UNRECOGNIZED for numbers without a constant, while getEventValue
 * keeps the raw number. Denoise tracks presence, so an explicit false differs from unset.
 */
public interface TranslateRequestOrBuilder extends
        MessageLiteOrBuilder {

    /**
     * <code>.common.RequestMeta request_meta = 1;</code>
     */
    public boolean hasRequestMeta();
    /**
     * <code>.common.RequestMeta request_meta = 1;</code>
     */
    public RequestMeta getRequestMeta();

    /**
     * <code>.event.Type event = 2;</code>
     * @return The enum numeric value on the wire for event.
     */
    public int getEventValue();
    /**
     * <code>.event.Type event = 2;</code>
     * @return The event.
     */
    public Type getEvent();

    /**
     * <code>.understanding.User user = 3;</code>
     */
    public boolean hasUser();
    /**
     * <code>.understanding.User user = 3;</code>
     */
    public User getUser();

    /**
     * <code>.understanding.Audio source_audio = 4;</code>
     */
    public boolean hasSourceAudio();
    /**
     * <code>.understanding.Audio source_audio = 4;</code>
     */
    public Audio getSourceAudio();

    /**
     * <code>.understanding.Audio target_audio = 5;</code>
     */
    public boolean hasTargetAudio();
    /**
     * <code>.understanding.Audio target_audio = 5;</code>
     */
    public Audio getTargetAudio();

    /**
     * <code>.astproto.ReqParams request = 6;</code>
     */
    public boolean hasRequest();
    /**
     * <code>.astproto.ReqParams request = 6;</code>
     */
    public ReqParams getRequest();

    /**
     * <code>bool denoise = 7;</code>
     * @return Whether the denoise field is set.
     */
    public boolean hasDenoise();
    /**
     * <code>bool denoise = 7;</code>
     * @return The denoise.
     */
    public boolean getDenoise();
}
