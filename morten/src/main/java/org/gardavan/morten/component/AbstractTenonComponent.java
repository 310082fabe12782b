/*
 * Common lifecycle for pluggable flow nodes. start and stop call subclass hooks, move a control
 * state between started and stopped, and mirror the resulting state into a snapshot. Runtime
 * failures during initialize, start or stop are recorded in that snapshot as a stack-trace string
 * and then rethrown. After initialize, one listener instance is subscribed to the clear-measures
 * notification and calls clearMeasuses; destroy removes it again.
 */
package org.gardavan.morten.component;

import org.apache.commons.lang3.Validate;
import org.gardavan.configx.parameter.GroupParameter;
import org.gardavan.flowx.metadata.FlowNodeMetadata;
import org.gardavan.flowx.node.AbstractFlowNode;
import org.gardavan.lang.util.ExceptionUtils;
import org.gardavan.morten.mortise.ComponentStateSnapshot;
import org.gardavan.morten.mortise.ContainerContext;
import org.gardavan.morten.mortise.MortenMeasures;
import org.gardavan.morten.mortise.MortenState;
import org.gardavan.morten.mortise.NotificationListener;

public abstract class AbstractTenonComponent<T> extends AbstractFlowNode<T> implements TenonComponent {
    /**
     * Null until the first successful start or stop, so a first stop call runs innerStop even on a
     * component that was never started.
     */
    protected MortenState mortenState;
    protected String[] subscriptionCommands;
    protected ContainerContext containerContext;
    protected ComponentStateSnapshot componentStateSnapshot;
    /**
     * A single instance, so the unsubscribe in destroy matches the subscription made in
     * initialize.
     */
    protected ClearMeasureListener clearMeasureListener = new ClearMeasureListener();

    protected AbstractTenonComponent(FlowNodeMetadata flowNodeMetadata, ContainerContext containerContext) {
        super(flowNodeMetadata, null, containerContext);
        // This check runs only after the superclass constructor has already received the context;
        // a null context throws NullPointerException.
        Validate.notNull(containerContext, "containerContext is null!");

        this.containerContext = containerContext;
        this.componentStateSnapshot = new ComponentStateSnapshot(flowNodeMetadata.getId());
    }


    protected AbstractTenonComponent(String id, GroupParameter settings, ContainerContext containerContext) {
        super(id, null, containerContext);
        Validate.notNull(settings, "settings is null!");
        Validate.notNull(containerContext, "containerContext is null!");
        // Settings go into the inherited parameters field, since the superclass received null in
        // their place.
        this.parameters = settings;
        this.containerContext = containerContext;
        this.componentStateSnapshot = new ComponentStateSnapshot(id);
    }

    public GroupParameter getSettings() {
        return parameters;
    }

    public ContainerContext getContainerContext() {
        return containerContext;
    }

    @Override
    public void initialize() {
        try {
            super.initialize();
            monitorClearMeasures();
        } catch (RuntimeException e) {
            // Only RuntimeExceptions are recorded here, and the failure is still rethrown to the
            // caller.
            componentStateSnapshot.setExceptions(ExceptionUtils.stackTrace2String(e));
            throw e;
        }
    }

    protected void monitorClearMeasures() {
        containerContext.monitorNotifications(new String[]{MortenMeasures.NTF_CLEAR_MEASURES}, clearMeasureListener);
    }

    @Override
    public void destroy() {
        super.destroy();
        unMonitorClearMeasures();
    }

    protected void unMonitorClearMeasures() {
        containerContext.unMonitorNotifications(new String[]{MortenMeasures.NTF_CLEAR_MEASURES}, clearMeasureListener);
    }

    @Override
    public synchronized void start() {
        if (this.mortenState == MortenState.STARTED) {
            return;
        }

        try {
            innerStart();
            // The state changes only after innerStart returns normally, so a failed start leaves
            // the previous state in place.
            this.mortenState = MortenState.STARTED;
            this.componentStateSnapshot.setMortenState(mortenState);
        } catch (RuntimeException e) {
            this.componentStateSnapshot.setExceptions(ExceptionUtils.stackTrace2String(e));
            throw e;
        }
    }

    protected abstract void innerStart();

    @Override
    public void stop() {
        if (this.mortenState == MortenState.STOPPED) {
            return;
        }

        try {
            innerStop();
            this.mortenState = MortenState.STOPPED;
            this.componentStateSnapshot.setMortenState(mortenState);
        } catch (RuntimeException e) {
            this.componentStateSnapshot.setExceptions(ExceptionUtils.stackTrace2String(e));
            throw e;
        }
    }

    protected abstract void innerStop();

    @Override
    public MortenState getControlState() {
        return mortenState;
    }

    public ComponentStateSnapshot getComponentStateSnapshot() {
        return this.componentStateSnapshot;
    }

    /**
     * Does nothing by default; subclasses override it to reset their measures when the
     * notification arrives.
     */
    public void clearMeasuses() {

    }

    protected class ClearMeasureListener implements NotificationListener {
        @Override
        public void onNotification(String notification, Object body) {
            clearMeasuses();
        }
    }
}
