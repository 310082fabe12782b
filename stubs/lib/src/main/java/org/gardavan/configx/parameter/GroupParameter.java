// Stand-in for the maker's configx library: a component's settings (no member is read by the project).
package org.gardavan.configx.parameter;

import java.io.Serializable;

public class GroupParameter implements Serializable {
}
