/*
 * Defines the numbered event kinds as a protobuf lite enum, giving each constant a fixed wire
 * number between 0 and 655. forNumber is the single lookup from number to constant. The value map,
 * the deprecated valueOf and the verifier all call it, so adding a constant needs both an enum
 * entry and a matching switch case. A number with no case yields null rather than UNRECOGNIZED,
 * and the verifier reports such numbers as out of range. Six extra names are kept as static
 * aliases of existing constants, each with a duplicate _VALUE int.
 */
package data.speech.event;

/**
 * Each constant hands its number to the private constructor. Declaration order plays no part in
 * lookup, which goes only through the forNumber switch.
 */
public enum Type
        implements
        com.google.protobuf.Internal.EnumLite {
    /**
     * <code>None = 0;</code>
     */
    None(0),
    /**
     * <code>StartConnection = 1;</code>
     */
    StartConnection(1),
    /**
     * <code>FinishConnection = 2;</code>
     */
    FinishConnection(2),
    /**
     * <code>ConnectionStarted = 50;</code>
     */
    ConnectionStarted(50),
    /**
     * <code>ConnectionFailed = 51;</code>
     */
    ConnectionFailed(51),
    /**
     * <code>ConnectionFinished = 52;</code>
     */
    ConnectionFinished(52),
    /**
     * <code>StartSession = 100;</code>
     */
    StartSession(100),
    /**
     * <code>CancelSession = 101;</code>
     */
    CancelSession(101),
    /**
     * <code>FinishSession = 102;</code>
     */
    FinishSession(102),
    /**
     * <code>SessionStarted = 150;</code>
     */
    SessionStarted(150),
    /**
     * <code>SessionCanceled = 151;</code>
     */
    SessionCanceled(151),
    /**
     * <code>SessionFinished = 152;</code>
     */
    SessionFinished(152),
    /**
     * <code>SessionFailed = 153;</code>
     */
    SessionFailed(153),
    /**
     * <code>UsageResponse = 154;</code>
     */
    UsageResponse(154),
    /**
     * <code>TaskRequest = 200;</code>
     */
    TaskRequest(200),
    /**
     * <code>UpdateConfig = 201;</code>
     */
    UpdateConfig(201),
    /**
     * <code>ImageRequest = 202;</code>
     */
    ImageRequest(202),
    /**
     * <code>AudioMuted = 250;</code>
     */
    AudioMuted(250),
    /**
     * <code>SayHello = 300;</code>
     */
    SayHello(300),
    /**
     * <code>TTSSentenceStart = 350;</code>
     */
    TTSSentenceStart(350),
    /**
     * <code>TTSSentenceEnd = 351;</code>
     */
    TTSSentenceEnd(351),
    /**
     * <code>TTSResponse = 352;</code>
     */
    TTSResponse(352),
    /**
     * <code>TTSEnded = 359;</code>
     */
    TTSEnded(359),
    /**
     * <code>PodcastRoundStart = 360;</code>
     */
    PodcastRoundStart(360),
    /**
     * <code>PodcastRoundResponse = 361;</code>
     */
    PodcastRoundResponse(361),
    /**
     * <code>PodcastRoundEnd = 362;</code>
     */
    PodcastRoundEnd(362),
    /**
     * <code>ASRInfo = 450;</code>
     */
    ASRInfo(450),
    /**
     * <code>ASRResponse = 451;</code>
     */
    ASRResponse(451),
    /**
     * <code>ASREnded = 459;</code>
     */
    ASREnded(459),
    /**
     * <code>ChatTTSText = 500;</code>
     */
    ChatTTSText(500),
    /**
     * <code>ChatTextQuery = 501;</code>
     */
    ChatTextQuery(501),
    /**
     * <code>ChatResponse = 550;</code>
     */
    ChatResponse(550),
    /**
     * <code>ChimeInStart = 551;</code>
     */
    ChimeInStart(551),
    /**
     * <code>ChimeInEnd = 552;</code>
     */
    ChimeInEnd(552),
    /**
     * <code>ChatEnded = 559;</code>
     */
    ChatEnded(559),
    /**
     * <code>ThinkStart = 560;</code>
     */
    ThinkStart(560),
    /**
     * <code>ThinkResponse = 561;</code>
     */
    ThinkResponse(561),
    /**
     * <code>ThinkEnd = 562;</code>
     */
    ThinkEnd(562),
    /**
     * <code>ToolOutput = 563;</code>
     */
    ToolOutput(563),
    /**
     * <code>FCResponseStart = 564;</code>
     */
    FCResponseStart(564),
    /**
     * <code>FCResponse = 565;</code>
     */
    FCResponse(565),
    /**
     * <code>FCResponseEnd = 566;</code>
     */
    FCResponseEnd(566),
    /**
     * <code>SourceSubtitleStart = 650;</code>
     */
    SourceSubtitleStart(650),
    /**
     * <code>SourceSubtitleResponse = 651;</code>
     */
    SourceSubtitleResponse(651),
    /**
     * <code>SourceSubtitleEnd = 652;</code>
     */
    SourceSubtitleEnd(652),
    /**
     * <code>TranslationSubtitleStart = 653;</code>
     */
    TranslationSubtitleStart(653),
    /**
     * <code>TranslationSubtitleResponse = 654;</code>
     */
    TranslationSubtitleResponse(654),
    /**
     * <code>TranslationSubtitleEnd = 655;</code>
     */
    TranslationSubtitleEnd(655),
    /**
     * Sentinel that forNumber never returns, and getNumber throws when called on it, so its -1 can
     * never be read back as a number.
     */
    UNRECOGNIZED(-1),
    ;

    /**
     * Plain int copies of each number, usable as case labels in int switches where enum constants
     * cannot appear. Each must match the number passed to its constructor above.
     */
    public static final int None_VALUE = 0;
    public static final int StartConnection_VALUE = 1;
    /**
     * StartTask shares number 1 with StartConnection. It has no enum entry of its own, only this
     * int and the static alias field further down.
     */
    public static final int StartTask_VALUE = 1;
    public static final int FinishConnection_VALUE = 2;
    public static final int FinishTask_VALUE = 2;
    public static final int ConnectionStarted_VALUE = 50;
    /**
     * TaskStarted, TaskFailed and TaskFinished repeat 50, 51 and 52 from the Connection constants
     * in the same way.
     */
    public static final int TaskStarted_VALUE = 50;
    public static final int ConnectionFailed_VALUE = 51;
    public static final int TaskFailed_VALUE = 51;
    public static final int ConnectionFinished_VALUE = 52;
    public static final int TaskFinished_VALUE = 52;
    public static final int StartSession_VALUE = 100;
    public static final int CancelSession_VALUE = 101;
    public static final int FinishSession_VALUE = 102;
    public static final int SessionStarted_VALUE = 150;
    public static final int SessionCanceled_VALUE = 151;
    public static final int SessionFinished_VALUE = 152;
    public static final int SessionFailed_VALUE = 153;
    public static final int UsageResponse_VALUE = 154;
    /**
     * ChargeData is a second name for 154, paired with the alias field below; forNumber(154) still
     * yields UsageResponse.
     */
    public static final int ChargeData_VALUE = 154;
    public static final int TaskRequest_VALUE = 200;
    public static final int UpdateConfig_VALUE = 201;
    public static final int ImageRequest_VALUE = 202;
    public static final int AudioMuted_VALUE = 250;
    public static final int SayHello_VALUE = 300;
    public static final int TTSSentenceStart_VALUE = 350;
    public static final int TTSSentenceEnd_VALUE = 351;
    public static final int TTSResponse_VALUE = 352;
    public static final int TTSEnded_VALUE = 359;
    public static final int PodcastRoundStart_VALUE = 360;
    public static final int PodcastRoundResponse_VALUE = 361;
    public static final int PodcastRoundEnd_VALUE = 362;
    public static final int ASRInfo_VALUE = 450;
    public static final int ASRResponse_VALUE = 451;
    public static final int ASREnded_VALUE = 459;
    public static final int ChatTTSText_VALUE = 500;
    public static final int ChatTextQuery_VALUE = 501;
    public static final int ChatResponse_VALUE = 550;
    public static final int ChimeInStart_VALUE = 551;
    public static final int ChimeInEnd_VALUE = 552;
    public static final int ChatEnded_VALUE = 559;
    public static final int ThinkStart_VALUE = 560;
    public static final int ThinkResponse_VALUE = 561;
    public static final int ThinkEnd_VALUE = 562;
    public static final int ToolOutput_VALUE = 563;
    public static final int FCResponseStart_VALUE = 564;
    public static final int FCResponse_VALUE = 565;
    public static final int FCResponseEnd_VALUE = 566;
    public static final int SourceSubtitleStart_VALUE = 650;
    public static final int SourceSubtitleResponse_VALUE = 651;
    public static final int SourceSubtitleEnd_VALUE = 652;
    public static final int TranslationSubtitleStart_VALUE = 653;
    public static final int TranslationSubtitleResponse_VALUE = 654;
    public static final int TranslationSubtitleEnd_VALUE = 655;


    /**
     * Adapter that maps numbers to constants for the protobuf runtime. It keeps no table of its
     * own and passes every lookup to forNumber, so the two cannot disagree.
     */
    private static final com.google.protobuf.Internal.EnumLiteMap<
            Type
            > internalValueMap =
            new com.google.protobuf.Internal.EnumLiteMap<Type>() {
                @Override
                public Type findValueByNumber(int number) {
                    return Type.forNumber(number);
                }
            };

    @Override
    public final int getNumber() {
        // The stored -1 is not a real number for this enum, so an IllegalArgumentException is
        // raised instead of returning it.
        if (this == UNRECOGNIZED) {
            throw
                    new IllegalArgumentException(
                            "Can't get the number of an unknown enum value.");
        }
        // Returns the number fixed by the constructor, e.g. 565 for FCResponse.
        return value;
    }

    /**
     * @param value The number of the enum to look for.
     * @return The enum associated with the given number.
     * @deprecated Use {@link #forNumber(int)} instead.
     */
    @Deprecated
    public static Type valueOf(int value) {
        // Only forwards to forNumber, so unknown numbers give the same null result.
        return forNumber(value);
    }

    /**
     * Maps a number to its constant with an explicit switch. For example, forNumber(352) gives
     * TTSResponse, while forNumber(353), forNumber(-1) and forNumber(1000) give null.
     */
    public static Type forNumber(int value) {
        switch (value) {
            case 0:
                return None;
            // An aliased number has a single case that returns the primary constant, so case 1
            // yields StartConnection, the same object as StartTask.
            case 1:
                return StartConnection;
            case 2:
                return FinishConnection;
            case 50:
                return ConnectionStarted;
            case 51:
                return ConnectionFailed;
            case 52:
                return ConnectionFinished;
            case 100:
                return StartSession;
            case 101:
                return CancelSession;
            case 102:
                return FinishSession;
            case 150:
                return SessionStarted;
            case 151:
                return SessionCanceled;
            case 152:
                return SessionFinished;
            case 153:
                return SessionFailed;
            // 154 returns UsageResponse. ChargeData is that same object, so it needs no separate
            // case.
            case 154:
                return UsageResponse;
            case 200:
                return TaskRequest;
            case 201:
                return UpdateConfig;
            case 202:
                return ImageRequest;
            case 250:
                return AudioMuted;
            case 300:
                return SayHello;
            case 350:
                return TTSSentenceStart;
            case 351:
                return TTSSentenceEnd;
            case 352:
                return TTSResponse;
            case 359:
                return TTSEnded;
            case 360:
                return PodcastRoundStart;
            case 361:
                return PodcastRoundResponse;
            case 362:
                return PodcastRoundEnd;
            case 450:
                return ASRInfo;
            case 451:
                return ASRResponse;
            case 459:
                return ASREnded;
            case 500:
                return ChatTTSText;
            case 501:
                return ChatTextQuery;
            case 550:
                return ChatResponse;
            case 551:
                return ChimeInStart;
            case 552:
                return ChimeInEnd;
            case 559:
                return ChatEnded;
            case 560:
                return ThinkStart;
            case 561:
                return ThinkResponse;
            case 562:
                return ThinkEnd;
            case 563:
                return ToolOutput;
            case 564:
                return FCResponseStart;
            case 565:
                return FCResponse;
            case 566:
                return FCResponseEnd;
            case 650:
                return SourceSubtitleStart;
            case 651:
                return SourceSubtitleResponse;
            case 652:
                return SourceSubtitleEnd;
            case 653:
                return TranslationSubtitleStart;
            case 654:
                return TranslationSubtitleResponse;
            case 655:
                return TranslationSubtitleEnd;
            // Numbers between or beyond the listed cases, such as 3, 203 or 363, land here.
            // Callers must handle null, because UNRECOGNIZED is never returned.
            default:
                return null;
        }
    }

    /**
     * Every call returns the same shared adapter instance.
     */
    public static com.google.protobuf.Internal.EnumLiteMap<Type>
    internalGetValueMap() {
        return internalValueMap;
    }

    /**
     * Declared as static fields rather than enum entries, so values() lists no duplicates. Each
     * alias is identical (==) to its primary constant, so StartTask.name() returns
     * "StartConnection".
     */
    public static final Type StartTask =
            Type.StartConnection;
    public static final Type FinishTask =
            Type.FinishConnection;
    public static final Type TaskStarted =
            Type.ConnectionStarted;
    public static final Type TaskFailed =
            Type.ConnectionFailed;
    public static final Type TaskFinished =
            Type.ConnectionFinished;
    /**
     * The same alias pattern for 154; ChargeData == UsageResponse holds.
     */
    public static final Type ChargeData =
            Type.UsageResponse;

    /**
     * Returns the stateless singleton verifier, letting the runtime check numbers without going
     * through the value map.
     */
    public static com.google.protobuf.Internal.EnumVerifier
    internalGetVerifier() {
        return TypeVerifier.INSTANCE;
    }

    private static final class TypeVerifier
            implements com.google.protobuf.Internal.EnumVerifier {
        static final com.google.protobuf.Internal.EnumVerifier
                INSTANCE = new TypeVerifier();

        @Override
        public boolean isInRange(int number) {
            // In range means that a constant exists for the number, not that it falls within an
            // interval. So 154 and 655 pass, while 155 and 656 fail.
            return Type.forNumber(number) != null;
        }
    }

    /**
     * The number for this constant, fixed at construction and read only through getNumber, which
     * guards UNRECOGNIZED.
     */
    private final int value;

    /**
     * Stores the number only. Nothing here checks it against other constants or against the
     * forNumber switch.
     */
    private Type(int value) {
        this.value = value;
    }
}
