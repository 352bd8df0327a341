/*
 * Example EPS host: does the EPS host's part (Oracle Retail EFTLink style) on the console. It loads
 * adyen.properties, starts AdyenCore and reads typed commands, one per job; see HELP.
 * The till's display, printer and operator dialogs are the console: menus and yes/no questions are answered
 * on standard input (an empty answer cancels), the card-inserted event is answered with success.
 * "cancel" may be typed while a job runs; the other commands wait for the running job.
 */
package valrorel.eft.host;

import com.adyen.jni.clib.SpecialTender;
import com.adyen.jni.clib.Transaction;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import valrorel.eft.adyen.AdyenCore;
import valrorel.eft.adyen.AdyenException;
import valrorel.eft.adyen.gift.AdyenGift;
import valrorel.eft.common.properties.Text;
import valrorel.eft.interfaces.DeviceEvent;
import valrorel.eft.interfaces.DeviceRequest;
import valrorel.eft.interfaces.DeviceResponse;
import valrorel.eft.interfaces.EPSHost;
import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;
import valrorel.eft.interfaces.EPSRequest;
import valrorel.eft.interfaces.EPSTender;

public class ExampleHost implements EPSHost {

    static final String HELP = String.join("\n",
            "Commands (AMOUNT like 12.50, CUR an ISO code like GBP, REF the merchant reference):",
            "  pay AMOUNT CUR REF                  card payment",
            "  cashback AMOUNT CUR REF             payment with cashback",
            "  refund AMOUNT CUR REF               refund on the PED",
            "  psprefund AMOUNT CUR REF PSPREF     refund at the PSP of the payment PSPREF",
            "  reverse AMOUNT CUR REF PSPREF       reversal of the payment PSPREF",
            "  cancel                              cancel the running transaction",
            "  giftpay AMOUNT CUR REF [EVOUCHER]   gift card redeem",
            "  giftbalance CUR REF [EVOUCHER]      gift card balance",
            "  giftload AMOUNT CUR REF [load|activate|issue|reload]",
            "  giftreverse AMOUNT CUR REF PSPREF   gift reversal of PSPREF",
            "  giftaddreversal AMOUNT CUR REF [EVOUCHER]",
            "  giftactivatereversal AMOUNT CUR REF [EVOUCHER]",
            "  receipt                             the combined customer receipt",
            "  start INVOICE | item DESC QTY PRICE | tender ID AMOUNT | finish    line display",
            "  quit                                stop");

    private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
    private volatile boolean asking = false;
    private final List<EPSProduct> products = new ArrayList<>();
    private final List<EPSTender> tenders = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        EPSProperties props = new EPSProperties();
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "adyen.properties")) {
            props.load(in);
        }
        ExampleHost host = new ExampleHost();
        AdyenCore core;
        try {
            core = new AdyenCore(host, props);
        } catch (AdyenException e) {
            System.out.println("Start failed at " + e.getExceptionType() + ": " + e.getMessage());
            System.exit(1);
            return;
        }
        System.out.println(HELP);
        host.readCommands(core, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.out.println("exit: " + core.exitLibrary());
        System.exit(0);
    }

    void readCommands(AdyenCore core, BufferedReader in) throws Exception {
        Thread job = null;
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (!asking && words[0].equalsIgnoreCase("cancel")) {
                System.out.println("cancel: " + core.doCancel());
                continue;
            }
            while (job != null && job.isAlive() && !asking) {
                job.join(50);
            }
            if (asking) {
                answers.put(line);
            } else if (words[0].equalsIgnoreCase("quit")) {
                return;
            } else if (!words[0].isEmpty()) {
                job = new Thread(() -> run(core, words), "till-job");
                job.start();
            }
        }
        if (asking) {
            answers.put("");
        }
        if (job != null) {
            job.join();
        }
    }

    void run(AdyenCore core, String[] w) {
        try {
            String command = w[0].toLowerCase(Locale.ENGLISH);
            switch (command) {
                case "pay": print(core.doPayment(request(w), w[3])); break;
                case "cashback": print(core.doPaymentWithCashback(request(w), w[3])); break;
                case "refund": print(core.doRefund(request(w), w[3])); break;
                case "psprefund": print(core.doTokenizedRefund(request(w), w[3], w[4])); break;
                case "reverse": print(core.doReversal(request(w), w[3], null, w[4])); break;
                case "giftpay": print(core.doGiftPayment(request(w), w[3], arg(w, 4))); break;
                case "giftbalance":
                    print(core.doGiftBalanceInquiry(new EPSRequest(BigDecimal.ZERO, w[1], false), w[2], arg(w, 3)));
                    break;
                case "giftload":
                    String type = arg(w, 4) == null ? "load" : w[4];
                    print(core.doGiftLoad(request(w), w[3],
                            AdyenGift.GiftLoadType.valueOf("LOADTYPE_" + type.toUpperCase(Locale.ENGLISH))));
                    break;
                case "giftreverse": print(core.doGiftReversal(request(w), w[3], null, w[4])); break;
                case "giftaddreversal": print(core.doGiftAddReversal(request(w), w[3], arg(w, 4))); break;
                case "giftactivatereversal": print(core.doGiftActivateReversal(request(w), w[3], arg(w, 4))); break;
                case "receipt":
                    String[] receipt = core.getCombineReceipt();
                    System.out.println(receipt == null ? "no combined receipt" : String.join("\n", receipt));
                    break;
                case "start":
                    products.clear();
                    tenders.clear();
                    core.startSession(w[1]);
                    break;
                case "item":
                    products.add(new EPSProduct(w[1], new BigDecimal(w[2]), new BigDecimal(w[3]), null));
                    updateLineItems(core);
                    break;
                case "tender":
                    tenders.add(new EPSTender(w[1], new BigDecimal(w[2])));
                    updateLineItems(core);
                    break;
                case "finish": core.finishSession(); break;
                default: System.out.println(HELP);
            }
        } catch (RuntimeException e) {
            System.out.println("error: " + e);
        }
    }

    private void updateLineItems(AdyenCore core) {
        BigDecimal total = BigDecimal.ZERO;
        for (EPSProduct product : products) {
            total = total.add(product.getValue().multiply(product.getQuantity()));
        }
        core.updateLineItems(new ArrayList<>(products), new ArrayList<>(tenders), total, null);
    }

    private static EPSRequest request(String[] w) {
        return new EPSRequest(new BigDecimal(w[1]), w[2], false);
    }

    private static String arg(String[] w, int i) {
        return w.length > i ? w[i] : null;
    }

    private static void print(Transaction tx) {
        if (tx == null) {
            System.out.println("result: none (see the messages above)");
            return;
        }
        System.out.println("result: " + tx.getTenderState() + " " + tx.getAdyenResult().getLibraryResult()
                + ", tender " + tx.getTenderReference() + ", psp " + tx.getPspReference()
                + (tx.getAuthCode() == null ? "" : ", auth code " + tx.getAuthCode())
                + (tx.getRefusalReason() == null ? "" : ", refused: " + tx.getRefusalReason())
                + (tx instanceof SpecialTender && tx.getAdditionalData().containsKey("balance")
                        ? ", balance " + tx.getAdditionalData().get("balance") : ""));
    }

    private String ask(String question) {
        asking = true;
        System.out.println("[till] " + question);
        try {
            return answers.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return "";
        } finally {
            asking = false;
        }
    }

    @Override
    public DeviceResponse deviceAccess(DeviceRequest request) {
        switch (request.getAction()) {
            case 30:
                System.out.println("[printer] " + (request.getAttributes() == null ? "receipt" : String.join(" ", request.getAttributes()) + " receipt"));
                for (String line : request.getLines()) {
                    System.out.println("[printer] " + line);
                }
                return new DeviceResponse(DeviceResponse.Status.SUCCESS, null);
            case 4:
                StringBuilder menu = new StringBuilder(Text.translate(request.getText()));
                for (int i = 0; i < request.getLabels().length; i++) {
                    menu.append("\n  ").append(i + 1).append(") ").append(Text.translate(request.getLabels()[i]));
                }
                return answer(ask(menu.append("\n  (number, empty to cancel)").toString()));
            case 3:
                String signature = request.getSignature() == null ? "" : " [signature of " + request.getSignature().length + " points]";
                return answer(ask(Text.translate(request.getText()) + signature + " (y/n)"));
            default:
                return new DeviceResponse(DeviceResponse.Status.FAILED, null);
        }
    }

    private static DeviceResponse answer(String input) {
        return new DeviceResponse(input.trim().isEmpty() ? DeviceResponse.Status.CANCELLED : DeviceResponse.Status.SUCCESS, input);
    }

    @Override
    public DeviceResponse deviceEvent(DeviceEvent event) {
        System.out.println("[till] " + event.getName() + (event.getCard() == null ? "" : ": " + event.getCard().getPan()
                + " " + event.getCard().getCardholder() + " exp " + event.getCard().getExpiryYYMM()
                + " " + event.getCard().getAttribute("CardIssuerCountryId")));
        return new DeviceResponse(DeviceResponse.Status.SUCCESS, null);
    }

    @Override
    public void display(String text) {
        System.out.println("[till] " + Text.translate(text));
    }

    @Override
    public void display(String text, boolean wait, int timeoutMs) {
        display(text);
    }
}
