/*
 * Stand-in for the EPS host framework (valrorel.eft.interfaces): 
 * what the EPS host offers the core it loads: the till's devices, its events and its display.
 */
package valrorel.eft.interfaces;

public interface EPSHost {

    DeviceResponse deviceAccess(DeviceRequest request);

    DeviceResponse deviceEvent(DeviceEvent event);

    void display(String text);

    void display(String text, boolean wait, int timeoutMs);
}
