/*
 * Holds the state of one link: identity, credit and delivery counters, settings, and the owning
 * connection and session. A bit set, stateFlags, records why the link is blocked, and the link
 * counts as ready only while it is zero. recordDelivery and recordSend each add one delivery and
 * spend one credit. updateFlag sets or clears one bit and reports whether that turned a blocked
 * link ready, and getBlockReason puts the set bits into words. The constructor calls reset, so the
 * -1 field initialisers never survive construction.
 */
package FenviZo;

public class LinkState extends LinkEndpoint {

    private long linkId = -1;
    private long credit = -1;
    private long deliveredCount = -1;
    private long lastDeliveryId = -1;
    private long lastSeqNo = -1;
    private int handle = -1;
    private int role = -1;
    private int settleMode = -1;
    private int receiveMode = -1;
    private String linkName = "";
    private long maxMessageSize = -1;
    private String address = "";
    private String targetAddress = "";
    private int remoteState = -1;
    private long timestamp = -1;
    private boolean closed = false;
    private int queued = 0;

    private AmqpConnection connection = null;

    private AmqpSession session = null;

    /**
     * Bits: 1 means no credit is left, 2 means the session's outgoing window is used up, and 8
     * means a send is still in progress or unsettled; bit 4 is set and cleared by updateFlag types
     * 2 and 3.
     */
    private int stateFlags = 0;

    private int pendingCount = 0;

    private long bufferSize = 1024;

    private long maxWindow = 0;

    public LinkState() {
        reset();
    }

    public long getCredit() {
        return credit;
    }

    public long getDeliveredCount() {
        return deliveredCount;
    }

    public long getLastDeliveryId() {
        return lastDeliveryId;
    }

    public long getLastSeqNo() {
        return lastSeqNo;
    }

    public int getRole() {
        return role;
    }

    public int getReceiveMode() {
        return receiveMode;
    }

    public int getSettleMode() {
        return settleMode;
    }

    public String getLinkName() {
        return linkName;
    }

    public long getMaxMessageSize() {
        return maxMessageSize;
    }

    public String getAddress() {
        return address;
    }

    public String getTargetAddress() {
        return targetAddress;
    }

    public int getRemoteState() {
        return remoteState;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isReady() {
        return (stateFlags == 0);
    }

    public long getBufferSize() {
        return bufferSize;
    }

    public long getMaxWindow() {
        return maxWindow;
    }

    public int getQueued() {
        return queued;
    }

    public AmqpConnection getConnection() {
        return connection;
    }

    public AmqpSession getSession() {
        return session;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public void setLinkId(long newval) {
        linkId = newval;
    }

    public void setCredit(long newval) {
        credit = newval;
    }

    public void setDeliveredCount(long newval) {
        deliveredCount = newval;
    }

    public void setLastDeliveryId(long newval) {
        lastDeliveryId = newval;
    }

    public void setLastSeqNo(long newval) {
        lastSeqNo = newval;
    }

    public void setHandle(int newval) {
        handle = newval;
    }

    public void setRole(int newval) {
        role = newval;
    }

    public void setReceiveMode(int newval) {
        receiveMode = newval;
    }

    public void setSettleMode(int newval) {
        settleMode = newval;
    }

    public void setLinkName(String newval) {
        linkName = newval;
    }

    public void setMaxMessageSize(long newval) {
        maxMessageSize = newval;
    }

    public void setAddress(String newval) {
        address = newval;
    }

    public void setTargetAddress(String newval) {
        targetAddress = newval;
    }

    public void setRemoteState(int newval) {
        remoteState = newval;
    }

    public void setClosed(boolean newval) {
        closed = newval;
    }

    public void setMaxWindow(long newval) {
        maxWindow = newval;
    }

    public void setQueued(int newval) {
        queued = newval;
    }

    public void setConnection(AmqpConnection newval) {
        connection = newval;
    }

    public void setSession(AmqpSession newval) {
        session = newval;
    }

    public void setPendingCount(int newval) {
        pendingCount = newval;
    }

    public boolean isAwaitingSettle() {
        return ((stateFlags & 8) == 8);
    }

    /**
     * Spends one credit and refreshes bit 1; for example, credit 1 becomes 0 and sets the bit, so
     * the link stops being ready.
     */
    public void recordDelivery() {
        deliveredCount = deliveredCount + 1;
        credit = credit - 1;
        updateFlag(0);
    }

    /**
     * Unlike recordDelivery, this leaves stateFlags as they are, and bit 1 changes only on a later
     * updateFlag(0).
     */
    public void recordSend() {
        deliveredCount = deliveredCount + 1;
        credit = credit - 1;
    }

    public boolean updateFlag(int flagType) {
        // Links whose role is 1 never change flags and always report false.
        if (role == 1) {
            return false;
        }

        // Taken before the change so that the return value can detect a transition.
        boolean wasReady = isReady();

        if (flagType == 0) {
            if (credit <= 0) {
                stateFlags |= 1;
            } else {
                stateFlags &= ~1;
            }

        } else if (flagType == 1) {
            // Reads the session's outgoing window, so a session must be set first; reset leaves it
            // null.
            if (session.getOutgoingWindow() <= 0) {
                stateFlags |= 2;
            } else {
                stateFlags &= ~2;
            }

        } else if (flagType == 2) {
            stateFlags |= 4;

        } else if (flagType == 3) {
            stateFlags &= ~4;

        } else if (flagType == 4) {
            stateFlags |= 8;

        } else if (flagType == 5) {
            stateFlags &= ~8;

        }

        // True only for a move from blocked to ready. For example, with flags at 1 and credit now
        // 5, updateFlag(0) clears the bit and returns true. Unknown flag types change nothing and
        // return false.
        return (isReady() && !wasReady);
    }

    /**
     * Copies counters and settings but not connection, session, stateFlags or pendingCount, which
     * keep this object's values.
     */
    public void copyFrom(LinkState other) {
        linkId = other.linkId;
        credit = other.credit;
        deliveredCount = other.deliveredCount;
        lastDeliveryId = other.lastDeliveryId;
        lastSeqNo = other.lastSeqNo;

        handle = other.handle;
        role = other.role;
        settleMode = other.settleMode;
        receiveMode = other.receiveMode;
        linkName = other.linkName;
        maxMessageSize = other.maxMessageSize;
        address = other.address;
        targetAddress = other.targetAddress;
        remoteState = other.remoteState;
        timestamp = other.timestamp;
        closed = other.closed;

        bufferSize = other.bufferSize;
        maxWindow = other.maxWindow;
        queued = other.queued;
    }

    /**
     * Defaults are 1024 credit, a maximum window of 256, receive mode 2 and a maximum message size
     * of 2^30.
     */
    public void reset() {
        linkId = -1;
        credit = 1024;
        deliveredCount = 0;
        lastDeliveryId = -1;
        lastSeqNo = -1;

        handle = -1;
        role = 0;
        settleMode = 0;
        receiveMode = 2;
        linkName = "";
        maxMessageSize = 0x40000000L;
        address = "";
        targetAddress = "";
        remoteState = -1;
        timestamp = 0;
        closed = false;
        session = null;
        connection = null;

        stateFlags = 0;
        pendingCount = 0;
        bufferSize = 1024;
        maxWindow = 256;
        queued = 0;
    }

    public String getBlockReason() {
        String blockReason = "Operation would block.";

        // Adds one sentence per blocking bit, in the order window, credit, pending send. Bit 4
        // adds nothing, and the window sentence needs a session.
        if ((stateFlags & 2) == 2)
            blockReason += " The outgoing window for session '" + session.getName() + "' has been consumed.";

        if ((stateFlags & 1) == 1)
            blockReason += " All credit for link '" + linkName + "' has been consumed.";

        if ((stateFlags & 8) == 8)
            blockReason += " A message is already being sent (or has not yet been settled) on link '" + linkName
                    + "'.";

        return blockReason;
    }

}
