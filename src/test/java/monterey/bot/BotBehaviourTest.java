/*
 * Checks how BotBehaviour picks targets: by weight, without removed or cleared segments, and never
 * one whose weight varies down to zero. It also checks that a behaviour stays equal, with the same
 * hash, after Java serialization and after clone.
 */
package monterey.bot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.NoSuchElementException;

import monterey.actor.ActorRef;

import org.junit.Test;

public class BotBehaviourTest {

    static final ActorRef A = new ActorRef("a");
    static final ActorRef B = new ActorRef("b");

    @Test
    public void choosesTargetsByWeight() {
        // Setting B to 3 gives an expected b:a ratio of 3, which assumes A keeps weight 1 from the
        // list constructor.
        BotBehaviour behaviour = new BotBehaviour(10, BotVarianceConstant.INSTANCE, Arrays.asList(A, B));
        behaviour.setSegmentBehaviour(B, 3, BotVarianceConstant.INSTANCE);
        int b = 0;
        for (int i = 0; i < 4000; i++) {
            // Chooses at time 0, where constant variances leave the weights unchanged.
            if (behaviour.chooseTarget(0).equals(B)) b++;
        }
        // At 3:1 about 3000 of 4000 picks are B, so the ratio is 3000/1000 = 3. The bounds 2.5 and
        // 3.5 allow for randomness.
        double ratio = b / (4000.0 - b);
        assertTrue("b:a is "+ratio, ratio > 2.5 && ratio < 3.5);

        // Returns true because B was present. After that, A is the only target.
        assertTrue(behaviour.removeSegment(B));
        for (int i = 0; i < 100; i++) {
            assertEquals(A, behaviour.chooseTarget(0));
        }
        // With no segments left, chooseTarget throws NoSuchElementException and does not return
        // null.
        behaviour.clearSegments();
        try {
            behaviour.chooseTarget(0);
            fail();
        } catch (NoSuchElementException e) {
            // no segments
        }
    }

    @Test
    public void neverChoosesAWeightVariedToZero() {
        BotBehaviour behaviour = new BotBehaviour(10, BotVarianceConstant.INSTANCE);
        // lowest, at zero, at its start
        behaviour.setSegmentBehaviour(A, 1, new BotVarianceSinusoidal(1, 60000, 0));
        // B stays at weight 1, so it is the only target while A's weight is 0 at time 0.
        behaviour.setSegmentBehaviour(B, 1, BotVarianceConstant.INSTANCE);
        for (int i = 0; i < 1000; i++) {
            assertEquals(B, behaviour.chooseTarget(0));
        }
    }

    @Test
    public void behaviourSurvivesSerializationAndClone() throws Exception {
        BotBehaviour behaviour = new BotBehaviour(10, new BotVarianceDaily(2));
        behaviour.setSegmentBehaviour(A, 1, new BotVarianceSinusoidal(0.5, 60000, 0));
        behaviour.setSegmentBehaviour(B, 3, BotVarianceConstant.INSTANCE);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeObject(behaviour);
        out.close();
        // Reads back a fresh copy from the serialized bytes.
        BotBehaviour copy = (BotBehaviour) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        assertEquals(behaviour, copy);
        assertEquals(behaviour.hashCode(), copy.hashCode());
        // A new ActorRef with the same id finds the entry, because refs compare by id even after
        // deserialization.
        assertNotNull(copy.getSegmentBehaviour(new ActorRef("a")));
        assertEquals(behaviour, behaviour.clone());
    }
}
