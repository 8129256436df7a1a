/*
 * Writes an AvroReusableRow by replaying its recorded content into an Avro encoder, optionally
 * through a validating encoder built from the stored schema. On failure it logs the row's dump and
 * rethrows. In every case the row is cleared afterwards, ready for refilling.
 */
package com.daltetra.dip.formats.avro;

import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.avro.io.DatumWriter;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;
import org.apache.avro.io.ValidatingEncoder;
import org.apache.log4j.Logger;

public class AvroReusableRowWriter implements DatumWriter<AvroReusableRow> {
    private static Logger logger = Logger.getLogger("dku.output.avro");
    private boolean validate = true;
    private Schema schema;
    /**
     * Cached across writes and only used when validate is true.
     */
    private ValidatingEncoder validator;

    public void setSchema(Schema schema) {
        this.schema = schema;
    }

    @Override
    public void write(AvroReusableRow avroReusableRow, Encoder encoder) throws IOException {
        try {
            if (validate) {
                // Built once, on the first write, then reset over the encoder passed on each later
                // write. setSchema must have been called before the first write.
                if (validator == null)
                    validator = EncoderFactory.get().validatingEncoder(schema, encoder);
                else
                    validator.configure(encoder);
                try {
                    // Replaying through the validator checks the row against the schema as it is
                    // written.
                    avroReusableRow.replay(validator);
                } catch (Exception e) {
                    // The dump is logged for diagnosis, and the same exception is then passed on
                    // to the caller.
                    logger.error("Avro dump:\n" + avroReusableRow.dump());
                    throw e;
                }
            } else {
                try {
                    avroReusableRow.replay(encoder);
                } catch (Exception e) {
                    logger.error("Avro dump:\n" + avroReusableRow.dump());
                    throw e;
                }
            }
        } finally {
            // Runs in finally, so the row is cleared whether replay succeeds or throws.
            avroReusableRow.clear();
        }
    }
}
