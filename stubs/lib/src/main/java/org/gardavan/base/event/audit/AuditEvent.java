// Stand-in for the maker's base library: an audit event, a map of its fields.
package org.gardavan.base.event.audit;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AuditEvent implements Serializable {
    protected final LinkedHashMap<String, Object> fields;

    public AuditEvent(Map<String, Object> fields) {
        this.fields = new LinkedHashMap<>(fields);
    }

    public Map<String, Object> toMap() {
        return fields;
    }
}
