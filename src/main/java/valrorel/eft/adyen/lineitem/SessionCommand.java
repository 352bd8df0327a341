/*
 * Session commands add a FUNCTION_TYPE element with the text SESSION under the screen root;
 * isSuccessful always returns true.
 */
package valrorel.eft.adyen.lineitem;

public abstract class SessionCommand extends AdyenCommand {

	@Override
	protected void initialiseXML() {
		super.initialiseXML();
		addElement(requestRoot, "FUNCTION_TYPE", "SESSION");
	}

	public boolean isSuccessful() {

		return true;

	}

}
