/*
 * A single shared instance that tracks which protocol stack owns the current link.
 * ConnectionManager calls init with the service, then connect when a link opens.
 * onHandshakeCompleted swaps in the version stack, and disconnect drops it. Each change replaces
 * the volatile iviConnection, so getIviConnection needs no lock and always leads to the current
 * stack.
 */
package com.bosch.myspin.keyboardlib;

/**
 * Holds the protocol stack of the current link: first the handshake stack, then the stack of the
 * protocol version the head unit has told. The {@link IviConnection} it hands out always leads to
 * the current stack.
 */
public final class ConnectionListener implements MySpinHandshakeStack.StackListener {
    private static final MySpinLogger.LogCategory logCategory = MySpinLogger.LogCategory.ConnLifecycle;

    private static final ConnectionListener INSTANCE = new ConnectionListener();

    private ConnectionContext context;
    private StackConnection connection;
    private ProtocolStack stack;
    /**
     * Has neither a stack nor a service, so calls made before init go nowhere.
     */
    private volatile IviConnection iviConnection = new IviConnection(null, null);

    private ConnectionListener() {
    }

    public static ConnectionListener getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the connection to the head unit; without a link its calls are dropped.
     */
    public IviConnection getIviConnection() {
        return iviConnection;
    }

    /**
     * Sets the service that receives the events of the head unit.
     */
    synchronized void init(ConnectionContext context) {
        this.context = context;
        // Replaced only while no stack runs; during a link the existing IviConnection keeps its
        // old context until the next connect or disconnect.
        if (stack == null) {
            iviConnection = new IviConnection(null, context);
        }
    }

    /**
     * A link is up: the handshake begins on it.
     *
     * @return where the bytes received on the link go
     */
    synchronized ProtocolSettings.Receiver connect(StackConnection connection, ProtocolSettings.ConnectionType type) {
        MySpinLogger.logDebug(logCategory, "ConnectionListener/connect " + type);
        this.connection = connection;
        MySpinHandshakeStack handshakeStack = new MySpinHandshakeStack(this, connection);
        handshakeStack.registerForEvents(context);
        stack = handshakeStack;
        iviConnection = new IviConnection(handshakeStack, context);
        // The second argument is true only for ACCESSORY links.
        return handshakeStack.getConnectionHandler()
                .onConnectionEstablished(type, type == ProtocolSettings.ConnectionType.ACCESSORY);
    }

    /**
     * The link is closed: the current stack ends.
     */
    synchronized void disconnect() {
        if (stack != null) {
            MySpinLogger.logDebug(logCategory, "ConnectionListener/disconnect");
            // The stack is detached and a stack-less IviConnection is published before
            // onConnectionClosed runs, so nothing fetched during the close reaches the closing
            // stack.
            ProtocolStack closed = stack;
            stack = null;
            iviConnection = new IviConnection(null, context);
            closed.getConnectionHandler().onConnectionClosed();
        }
        // Cleared even when there is no stack, so a later onHandshakeCompleted ignores its result.
        connection = null;
    }

    /**
     * The handshake stack has created the stack of the head unit's protocol version, registered
     * with the same service; it runs the protocol from now on.
     */
    @Override
    public synchronized void onHandshakeCompleted(ClientProtocolVersion version, ProtocolStack versionStack) {
        MySpinLogger.logInfo(logCategory, "ConnectionListener/onHandshakeCompleted protocol version " + version);
        // A handshake that finishes after disconnect is dropped, so the ended link's stack is not
        // revived.
        if (connection == null) {
            return;
        }
        stack = versionStack;
        // Only MySpinStackV10x gets the UncompressedIviConnection; every other version stack gets
        // the plain one.
        iviConnection = versionStack instanceof MySpinStackV10x
                ? new UncompressedIviConnection(versionStack, context)
                : new IviConnection(versionStack, context);
    }

    @Override
    public void onStateChanged(int state) {
        MySpinLogger.logDebug(logCategory, "ConnectionListener/onStateChanged " + state);
    }

    @Override
    public void onHandshakeFailed() {
        // Not synchronized; context is copied once, so the null check and the call use the same
        // reference.
        ConnectionContext current = context;
        if (current != null) {
            current.onDeviceDisconnected(false);
        }
    }
}
