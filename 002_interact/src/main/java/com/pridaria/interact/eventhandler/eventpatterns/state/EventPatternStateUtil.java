package com.pridaria.interact.eventhandler.eventpatterns.state;

import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Utility class to access event pattern state
 * 
 */
public class EventPatternStateUtil
{

    /**
     * Parsers are stateless singletons shared across all threads.
     */
    private static IEventPatternStateDataParser parserV1 = new EventPatternStateDataParserV1();

    private static IEventPatternStateDataParser parserV2 = new EventPatternStateDataParserV2();

    private static IEventPatternStateDataParser parserV3 = new EventPatternStateDataParserV3();

    /**
     * Creates event pattern state of type {@link PatternStatesForAudience} from the specified parameters
     * @param audienceId audience from whom the event pattern state is fetched
     * @param updateTS last timestamp when event pattern state is fetched
     * @param rawState data fetched from underlying datastore
     * @return event pattern state of specified audience
     * @throws IOException
     */
    public static PatternStatesForAudience createPatternStatesForAudience(IAudienceID audienceId, long updateTS, byte[] rawState)
            throws IOException
    {
        return createPatternStatesForAudience(audienceId, updateTS, rawState, null);
    }

    /**
     * Creates event pattern state of type {@link PatternStatesForAudience} from the specified parameters
     * @param audienceId audience from whom the event pattern state is fetched
     * @param updateTS last timestamp when event pattern state is fetched
     * @param rawState data fetched from underlying datastore
     * @param notification notification passed to the parser, may be null
     * @return event pattern state of specified audience
     * @throws IOException
     */
    public static PatternStatesForAudience createPatternStatesForAudience(IAudienceID audienceId, long updateTS, byte[] rawState,
                                                                          IEventPatternStateDataParserNotification notification)
            throws IOException
    {
        // The first byte of the raw data selects the format. Null or empty data fails before any
        // parser is chosen.
        byte version = getVersion(rawState);
        IEventPatternStateDataParser evPatstateParser = getParserByVersion(version);
        PatternStatesForAudience audieceState = evPatstateParser.createPatternStatesForAudience(audienceId, updateTS, rawState, notification);
        return audieceState;
    }

    /**
     * Converts state of specified audience to an array of bytes suitable to persist in underlying datastore
     * @param audienceId audience for persisting event pattern states
     * @param audieceState event pattern state for the specified audience
     * @param ordered indicates whether to write pattern state in ordered manner or not
     * @return serialized event pattern states
     * @throws IOException
     */
    public static byte[] toByteArray(IAudienceID audienceId, PatternStatesForAudience audieceState, boolean ordered) throws IOException
    {
        // Writing always uses the version 3 format, so data read in version 1 or 2 is rewritten as
        // version 3 on the next save.
        byte[] rawData = parserV3.toByteArray(audienceId, audieceState, ordered);
        return rawData;
    }

    /**
     * Returns version of serializer used to create specified event pattern states
     * @param rawState data fetched from underlying datastore
     * @return version of serializer used to create rawState
     * @throws IOException
     */
    private static byte getVersion(byte[] rawState) throws IOException
    {
        DataInputStream reader = new DataInputStream(new ByteArrayInputStream(rawState));
        byte version = 0;
        try
        {
            // An empty array makes readByte throw EOFException, which is an IOException.
            version = reader.readByte();
        }
        finally
        {
            reader.close();
        }
        return version;
    }

    /**
     * Returns Parser of specified version to be used to deserialize an array of bytes to event pattern states 
     * @param version version of serializer used to create event pattern states array
     * @return Parser of specified version to deserialize pattern states
     * @throws IOException 
     */
    private static IEventPatternStateDataParser getParserByVersion(byte version) throws IOException
    {
        switch (version)
        {
            case 1:
                return parserV1;
            case 2:
                return parserV2;
            case 3:
                return parserV3;
            default:
                // Unknown versions, including 0, are rejected instead of being guessed.
                throw new IOException("Incompatible version: " + version);
        }
    }
}
