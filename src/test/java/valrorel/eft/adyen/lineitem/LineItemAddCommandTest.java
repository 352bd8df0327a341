package valrorel.eft.adyen.lineitem;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import valrorel.eft.interfaces.EPSProduct;
import valrorel.eft.interfaces.EPSProperties;

/** The basket screen as the line item manager builds it before it is sent to the PED. */
class LineItemAddCommandTest {

    @Test
    void oneProductGetsTaxAndTotalAndABasketThatCannotBeBuiltIsNotSent() {
        // initialise must run before any command is built; here it uses empty properties.
        LineItemAddCommand.initialise(new EPSProperties());
        LineItemAddCommand command = new LineItemAddCommand(new EPSProduct("Tea", BigDecimal.ONE, new BigDecimal("1.20"), null),
                new BigDecimal("1.20"), new BigDecimal("0.20"));

        command.buildRequest();

        // The screen is checked as the plain text of the request document, without reaching a PED.
        String screen = command.ToPlainText(command.requestDoc.getRootElement());
        assertTrue(screen.contains("Tea") && screen.contains("0.20") && screen.contains("Your total amount"), screen);

        // an item without a quantity: the half-built screen must not reach the PED
        LineItemAddCommand noQuantity = new LineItemAddCommand(new EPSProduct("Scone", null, BigDecimal.ONE, null),
                BigDecimal.ONE, null);
        // A null quantity must make buildRequest throw, so nothing half built is sent.
        assertThrows(RuntimeException.class, noQuantity::buildRequest);
    }
}
