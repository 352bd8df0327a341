/*
 * Stand-in for the EPS host framework (valrorel.eft.interfaces): 
 * a request to the till's devices.
 * Actions: 3 = yes/no question to the operator, 4 = menu (labels; the answer is the 1-based choice),
 * 30 = print the lines.
 */
package valrorel.eft.interfaces;

import java.awt.Point;

public class DeviceRequest {

    private int action;
    private String text;
    private String[] lines;
    private String[] attributes;
    private String[] labels;
    private int timeout;
    private Point[] signature;

    public DeviceRequest() {
    }

    public DeviceRequest(int action) {
        this.action = action;
    }

    public DeviceRequest(int action, String text) {
        this.action = action;
        this.text = text;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String[] getLines() {
        return lines;
    }

    public String[] getAttributes() {
        return attributes;
    }

    public void setText(String[] lines, String[] attributes) {
        this.lines = lines;
        this.attributes = attributes;
    }

    public String[] getLabels() {
        return labels;
    }

    public void setLabels(String[] labels) {
        this.labels = labels;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Point[] getSignature() {
        return signature;
    }

    public void setSignature(Point[] signature) {
        this.signature = signature;
    }
}
