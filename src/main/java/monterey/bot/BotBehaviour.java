/*
 * Holds a bot's overall mean rate with its variance, plus a map from target actor to a segment
 * weight and that segment's own variance. AbstractBot's loop asks isActive and
 * computeMessagesPerSec to decide when to fire, then chooseTarget and getSegmentBehaviour to
 * decide where. Both are evaluated at the demo clock time, so a variance can shift both the rate
 * and which segment is favoured over time. Segment weights are relative: only their ratio to the
 * total matters.
 */
package monterey.bot;

import com.google.common.base.Objects;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.NoSuchElementException;

import monterey.actor.ActorRef;

/** Parameters for a bot. Contains an overall rate+variance, 
 * and a collection of possible targets ("segments") each with its own weights.
 * Weights need not sum to anything particular.
 * Note rate is approximate; depending on scheduling there may be some error.
 */
public class BotBehaviour implements Serializable, Cloneable {

    private static final long serialVersionUID = -6455967515617989358L;
    
    public static class BotSegmentBehaviour implements Serializable, Cloneable {
        private static final long serialVersionUID = -360712638319236818L;
        
        final double relativeWeight;
        final BotVariance variance;
        
        public BotSegmentBehaviour(double relativeWeight, BotVariance variance) {
            super();
            this.relativeWeight = relativeWeight;
            this.variance = variance;
        }
        public BotSegmentBehaviour clone() {
            return new BotSegmentBehaviour(relativeWeight, variance);
        }
        public double getRelativeWeight() {
            return relativeWeight;
        }
        public BotVariance getVariance() {
            return variance;
        }
        public int hashCode() {
            return Objects.hashCode(relativeWeight, variance);
        }
        public boolean equals(Object obj) {
            if (!(obj instanceof BotSegmentBehaviour)) return false;
            BotSegmentBehaviour other = (BotSegmentBehaviour)obj;
            return Objects.equal(relativeWeight, other.relativeWeight)
                && Objects.equal(variance, other.variance);
        }
    }
    
    final double overallMeanRateMsgsPerSec;
    final BotVariance overallVariance;
    final Map<ActorRef,BotSegmentBehaviour> weightsBySegment;
    
    public BotBehaviour(double overallMeanRateMsgsPerSec, BotVariance overallVariance) {
        this.overallMeanRateMsgsPerSec = overallMeanRateMsgsPerSec;
        this.overallVariance = overallVariance;
        // A LinkedHashMap keeps insertion order, so chooseTarget's pass over values() and its
        // later pass over keySet() visit entries in the same order and the index into w lines up
        // with each key.
        weightsBySegment = new LinkedHashMap<ActorRef,BotSegmentBehaviour>();
    }
    public BotBehaviour(double overallMeanRateMsgsPerSec, BotVariance overallVariance, Map<ActorRef,BotSegmentBehaviour> weightsBySegment) {
        this(overallMeanRateMsgsPerSec, overallVariance);
        for (Map.Entry<ActorRef,BotSegmentBehaviour> entry: weightsBySegment.entrySet()) {
            // Each segment behaviour is cloned into a new object, but its variance instance and
            // the ActorRef keys are shared with the source map.
            this.weightsBySegment.put(entry.getKey(), entry.getValue().clone());
        }
    }
    public BotBehaviour(double overallMeanRateMsgsPerSec, BotVariance overallVariance, Collection<ActorRef> segments) {
        this(overallMeanRateMsgsPerSec, overallVariance);
        for (ActorRef actorRef : segments) {
            // Every segment gets weight 1 and constant variance, so each is chosen with equal
            // probability; a target listed twice ends up as one entry.
            weightsBySegment.put(actorRef, new BotSegmentBehaviour(1, BotVarianceConstant.INSTANCE));
        }
    }
    public BotBehaviour clone() {
        // Goes through the map-copying constructor, so the clone has its own map and its own
        // segment objects and can be edited without touching this one.
        return new BotBehaviour(overallMeanRateMsgsPerSec, overallVariance, weightsBySegment);
    }
    public int hashCode() {
        return Objects.hashCode(overallMeanRateMsgsPerSec, overallVariance);
    }
    public boolean equals(Object obj) {
        if (!(obj instanceof BotBehaviour)) return false;
        BotBehaviour other = (BotBehaviour)obj;
        return Objects.equal(overallMeanRateMsgsPerSec, other.overallMeanRateMsgsPerSec)
            && Objects.equal(overallVariance, other.overallVariance)
            && Objects.equal(weightsBySegment, other.weightsBySegment);
    }
    public double getMeanRateMsgsPerSec() {
        return overallMeanRateMsgsPerSec;
    }
    public double getPeakRateMsgsPerSec() {
        // The peak is the mean raised by the variance's maximum factor, e.g. mean 100 with a
        // factor of 0.25 gives (0.25+1)*100 = 125.
        return (overallVariance.getMaxVarianceFactor()+1) * overallMeanRateMsgsPerSec;
    }
    public BotVariance getVariance() {
        return overallVariance;
    }
    public BotSegmentBehaviour getSegmentBehaviour(ActorRef actorRef) {
        return weightsBySegment.get(actorRef);
    }
    public Map<ActorRef,BotSegmentBehaviour> getSegmentBehaviours() {
        // Returns the map itself, so changes made through it change this behaviour.
        return weightsBySegment;
    }
    public void setSegmentBehaviour(ActorRef actorRef, double relativeWeight, BotVariance variance) {
        weightsBySegment.put(actorRef, new BotSegmentBehaviour(relativeWeight, variance));
    }
    /** true if found, false if not present */
    public boolean removeSegment(ActorRef actorRef) {
        return weightsBySegment.remove(actorRef)!=null;
    }
    public void clearSegments() {
        weightsBySegment.clear();
    }
    
    public boolean isActive() {
        // Any rate at or below 1e-7 counts as inactive; the bot loop then waits rather than
        // computing a schedule.
        return overallMeanRateMsgsPerSec > 0.0000001;
    }
    public double computeMessagesPerSec(long timeUtc) {
        // The bot loop treats a result at or below zero as idle and exactly Double.MAX_VALUE as
        // fire immediately.
        return overallVariance.applyVariance(timeUtc, overallMeanRateMsgsPerSec);
    }
    public ActorRef chooseTarget(long timeUtc) {
        Map<ActorRef,BotSegmentBehaviour> weights = weightsBySegment;
        double[] w = new double[weights.size()];
        double total = 0;
        int i=0;
        for (BotSegmentBehaviour sw : weights.values()) {
            // Each segment's weight is first passed through its own variance, so relative shares
            // can change with time.
            w[i] = sw.variance.applyVariance(timeUtc, sw.relativeWeight);
            total += w[i];
            i++;
        }
        // Picks a point in [0, total) and subtracts weights in order until it reaches zero or
        // below; with weights 1 and 3 (total 4) a draw of 2.5 leaves 1.5 after the first and -1.5
        // after the second, so the second segment wins, and overall it wins three times in four.
        double wi = Math.random()*total;
        i=0;
        for (ActorRef actorRef : weights.keySet()) {
            wi -= w[i++];
            if (wi<=0) {
                return actorRef;
            }
        }
        // Reached when the map is empty, because the key loop then never runs.
        throw new NoSuchElementException("no segments specified; cannot choose a segment for bot, bot will not do anything");
    }
    
    public String toString() {
        return "meanRatePerSec="+overallMeanRateMsgsPerSec+"; numSegments="+weightsBySegment.size()+"; variance="+overallVariance;
    }
}
