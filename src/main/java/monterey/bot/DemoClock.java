/*
 * Keeps a demo time that runs at rate times real time: it stores one real and one demo timestamp
 * from the last re-anchoring, and reads demo time as the demo anchor plus elapsed real
 * milliseconds times rate. Changing the rate or serialising re-anchors first, so time already
 * elapsed stays measured at the old rate.
 */
package monterey.bot;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Date;

import monterey.util.TimeUtils;
import monterey.util.concurrent.ThreadStack;

public class DemoClock implements Externalizable {
    private long lastSynchTimeReal; 
    private long lastSynchTimeDemo;
    private double rate = 1.0;
    
    public DemoClock() {
        lastSynchTimeReal = System.currentTimeMillis();
        lastSynchTimeDemo = lastSynchTimeReal;
    }
    
    public boolean isEquivalentTo(DemoClock other) {
        // Both clocks are evaluated at the same real instant, 100 ms past this clock's real
        // anchor.
        long someFutureTime = lastSynchTimeReal+100;
        return rate==other.rate && getTimeUtc(someFutureTime)==other.getTimeUtc(someFutureTime);
    }
    
    public long getTimeUtc() {
        return getTimeUtc(System.currentTimeMillis());
    }
    public double getRate() {
        return rate;
    }
    public void setRate(double rate) {
        // Without re-anchoring, the new rate would also scale time elapsed since the last anchor;
        // e.g. after 10 s at rate 1, switching to 2 keeps those 10 s and doubles only later time.
        synch();
        this.rate = rate;
    }
    public void setTimeUtc(long timeUtc) {
        this.lastSynchTimeReal = System.currentTimeMillis();
        this.lastSynchTimeDemo = timeUtc;
    }
    
    public void sync(DemoClock newClock) {
        setRate(newClock.getRate());
        setTimeUtc(newClock.getTimeUtc());
    }
    
    private long getTimeUtc(long unscaledUtc) {
        // E.g. demo anchor D, real anchor R, rate 2: at R+500 this returns D+1000.
        return (long) (lastSynchTimeDemo+(unscaledUtc-lastSynchTimeReal)*rate);
    }
    private void synch() {
        setTimeUtc(getTimeUtc());
    }

    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException {
        // Reads fields in the same order writeExternal writes them: demo anchor, real anchor,
        // rate.
        lastSynchTimeDemo = in.readLong();
        lastSynchTimeReal = in.readLong();
        rate = in.readDouble();
    }
    public void writeExternal(ObjectOutput out) throws IOException {
        // ensure we store the current time before writing 
        synch();
        out.writeLong(lastSynchTimeDemo);
        out.writeLong(lastSynchTimeReal);
        out.writeDouble(rate);
    }

    public String toString() {
        long timeUtc = getTimeUtc();
        return ThreadStack.getSimpleClassName(getClass())+
            "["+new Date(timeUtc)+" = "+timeUtc+
            " = "+lastSynchTimeDemo+" + "+TimeUtils.makeTimeString(System.currentTimeMillis()-lastSynchTimeReal)+" * "+rate+"]";
    }
    
}
