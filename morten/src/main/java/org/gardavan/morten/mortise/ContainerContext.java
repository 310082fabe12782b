/*
 * Gathers the container-facing interfaces (services, properties, notifications, events, tags,
 * audit and shell commands) with the flow context, and adds the container id, container properties
 * and timer job scheduling.
 */
package org.gardavan.morten.mortise;

import org.gardavan.flowx.node.FlowContext;
import org.gardavan.timerx.scheduler.TimerJob;

public interface ContainerContext extends FlowContext, ServiceManagementMortise, PropertiesWareMortise,
		NotificationMortise, MortenEventMortise, MortenTagMortise, AuditEventMortise, NetShellMortise {

	String getContainerId();
	
	String getContainerProperty(String propName);

	boolean schedule(TimerJob timerJob);

	TimerJob unSchedule(String timerJobId);
}
