/*
 * Sends display commands to the terminal in order on a background thread. queue appends an entry,
 * replacing any pending LineItemUpdate so only the newest display state waits, and interrupts the
 * worker when it is idle. run sleeps up to a minute and then drains the queue. Session start and
 * finish commands clear the PED callback results and are sent, and a finish resets
 * AdyenCore.activeTransaction to 0. Line item updates are shown only while activeTransaction is
 * nonzero. The busy flag and the queue, guarded by one lock, let isBusy report pending or
 * in-progress work.
 */
package valrorel.eft.adyen.lineitem;

import com.adyen.jni.clib.AdyenPed;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import valrorel.eft.adyen.AdyenCore;
import valrorel.eft.adyen.AdyenPosLink;
import valrorel.eft.common.log.EPSLogger;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSTender;

public class LineItemManager implements Runnable {

	protected static final EPSLogger log = EPSLogger.getEPSLogger(LineItemManager.class);

	private Thread lineItemManagerThread;
	private volatile boolean terminated = false;
	private volatile boolean busy = false;
	private int maxLineItems = 999;
	private int maxLineItemTextLength = 40;
	private int maxLineItemUpdates = 100;

	/**
	 * Holds session commands and LineItemUpdate objects alike; changes are made under
	 * lineItemQueueLock.
	 */
	private ArrayList lineItemQueue = new ArrayList();
	private final Object lineItemQueueLock = new Object();

	private EPSHost epsHost = null;
	private AdyenPosLink adyenPosLink = null;
	private EPSProperties props = null;

	public LineItemManager(EPSHost epsHost, AdyenPosLink adyenPosLink, EPSProperties props) {

		lineItemManagerThread = new Thread(this);
		lineItemManagerThread.setName("LineItemManager");
		lineItemManagerThread.start();

		this.epsHost = epsHost;
		this.adyenPosLink = adyenPosLink;
		this.props = props;
	}

	/**
	 * The worker checks the flag between items; an update sleeping between retries is interrupted
	 * and returns INTERNAL_FAIL_GENERIC.
	 */
	public void stop() {
		terminated = true;
		lineItemManagerThread.interrupt();
	}

	/**
	 * Example: a queue of [start, update1] plus update2 becomes [start, update2]; other objects
	 * are always appended. While the worker is busy no interrupt is sent, and the check at the end
	 * of run catches the new entry instead.
	 */
	public void queue(Object obj) {
		synchronized (lineItemQueueLock) {

			if (obj instanceof LineItemUpdate) {
				// Walks backwards so each removal does not shift entries not yet checked.
				for (int i = lineItemQueue.size() - 1; i >= 0; i--) {
					if (lineItemQueue.get(i) instanceof LineItemUpdate) {
						log.debug("optimising line item queue");
						lineItemQueue.remove(i);
					}
				}
			}
			lineItemQueue.add(obj);
			if (!busy) {
				lineItemManagerThread.interrupt();
			}
		}
	}

	/**
	 * True while an entry is waiting or one is being processed.
	 */
	public boolean isBusy() {

		synchronized (lineItemQueueLock) {
			return (lineItemQueue.size() > 0 || busy);
		}
	}

	public void run() {

		while (!terminated) {
			// sleep until interrupted by a new queue entry
			try {
				// The minute is only an idle fallback; queue interrupts the sleep early.
				Thread.sleep(60000);
			} catch (InterruptedException e) {
				log.debug("LineDisplayManager interrupted");
			}

			// Remove and process any items queued

			while (lineItemQueue.size() > 0 && !terminated) {

				// Set before the removal, so isBusy cannot see an empty queue with busy false
				// while an item is still in progress.
				busy = true;
				Object queuedObj;

				synchronized (lineItemQueueLock) {
					queuedObj = lineItemQueue.remove(0);
				}

				// perform update
				if (queuedObj instanceof SessionStartCommand) {
					log.debug("LineDisplayManager processing SessionStartCommand");
					adyenPosLink.getAdyenPed().clearAllCallbackResults();
					SessionStartCommand sessionStartCommand = (SessionStartCommand) queuedObj;
					sessionStartCommand.sendRequestGetResponse(adyenPosLink, props, epsHost);
					log.debug("LineDisplayManager processed SessionStartCommand");

				} else if (queuedObj instanceof SessionFinishCommand) {
					log.debug("LineDisplayManager processing SessionFinishCommand");
					adyenPosLink.getAdyenPed().clearAllCallbackResults();
					// The queued object only signals the finish; a new command is the one actually
					// sent.
					SessionFinishCommand sessionFinishCommand = new SessionFinishCommand();
					sessionFinishCommand.sendRequestGetResponse(adyenPosLink, props, epsHost);
					// Later LineItemUpdates are skipped until activeTransaction becomes nonzero
					// again.
					AdyenCore.activeTransaction = 0;
					log.debug("LineDisplayManager processed SessionFinishCommand");

				} else if (queuedObj instanceof LineItemUpdate) {
					log.debug("LineDisplayManager processing LineItemUpdate");
					// Only tender callback results are cleared here, unlike the full clear for
					// session commands.
					adyenPosLink.getAdyenPed().clearTenderCallbackResults();
					LineItemUpdate lineItemUpdate = (LineItemUpdate) queuedObj;

					if (AdyenCore.activeTransaction != 0) {
						updateLineDisplay(lineItemUpdate.products, lineItemUpdate.tenders, lineItemUpdate.runningTotal, lineItemUpdate.runningTotalTax);
					} else {
						log.info("no open session - cannot display line items");
					}
					log.debug("LineDisplayManager processed LineItemUpdate");
				}

			}

			synchronized (lineItemQueueLock) {
				busy = false;
				// an entry queued while busy got no interrupt: do not sleep on it
				if (lineItemQueue.size() > 0) {
					lineItemManagerThread.interrupt();
				}
			}
		}

	}

	private void updateLineDisplay(List<EPSProduct> activeProducts, BigDecimal runningTotal, BigDecimal runningTotalTax) {
		updateLineDisplay(activeProducts, new ArrayList<EPSTender>(), runningTotal, runningTotalTax);
	}

	/**
	 * Each missing input or link returns without sending, but empty product or tender lists still
	 * go ahead and show a receipt with no rows. The PED must also report a state. Exceptions are
	 * logged and swallowed so the worker thread keeps draining the queue.
	 */
	private void updateLineDisplay(List<EPSProduct> activeProducts, List<EPSTender> activeTenders, BigDecimal runningTotal, BigDecimal runningTotalTax) {

		System.out.println("updateLineDisplay - Start");
		log.debug("updateLineDisplay - Start");

		if (activeProducts == null) {
			System.out.println("exiting updateLineDisplay - ActiveProducts not yet set");
			log.error("updateLineDisplay - ActiveProducts not yet set");
			return;
		} else if (activeProducts.size() == 0) {
			log.info("updateLineDisplay - ActiveProducts empty");
		} else {
			log.info("updateLineDisplay - ActiveProducts count = " + activeProducts.size());
		}

		if (activeTenders == null) {
			System.out.println("exiting updateLineDisplay - ActiveTenders not yet set");
			log.error("updateLineDisplay - ActiveProducts not yet set");
			return;
		} else if (activeTenders.size() == 0) {
			log.info("updateLineDisplay - ActiveTenders empty");
		} else {
			log.info("updateLineDisplay - ActiveTenders count = " + activeTenders.size());
		}

		if (adyenPosLink == null) {
			System.out.println("exiting updateLineDisplay - adyenPosLink not yet set");
			log.error("updateLineDisplay - adyenPosLink not yet set");
			return;
		} else if (adyenPosLink.getAdyenPed() == null) {
			System.out.println("exiting updateLineDisplay - AdyenPed not yet set");
			log.error("updateLineDisplay - AdyenPed not yet set");
			return;
		}

		if (props == null) {
			System.out.println("exiting updateLineDisplay - this.props not yet set");
			log.error("updateLineDisplay - this.props not yet set");
			return;
		}

		if (epsHost == null) {
			System.out.println("exiting updateLineDisplay - epsHost not yet set");
			log.error("updateLineDisplay - epsHost not yet set");
			return;
		}

		try {
			System.out.println("updating screen");
			log.debug("updating screen");

			adyenPosLink.getAdyenPed().waitForCallback = true;

			// Check to see if ped is in correct state
			System.out.println("in correct state?");
			log.debug("in correct state?");
			AdyenPed.PedState currentState = adyenPosLink.getAdyenPed().getPedInfo().getPedState();

			if (currentState == null) {
				System.out.println("updateLineDisplay - currentState not yet set");
				log.error("updateLineDisplay - currentState not yet set. PED Not yet ready to receive line items.");
				return;
			}

			System.out.println("state " + currentState.getNameInClib());
			log.debug("current ped state " + currentState.getNameInClib());

			System.out.println("calling showScreen");
			log.debug("calling showScreen");
			LineItemAddCommand lineItemAddCommand = new LineItemAddCommand(activeProducts, activeTenders, runningTotal, runningTotalTax);
			System.out.println("initialise");
			log.debug("initialise");
			// Re-reads the screen name and currency symbol from props before every update, so
			// changed properties take effect on the next display.
			LineItemAddCommand.initialise(props);
			System.out.println("send request");
			log.debug("send request");
			lineItemAddCommand.sendRequestGetResponse(adyenPosLink, props, epsHost);

			System.out.println("request sent");
			log.debug("request sent");

		} catch (Exception e) {
			log.error(e.getMessage());
		}

		log.debug("updateLineDisplay - End");
	}

}
