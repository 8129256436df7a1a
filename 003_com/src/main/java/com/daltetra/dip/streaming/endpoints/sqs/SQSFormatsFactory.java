/*
 * Builds the SQS message format handler, either a deserializer or a serializer, named by the
 * endpoint's formatType. Only "json" and "string" are accepted, and a null formatType fails the
 * precondition check. The untyped formatParams are converted into the chosen format's own params
 * class by writing them to JSON text and parsing that text back.
 */
package com.daltetra.dip.streaming.endpoints.sqs;

import com.daltetra.dip.utils.JSON;
import com.daltetra.dss.shadelib.com.google.common.base.Preconditions;

public class SQSFormatsFactory {
	public static SQSFormatDeserializer getDeserializer(SQSStreamingEndpointParams params) {
		Preconditions.checkNotNull(params.formatType);
		switch (params.formatType) {
		case "json": {
			// The round trip through JSON text turns the generic formatParams into the typed
			// params class of this format.
			JSONSQSFormat.JSONSQSFormatParams fparams = JSON.parse(JSON.json(params.formatParams), JSONSQSFormat.JSONSQSFormatParams.class);
			return new JSONSQSFormat.JSONSQSFormatDeserializer(fparams);
		}
		case "string": {
			StringSQSFormat.StringSQSFormatParams fparams = JSON.parse(JSON.json(params.formatParams), StringSQSFormat.StringSQSFormatParams.class);
			return new StringSQSFormat.StringSQSFormatDeserializer(fparams);
		}
		default:
			throw new Error("invalid format");
		}
	}

	public static SQSFormatSerializer getSerializer(SQSStreamingEndpointParams params) {
		Preconditions.checkNotNull(params.formatType);
		switch (params.formatType) {
		case "json": {
			JSONSQSFormat.JSONSQSFormatParams fparams = JSON.parse(JSON.json(params.formatParams), JSONSQSFormat.JSONSQSFormatParams.class);
			return new JSONSQSFormat.JSONSQSFormatSerializer(fparams);
		}
		case "string": {
			StringSQSFormat.StringSQSFormatParams fparams = JSON.parse(JSON.json(params.formatParams), StringSQSFormat.StringSQSFormatParams.class);
			return new StringSQSFormat.StringSQSFormatSerializer(fparams);
		}
		default:
			throw new Error("invalid format");
		}
	}
}
