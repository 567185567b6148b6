package app.failure;

import encoding.CodedEnum;

/**
 * Report of a failure: when it occurred and why.
 */
public final class FailureReport {

    /** Cached instance of a report with default values for every field. */
    private static final FailureReport EMPTY =
            new FailureReport.Builder().build();

    /**
     * Enum for the failure reason.
     */
    public enum FailureReason implements CodedEnum {
        /**
         * Default reason, with code 0, that Builder uses when setReason is never called; EMPTY
         * holds it.
         */
        REASON_UNKNOWN(0),

        /** The message was too old. */
        MESSAGE_TOO_OLD(1),

        /** The cache was full. */
        CACHE_FULL(2),

        /** The message's payload was too large. */
        PAYLOAD_TOO_BIG(3),

        /** The maximum number of retries was reached. */
        MAX_RETRIES_REACHED(4),

        /** The message had an invalid payload. */
        INVALID_PAYLOD(5),

        SERVER_ERROR(6);

        /**
         * Value returned through CodedEnum.getCode; codes 0 to 6 are distinct, so changing one
         * changes the encoded value of that reason.
         */
        private final int code;

        private FailureReason(int code) {
            this.code = code;
        }

        @Override
        public int getCode() {
            return code;
        }
    }

    private final long timeMillis;
    private final FailureReason reason;

    /**
     * Package-private, so callers outside app.failure get instances only through Builder.
     */
    FailureReport(long timeMillis, FailureReason reason) {
        this.timeMillis = timeMillis;
        this.reason = reason;
    }

    /** Creates a new builder with default values for every field. */
    public static Builder builder() {
        return new Builder();
    }

    /** Returns the time at which the event occurred. */
    public long getTimeMillis() {
        return timeMillis;
    }

    /** Returns a value representing the reason for this report. */
    public FailureReason getReason() {
        return reason;
    }

    /** A builder for {@link FailureReport}. */
    public static final class Builder {
        /**
         * Defaults are time 0 and REASON_UNKNOWN, the values EMPTY carries.
         */
        private long timeMillis = 0L;
        private FailureReason reason = FailureReason.REASON_UNKNOWN;

        Builder() {
        }

        /**
         * Each call makes a new report, so later setter calls on this builder do not change
         * reports already built.
         */
        public FailureReport build() {
            return new FailureReport(timeMillis, reason);
        }

        /** Sets the time at which the event occurred. */
        public Builder setTimeMillis(long timeMillis) {
            this.timeMillis = timeMillis;
            return this;
        }

        /** Sets a value representing the reason for this report. */
        public Builder setReason(FailureReason reason) {
            // There is no null check; a null reason is stored and later returned by getReason.
            this.reason = reason;
            return this;
        }

    }

}
