package monterey.actor;

import java.io.Serializable;

/**
 * A reference to a target (an actor), named by a string id; equal ids mean the same target,
 * so a copy sent elsewhere still finds its entries in a map.
 */
public class ActorRef implements Serializable {

    private static final long serialVersionUID = 4930562761028385719L;

    private final String id;

    public ActorRef(String id) {
        this.id = id;
    }

    public boolean equals(Object obj) {
        return (obj instanceof ActorRef) && id.equals(((ActorRef) obj).id);
    }
    public int hashCode() {
        return id.hashCode();
    }
    public String toString() {
        return id;
    }
}
