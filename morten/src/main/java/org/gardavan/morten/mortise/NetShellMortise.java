/*
 * Declares adding and removing named commands on the container's shell server, and removing a
 * command returns it.
 */
package org.gardavan.morten.mortise;

import org.gardavan.net.telnet.SimpleShellServer;

public interface NetShellMortise {
    void registerCommand(String commandName, SimpleShellServer.Command command);

    SimpleShellServer.Command unregisterCommand(String commandName);

}
