/*
 * Acts as an Avro Encoder that keeps every call as an Action in an ordered list instead of
 * producing bytes. replay runs the list in the same order on a real encoder, dump renders it as
 * text, and clear empties it so one instance can record again. Calls without arguments map to
 * shared constant actions, while calls with values capture them in new anonymous actions.
 * Recording never fails and never checks that the sequence is well formed, so any error surfaces
 * only when replaying on the target.
 */
package com.daltetra.dip.formats.avro;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.apache.avro.io.Encoder;
import org.apache.avro.util.Utf8;

/**
 * Pseudo-encoder that records the write operations it receives instead of performing them, so that they can
 * later be replayed on another encoder.
 */
public class AvroReusableRow extends Encoder {

    /**
     * One recorded encoder call: runOn performs it on a target encoder, and logOn appends a
     * readable form of it for dump.
     */
    public interface Action {

        public void runOn(Encoder encoder) throws IOException;

        public void logOn(StringBuilder sb);
    }

    /**
     * Stateless actions are single static instances shared by every recorder, so recording these
     * calls allocates nothing.
     */
    private static final Action WRITE_NULL_ACTION = new Action() {

        @Override
        public void runOn(Encoder encoder) throws IOException {
            encoder.writeNull();
        }

        @Override
        public void logOn(StringBuilder sb) {
            sb.append("writeNull()");
        }
    };

    private static final Action WRITE_TRUE_ACTION = new Action() {

        @Override
        public void runOn(Encoder encoder) throws IOException {
            encoder.writeBoolean(true);
        }

        @Override
        public void logOn(StringBuilder sb) {
            sb.append("writeBoolean(true)");
        }
    };

    private static final Action WRITE_FALSE_ACTION = new Action() {

        @Override
        public void runOn(Encoder encoder) throws IOException {
            encoder.writeBoolean(false);
        }

        @Override
        public void logOn(StringBuilder sb) {
            sb.append("writeBoolean(false)");
        }
    };

    private static final Action WRITE_ARRAY_START_ACTION = new Action() {

        @Override
        public void runOn(Encoder encoder) throws IOException {
            encoder.writeArrayStart();
        }

        @Override
        public void logOn(StringBuilder sb) {
            sb.append("writeArrayStart()");
        }
    };

    private static final Action WRITE_START_ITEM_ACTION = new Action() {

        @Override
        public void runOn(Encoder encoder) throws IOException {
            encoder.startItem();
        }

        @Override
        public void logOn(StringBuilder sb) {
            sb.append("startItem()");
        }
    };

    private static final Action WRITE_ARRAY_END_ACTION = new Action() {

        @Override
        public void runOn(Encoder encoder) throws IOException {
            encoder.writeArrayEnd();
        }

        @Override
        public void logOn(StringBuilder sb) {
            sb.append("writeArrayEnd()");
        }
    };

    private static final Action WRITE_MAP_START_ACTION = new Action() {

        @Override
        public void runOn(Encoder encoder) throws IOException {
            encoder.writeMapStart();
        }

        @Override
        public void logOn(StringBuilder sb) {
            sb.append("writeMapStart()");
        }
    };

    private static final Action WRITE_MAP_END_ACTION = new Action() {

        @Override
        public void runOn(Encoder encoder) throws IOException {
            encoder.writeMapEnd();
        }

        @Override
        public void logOn(StringBuilder sb) {
            sb.append("writeMapEnd()");
        }
    };

    private static final Action FLUSH_ACTION = new Action() {

        @Override
        public void runOn(Encoder encoder) throws IOException {
            encoder.flush();
        }

        @Override
        public void logOn(StringBuilder sb) {
            sb.append("flush()");
        }
    };

    /**
     * Recorded calls in arrival order; only clear removes them, so replay can be repeated on
     * several targets.
     */
    private List<Action> actionQueue = new ArrayList<>();

    /**
     * Calling this method replays all the operations stored in this encoder on the targetEncoder
     * @param targetEncoder
     * @throws IOException
     */
    public void replay(Encoder targetEncoder) throws IOException {
        // Stops at the first IOException from the target, leaving the earlier actions already
        // applied to it.
        for (Action action : actionQueue) {
            action.runOn(targetEncoder);
        }
    }
    /**
    * Clears the actions to replay
    */
    public void clear() {
        // Needed before recording anew: without it, new calls are appended and replay writes the
        // old ones first.
        actionQueue.clear();
    }

    @Override
    public void writeNull() throws IOException {
        actionQueue.add(WRITE_NULL_ACTION);
    }

    @Override
    public void writeBoolean(boolean b) throws IOException {
        // Two constants cover both boolean values, so no per-call action is created.
        if (b) {
            actionQueue.add(WRITE_TRUE_ACTION);
        } else {
            actionQueue.add(WRITE_FALSE_ACTION);
        }
    }

    @Override
    public void writeInt(final int value) throws IOException {
        // The argument is captured in a new action; e.g. writeInt(7) later replays as writeInt(7)
        // on the target and dumps as writeInt(7).
        actionQueue.add(new Action() {

            @Override
            public void runOn(Encoder encoder) throws IOException {
                encoder.writeInt(value);
            }

            @Override
            public void logOn(StringBuilder sb) {
                sb.append("writeInt(" + value + ")");
            }
        });
    }

    @Override
    public void writeLong(final long value) throws IOException {
        actionQueue.add(new Action() {

            @Override
            public void runOn(Encoder encoder) throws IOException {
                encoder.writeLong(value);
            }

            @Override
            public void logOn(StringBuilder sb) {
                sb.append("writeLong(" + value + ")");
            }
        });
    }

    /**
     * Returns one line per recorded action, each ending with a newline; an empty queue gives an
     * empty string.
     */
    public String dump() {
        StringBuilder sb = new StringBuilder();
        for (Action action : actionQueue) {
            action.logOn(sb);
            sb.append("\n");
        }
        return sb.toString();
    }

    @Override
    public void writeFloat(final float value) throws IOException {
        actionQueue.add(new Action() {

            @Override
            public void runOn(Encoder encoder) throws IOException {
                encoder.writeFloat(value);
            }

            @Override
            public void logOn(StringBuilder sb) {
                sb.append("writeFloat(" + value + ")");
            }
        });

    }

    @Override
    public void writeDouble(final double value) throws IOException {
        actionQueue.add(new Action() {

            @Override
            public void runOn(Encoder encoder) throws IOException {
                encoder.writeDouble(value);
            }

            @Override
            public void logOn(StringBuilder sb) {
                sb.append("writeDouble(" + value + ")");
            }
        });
    }

    @Override
    public void writeString(final Utf8 utf8) throws IOException {
        // Only the Utf8 reference is kept, not its content, so a change to that object before
        // replay changes both what is written and what dump prints.
        actionQueue.add(new Action() {

            @Override
            public void runOn(Encoder encoder) throws IOException {
                encoder.writeString(utf8);
            }

            @Override
            public void logOn(StringBuilder sb) {
                sb.append("writeString(" + utf8.toString() + ")");
            }
        });
    }

    @Override
    public void writeBytes(final ByteBuffer byteBuffer) throws IOException {
        // Keeps the buffer object itself, so the bytes written are taken from it only when replay
        // runs.
        actionQueue.add(new Action() {

            @Override
            public void runOn(Encoder encoder) throws IOException {
                encoder.writeBytes(byteBuffer);
            }

            @Override
            public void logOn(StringBuilder sb) {
                // Contents are not printed, so dump shows only that a buffer write happened.
                sb.append("writeBytes(ByteBuffer ...)");
            }
        });
    }

    @Override
    public void writeBytes(final byte[] bytes, final int offset, final int length) throws IOException {
        // Holds the array, offset and length, not a copy of the bytes. E.g. recording (buf, 4, 10)
        // and then overwriting buf before replay writes the new bytes at indices 4 to 13.
        actionQueue.add(new Action() {

            @Override
            public void runOn(Encoder encoder) throws IOException {
                encoder.writeBytes(bytes, offset, length);
            }

            @Override
            public void logOn(StringBuilder sb) {
                sb.append("writeBytes(bytes...)");
            }
        });

    }

    /**
     * Same by-reference capture as writeBytes: the array content is read at replay time.
     */
    @Override
    public void writeFixed(final byte[] bytes, final int offset, final int length) throws IOException {
        actionQueue.add(new Action() {

            @Override
            public void runOn(Encoder encoder) throws IOException {
                encoder.writeFixed(bytes, offset, length);
            }

            @Override
            public void logOn(StringBuilder sb) {
                sb.append("writeFixed(...)");
            }
        });
    }

    @Override
    public void writeEnum(final int value) throws IOException {
        // The enum ordinal is stored as given; it is not checked against any schema here.
        actionQueue.add(new Action() {

            @Override
            public void runOn(Encoder encoder) throws IOException {
                encoder.writeEnum(value);
            }

            @Override
            public void logOn(StringBuilder sb) {
                sb.append("writeEnum(" + value + ")");
            }
        });

    }

    @Override
    public void writeArrayStart() throws IOException {
        actionQueue.add(WRITE_ARRAY_START_ACTION);
    }

    @Override
    public void setItemCount(final long count) throws IOException {
        // Keeps the count, and replay passes it to the target at the same point in the sequence
        // where it was recorded.
        actionQueue.add(new Action() {

            @Override
            public void runOn(Encoder encoder) throws IOException {
                encoder.setItemCount(count);
            }

            @Override
            public void logOn(StringBuilder sb) {
                sb.append("setItemCount(" + count + ")");
            }
        });
    }

    @Override
    public void startItem() throws IOException {
        actionQueue.add(WRITE_START_ITEM_ACTION);
    }

    @Override
    public void writeArrayEnd() throws IOException {
        actionQueue.add(WRITE_ARRAY_END_ACTION);
    }

    @Override
    public void writeMapStart() throws IOException {
        actionQueue.add(WRITE_MAP_START_ACTION);
    }

    @Override
    public void writeMapEnd() throws IOException {
        actionQueue.add(WRITE_MAP_END_ACTION);
    }

    @Override
    public void writeIndex(final int index) throws IOException {
        // The union branch index is captured like writeInt's value and replayed unchanged.
        actionQueue.add(new Action() {

            @Override
            public void runOn(Encoder encoder) throws IOException {
                encoder.writeIndex(index);
            }

            @Override
            public void logOn(StringBuilder sb) {
                sb.append("writeIndex(" + index + ")");
            }
        });
    }

    @Override
    public void flush() throws IOException {
        // Flushes nothing here; it only queues a flush that replay performs on the target.
        actionQueue.add(FLUSH_ACTION);
    }

}
