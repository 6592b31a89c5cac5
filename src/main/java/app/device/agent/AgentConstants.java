/*
 * Adds a zero default flag constant to PlanRepository's members.
 */
package app.device.agent;

import app.dashboard2.PlanRepository;

public class AgentConstants extends PlanRepository {
    public static final int DEFAULT_FLAG = 0;
}
