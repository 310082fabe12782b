// Stand-in for the maker's yee library: what a client and the hub send each other (Java-serialized).
package org.gardavan.yee.channel;

import java.io.Serializable;

import org.gardavan.yee.rpc.ServiceType;

public class Frame implements Serializable {
    public enum Kind { HELLO, HEARTBEAT, REGIST, UNREGIST, FIND, NAME, UNNAME, FIND_NAME, CALL, REPLY }

    public final Kind kind;
    public long id;
    public String from;
    public String to;
    public String iface;
    public String name;
    public String delegate;
    public ServiceType type;
    // Call arguments, results and exceptions stay serialized here, so only the endpoints read them.
    public byte[] data;
    public Serializable value;
    public boolean error;
    public String text;

    public Frame(Kind kind, String iface, String name) {
        this.kind = kind;
        this.iface = iface;
        this.name = name;
    }

    public Frame reply() {
        Frame reply = new Frame(Kind.REPLY, null, null);
        reply.id = id;
        reply.to = from;
        return reply;
    }
}
