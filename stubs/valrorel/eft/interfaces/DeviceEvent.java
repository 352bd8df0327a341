/*
 * Stand-in for the EPS host framework (valrorel.eft.interfaces): 
 * an event the core sends the host, such as "CardInserted".
 */
package valrorel.eft.interfaces;

public class DeviceEvent {

    private final String name;
    private EPSCard card;
    private int timeout;

    public DeviceEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public EPSCard getCard() {
        return card;
    }

    public void setCard(EPSCard card) {
        this.card = card;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
