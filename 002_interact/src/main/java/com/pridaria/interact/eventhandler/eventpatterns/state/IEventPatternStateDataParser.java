package com.pridaria.interact.eventhandler.eventpatterns.state;

import com.pridaria.interact.treatment.optimization.IAudienceID;

import java.io.IOException;

/**
 * Implementations convert between a PatternStatesForAudience and its byte image. Each
 * implementation handles one version of the byte format.
 */
public interface IEventPatternStateDataParser {

	/**
	 * Deserializes specified {@code rawState} into a
	 * {@link PatternStatesForAudience} data structure.
	 * 
	 * @param oid
	 *            audience ID
	 * @param updateTS
	 *            update timestamp.
	 * @param rawState
	 *            a byte array where it adheres to the specification which is
	 *            actually same as the structure of a DB record.
	 * @param notification
	 *            receiver of the parsed pattern states. Can be null.
	 * @return {@link PatternStatesForAudience} instance which represents the
	 *         same data as byte array
	 * @throws IOException
	 */
	PatternStatesForAudience createPatternStatesForAudience(
			IAudienceID oid, long updateTS, byte[] rawState,
			IEventPatternStateDataParserNotification notification)
			throws IOException;

	/**
	 * Return a byte array representing a valid image of a DB record where the
	 * data is obtained from the specified {@code audieceState}.
	 * 
	 * @param audienceId
	 *            audience ID.
	 * @param audieceState
	 * @return byte array representing all the information contained in
	 *         {@code audieceState}
	 * @throws IOException
	 */
	byte[] toByteArray(IAudienceID audienceId,
			PatternStatesForAudience audieceState, boolean ordered)
			throws IOException;
}
