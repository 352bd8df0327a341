/*
 * Stand-in for the EPS host framework (valrorel.eft.interfaces): 
 * the host's answer to a device request or event.
 */
package valrorel.eft.interfaces;

import java.util.Properties;

public class DeviceResponse {

    public enum Status { SUCCESS, CANCELLED, TIMEOUT, FAILED }

    private final Status status;
    private final String operatorInput;
    private Properties deviceProperties;
    private EPSRequest modifiedRequest;

    public DeviceResponse(Status status, String operatorInput) {
        this.status = status;
        this.operatorInput = operatorInput == null ? "" : operatorInput.trim();
    }

    public boolean isSuccessful() {
        return status == Status.SUCCESS;
    }

    public boolean isCancelled() {
        return status == Status.CANCELLED;
    }

    public boolean isTimeout() {
        return status == Status.TIMEOUT;
    }

    /** The operator's choice as a number; 0 when it is none. */
    public int getOperatorInputInt() {
        try {
            return Integer.parseInt(operatorInput);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** True when the operator answered yes. */
    public boolean getOperatorInputBoolean() {
        return isSuccessful() && (operatorInput.equalsIgnoreCase("y") || operatorInput.equalsIgnoreCase("yes")
                || operatorInput.equalsIgnoreCase("true"));
    }

    /** May be null. */
    public Properties getDeviceProperties() {
        return deviceProperties;
    }

    public void setDeviceProperties(Properties deviceProperties) {
        this.deviceProperties = deviceProperties;
    }

    /** May be null. */
    public EPSRequest getModifiedRequest() {
        return modifiedRequest;
    }

    public void setModifiedRequest(EPSRequest modifiedRequest) {
        this.modifiedRequest = modifiedRequest;
    }
}
