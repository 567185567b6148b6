/*
 * Holds one performance-monitoring session: a 32-character id from a random UUID, a Timer made at
 * construction, and a flag for whether gauges are collected. create() builds a session and sets
 * that flag once from shouldSample(). toProto() converts one session to a PerfSessionProto, and
 * toProtoArray() converts a list, moving a gauges-enabled session to index 0. The object travels
 * as a Parcelable, so writeToParcel and the Parcel constructor must keep the same field order.
 */
package perf.session;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import proto.CollectionMode;
import proto.PerfSessionProto;

import timing.Timer;
import timing.TimerFactory;

public class PerfSession implements Parcelable {
    private final String sessionId;
    private final Timer timer;
    /**
     * Starts false, so a session built with the public constructor reports no gauges until
     * setGaugesEnabled(true) is called.
     */
    private boolean gaugesEnabled = false;

    // The first session with gauges enabled is moved to the front of the array.
    public static PerfSessionProto[] toProtoArray(List<PerfSession> sessions) {
        // An empty list gives null rather than an empty array, so callers must check for null.
        if (sessions.isEmpty()) return null;

        PerfSessionProto[] protos = new PerfSessionProto[sessions.size()];
        boolean foundVerbose = false;
        // The first element is held aside so it can either stay at index 0 or be swapped into the
        // slot of the gauges-enabled session; for example [A, B(gauges), C] becomes [B, A, C].
        PerfSessionProto first = sessions.get(0).toProto();
        for (int i = 1; i < sessions.size(); i++) {
            PerfSessionProto session = sessions.get(i).toProto();
            // foundVerbose allows only one swap, so any later gauges-enabled session keeps its own
            // index.
            if (!foundVerbose && sessions.get(i).isGaugesEnabled()) {
                protos[0] = session;
                protos[i] = first;
                foundVerbose = true;
            } else {
                protos[i] = session;
            }
        }
        // Fills slot 0 only when no swap happened; with no gauges-enabled session the output keeps
        // the input order.
        if (!foundVerbose) protos[0] = first;
        return protos;
    }

    public static PerfSession create() {
        // The UUID's 36-character text minus its four dashes leaves 32 hex characters.
        String id = UUID.randomUUID().toString().replace("-", "");
        PerfSession session = new PerfSession(id, new TimerFactory());
        // Sampling is decided once, when the session is created, and is never redrawn afterwards.
        session.setGaugesEnabled(PerfSession.shouldSample());
        return session;
    }

    public PerfSessionProto toProto() {
        PerfSessionProto.Builder builder =
                PerfSessionProto.newBuilder().setSessionId(sessionId);

        // This is the only collection mode ever added, so a session without gauges yields a proto
        // with no collection mode at all.
        if (gaugesEnabled) {
            builder.addCollectionMode(CollectionMode.GAUGES_AND_SYSTEM_EVENTS);
        }
        return builder.build();
    }

    public boolean isExpired() {
        // Elapsed microseconds are truncated to whole minutes, so 179,000,000 µs counts as 2. The
        // session is expired only when that count is strictly greater than the compared value, so
        // an equal count is not expired.
        return TimeUnit.MICROSECONDS.toMinutes(
                timer.getElapsedMicros()
        ) > com.google.firebase.perf.config.a_2.g().A();
    }

    public PerfSession(String sessionId, TimerFactory timerFactory) {
        this.sessionId = sessionId;
        timer = timerFactory.createTimer();
    }

    public boolean getGaugesEnabled() { return gaugesEnabled; }

    public Timer getTimer() { return timer; }
    public String getSessionId() { return sessionId; }

    public void setGaugesEnabled(boolean gaugesEnabled) {
        this.gaugesEnabled = gaugesEnabled;
    }

    /**
     * Reads a string, then a byte, then a parcelable, which is exactly the order writeToParcel
     * writes them; reordering either side corrupts the read.
     */
    private PerfSession(Parcel in) {
        sessionId = in.readString();
        // Any nonzero byte reads as true; the writer only ever emits 0 or 1.
        gaugesEnabled = in.readByte() != 0;
        timer = in.readParcelable(Timer.class.getClassLoader());
    }

    public static final Creator<PerfSession> CREATOR = new Creator<PerfSession>() {
        @Override
        public PerfSession createFromParcel(Parcel in) {
            return new PerfSession(in);
        }

        @Override
        public PerfSession[] newArray(int size) {
            return new PerfSession[size];
        }
    };

    public static boolean shouldSample() {
        com.google.firebase.perf.config.a_2 configResolver = com.google.firebase.perf.config.a_2.g();
        // Returns false before drawing a random number when this check fails.
        if (!configResolver.K()) return false;
        double sessionSamplingRate = configResolver.D();
        // Math.random() is in [0, 1), so a rate of 0 never samples, a rate of 1 always does, and
        // 0.25 samples about one session in four.
        return Math.random() < sessionSamplingRate;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(sessionId);
        dest.writeByte((byte) (gaugesEnabled ? 1 : 0));
        dest.writeParcelable(timer, 0);
    }

    /**
     * Returns the same field as getGaugesEnabled(); toProtoArray uses this getter.
     */
    public boolean isGaugesEnabled() {
        return gaugesEnabled;
    }
}
