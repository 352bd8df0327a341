/*
 * Integer result code constants for line item operations.
 */
package valrorel.eft.adyen.lineitem;

public class ResultCode {

	public static final int OK = 0;
	public static final int XML_FORMAT_INCORRECT = -2;
	public static final int SUCCESS = -1;
	public static final int UNKNOWN = 0;

}
