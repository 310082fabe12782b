/*
 * Runs one leaf node. It builds MortenFlow objects from a configuration string and drives their
 * initialize, start, stop and destroy steps, along with a shared SchedulerX. In Online work mode
 * it also opens a client service gate, registers itself and a notification context as cluster
 * services, and reconciles its configuration with a remote NodeConfigurationService. Otherwise the
 * configuration comes only from the local file. InnerContainerContext is passed to the flow
 * builder and routes service, tag, notification, scheduling and shell-command requests back to the
 * node, while InnerConnectionListener replays registrations after a reconnect.
 */
package org.gardavan.morten.node.leaf;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang3.Validate;
import org.gardavan.base.event.audit.AuditEvent;
import org.gardavan.flowx.exception.FlowxException;
import org.gardavan.flowx.node.GeneralFlowContext;
import org.gardavan.morten.component.TenonComponent;
import org.gardavan.morten.exception.MortenException;
import org.gardavan.morten.exception.MortenRuntimeException;
import org.gardavan.morten.exception.MortenServiceException;
import org.gardavan.morten.mockup.ServiceInvokerDelegation;
import org.gardavan.morten.mortise.ComponentState;
import org.gardavan.morten.mortise.ComponentStateSnapshot;
import org.gardavan.morten.mortise.ContainerContext;
import org.gardavan.morten.mortise.MortenEvent;
import org.gardavan.morten.mortise.MortenEventListener;
import org.gardavan.morten.mortise.NotificationListener;
import org.gardavan.morten.node.AbstractMortiseNode;
import org.gardavan.morten.node.dto.NodeBean;
import org.gardavan.morten.node.flow.MortenFlow;
import org.gardavan.morten.node.flow.MortenFlowBuilder;
import org.gardavan.morten.node.service.NodeConfigurationService;
import org.gardavan.morten.node.service.NodeControlService;
import org.gardavan.morten.node.service.NodeNotificationMonitorService;
import org.gardavan.morten.node.service.NodeNotificationService;
import org.gardavan.morten.node.service.NodeTagService;
import org.gardavan.morten.node.util.MortenLoad;
import org.gardavan.net.telnet.NetTerminal;
import org.gardavan.net.telnet.SimpleShellServer;
import org.gardavan.timerx.scheduler.SchedulerX;
import org.gardavan.timerx.scheduler.TimerJob;
import org.gardavan.yee.channel.YeeConnectionListener;
import org.gardavan.yee.exception.CommunicationException;
import org.gardavan.yee.exception.RegistrationException;
import org.gardavan.yee.rpc.ServiceGroup;
import org.gardavan.yee.rpc.ServiceInvoker;
import org.gardavan.yee.rpc.ServiceType;
import org.gardavan.yee.rpc.client.YeeClientServiceGate;

/**
 * The node is also its own NodeControlService: remote callers reach updateNode,
 * updateConfiguration and the component start, stop and state methods through the cluster
 * registration made in initializeControlService.
 */
public class MortenNode extends AbstractMortiseNode
    implements NodeControlService
{
    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes. The read buffer has exactly this size and a file that
     * fills it is rejected, so a usable configuration is at most 16,777,215 bytes of UTF-8;
     * writeLocalConfiguration enforces the same bound.
     */
    protected static final int maxConfigFileSize = 1024 * 1024 * 16;

    /**
     * Online enables the remote gate, the cluster registrations and the remote configuration;
     * every check in this class compares against Online only, so any other mode keeps the node
     * local.
     */
    protected WorkMode workMode;

    protected String configFile;

    /**
     * Only consulted in Online mode when the node is already registered remotely: RemotePriority
     * lets the remote copy overwrite the local file, and any other value pushes the local file to
     * the remote side.
     */
    protected ConfigMode configMode;

    /**
     * Created during field initialization, which Java runs after the super constructor returns, so
     * its constructor copies the tags the base class holds at that point.
     */
    protected InnerContainerContext containerContext = new InnerContainerContext();

    /**
     * Null unless load monitoring is enabled in the properties; when set, it supplies the
     * heartbeat payload.
     */
    protected MortenLoad mortenLoad;

    /**
     * Only created in Online mode, so it stays null offline; the code here checks for null or for
     * Online before using it.
     */
    protected NotificationContext notificationContext;

    /**
     * Set by initializeServiceContext; it is backed by the client gate in Online mode and built
     * without a gate otherwise.
     */
    protected ServiceRegistryContext serviceContext;

    protected YeeClientServiceGate clientServiceGate;

    protected NodeConfigurationService nodeManagementService;

    protected NodeTagService nodeTagService;

    protected SchedulerX schedulerX;

    /**
     * Replaced wholesale by buildFlows; the empty initial list lets the lifecycle and lookup loops
     * run without a null check before flows are built.
     */
    protected List<MortenFlow> flows = new LinkedList<MortenFlow>();

    /**
     * The zero default is overwritten from the properties in the constructor.
     */
    protected int shellServerPort = 0;

    protected MortenShellServer mortenShellServer = new MortenShellServer();

    public MortenNode(Properties properties)
    {
        super(properties);
        this.workMode = LeafNodePropsHelper.getLeafWorkMode(properties);
        this.configFile = LeafNodePropsHelper.getLeafConfigFile(properties);
        this.configMode = LeafNodePropsHelper.getLeafConfigMode(properties);
        // The load monitor is only created when enabled, and its presence decides what
        // buildHeartBeatPayload sends.
        if (LeafNodePropsHelper.isMonitorLoad(properties)) {
            mortenLoad = new MortenLoad(
                    LeafNodePropsHelper.getLeafStoreagePath(properties));
        }

        shellServerPort = LeafNodePropsHelper.getShellServerPort(properties);
    }

    /**
     * Only Online mode sets up the base communication and clientServiceGate, which the Online
     * branches of innerInitialize depend on; the shell server is started in every mode.
     */
    protected void initializeCommunication()
        throws CommunicationException
    {
        if (this.workMode == WorkMode.Online) {
            super.initializeCommunication();
            clientServiceGate = new YeeClientServiceGate(this.yeeCaller,
                    this.properties);
            clientServiceGate.setConnectionListener(new InnerConnectionListener());
        }

        this.initializeNetShell();

    }

    @Override
    protected void destroyCommunication()
        throws CommunicationException
    {
        // The finally block tears down the base communication even when stopping the shell or
        // closing the gate throws.
        try {
            this.destroyNetShell();
            if (clientServiceGate != null) {
                clientServiceGate.close();
            }
        }
        finally {
            super.destroyCommunication();
        }
    }

    protected void initializeNetShell() throws CommunicationException{
        try{
            // An IOException, for example from a port that cannot be bound, becomes a
            // CommunicationException, so communication setup fails when the shell cannot start.
            mortenShellServer.start(shellServerPort);
        }catch (IOException e){
            throw new CommunicationException(e.getMessage(), e);
        }
    }

    protected void destroyNetShell() throws CommunicationException{
        if(mortenShellServer != null) {
            try {
                // An interruption while waiting for the server to stop is ignored, so teardown
                // continues with the gate and the base communication.
                mortenShellServer.stop();
            }catch (InterruptedException e){
            }
        }
    }

    @Override
    protected void innerInitialize()
    {
        // Order matters: the service context must exist before the control and notification
        // services register with it, and the scheduler is created before flows are built and
        // initialized, so a component that calls schedule through the container context finds it.
        try {
            this.initializeServiceContext();
            this.initializeControlService();
            this.initializeTagService();
            this.initializeNotificationContext();

            schedulerX = new SchedulerX();

            String configuration = this.getConfiguration();
            this.buildFlows(configuration);
            this.initializeFlows();

            // Runs once every flow has initialized, so monitoring requested through the container
            // context during flow initialization is included in this registration.
            if (this.notificationContext != null) {
                this.notificationContext.registMonitoredNotifications();
            }
        }
        catch (Exception e) {
            // A MortenRuntimeException passes through unchanged, and any other Exception is
            // wrapped in one; Errors are not caught here.
            if (e instanceof MortenRuntimeException) {
                throw (MortenRuntimeException) e;
            }
            throw new MortenRuntimeException(e);
        }
    }

    protected void initializeServiceContext()
    {
        // Online mode gives the registry the client gate, so registrations can reach the cluster;
        // offline the registry is built without a gate.
        if (this.workMode == WorkMode.Online) {
            serviceContext = new ServiceRegistryContext(this.clientServiceGate);
        }
        else {
            serviceContext = new ServiceRegistryContext();
        }
    }

    protected void initializeControlService()
        throws CommunicationException
    {
        if (workMode == WorkMode.Online) {
            // Exposes this node's control methods to the cluster; offline they are only reachable
            // through the container context's local registration made in its constructor.
            serviceContext.registService(NodeControlService.class, this,
                    ServiceType.CLUSTER);
        }
    }

    protected void initializeTagService()
        throws CommunicationException
    {
        if (workMode == WorkMode.Online) {
            // The remote proxy used by setTag and removeTag; it stays null offline, and those
            // methods skip it in that case.
            nodeTagService = (NodeTagService) this.clientServiceGate.lookup(
                    NodeTagService.class);
        }
    }

    protected void initializeNotificationContext()
        throws CommunicationException
    {
        if (this.workMode == WorkMode.Online) {
            NodeNotificationMonitorService notificationMonitorService = (NodeNotificationMonitorService) this.clientServiceGate.lookup(
                    NodeNotificationMonitorService.class);
            // The context is both a client of the remote monitor service and a
            // NodeNotificationService provider registered cluster-wide.
            notificationContext = new NotificationContext(this.id,
                    notificationMonitorService);
            serviceContext.registService(NodeNotificationService.class,
                    notificationContext, ServiceType.CLUSTER);
        }
    }

    /**
     * There are three cases in Online mode. If the node is registered and the mode is
     * RemotePriority, the remote text wins and overwrites the local file. If it is registered
     * under another mode, the local file is read and pushed to the remote side. If it is
     * unregistered, the node registers with the local text; for example, an unregistered node with
     * a 2 KB file registers and returns those 2 KB. Offline, only the local file is read.
     */
    protected String getConfiguration()
        throws CommunicationException
    {
        if (this.workMode == WorkMode.Online) {
            nodeManagementService = (NodeConfigurationService) this.clientServiceGate.lookup(
                    NodeConfigurationService.class);
            String configuration;
            if (nodeManagementService.isRegisted(this.id)) {
                if (this.configMode == ConfigMode.RemotePriority) {
                    configuration = nodeManagementService.getConfiguration(
                            this.id);
                    // Keeps the local file in step with the remote copy; writeLocalConfiguration
                    // throws if the remote configuration is null or empty.
                    this.writeLocalConfiguration(configuration);
                }
                else {
                    configuration = this.readLocalConfiguration();
                    nodeManagementService.setConfiguration(this.id,
                            configuration);
                }
            }
            else {
                configuration = this.readLocalConfiguration();
                nodeManagementService.registNode(this.createNodeBean(),
                        configuration);
            }
            return configuration;
        }
        else {
            return this.readLocalConfiguration();
        }
    }

    /**
     * Describes this node for its first registration; the IP comes from the local side of the Yee
     * channel, which is only set up in Online mode.
     */
    protected NodeBean createNodeBean()
    {
        NodeBean nodeBean = new NodeBean(this.id);
        nodeBean.setName(name);
        nodeBean.setIpAddress(yeeCaller.getYeeChannel().getLocalIp());
        nodeBean.setLocation(location);
        nodeBean.setTags(tags);
        return nodeBean;
    }

    /**
     * Performs one read into a buffer of maxConfigFileSize bytes and decodes the bytes returned as
     * UTF-8. If that read fills the buffer, for example when exactly 16,777,216 bytes come back,
     * the file counts as oversized. Any failure, such as a missing file, ends as a
     * MortenRuntimeException, and the stream is closed in finally with close errors only logged.
     */
    protected String readLocalConfiguration()
    {
        byte[] data = new byte[maxConfigFileSize];
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(this.configFile);
            int size = fis.read(data);
            if (size == maxConfigFileSize) {
                throw new MortenRuntimeException("Config size exceed 1M!");
            }
            return new String(data, 0, size, "utf-8");
        }
        catch (Exception e) {
            if (e instanceof MortenRuntimeException) {
                throw (MortenRuntimeException) e;
            }
            throw new MortenRuntimeException(e);
        }
        finally {
            if (fis != null) {
                try {
                    fis.close();
                }
                catch (IOException e) {
                    logger.info(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Rejects null or empty text before touching the file, then encodes it as UTF-8 and refuses
     * anything of maxConfigFileSize bytes or more, so whatever it writes stays under the read
     * limit. The size is measured after encoding: 6,000,000 three-byte characters give 18,000,000
     * bytes and are rejected. FileOutputStream truncates, so the old file content is replaced, not
     * appended to.
     */
    protected void writeLocalConfiguration(String configuration)
    {
        Validate.notEmpty(configuration, "configuration is empty!");
        FileOutputStream fos = null;
        try {
            byte[] data = configuration.getBytes("utf-8");
            if (data.length >= maxConfigFileSize) {
                throw new MortenRuntimeException("Config size exceed 1M!");
            }
            fos = new FileOutputStream(this.configFile);
            fos.write(data);
        }
        catch (MortenRuntimeException e) {
            throw e;
        }
        catch (Exception e) {
            throw new MortenRuntimeException(e);
        }
        finally {
            if (fos != null) {
                try {
                    fos.close();
                }
                catch (IOException e) {
                    logger.info(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Uses the compware file named in the properties when one is set, and the builder's default
     * otherwise; the shared container context is passed to the builder, and its result replaces
     * flows.
     */
    protected void buildFlows(String configuration)
        throws FlowxException, MortenException
    {
        MortenFlowBuilder builder;
        String compwareFile = LeafNodePropsHelper.getLeafCompware(
                this.properties);
        if (compwareFile != null) {
            builder = new MortenFlowBuilder(compwareFile);
        }
        else {
            builder = new MortenFlowBuilder();
        }
        flows = builder.buildMortenFlows(configuration, containerContext);
    }

    /**
     * Stops at the first flow whose initialize throws: the failure is logged with the flow id and
     * rethrown, so later flows stay uninitialized and innerInitialize fails. The other lifecycle
     * loops log failures and continue instead.
     */
    protected void initializeFlows()
    {
        for (MortenFlow flow : flows) {
            try {
                flow.initialize();
            }
            catch (Throwable t) {
                logger.warn(
                        String.format("Flow '%s' initialized fail!",
                                flow.getId()),
                        t);
                throw t;
            }
        }
    }

    /**
     * Every flow gets a destroy call even if earlier ones throw; failures are only logged.
     */
    @Override
    protected void innerDestroy()
    {
        for (MortenFlow flow : flows) {
            try {
                flow.destroy();
            }
            catch (Throwable t) {
                logger.warn(
                        String.format("Flow '%s' destroyed fail!", flow.getId()),
                        t);
            }
        }
    }

    @Override
    protected void innerStart()
    {
        // The scheduler starts before any flow; a flow whose start throws is logged, and the
        // remaining flows still start.
        schedulerX.start();
        for (MortenFlow flow : flows) {
            try {
                flow.start();
            }
            catch (Throwable t) {
                logger.warn(
                        String.format("Flow '%s' started fail!", flow.getId()),
                        t);
            }
        }
    }

    @Override
    protected void innerStop()
    {
        // The scheduler is stopped before the flows; a flow whose stop throws is logged without
        // preventing the others from stopping.
        schedulerX.stop();
        for (MortenFlow flow : flows) {
            try {
                flow.stop();
            }
            catch (Throwable t) {
                logger.warn(
                        String.format("Flow '%s' stopped fail!", flow.getId()),
                        t);
            }
        }
    }

    @Override
    protected byte[] buildHeartBeatPayload()
    {
        // With load monitoring on, the heartbeat carries MortenLoad's bytes; otherwise it carries
        // the fixed text keepAlive, encoded with the platform default charset.
        if (mortenLoad != null) {
            return mortenLoad.getLoad();
        }
        return "keepAlive".getBytes();
    }

    /**
     * Replaces the base node's name, location and tags from the bean; the container context's own
     * tag map, copied at construction, is not changed by this call.
     */
    public void updateNode(NodeBean nodeBean)
    {
        this.name = nodeBean.getName();
        this.location = nodeBean.getLocation();
        this.tags = nodeBean.getTags();
    }

    /**
     * Only rewrites the local file, subject to writeLocalConfiguration's checks; running flows are
     * not rebuilt by this call.
     */
    public void updateConfiguration(String configuration)
    {
        this.writeLocalConfiguration(configuration);
    }

    /**
     * An id that no flow knows is ignored without error; stopComponent behaves the same way.
     */
    public void startComponent(String componentId)
    {
        TenonComponent component = findComponentById(componentId);
        if (component != null) {
            component.start();
        }
    }

    /**
     * Searches flows in list order and returns the first match, so if two flows hold the same id,
     * the earlier flow wins; it returns null when no flow has the id.
     */
    protected TenonComponent findComponentById(String componentId) {
        for (MortenFlow mortenFlow : flows) {
            TenonComponent component = mortenFlow.getComponentById(componentId);

            if (component != null) {
                return component;
            }

        }
        return null;
    }

    public void stopComponent(String componentId)
    {
        TenonComponent component = findComponentById(componentId);
        if (component != null) {
            component.stop();
        }
    }

    /**
     * Collects one snapshot per component across all flows, in flow order; each snapshot is stored
     * as a ComponentState entry.
     */
    public List<ComponentState> getAllComponentStates()
    {
        List<ComponentState> states = new LinkedList<ComponentState>();
        for (MortenFlow mortenFlow : flows) {
            List<TenonComponent> allComponents = mortenFlow.getAllComponents();
            for (TenonComponent tenonComponent : allComponents) {
                states.add(tenonComponent.getComponentStateSnapshot());
            }
        }
        return states;
    }

    /**
     * Returns null for an unknown id; the shell commands print a not-found line in that case.
     */
    public ComponentStateSnapshot getComponentStateSnapshot(String componentId)
    {
        TenonComponent component = findComponentById(componentId);
        if (component != null) {
            return component.getComponentStateSnapshot();
        }
        return null;
    }

    public List<ComponentStateSnapshot> getAllComponentStateSnapshot()
    {
        List<ComponentStateSnapshot> stateSnapshots = new LinkedList<ComponentStateSnapshot>();
        for (MortenFlow mortenFlow : flows) {
            List<TenonComponent> allComponents = mortenFlow.getAllComponents();
            for (TenonComponent tenonComponent : allComponents) {
                stateSnapshots.add(
                        tenonComponent.getComponentStateSnapshot());
            }
        }
        return stateSnapshots;
    }

    /**
     * Passed to the flow builder as the node-facing context. Calls that may reach the cluster go
     * through serviceContext and are rethrown as MortenServiceException, while local services,
     * event listeners and tags live in this object's own maps.
     */
    protected class InnerContainerContext extends GeneralFlowContext
        implements ContainerContext
    {

        /**
         * Maps each service interface to its group of local suppliers; every access synchronizes
         * on this map.
         */
        protected Map<Class, ServiceGroup> localServices = new HashMap<Class, ServiceGroup>();

        /**
         * Guarded by synchronizing on the list itself, including during event dispatch.
         */
        protected List<MortenEventListener> eventListeners = new LinkedList<MortenEventListener>();

        /**
         * A local copy of the node's tags, changed by setTag and removeTag.
         */
        protected Map<String, String[]> tags = new HashMap<String, String[]>();

        protected InnerContainerContext()
        {
            this.tags.putAll(MortenNode.this.getTags());
            // Makes the node's control methods reachable through localLookup even offline, where
            // no cluster registration happens.
            registLocalService(NodeControlService.class, MortenNode.this);
        }

        public String getContainerId()
        {
            return MortenNode.this.id;
        }

        public void registService(Class<?> serviceInterface,
                                  Object serviceSupplier,
                                  ServiceType serviceType)
            throws MortenServiceException
        {
            try {
                // A RegistrationException is rethrown as MortenServiceException, with the original
                // kept as its cause.
                MortenNode.this.serviceContext.registService(serviceInterface,
                        serviceSupplier, serviceType);
            }
            catch (RegistrationException e) {
                throw new MortenServiceException("Regist service failed!", e);
            }
        }

        public void registService(Class<?> serviceInterface,
                                  Object serviceSupplier)
            throws MortenServiceException
        {
            // Registrations without an explicit type default to CLUSTER scope.
            this.registService(serviceInterface, serviceSupplier,
                    ServiceType.CLUSTER);
        }

        public boolean unregistService(Class<?> serviceInterface,
                                       Object serviceSupplier)
            throws MortenServiceException
        {
            try {
                return MortenNode.this.serviceContext.unregistService(
                        serviceInterface, serviceSupplier);
            }
            catch (RegistrationException e) {
                throw new MortenServiceException("Unregist service failed!", e);
            }

        }

        public Object lookup(Class<?> serviceInterface)
            throws MortenServiceException
        {
            try {
                return MortenNode.this.serviceContext.lookup(serviceInterface);
            }
            catch (CommunicationException e) {
                throw new MortenServiceException("Lookup service failed!", e);
            }
        }

        public void registNamedService(String serviceName,
                                       Class<?> serviceInterface,
                                       Object serviceSupplier)
            throws MortenServiceException
        {
            try {
                MortenNode.this.serviceContext.registNamedService(serviceName,
                        serviceInterface, serviceSupplier);
            }
            catch (RegistrationException e) {
                throw new MortenServiceException(
                        String.format("Regist named service '%s' failed!",
                                serviceName),
                        e);
            }

        }

        public boolean unregistNamedService(String serviceName)
            throws MortenServiceException
        {
            try {
                return MortenNode.this.serviceContext.unregistNamedService(
                        serviceName);
            }
            catch (RegistrationException e) {
                throw new MortenServiceException(
                        String.format("Unregist named service '%s' failed!",
                                serviceName),
                        e);
            }
        }

        public Object lookupNamedService(String serviceName)
            throws MortenServiceException
        {
            try {
                return MortenNode.this.serviceContext.lookupNamedService(
                        serviceName);
            }
            catch (CommunicationException e) {
                throw new MortenServiceException(
                        String.format("Lookup named service '%s' failed!",
                                serviceName),
                        e);
            }
        }

        /**
         * The first supplier for an interface creates its ServiceGroup, and later suppliers join
         * that group. A RegistrationException from the group becomes an IllegalArgumentException,
         * so this method declares no checked exception. Unlike registService, nothing here reaches
         * serviceContext.
         */
        public void registLocalService(Class<?> serviceInterface,
                                       Object serviceSupplier,
                                       ServiceType serviceType)
        {
            Validate.notNull(serviceSupplier, "serviceSupplier is null!");
            synchronized (localServices) {
                // Wraps the supplier in an invoker that records its interface and service type.
                ServiceInvoker serviceInvoker = new ServiceInvokerDelegation(
                        serviceSupplier, serviceInterface, serviceType);
                ServiceGroup serviceGroup = localServices.get(serviceInterface);
                if (serviceGroup == null) {
                    serviceGroup = new ServiceGroup(serviceInvoker);
                    localServices.put(serviceInterface, serviceGroup);
                }
                else {
                    try {
                        serviceGroup.registService(serviceInvoker);
                    }
                    catch (RegistrationException e) {
                        throw new IllegalArgumentException(
                                "Regist service failed!", e);
                    }
                }
            }
        }

        public void registLocalService(Class<?> serviceInterface,
                                       Object serviceSupplier)
        {
            this.registLocalService(serviceInterface, serviceSupplier,
                    ServiceType.CLUSTER);
        }

        /**
         * Returns false when the interface has no group or the group reports no removal. A group
         * emptied by this call is dropped from the map, so localLookup then returns null instead
         * of asking an empty group.
         */
        public boolean unregistLocalService(Class<?> serviceInterface,
                                            Object serviceSupplier)
        {
            boolean unregist = false;
            synchronized (localServices) {
                ServiceGroup serviceGroup = localServices.get(serviceInterface);
                if (serviceGroup != null) {
                    unregist = serviceGroup.unregistService(serviceSupplier);
                    if (serviceGroup.isEmpty()) {
                        localServices.remove(serviceInterface);
                    }
                }
            }
            return unregist;
        }

        public Object localLookup(Class<?> serviceInterface)
        {
            synchronized (localServices) {
                ServiceGroup serviceGroup = localServices.get(serviceInterface);
                if (serviceGroup != null) {
                    // Returns the supplier object behind the invoker that the group hands out, not
                    // the invoker wrapper.
                    return serviceGroup.getService().getTarget();
                }
                return null;
            }
        }

        /**
         * Both delegate and undelegate pass straight through to serviceContext.
         */
        public Object delegate(Object callbackObject, Class delegatedClass)
        {
            return MortenNode.this.serviceContext.delegate(callbackObject,
                    delegatedClass);
        }

        public Object undelegate(Object delegateObject)
        {
            return MortenNode.this.serviceContext.undelegate(delegateObject);
        }

        public Properties loadProperties(String uuid)
            throws IOException
        {
            // Properties are loaded from and stored to the base node's propertiesWarehouse under
            // the given uuid.
            return MortenNode.this.propertiesWarehouse.loadProperties(uuid);
        }

        public void storeProperties(String uuid, Properties properties)
            throws IOException
        {
            MortenNode.this.propertiesWarehouse.storeProperties(uuid,
                    properties);
        }

        public void monitorNotifications(String[] notifications,
                                         NotificationListener listener)
        {
            // Offline the call does nothing, because notificationContext is only created in Online
            // mode; unMonitorNotifications follows the same rule.
            if (MortenNode.this.workMode == WorkMode.Online) {
                MortenNode.this.notificationContext.monitorNotifications(
                        notifications, listener);
            }
        }

        public void unMonitorNotifications(String[] notifications,
                                           NotificationListener listener)
        {
            if (MortenNode.this.workMode == WorkMode.Online) {
                MortenNode.this.notificationContext.unMonitorNotifications(
                        notifications, listener);
            }
        }

        public String getContainerProperty(String property)
        {
            return MortenNode.this.properties.getProperty(property);
        }

        public void reportAuditEvent(AuditEvent auditEvent)
        {
        }

        public boolean schedule(TimerJob timerJob)
        {
            // Both scheduling calls act on the node's SchedulerX, which innerInitialize creates.
            return schedulerX.addJob(timerJob);
        }

        public TimerJob unSchedule(String jobName)
        {
            return schedulerX.removeJob(jobName);
        }

        public void registEventListener(MortenEventListener eventListener)
        {
            synchronized (eventListeners) {
                eventListeners.add(eventListener);
            }
        }

        public void unregistEventListener(MortenEventListener eventListener)
        {
            synchronized (eventListeners) {
                eventListeners.remove(eventListener);
            }
        }

        /**
         * Dispatches to listeners in registration order while holding the list lock, and catches
         * and logs each listener's failure so the remaining listeners still get the event.
         */
        protected void onMortenEvent(MortenEvent event)
        {
            synchronized (eventListeners) {
                for (MortenEventListener listener : eventListeners) {
                    try {
                        listener.onEvent(event);
                    }
                    catch (Throwable t) {
                        logger.warn(t.getMessage(), t);
                    }
                }
            }
        }

        /**
         * The local map is updated in every mode. In Online mode, the value returned is the remote
         * service's answer rather than the local previous value; offline, setting tag a to [x]
         * over an old [y] returns [y].
         */
        public String[] setTag(String tag, String[] value)
        {
            String[] previous = tags.put(tag, value);
            if (MortenNode.this.workMode == WorkMode.Online) {
                return nodeTagService.setTag(this.getContainerId(), tag, value);
            }
            return previous;
        }

        /**
         * Follows the same split as setTag: the local entry is removed first, then the remote
         * answer is returned in Online mode.
         */
        public String[] removeTag(String tag)
        {
            String[] previous = tags.remove(tag);
            if (MortenNode.this.workMode == WorkMode.Online) {
                return nodeTagService.removeTag(this.getContainerId(), tag);
            }
            return previous;
        }

        /**
         * Reads only the local map and never asks the remote tag service.
         */
        public String[] getTag(String tag)
        {
            return tags.get(tag);
        }

        public void registerCommand(String name, SimpleShellServer.Command command) {
            // Commands registered here are served by the node's shell next to the built-in ones.
            mortenShellServer.registerCommand(name, command);
        }

        public SimpleShellServer.Command unregisterCommand(String name) {
            return mortenShellServer.unregisterCommand(name);
        }
    }

    /**
     * Reacts to the client gate's connection changes: after a connect it replays notification and
     * service registrations and informs container listeners.
     */
    protected class InnerConnectionListener
        implements YeeConnectionListener, Runnable
    {
        /**
         * A job named Connect whose action is this listener's run method.
         */
        protected TimerJob timerJob = new TimerJob("Connect", null, this);

        public void onConnected(String address)
        {
            // Once the scheduler exists, the work is queued as a job; before innerInitialize
            // creates it, run executes directly on the calling thread.
            if (schedulerX != null) {
                schedulerX.addJob(timerJob);
            }
            else {
                this.run();
            }
        }

        public void onBreaked(String address)
        {
            // Only publishes a MortenBreakedEvent to container listeners; nothing is unregistered
            // on a break.
            if (containerContext != null) {
                try {
                    containerContext.onMortenEvent(
                            new MortenBreakedEvent(address));
                }
                catch (Throwable t) {
                    logger.error("Notify break event failed!", t);
                }
            }
        }

        public void run()
        {
            // There are three independent steps in this order: monitored notifications, then
            // services, then the connected event. Each has its own try/catch, so if notification
            // re-registration fails, services are still re-registered and listeners still hear
            // about the connection.
            if (notificationContext != null) {
                try {
                    notificationContext.registMonitoredNotifications();
                }
                catch (Throwable t) {
                    logger.error("Reregist notifications failed!", t);
                }
            }

            if (serviceContext != null) {
                try {
                    serviceContext.reRegistService();
                }
                catch (Throwable t) {
                    logger.error("Reregist services failed!", t);
                }
            }

            if (containerContext != null) {
                try {
                    containerContext.onMortenEvent(
                            new MortenConnectedEvent());
                }
                catch (Throwable t) {
                    logger.error("Notify connected event failed!", t);
                }
            }
        }

    }

    /**
     * A shell server carrying the node's built-in commands; the instance is also the monitor that
     * waitShell waits on and ExitCommand notifies.
     */
    private class MortenShellServer extends SimpleShellServer {

        public MortenShellServer() {
            this.registerCommand("exit", new ExitCommand());
            this.registerCommand("showState", new ShowState());
            this.registerCommand("showAllStates", new ShowAllStates());
            this.registerCommand("showMeasure", new ShowMeasures());
            this.registerCommand("showAllMeasures", new ShowAllMeasures());
        }
    }

    /**
     * Starts the node from the properties file named by the first argument and waits until the
     * shell's exit command.
     */
    public static void main(String[] args) throws IOException
    {
        Properties properties = new Properties();
        // The properties file is read as UTF-8; args[0] must be present, or the array access
        // throws before anything starts.
        InputStreamReader reader = new InputStreamReader(new FileInputStream(args[0]), "utf-8");
        try {
            properties.load(reader);
        }
        finally {
            reader.close();
        }
        MortenNode mortenNode = new MortenNode(properties);
        // Starts the node, then blocks the main thread until the exit command wakes it.
        mortenNode.start();
        mortenNode.waitShell();
    }

    /**
     * Blocks until ExitCommand calls notifyAll on the shell server; an interrupt also ends the
     * wait, silently.
     */
    public void waitShell(){
        synchronized (mortenShellServer){
            try {
                mortenShellServer.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * Wakes waitShell first, then stops the node and reports back on the terminal.
     */
    private class ExitCommand implements SimpleShellServer.Command {

        @Override
        public String getCommandPrompt() {
            return "exit: exit morten node!";
        }

        @Override
        public void execute(String commandName, String args, NetTerminal netTerminal) throws IOException {
            // notifyAll requires holding the shell server's monitor, hence the synchronized block.
            synchronized (mortenShellServer){
                mortenShellServer.notifyAll();
            }
            stop();
            netTerminal.writeLine(String.format("exit morten node '%s'!", getName()));
        }
    }

    /**
     * Treats the whole argument string as the component id and prints one line of the form
     * id:<id>;duration:<n>;state:<state name>, or a not-found line.
     */
    private class ShowState implements SimpleShellServer.Command {

        @Override
        public String getCommandPrompt() {
            return "showState [componentId]: show component's state!";
        }

        @Override
        public void execute(String commandName, String args, NetTerminal netTerminal) throws IOException {
            ComponentStateSnapshot snapshot = getComponentStateSnapshot(args);
            if(snapshot == null){
                netTerminal.writeLine(String.format("Not found component '%s'!", args));
                return;
            }
            netTerminal.writeLine(String.format("id:%s;duration:%d;state:%s", snapshot.getId(), snapshot.getDuration(), snapshot.getMortenState().name()));
        }
    }

    /**
     * Prints one line per component across all flows, in the same format as showState.
     */
    private class ShowAllStates implements SimpleShellServer.Command {

        @Override
        public String getCommandPrompt() {
            return "showAllStates: show all components' states!";
        }

        @Override
        public void execute(String commandName, String args, NetTerminal netTerminal) throws IOException {
            List<ComponentState> componentStates = getAllComponentStates();
            for(ComponentState componentState:componentStates){
                netTerminal.writeLine(String.format("id:%s;duration:%d;state:%s", componentState.getId(), componentState.getDuration(), componentState.getMortenState().name()));
            }
        }
    }

    /**
     * Registered under the name showMeasure: it prints the state line, then each measure as name :
     * value between two separator lines.
     */
    private class ShowMeasures implements SimpleShellServer.Command {

        @Override
        public String getCommandPrompt() {
            return "showMeasure: show component's measures!";
        }

        @Override
        public void execute(String commandName, String args, NetTerminal netTerminal) throws IOException {
            ComponentStateSnapshot snapshot = getComponentStateSnapshot(args);
            if(snapshot == null){
                netTerminal.writeLine(String.format("Not found component '%s'!", args));
                return;
            }
            netTerminal.writeLine(String.format("id:%s;duration:%d;state:%s", snapshot.getId(), snapshot.getDuration(), snapshot.getMortenState().name()));
            netTerminal.writeLine("###################");
            for(Map.Entry<String, Number> entry:snapshot.getMeasures().getMeasures().entrySet() ){
                netTerminal.writeLine(String.format("%s : %s", entry.getKey(), entry.getValue()));
            }
            netTerminal.writeLine("###################");
        }
    }

    /**
     * Repeats the showMeasure block for every component across all flows, in flow order.
     */
    private class ShowAllMeasures implements SimpleShellServer.Command {

        @Override
        public String getCommandPrompt() {
            return "showAllMeasures: show all components' measures!";
        }

        @Override
        public void execute(String commandName, String args, NetTerminal netTerminal) throws IOException {
            List<ComponentStateSnapshot> snapshots = getAllComponentStateSnapshot();
            for(ComponentStateSnapshot snapshot:snapshots){
                netTerminal.writeLine(String.format("id:%s;duration:%d;state:%s", snapshot.getId(), snapshot.getDuration(), snapshot.getMortenState().name()));
                netTerminal.writeLine("###################");
                for(Map.Entry<String, Number> entry:snapshot.getMeasures().getMeasures().entrySet() ){
                    netTerminal.writeLine(String.format("%s : %s", entry.getKey(), entry.getValue()));
                }
                netTerminal.writeLine("###################");
            }
        }
    }
}
