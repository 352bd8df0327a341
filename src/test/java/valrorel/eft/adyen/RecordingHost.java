/*
 * Stands in for the EPS host: it records every display text, printed request, question and event
 * in lists, and answers questions from a queue of scripted responses. The lists are synchronized
 * so the core can add to them on its own threads while a test reads them.
 */
package valrorel.eft.adyen;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Function;

import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSHost;

/** An EPS host that records what the core shows, prints and asks, and answers from a script. */
class RecordingHost implements EPSHost {

    final List<String> displays = Collections.synchronizedList(new ArrayList<String>());
    final List<String[]> printed = Collections.synchronizedList(new ArrayList<String[]>());
    final List<DeviceRequest> questions = Collections.synchronizedList(new ArrayList<DeviceRequest>());
    final List<DeviceEvent> events = Collections.synchronizedList(new ArrayList<DeviceEvent>());
    /** Answers to menus and questions, in turn; "y" when none is left. */
    final Queue<DeviceResponse> answers = new ConcurrentLinkedQueue<>();
    /**
     * By default every event is answered with success and no input. A test may replace this to
     * script event answers.
     */
    Function<DeviceEvent, DeviceResponse> onEvent = e -> new DeviceResponse(DeviceResponse.Status.SUCCESS, null);

    static DeviceResponse answer(String input) {
        return new DeviceResponse(DeviceResponse.Status.SUCCESS, input);
    }

    /**
     * Iteration holds the list's own lock, as a synchronized list requires. Each printed request's
     * lines are joined and followed by a newline.
     */
    String printedText() {
        StringBuilder sb = new StringBuilder();
        synchronized (printed) {
            for (String[] lines : printed) {
                sb.append(String.join("\n", lines)).append("\n");
            }
        }
        return sb.toString();
    }

    @Override
    public DeviceResponse deviceAccess(DeviceRequest request) {
        // A request with action 30 is recorded as printed lines and answered with success and no
        // input. Every other request counts as a question.
        if (request.getAction() == 30) {
            printed.add(request.getLines());
            return answer(null);
        }
        questions.add(request);
        // poll gives null once the script is used up, and then the answer is "y".
        DeviceResponse response = answers.poll();
        return response != null ? response : answer("y");
    }

    @Override
    public DeviceResponse deviceEvent(DeviceEvent event) {
        events.add(event);
        return onEvent.apply(event);
    }

    @Override
    public void display(String text) {
        displays.add(text);
    }

    /**
     * The wait flag and timeout are ignored; the text is recorded the same way as for the plain
     * display.
     */
    @Override
    public void display(String text, boolean wait, int timeoutMs) {
        displays.add(text);
    }
}
