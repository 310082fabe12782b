/*
 * Declares the one callback through which an audit event is reported to the container.
 */
package org.gardavan.morten.mortise;

import org.gardavan.base.event.audit.AuditEvent;

public interface AuditEventMortise {
	public void reportAuditEvent(AuditEvent auditEvent);
}
